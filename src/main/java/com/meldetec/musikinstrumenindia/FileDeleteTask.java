package com.meldetec.musikinstrumenindia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether the file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }

    public interface Callback {
        void onResult(boolean success);
    }
}
