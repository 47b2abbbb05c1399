// Stand-in for the emulator engine's activity (the engine is not rebuilt here): it shows which
// ROM it was asked to run, its "filename" extra, or the built-in game when there is none.
package com.imagine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filename = getIntent().getStringExtra("filename");
        TextView view = new TextView(this);
        view.setText("Running " + (filename == null ? "the built-in game" : filename));
        setContentView(view);
    }
}
