package com.meldetec.musikinstrumenindia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's status page, <scheme://host:port>/7.html,
 * whose body is one line: current listeners, status, peak, max, unique listeners, bitrate, song
 * title. The callback gets onError(streamUrl, code) when the page is unusable (-1: it could not
 * be read, -3: it holds no status line), then onLoaded once, with AudioInfoResult.empty() when
 * nothing was read.
 */
public class StreamInfoTask extends TrackLoadTask<String, AudioInfoResult> {

	public interface LoadCallback {
		void onLoaded(AudioInfoResult result);

		void onError(String streamUrl, int code);
	}

	private final LoadCallback callback;
	private String streamUrl;
	private int error;

	public StreamInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioInfoResult doInBackground(String... urls) {
		streamUrl = urls[0];
		String page;
		try {
			URL stream = new URL(streamUrl);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast servers answer only clients that look like browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				page = bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = -1;
			return AudioInfoResult.empty();
		}
		// The line is the body's text, between the tags.
		AudioInfoResult result = AudioInfoResult.parse(page.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim());
		if (result == null) {
			error = -3;
			return AudioInfoResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(AudioInfoResult result) {
		if (error != 0) {
			callback.onError(streamUrl, error);
		}
		callback.onLoaded(result);
	}
}
