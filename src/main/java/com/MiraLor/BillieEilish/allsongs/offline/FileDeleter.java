/*
 * Only paths[0] is used; File.delete gives false when the file is missing or can't be removed, and
 * that false reaches the callback unchanged.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports the result
 * on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The Boolean is unboxed here, so the callback gets a plain boolean.
        callback.onDeleteResult(deleted);
    }
}
