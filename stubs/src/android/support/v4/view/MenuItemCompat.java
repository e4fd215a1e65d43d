/*
 * Stand-in for the support library's MenuItemCompat (not served by Maven Central); the work goes
 * to android.view.MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }
}
