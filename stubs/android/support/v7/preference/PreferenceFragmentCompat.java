// Stands in for the support library's PreferenceFragmentCompat (renamed build: a() adds the preferences).
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * As in the support library, the preferences are added when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
