// Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment whose
// obfuscated hook a() (create the preferences) the subclass supplies.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    public abstract void a();
}
