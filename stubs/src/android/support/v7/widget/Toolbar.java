/*
 * Stand-in for the support library's Toolbar (android.support.v7.widget.Toolbar, not served by
 * Maven Central). Only the members this app calls; the work goes to android.widget.Toolbar.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Here this is an android.widget.Toolbar; the support library's Toolbar is not.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
