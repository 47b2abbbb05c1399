// Stand-in for MaterialSearchBar, which no registry here serves: a search field that reports the
// keyboard's search action as a confirmed search, keeps each confirmed search as a suggestion and
// offers the suggestions while typing.
package com.mancj.materialsearchbar;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An AutoCompleteTextView stands in for the whole bar, and confirmed searches become its drop-down
 * suggestions. Unlike the library's bar, this one has no navigation or voice buttons, so
 * onButtonClicked is never called here. Focus changes are what report the search state.
 */
public class MaterialSearchBar extends FrameLayout {
    private final AutoCompleteTextView searchEdit;
    private List<String> suggestions = new ArrayList<>();
    private OnSearchActionListener onSearchActionListener;

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchEdit = new AutoCompleteTextView(context);
        searchEdit.setHint("Search");
        searchEdit.setSingleLine();
        searchEdit.setThreshold(1);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                String text = searchEdit.getText().toString();
                if (!text.isEmpty() && !suggestions.contains(text)) {
                    suggestions.add(text);
                    showSuggestions();
                }
                if (onSearchActionListener != null) {
                    onSearchActionListener.onSearchConfirmed(text);
                }
                return true;
            }
        });
        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onSearchActionListener != null) {
                    onSearchActionListener.onSearchStateChanged(hasFocus);
                }
            }
        });
        addView(searchEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void showSuggestions() {
        searchEdit.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line, new ArrayList<>(suggestions)));
    }

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        onSearchActionListener = listener;
    }

    public void addTextChangeListener(TextWatcher textWatcher) {
        searchEdit.addTextChangedListener(textWatcher);
    }

    /** Null, as nothing saved yet, leaves no suggestion. */
    public void setLastSuggestions(List<String> lastSuggestions) {
        suggestions = lastSuggestions == null ? new ArrayList<String>() : new ArrayList<>(lastSuggestions);
        showSuggestions();
    }

    public List<String> getLastSuggestions() {
        return suggestions;
    }

    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        void onButtonClicked(int buttonCode);
    }
}
