// Stand-in for the support library's MultiDex: this host loads every class itself, so there is
// nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}
