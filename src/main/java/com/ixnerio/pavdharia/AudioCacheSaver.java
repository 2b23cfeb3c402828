/*
 * Works on the IntentService's worker thread, one intent at a time. The map arrives as a
 * Parcelable that AudioCacheMap has rebuilt from its byte form. AudioCacheMap.write then streams
 * it into a file opened with MODE_PRIVATE, which replaces any earlier contents.
 */
package com.ixnerio.pavdharia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the intent to the named private file, then broadcasts SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.ixnerio.pavdharia.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.ixnerio.pavdharia.extra.AUDIO_CACHE");
        // Starts as ERROR and turns to SAVED only after write returns without throwing.
        String result = "com.ixnerio.pavdharia.AudioCacheSaver.broadcast.ERROR";

        // A missing map, or a null or empty name, skips the write and leaves ERROR.
        if ((cache != null) && (fileName != null) && (fileName.length() > 0))
        {
            // Closing through the DataOutputStream flushes the buffer into the file.
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE))))
            {
                cache.write(output);
                result = "com.ixnerio.pavdharia.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's reply, this carries no map, only the name.
        broadcast.putExtra("com.ixnerio.pavdharia.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
