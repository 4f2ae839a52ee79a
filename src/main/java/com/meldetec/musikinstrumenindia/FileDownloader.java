/*
 * Runs queued downloads one at a time on the IntentService worker thread, while a CANCEL intent is
 * answered on the main thread before it can join that queue. The two threads share only the
 * volatile currentUri and cancelled fields. onHandleIntent publishes the URL it is fetching, and a
 * cancel naming that URL raises the flag that the copy loop checks. Every outcome is broadcast
 * through report(), which puts both paths on the intent.
 */
package com.meldetec.musikinstrumenindia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and broadcasts DOWNLOADING when the
 * transfer starts, then DOWNLOADED (AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE).
 * An answer whose type is in UNACCEPTABLE_MIME_TYPES is an error. A file already at TO_PATH is
 * kept unless OVERWRITE is set. The CANCEL action is handled at once, in onStartCommand; the
 * partial file of a cancelled or failed download is deleted.
 */
public class FileDownloader extends IntentService {
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel only reaches the request being fetched. One naming a queued or unknown URL is
        // dropped, and returning here keeps the cancel intent itself out of the queue.
        if ("com.meldetec.musikinstrumenindia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI").equals(currentUri)) {
                cancelled = true;
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH");
        File file = new File(toPath);
        // Without OVERWRITE, an existing file counts as a finished download: DOWNLOADED is sent
        // with no network access at all.
        if (file.exists() && !intent.getBooleanExtra("com.meldetec.musikinstrumenindia.extra.OVERWRITE", false)) {
            downloaded(intent, fromUri, toPath);
            return;
        }
        currentUri = fromUri;
        // Resets the flag so that one left by an earlier cancelled download does not stop this
        // one.
        cancelled = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.ACCEPT_HEADER"));
            try {
                // Any status other than 200, such as 206 or 404, becomes an IOException whose
                // message carries the code and reason and ends in the ERROR broadcast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_failed, connection.getResponseCode() + " " + connection.getResponseMessage()));
                }
                String type = connection.getContentType();
                // Parameters are dropped: "audio/mpeg; charset=x" gives "audio/mpeg". A missing
                // type becomes the empty string and is rejected only if the list holds it.
                type = type != null ? type.split(";")[0].trim() : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.meldetec.musikinstrumenindia.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException(getString(R.string.unacceptable_file_type, type));
                }
                // Sent only after the status and type checks pass, so a rejected answer yields
                // ERROR with no DOWNLOADING before it.
                sendBroadcast(report("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read of up to 8192 bytes, so a cancel takes
                    // effect within one buffer. The loop then ends normally and the streams close.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Deletes whatever is at TO_PATH, even when the failure came before any byte was
            // written.
            file.delete();
            Intent error = report("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.ERROR", fromUri, toPath);
            error.putExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
            return;
        } finally {
            // Cleared on every path, so a later cancel naming this URL matches nothing.
            currentUri = null;
        }
        // A cancelled transfer leaves the loop just as a finished one does, so only the flag tells
        // them apart.
        if (cancelled) {
            file.delete();
            sendBroadcast(report("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.CANCELLED", fromUri, toPath));
        } else {
            downloaded(intent, fromUri, toPath);
        }
    }

    private void downloaded(Intent request, String fromUri, String toPath) {
        Intent intent = report("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
        // AUTOPLAY is false when the request did not set it.
        intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", request.getBooleanExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", false));
        sendBroadcast(intent);
    }

    private Intent report(String action, String fromUri, String toPath) {
        Intent intent = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH", toPath);
        return intent;
    }
}
