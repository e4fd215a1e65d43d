/*
 * Stand-in for the support library's Toolbar menu-click listener (android.support.v7.widget.ao,
 * not served by Maven Central).
 */
package android.support.v7.widget;

import android.view.MenuItem;

public interface ao {
    boolean a(MenuItem item);
}
