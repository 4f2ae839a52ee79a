/*
 * Runs one set of Robolectric checks against each of the four playlist manager services, one
 * parameter row per audio screen. setUp creates the service, clears its current playlist through
 * reflection and registers a receiver for that screen's five broadcast actions. Each request goes
 * through handle(), which clears the received list, calls onHandleIntent directly, idles the main
 * looper so the broadcasts arrive, and returns what came in. Status checks read the value the
 * manager keeps under "STATUS" in the preferences named by name().
 */
package com.meldetec.musikinstrumenindia;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The four playlist managers through their intents and broadcasts, as the audio screens use them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extras prefix is the same for all four managers, while action and broadcast names carry
     * the screen's own prefix().
     */
    private static final String EXTRA = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used as a max age that a file saved moments
     * earlier always meets.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the screen, the service class, and the names of its status reader and its
        // loading and saving queries. The first value also names the test run through "{0}".
        return Arrays.asList(new Object[][] {
                {"Audio163913", Audio163913_PlaylistManager.class, "readStatus", "isLoading", "isSaving"},
                {"Audio163914", Audio163914_PlaylistManager.class, "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audio163915", Audio163915_PlaylistManager.class, "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audio163917", Audio163917_PlaylistManager.class, "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"}});
    }

    private final String screen;
    private final Class<? extends Service> type;
    private final String readStatus;
    private final String isLoading;
    private final String isSaving;
    private final String file;
    private final String key;
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private ServiceController<? extends Service> controller;

    public PlaylistManagerTest(String screen, Class<? extends Service> type, String readStatus, String isLoading,
            String isSaving) {
        this.screen = screen;
        this.type = type;
        this.readStatus = readStatus;
        this.isLoading = isLoading;
        this.isSaving = isSaving;
        this.file = screen + "_playlist.json";
        // substring(5) drops "Audio", so "Audio163914" gives the key
        // "Audio163914/playlist_635536_417767_163914".
        this.key = screen + "/playlist_635536_417767_" + screen.substring(5);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // create() only runs onCreate; onStartCommand is reached only where a test calls it
        // itself.
        controller = Robolectric.buildService(type).create();
        // The cast makes the varargs array hold one null argument instead of being null itself,
        // which would call the setter with no arguments.
        call("setCurrentPlaylist", (Object) null);
        // the screens' PlaylistManagerReceiver filter
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // Broadcasts that carry the default category match a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Ends the service created in setUp so no test sees another test's instance.
        controller.destroy();
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() throws Exception {
        call("setCurrentPlaylist", header());
        List<Intent> out = handle(expand());
        // SAVE_AFTER_EXPANDING is set, so the expansion broadcast is followed by the save
        // broadcast, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(out));
        assertEquals(key, out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = (Playlist) call("getCurrentPlaylist");
        String[] titles = app.getResources().getStringArray(array("titles"));
        // One track is expected per entry of the screen's titles array.
        assertEquals(titles.length, playlist.size());
        assertEquals(titles[1], playlist.get(1).title);
        // Opening the asset throws if folder plus uri names no real asset, which fails the test;
        // close releases the stream.
        app.getAssets().open(playlist.folder + "/" + playlist.get(1).uri).close();
        assertTrue(new File(app.getFilesDir(), file).exists());
    }

    @Test
    public void loadGivesTheSavedTracksUnlessStaleMissingOrUnnamed() throws Exception {
        // Builds the reference playlist straight from the resources, without the manager, so the
        // load can be compared against it.
        Playlist saved = new Playlist.PlaylistExpander(key, null)
                .withResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        call("setCurrentPlaylist", saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), names(handle(intent("SAVE").putExtra(EXTRA + "FILENAME", file))));
        // Clearing first means the playlist seen after LOAD can only have come from the file.
        call("setCurrentPlaylist", (Object) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(handle(load(file, DAY))));
        assertTrue(saved.isEqualTo(call("getCurrentPlaylist")));
        // Waits so the file is older than the 1 ms max age used next, which makes it STALE.
        Thread.sleep(5);
        assertResult(handle(load(file, 1)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertResult(handle(load("none.json", DAY)), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // The NOT_FOUND outcome is also written to the stored status, not just broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, call(readStatus, app));
        // An empty file name is reported as ERROR with ERROR_LOADING rather than NOT_FOUND.
        assertResult(handle(load("", DAY)), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelEndsLoadAndExpandInTheirCancelledStatus() throws Exception {
        call("setCurrentPlaylist", header());
        // CANCEL goes through onStartCommand, and the cancellation then holds for both later
        // requests, each reporting its own cancelled status.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        assertResult(handle(load(file, DAY)), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertResult(handle(expand()), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(readStatus, app));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        // Nothing has been stored yet, so the reader reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call(readStatus, app));
        SharedPreferences prefs = app.getSharedPreferences(name(), 0);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit() writes synchronously, so the next read sees the new value.
            prefs.edit().putString("STATUS", status.name()).commit();
            assertEquals(status, call(readStatus, app));
            assertEquals(status == PlaylistStatus.EXPANDING, call("isExpanding", app));
            // EXPANDING counts as both loading and saving: for example EXPANDING gives true for
            // all three queries, and SAVING gives true only for isSaving.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, call(isLoading, app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, call(isSaving, app));
        }
    }

    /** The unexpanded list a screen hands over before EXPAND. */
    private Playlist header() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = key;
        return expander.build();
    }

    private String name() {
        return "com.meldetec.musikinstrumenindia." + screen + ".PlaylistManager";
    }

    private String prefix() {
        return name() + ".";
    }

    private int array(String name) {
        // Looks up a resource such as "Audio163913_track_titles"; getIdentifier returns 0 when no
        // such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private Intent intent(String action) {
        // An explicit intent with no data, aimed at the service class under test.
        return new Intent(prefix() + "action." + action, null, app, type);
    }

    private Intent load(String name, long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<Intent> handle(Intent intent) throws Exception {
        received.clear();
        // Called on the test thread, so the work has finished before the looper is idled.
        call("onHandleIntent", intent);
        ShadowLooper.idleMainLooper();
        // A copy, so the next handle() clearing received does not empty a list a test still holds.
        return new ArrayList<>(received);
    }

    private List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // Strips the screen prefix and "broadcast.", leaving for example "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
        }
        return names;
    }

    private void assertResult(List<Intent> out, String broadcast, PlaylistStatus status) {
        assertEquals(Arrays.asList(broadcast), names(out));
        assertEquals(status.name(), out.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** The managers are different classes; their static queries and onHandleIntent are called by name. */
    private Object call(String name, Object... args) throws Exception {
        // Only methods declared in the manager class itself are searched, and the first one with a
        // matching name is invoked whatever its parameter types.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // Static queries get a null receiver; instance methods run on the service that
                // setUp created.
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : controller.get(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
