package com.meldetec.musikinstrumenindia;

/**
 * Base of the home screen: an app screen with no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
