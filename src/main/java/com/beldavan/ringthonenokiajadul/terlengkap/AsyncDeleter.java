package com.beldavan.ringthonenokiajadul.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback whether it is gone.
 */
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
