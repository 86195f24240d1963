// Stands in for the support library's AppCompatActivity: the framework Activity and its action bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * The framework's action bar behind the support type, or null when the window has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    /**
     * As in the support library, the framework's retain call goes to the custom one.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Nothing is kept unless a subclass returns it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
