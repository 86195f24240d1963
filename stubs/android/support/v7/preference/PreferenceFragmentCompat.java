// Stands in for the support library's PreferenceFragmentCompat over the framework's Fragment.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * As in the support library, the preferences are added when the fragment is created. Nothing
     * here opens a nested screen, so there is no root key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
