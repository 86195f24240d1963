// Stands in for the support library's ActionBar over the framework's.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Sets the title from a string resource.
     */
    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }

    public void show() {
        actionBar.show();
    }
}
