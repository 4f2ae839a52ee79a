/*
 * Tests Playlist, its PlaylistExpander and AudioItem under Robolectric, with feeds served by a
 * local HttpServer on a free port. The server returns a two-episode RSS feed. A request with a
 * query string blocks until the test releases it, which lets the cancel test catch an expansion
 * while it is running. The two latches are the only link between the handler thread and the test
 * thread.
 */
package com.meldetec.musikinstrumenindia;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules the audio screens and the playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The second item has no description, which the feed test expects to come out as null.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<description>About</description>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Counted down when the blocking request reaches the server; release lets the handler answer
     * it.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Only queried requests such as "/feed.xml?slow" wait, so plain feed requests answer
            // at once.
            if (exchange.getRequestURI().getQuery() != null) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so the interruption is wrapped.
                    throw new RuntimeException(e);
                }
            }
            byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void podcastFeedExpandsIntoItsEpisodes() {
        // One asset plus one FEED entry that expands into its two episodes gives three tracks.
        Playlist playlist = expander().addTracks(new String[] {"a.mp3", url("/feed.xml")}, new String[] {"A", "Feed"},
                new String[] {"a", "f"}, new String[] {"ASSET", "FEED"}).build();
        assertEquals(3, playlist.size());
        assertTrue(playlist.get(0).isAsset());
        AudioItem first = playlist.get(1);
        assertEquals("http://127.0.0.1/1.mp3", first.uri);
        assertEquals("Episode 1", first.title);
        assertEquals("First", first.description);
        assertTrue(first.isCacheable() && first.hasShareableUrl() && !first.stream.isLive());
        assertEquals("Episode 2", playlist.get(2).title);
        assertNull(playlist.get(2).description);
        // a feed that cannot be read fails the expansion
        assertNull(expander().addTracks(new String[] {url("/none.xml")}, new String[] {"F"}, new String[] {"f"},
                new String[] {"FEED"}).build());
    }

    @Test
    public void cancelFromAnotherThreadStopsARunningExpansion() throws Exception {
        Playlist.PlaylistExpander expander = expander();
        // The thread is not started yet, so the expander is still pending when checked next.
        Thread worker = new Thread(() -> expander.addTracks(new String[] {url("/feed.xml?slow")}, new String[] {"F"},
                new String[] {"f"}, new String[] {"FEED"}));
        assertTrue(expander.isPending());
        worker.start();
        // Waits until the server holds the request, so the expansion is known to be running.
        requested.await();
        assertTrue(expander.isRunning());
        expander.cancel();
        // The feed is released only after cancel(), so its response arrives after the
        // cancellation.
        release.countDown();
        // Ensures addTracks has returned before the final state is checked.
        worker.join();
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        // A new playlist reaches index 0 on its first manual advance.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex()); // repeat off stops at the ends
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous() from 0 wraps to the last index, 2, and advance() from 2
        // wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK; // a manual step still moves on
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // Under ONE_TRACK a manual advance from the last track wraps to 0.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks(6);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            // The index is recorded before each advance, so the first one seen is 4, the current
            // track when shuffle() ran.
            seen.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(6, seen.size());
        for (int i = 0; i < 6; i++) {
            playlist.previous();
        }
        // Six steps back retrace the six steps forward, ending on 4 again.
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void matchesIsEqualToAndIsSameList() {
        Playlist a = tracks(2);
        Playlist b = tracks(2);
        assertTrue(a.matches(b) && a.isEqualTo(b) && a.isSameList(a));
        // isSameList() is false for b even though it holds the same tracks as a.
        assertFalse(a.matches(null) || a.matches(tracks(3)) || a.isSameList(b));
        b.setCurrentIndex(1);
        // matches() ignores the current index, while isEqualTo() below does not.
        assertTrue(a.matches(b));
        assertFalse(a.isEqualTo(b));
        // Same files as a but a different key, and neither comparison accepts it.
        Playlist other = new Playlist.PlaylistExpander("Audio/other", null).addTracks(new String[] {"t0.mp3", "t1.mp3"},
                new String[2], new String[2], new String[] {"ASSET", "ASSET"}).build();
        assertFalse(a.matches(other) || a.isEqualTo(other));
    }

    @Test
    public void indexOfAndIndexOfUri() {
        Playlist playlist = tracks(3);
        // The index is found from uri and kind even though the title differs; the same uri as
        // REMOTE gives -1.
        assertEquals(1, playlist.indexOf(new AudioItem("t1.mp3", "another title", null, AudioItem.Kind.ASSET)));
        assertEquals(-1, playlist.indexOf(new AudioItem("t1.mp3", null, null, AudioItem.Kind.REMOTE)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(2, playlist.indexOfUri("t2.mp3"));
        assertEquals(-1, playlist.indexOfUri("t3.mp3"));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "Radio", AudioItem.Kind.LIVE);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first value written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item) && copy.stream.isLive());
        // The album was never set and still reads as null after the round trip.
        assertEquals("Live|Radio|Artist|null", copy.title + "|" + copy.description + "|" + copy.artist + "|" + copy.album);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Playlist.PlaylistExpander expander() {
        return new Playlist.PlaylistExpander("Audio/feed", null);
    }

    private static Playlist tracks(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "ASSET";
        }
        // The file names also serve as titles, and the descriptions are all null.
        return new Playlist.PlaylistExpander("Audio/x", null).addTracks(files, files, new String[n], types).build();
    }
}
