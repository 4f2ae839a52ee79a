/*
 * Checks the app shell under Robolectric: the application class, the home screen's list of five
 * entries, where a click on the fifth starts Gallery95793, and the About screen, which opens from
 * the menu, shows its texts, and finishes when the up item is pressed.
 */
package com.meldetec.musikinstrumenindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void appStartsOnHomeScreenListingTheScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        // Runs any work posted to the main looper before the list's adapter is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Galeri Instrumen", list.getAdapter().getItem(4));
        // Position 4 is the fifth entry, "Galeri Instrumen".
        shadowOf(list).performItemClick(4);
        assertEquals("com.meldetec.musikinstrumenindia.Gallery95793",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensFromTheMenuAndUpClosesIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_about);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        // Built with the very intent the menu started, as the system would pass it.
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Musik Instrumen India", about.getActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.2/379", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        // android.R.id.home is the action bar's up item.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
