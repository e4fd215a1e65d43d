/*
 * Stand-in for the support library's activity base (android.support.v7.app.e, not served by
 * Maven Central). Only the members this app calls; the work goes to android.app.Activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class e extends Activity {

    /** Sets the toolbar as this activity's action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
