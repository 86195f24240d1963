// Stands in for the support library's ActionBar (renamed build: a(int) title, b() show) over the framework's.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Sets the title from a string resource.
     */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }

    /**
     * Shows the bar.
     */
    public void b() {
        actionBar.show();
    }
}
