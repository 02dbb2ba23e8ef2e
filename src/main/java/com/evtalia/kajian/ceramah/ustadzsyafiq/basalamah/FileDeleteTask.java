/*
 * AsyncTask that deletes the given paths in doInBackground and hands one combined result to the
 * callback in onPostExecute, on the main thread.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // &= keeps deleting after a failure, so one missing or undeletable file makes the
            // result false; no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
