/*
 * Stand-in for the support library's SearchView query listener (android.support.v7.widget.af,
 * not served by Maven Central): a_ receives a submitted query.
 */
package android.support.v7.widget;

public interface af {
    boolean a_(String query);
}
