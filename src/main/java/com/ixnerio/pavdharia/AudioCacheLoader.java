/*
 * Reads the file on the IntentService's worker thread, one intent at a time, so file work stays
 * off the main thread. The stream is parsed by AudioCacheMap.read, which undoes
 * AudioCacheMap.write as AudioCacheSaver used it. The map then travels in the broadcast as a
 * Parcelable, packed in that same byte layout.
 */
package com.ixnerio.pavdharia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap back from the named private file, then broadcasts LOADED with it, or
 * ERROR. A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.ixnerio.pavdharia.extra.FILENAME");
        // Stays null unless the read succeeds or the file is missing, so a null or empty name, or
        // any other IOException, selects the ERROR broadcast.
        AudioCacheMap cache = null;

        if ((fileName != null) && (fileName.length() > 0))
        {
            // The stream is closed whether read returns or throws; an unknown status name in the
            // file surfaces from read as an IOException.
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                    openFileInput(fileName))))
            {
                cache = AudioCacheMap.read(input);
            }
            catch (FileNotFoundException e)
            {
                cache = new AudioCacheMap();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(cache != null ?
                "com.ixnerio.pavdharia.AudioCacheLoader.broadcast.LOADED" :
                "com.ixnerio.pavdharia.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes back with either result so a receiver can match the reply to its request;
        // on ERROR the cache extra is null.
        broadcast.putExtra("com.ixnerio.pavdharia.extra.FILENAME", fileName);
        broadcast.putExtra("com.ixnerio.pavdharia.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
