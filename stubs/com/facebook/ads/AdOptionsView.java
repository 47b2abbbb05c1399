// Stand-in for Facebook Audience Network (no ad network here): the AdChoices view of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, ViewGroup adLayout) {
        super(context);
    }
}
