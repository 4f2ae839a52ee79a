// Stand-in for the ad network's glue: the ad service is not rebuilt, so no ad is shown.
package com.meldetec.musikinstrumenindia;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void init() {
    }

    public static void load(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
