package com.cyralor.ratibalhaddadlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given in the background and tells the callback on the main
 * thread whether the file was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleted(success);
    }
}
