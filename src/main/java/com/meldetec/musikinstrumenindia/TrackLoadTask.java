package com.meldetec.musikinstrumenindia;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread; the screens hold the running one to cancel it.
 * P is what it reads (a URL or an asset's file descriptor), R what it reports.
 */
public abstract class TrackLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
