/*
 * Stand-in for the support library's SearchView (android.support.v7.widget.SearchView, not served
 * by Maven Central). Only the members this app calls; the work goes to android.widget.SearchView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Here this is an android.widget.SearchView; the support library's SearchView is not.
 */
public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
