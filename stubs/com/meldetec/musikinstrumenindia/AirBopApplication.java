// Stand-in for the push-notification service's Application base class; the service itself is
// not rebuilt, so this is a plain Application.
package com.meldetec.musikinstrumenindia;

import android.app.Application;

public class AirBopApplication extends Application {
}
