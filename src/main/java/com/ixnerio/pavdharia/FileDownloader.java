/*
 * Each request is queued on one worker thread, while a CANCEL acts at once on the main thread by
 * marking the URI in a shared synchronized set. The worker checks that set before starting, before
 * each buffer read and once more after the copy, and removes the mark when it acts on it. Each
 * result broadcast carries FROM_URI and TO_PATH. DOWNLOADED adds AUTOPLAY and ERROR adds
 * ERROR_MESSAGE when there is one.
 */
package com.ixnerio.pavdharia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URI at a time into its TO_PATH, in the order asked, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. CANCEL stops the running download or drops a queued one.
 */
public class FileDownloader extends Service
{
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shared by the main thread, which adds on CANCEL, and the worker, which reads and removes;
     * the synchronized wrapper makes each single call atomic.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        final String fromUri = intent.getStringExtra("com.ixnerio.pavdharia.extra.FROM_URI");

        if ("com.ixnerio.pavdharia.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A cancel for a URI neither queued nor running stays in the set until a new request
            // for that URI clears it.
            if (fromUri != null)
                cancelled.add(fromUri);
        }
        else if (fromUri != null)
        {
            // A new request for a cancelled URI is wanted again.
            cancelled.remove(fromUri);
            // The whole intent is captured, so its other extras are read later, on the worker.
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent, fromUri);
                    // As an IntentService does: only the last start's end stops the service.
                    stopSelf(startId);
                }
            });
        }
        // START_NOT_STICKY: if the process is killed, queued requests are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // shutdownNow interrupts the running task and discards queued ones, which then send no
        // broadcast at all.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent intent, String fromUri)
    {
        String toPath = intent.getStringExtra("com.ixnerio.pavdharia.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.ixnerio.pavdharia.extra.AUTOPLAY", false);

        // A cancel that arrived while this request waited in the queue ends it here, before any
        // network or file work.
        if (cancelled.remove(fromUri))
        {
            broadcast("com.ixnerio.pavdharia.FileDownloader.broadcast.CANCELLED", fromUri, toPath, null);
            return;
        }

        File file = new File(toPath);
        // An existing file counts as done unless OVERWRITE is set, and reports DOWNLOADED without
        // touching the network.
        if (file.exists() && !intent.getBooleanExtra("com.ixnerio.pavdharia.extra.OVERWRITE", false))
        {
            sendDownloaded(fromUri, toPath, autoPlay);
            return;
        }

        broadcast("com.ixnerio.pavdharia.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, null);

        // The download goes to a part file first, so a broken one never stands as the track.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A connect or read that exceeds 15 seconds throws SocketTimeoutException, an
            // IOException, and so ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.ixnerio.pavdharia.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any code but 200, such as 206 or a redirect the connection did not follow, is
            // reported as ERROR.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUri);

            String mimeType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.ixnerio.pavdharia.extra.UNACCEPTABLE_MIME_TYPES");
            if ((mimeType != null) && (refused != null))
            {
                // Parameters are stripped before comparing, so "audio/mpeg; charset=x" becomes
                // "audio/mpeg", then matched ignoring case against each refused type.
                String bare = mimeType.split(";")[0].trim();
                for (String type : refused)
                {
                    if (type.equalsIgnoreCase(bare))
                        throw new IOException("Refused MIME type " + bare + " for " + fromUri);
                }
            }

            // The result of mkdirs is ignored; a folder that can't be made shows up as a
            // FileNotFoundException from the output stream, hence ERROR.
            file.getParentFile().mkdirs();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int count;
                // The mark is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte buffer, not at end of stream.
                while (!cancelled.contains(fromUri) && (count = input.read(buffer)) != -1)
                    output.write(buffer, 0, count);
            }

            // A cancel that came in while connecting or reading drops the download.
            if (cancelled.remove(fromUri))
            {
                part.delete();
                broadcast("com.ixnerio.pavdharia.FileDownloader.broadcast.CANCELLED",
                          fromUri, toPath, null);
                return;
            }

            // The track file changes only if the rename succeeds; otherwise the catch below
            // deletes the part file.
            if (!part.renameTo(file))
                throw new IOException("Unable to write " + toPath);

            sendDownloaded(fromUri, toPath, autoPlay);
        }
        catch (IOException e)
        {
            // Deleting a part file that was never created just returns false.
            part.delete();
            broadcast("com.ixnerio.pavdharia.FileDownloader.broadcast.ERROR", fromUri, toPath,
                      e.getMessage());
        }
        finally
        {
            // Runs on every path, including the CANCELLED return after the copy.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendDownloaded(String fromUri, String toPath, boolean autoPlay)
    {
        // Echoes the request's AUTOPLAY flag back to the receiver.
        Intent intent = new Intent("com.ixnerio.pavdharia.FileDownloader.broadcast.DOWNLOADED");
        intent.putExtra("com.ixnerio.pavdharia.extra.AUTOPLAY", autoPlay);
        send(intent, fromUri, toPath);
    }

    private void broadcast(String action, String fromUri, String toPath, String errorMessage)
    {
        Intent intent = new Intent(action);
        // Added only when present, since an IOException's message may be null.
        if (errorMessage != null)
            intent.putExtra("com.ixnerio.pavdharia.extra.ERROR_MESSAGE", errorMessage);
        send(intent, fromUri, toPath);
    }

    private void send(Intent intent, String fromUri, String toPath)
    {
        // Every broadcast passes through here, so each carries the default category and both the
        // URI and the path.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixnerio.pavdharia.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
}
