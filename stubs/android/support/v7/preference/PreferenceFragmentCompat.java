// Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment whose hook
// onCreatePreferences (create the preferences) the subclass supplies.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
