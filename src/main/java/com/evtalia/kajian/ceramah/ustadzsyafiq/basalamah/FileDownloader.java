/*
 * IntentService that downloads one URL per intent on its worker thread and reports each stage by
 * local broadcast. onHandleIntent connects, checks the status code and content type, copies the
 * body into the temp file, and renames it to TO_PATH only when the copy ends without a cancel.
 * Cancels take a separate path: onStartCommand, on the main thread, marks the URL in cancelled
 * right away, and the read loop checks that set before every read.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, writing to the temp path (TO_PATH with AudioCacheMap.TEMP_SUFFIX)
 * until the file is complete. Reports DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each echoing the request's extras, among them
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.";
    /**
     * A cancel is an intent with this action and the same FROM_URI extra as the download it stops.
     */
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * lastProgress starts at 0, so the first chunk always reports; after that, reports come at
     * least 500 ms apart.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Keys whose download is cancelled. A cancel arrives on the main thread in onStartCommand while
     * the download runs on the worker thread; the CANCEL intent itself, queued behind the
     * download, removes the key again.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Added here and not in onHandleIntent, because the worker is busy with the download
            // and would reach the CANCEL intent only after it.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // When the CANCEL intent reaches the worker, any download queued ahead of it has
            // finished, so the key is removed and a later download of the same URL is not stopped
            // at once.
            cancelled.remove(from);
            return;
        }

        String to = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        File temp = new File(to + AudioCacheMap.TEMP_SUFFIX);
        String result = "DOWNLOADED";
        // Every broadcast starts from a copy of the request's extras.
        Intent report = new Intent().putExtras(intent);
        HttpURLConnection connection = null;

        // Sent before connecting, so it comes before even a connection error.
        broadcast(new Intent(report).setAction(BROADCAST + "DOWNLOADING"));
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // Any status but 200 is an error; the message is the URL followed by, for example,
                // 404 Not Found, and ERROR_MESSAGE carries it.
                throw new IOException(from + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = String.valueOf(connection.getContentType());
            List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type, trimmed and lower-cased, is compared: text/html; charset=utf-8
            // becomes text/html. A missing header becomes the string null.
            if (unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException(from + ": unacceptable content type " + contentType);
            }

            // This is -1 when the server sends no length, and TOTAL_BYTES is then -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                // A cancel takes effect before the next read; a read that is already blocked
                // finishes first.
                for (int count; !cancelled.contains(from) && (count = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLISECS)
                    {
                        lastProgress = System.currentTimeMillis();
                        broadcast(new Intent(report).setAction(BROADCAST + "PROGRESS")
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A cancel that arrives after the last read still ends as CANCELLED, and the complete
            // temp file is deleted.
            if (cancelled.contains(from))
            {
                result = "CANCELLED";
            }
            else if (!temp.renameTo(new File(to)))
            {
                throw new IOException("Unable to move " + temp + " to " + to);
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
            report.putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            // After a successful rename the temp path no longer exists; otherwise this removes
            // partial or cancelled data.
            temp.delete();
        }
        // The final broadcast reuses report rather than a copy, and only an error adds
        // ERROR_MESSAGE.
        broadcast(report.setAction(BROADCAST + result));
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
