/*
 * Tests StreamInfoTask, AssetInfoTask and UrlInfoTask by running each task to completion and
 * recording what its callback receives in calls, in arrival order. A local HttpServer answers
 * "/7.html" with the status and page that each test sets before running. The stream URL handed to
 * the task ends in "/stream", so a page is only read if the task reaches "/7.html" from that URL.
 * Tag data for assets and URLs comes from ShadowMediaMetadataRetriever, registered before the
 * tasks run.
 */
package com.meldetec.musikinstrumenindia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private static final String FOLDER = "Audio163914/playlist_635536_417767_163914/";

	private HttpServer server;
	private String url;
	/**
	 * Read by the handler when a request arrives, so a test can change these between runs.
	 */
	private int status;
	private String page;
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The task is given this "/stream" URL, not the page path the server serves.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs the task to its end, then the main thread gets its result. */
	@SafeVarargs
	private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		// get() waits for the background result and throws TimeoutException after 10 seconds.
		task.execute(params).get(10, TimeUnit.SECONDS);
		// Runs the result delivery posted to the main thread, where the callback fires.
		shadowOf(getMainLooper()).idle();
	}

	private StreamInfoTask streamTask() {
		return new StreamInfoTask(new StreamInfoTask.LoadCallback() {
			@Override
			public void onLoaded(AudioInfoResult result) {
				calls.add(result);
			}

			@Override
			public void onError(String html, int code) {
				// Records the error as one string, for example the URL followed by " -3".
				calls.add(html + " " + code);
			}
		});
	}

	@Test
	public void streamInfoReadsTheStatusPage() throws Exception {
		status = 200;
		// Six numbers map in order to current, online, peak, max, total and bitrate; the rest of
		// the text, including its own comma, becomes the description.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Raga, live</body></html>";
		run(streamTask(), url);

		AudioInfoResult result = (AudioInfoResult) calls.get(0);
		assertEquals(1, calls.size());
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(30, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.totalListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Raga, live", result.getDescription());
	}

	@Test
	public void anUnusablePageIsReportedThenNothingIsLoaded() throws Exception {
		status = 200;
		page = "<html><body>Stream offline</body></html>";
		run(streamTask(), url);
		status = 404;
		run(streamTask(), url);

		// A page without the numbers reports -3 and a 404 reports -1, and each error is followed
		// by an empty result.
		assertEquals(List.of(url + " -3", AudioInfoResult.empty(), url + " -1", AudioInfoResult.empty()), calls);
		// empty() hands back the same instance that was delivered.
		assertSame(AudioInfoResult.empty(), calls.get(1));
	}

	private TrackInfoCallback record() {
		return trackInfo -> calls.add(trackInfo);
	}

	@Test
	public void assetAndUrlInfoReadTheTagsOrGiveNull() throws Exception {
		// Each asset descriptor is keyed as "asset@" plus its offset, so the tags registered for
		// sitar_1 are not found for sitar_2, which starts at another offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "sitar_1.mp3");
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ravi");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Ragas");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1967");
		String remote = "http://127.0.0.1/sitar.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Anoushka");

		run(new AssetInfoTask(record()), tagged);
		run(new AssetInfoTask(record()), RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "sitar_2.mp3"));
		run(new UrlInfoTask(record()), remote);
		run(new UrlInfoTask(record()), "http://127.0.0.1/none.mp3");

		TrackInfo asset = (TrackInfo) calls.get(0);
		assertEquals("Ravi", asset.artist);
		assertEquals("Ragas", asset.album);
		assertEquals("1967", asset.year);
		// The untagged asset yields a null TrackInfo.
		assertNull(calls.get(1));
		TrackInfo url = (TrackInfo) calls.get(2);
		assertEquals("Anoushka", url.artist);
		// Only the artist was registered for this URL, so the album stays null.
		assertNull(url.album);
		// A URL with no registered metadata yields null.
		assertNull(calls.get(3));
	}
}
