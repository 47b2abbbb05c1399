// Stand-in for SpinKit's Circle, which no registry here serves: a plain round drawable that a
// ProgressBar shows as its indeterminate spinner.
package com.github.ybq.android.spinkit.style;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class Circle extends ShapeDrawable {
    /**
     * Stays a still oval, unlike SpinKit's Circle, which animates.
     */
    public Circle() {
        super(new OvalShape());
        getPaint().setColor(Color.rgb(0x3f, 0x51, 0xb5));
    }
}
