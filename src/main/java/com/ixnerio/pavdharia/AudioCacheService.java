/*
 * Android service that tracks remote audio files by source URI and hands storage to a CacheStore,
 * normally an AudioCacheMap. Downloads, cache saves and cache loads run in separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader), which are started with explicit intents.
 * Three inner receivers handle their broadcasts, update the cache, and send results again under
 * the AudioCache.broadcast actions. The saving/savingFile, loading/loadingFile and pendingFile
 * fields link each reply to the request that caused it. onCreate must register the receivers
 * before any command runs, and onDestroy unregisters them and requests a final save under
 * cacheFileName.
 */
package com.ixnerio.pavdharia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ixnerio.pavdharia.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Name of the file the current cache was last loaded from. It is set only by a successful
     * LOADED broadcast, and onDestroy saves under this name.
     */
    String            cacheFileName;
    /**
     * Backing store for every CacheStore method of this service. A successful load replaces it and
     * onDestroy nulls it, which is why each delegating method checks for null.
     */
    CacheStore        cache;

    /**
     * Client listener set through setListener. The cache's own listener passes each status change
     * on to it.
     */
    private CacheListener listener;
    private final Handler             handler;

    private FileDownloaderReceiver    downloaderReceiver;
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;

    /**
     * True while an AudioCacheSaver request is in flight. savingFile names that request's file so
     * the saver receiver can ignore replies about any other file.
     */
    private boolean saving;
    private String savingFile;

    /**
     * True while an AudioCacheLoader request is in flight. loadingFile names the expected file,
     * and the loader receiver checks replies against it.
     */
    private boolean loading;
    private String loadingFile;

    /**
     * File to load once the current save ends. Each saver outcome loads it and then clears it, and
     * loadCache clears it when that file is the one being loaded.
     */
    String  pendingFile;

    // Constructor
    public AudioCacheService()
    {
        // An empty map is created here already; onCreate replaces it only if it is null or the
        // shared EMPTY instance.
        cache = new AudioCacheMap();

        cacheFileName = "";
        pendingFile = "";

        saving = false;
        savingFile = "";

        loading = false;
        loadingFile = "";

        downloaderReceiver = null;
        saverReceiver = null;
        loaderReceiver = null;

        listener = null;
        handler = new Handler();
    }


    /**
     * Handles FileDownloader progress broadcasts for one URI. It updates that item's status and
     * sends DOWNLOADING and DOWNLOADED again with the local path under AudioCache actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every branch first reads FROM_URI and returns early when it is missing, empty, or
            // not a key in the cache.
            String action = intent.getAction();

            // Update status
            if ("com.ixnerio.pavdharia.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Get parameters
                String fromUri = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                // The cache can be replaced by a load while a download runs, so broadcasts for
                // URIs the current map doesn't hold are dropped rather than creating state for
                // them.
                if (cache.hasItem(fromUri) == false)
                    return;

                // TO_PATH is passed on unchanged and may be null if the downloader omitted it.
                String toFile = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.TO_PATH");

                // Update status
                cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

                // Rebroadcast with the local file path
                sendDownloadingBroadcast(fromUri, toFile);
            }

            // Download completed successfully
            if ("com.ixnerio.pavdharia.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Get parameters
                String fromUri = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                if (cache.hasItem(fromUri) == false)
                    return;

                String toFile = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.TO_PATH");

                // Update status
                cache.setDownloaded(fromUri, true);
                // The downloaded flag is set before the status, so the item already reads as
                // downloaded when its status becomes DOWNLOADED.
                cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                // AUTOPLAY travels from downloadItem through FileDownloader and back here; it
                // defaults to false if the extra is absent.
                boolean autoPlay = intent.getBooleanExtra(
                        "com.ixnerio.pavdharia.extra.AUTOPLAY", false);

                // Rebroadcast with the local file path
                sendDownloadedBroadcast(fromUri, toFile, autoPlay);
            }

            // Download user-cancelled
            else if ("com.ixnerio.pavdharia.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Get parameters
                String fromUri = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                // A cancelled download only changes the item's status; no AudioCache broadcast is
                // sent for it here.
                if (cache.hasItem(fromUri) == false)
                    return;

                // Update status
                cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }

            // Error
            else if ("com.ixnerio.pavdharia.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Get parameters
                String fromUri = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                if (cache.hasItem(fromUri) == false)
                    return;

                cache.setStatus(fromUri, CacheStatus.ERROR);

                String error_message = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.ERROR_MESSAGE");
                // With a non-empty ERROR_MESSAGE the text is passed on; otherwise the no-argument
                // form sends an empty message.
                if ((error_message != null) && (error_message.length() > 0))
                    sendErrorBroadcast(error_message);
                else
                    sendErrorBroadcast();
            }
        }
    }


    /**
     * Handles AudioCacheSaver outcomes. Each of SAVED, CANCELLED and ERROR ends the current save
     * and then starts loading pendingFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Cache saved successfully
            if ("com.ixnerio.pavdharia.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Get parameters
                String parameter = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FILENAME");
                // Only a reply for savingFile counts; after savingFile is reset to empty, a late
                // reply naming a real file no longer matches and is ignored.
                if ((parameter == null) || (!parameter.equals(savingFile)))
                    return;

                // Rebroadcast - final
                sendSavedBroadcast(parameter);

                // Saving finished
                saving = false;
                savingFile = "";

                // Pending file to load?
                if ((pendingFile != null) && (pendingFile.length() > 0))
                {
                    // The waiting load starts only now, so the file is not read while the save is
                    // still writing.
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }

            // Cache saving cancelled successfully
            else if ("com.ixnerio.pavdharia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Get parameters
                String parameter = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FILENAME");
                if ((parameter == null) || (!parameter.equals(savingFile)))
                    return;

                // A cancellation is sent on with the file name so listeners know which save
                // stopped.
                sendCancelledBroadcast(parameter);

                // Cancelled saving now
                saving = false;
                savingFile = "";

                // Pending file to load?
                if ((pendingFile != null) && (pendingFile.length() > 0))
                {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }

            // Error
            else if ("com.ixnerio.pavdharia.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Get parameters
                String parameter = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FILENAME");
                if ((parameter == null) || (!parameter.equals(savingFile)))
                    return;

                // Saver errors are reported with an empty message, since the saver's broadcast is
                // not read for one here.
                sendErrorBroadcast();

                // Saving stopped
                saving = false;
                savingFile = "";

                // Pending file to load?
                if ((pendingFile != null) && (pendingFile.length() > 0))
                {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader outcomes. On LOADED the map parcelled in AUDIO_CACHE becomes the
     * service's cache; CANCELLED and ERROR only end the load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Cache loaded successfully
            if ("com.ixnerio.pavdharia.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Get parameters
                String parameter = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FILENAME");
                // Only the file requested by loadCache is accepted. After this check the parcelled
                // map replaces the current cache entirely, so items added since the last save are
                // discarded.
                if ((parameter == null) || (!parameter.equals(loadingFile)))
                    return;

                // Update saved filename
                cacheFileName = parameter;

                // Set cache instance
                cache = (AudioCacheMap) intent.getParcelableExtra(
                        "com.ixnerio.pavdharia.extra.AUDIO_CACHE");

                // Pending file?
                if (parameter.equals(pendingFile))
                {
                    // If the loaded file was also waiting as pendingFile, it is cleared so the
                    // saver receiver does not load it a second time.
                    pendingFile = "";
                }

                // Cache listener
                cache.setListener(new CacheListener()
                {
                    // The unparcelled map is a new object, so the same forwarding listener as in
                    // onCreate is attached again; without it, status changes from the loaded cache
                    // would reach neither sendStatusBroadcast nor the client listener.
                    @Override
                    public final void onStatusChanged(String fromUri,
                                                      CacheStatus status)
                    {
                        // Broadcast to service receivers
                        sendStatusBroadcast(fromUri, status);

                        // Notify bound listener
                        if (listener != null)
                        {
                            listener.onStatusChanged(fromUri, status);
                        }
                    }
                });

                // Rebroadcast - final
                sendLoadedBroadcast(parameter);

                // Loading finished
                loading = false;
                // The state is reset after sendLoadedBroadcast has gone out, so a receiver of that
                // broadcast still sees the load as in progress.
                loadingFile = "";
            }

            // Cache loading cancelled successfully
            else if ("com.ixnerio.pavdharia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Get parameters
                String parameter = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FILENAME");
                if ((parameter == null) || (!parameter.equals(loadingFile)))
                    return;

                // CANCELLED carries the file name, the same as the saver's cancellation.
                sendCancelledBroadcast(parameter);

                // Cancelled loading now
                loading = false;
                loadingFile = "";
            }

            // Error
            else if ("com.ixnerio.pavdharia.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Get parameters
                String parameter = intent.getStringExtra(
                        "com.ixnerio.pavdharia.extra.FILENAME");
                if ((parameter == null) || (!parameter.equals(loadingFile)))
                    return;

                // Loader errors are sent on with an empty message.
                sendErrorBroadcast();

                // Loading stopped
                loading = false;
                loadingFile = "";
            }
        }
    }


    /**
     * Like the other CacheStore methods here, this forwards to cache and falls back to an empty or
     * default value once onDestroy has cleared it.
     */
    @Override
    public final CacheItem getItem(String fromUri)
    {
        if (cache != null)
            return cache.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getCachePath()
    {
        if (cache != null)
            return cache.getCachePath();
        else
            return "";
    }

    /**
     * Stored only in this service; the cache keeps its own listener, which forwards to this one,
     * so replacing the cache keeps the client attached.
     */
    @Override
    public final void setListener(CacheListener cacheListener)
    {
        this.listener = cacheListener;
    }

    /**
     * Setters do nothing when there is no cache; they never create one.
     */
    @Override
    public final void setProgress(String fromUri, int progress)
    {
        if (cache != null)
           cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressWithStatus(String fromUri, int progress, CacheStatus status)
    {
        if (cache != null)
           cache.setProgressWithStatus(fromUri, progress, status);
    }
    
    @Override
    public final void setStatus(String fromUri, CacheStatus itemStatus)
    {
        if (cache != null)
           cache.setStatus(fromUri, itemStatus);
    }

    @Override
    public final void setFilePath(String fromUri, String filePath)
    {
        if (cache != null)
           cache.setFilePath(fromUri, filePath);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if (cache != null)
           cache.setDownloaded(fromUri, downloaded);
    }

    /**
     * Starts a download of fromUri into the cache directory, or reports it as already cached. The
     * return value only says a download was started or found complete. Example: overwrite false,
     * item downloaded and its file present gives READY plus ALREADY_IN_CACHE and true. If that
     * file was removed from disk, the item is queued and downloaded again.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay)
    {
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        // If it is already downloaded and not overwriting, return true
        if ((overwrite == false) && (cache.isDownloaded(fromUri)))
        {
            // Only report it as cached if the local file still exists
            String toFile = cache.getFilePath(fromUri);

            // The downloaded flag alone is not enough: a file deleted outside the service would
            // otherwise be reported as cached.
            File file = new File(toFile);
            if (file.exists())
            {
                // Mark item as ready in cache
                cache.setStatus(fromUri, CacheStatus.READY);

                // Rebroadcast downloaded
                sendAlreadyDownloadedBroadcast(fromUri, toFile, autoPlay);

                return true;
            }
        }

        // Without a network the call returns false and leaves the item's status as it was.
        if (NetworkUtils.isNetworkAvailable())
        {
            // Mark item as queued in cache
            cache.setStatus(fromUri, CacheStatus.QUEUED);

            // Create cache directory if required
            String cacheDir = cache.getCachePath();

            // Cache directory
            File file = new File(cacheDir);
            // The directory must exist before FileDownloader writes the file there.
            file.mkdirs();

            // Save file path
            String filePath = cache.makeFilePath(fromUri);
            // The target path is stored before the intent is built, so the TO_PATH sent is the one
            // the cache will later report.
            cache.setFilePath(fromUri, filePath);

            // Create intent
            Intent fileIntent = new Intent(this, FileDownloader.class);
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.FROM_URI", fromUri);
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.TO_PATH",
                                cache.getFilePath(fromUri));
            // The downloader is asked for audio content; text/html below is rejected as a response
            // type, which keeps an HTML error or login page from being saved as the audio file.
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.ACCEPT_HEADER",
                                "audio/*");
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.AUTOPLAY", autoPlay);
            // A forced download replaces an existing cached copy.
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.OVERWRITE", overwrite);

            // Unacceptable mime types
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            fileIntent.putStringArrayListExtra(
                "com.ixnerio.pavdharia.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

            // Start FileDownloader service
            startService(fileIntent);

            // Completion, cancellation and failure arrive later through FileDownloaderReceiver.
            return true;
        }

        // Reached only when no network is available; a cached item with its file present has
        // already returned true above.
        return false;
    }

    /**
     * Sent synchronously from downloadItem with the same extras as DOWNLOADED, so a listener can
     * handle both the same way.
     */
    void sendAlreadyDownloadedBroadcast(String fromUri,
                                        String toFile,
                                        boolean autoPlay)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixnerio.pavdharia.extra.TO_PATH", toFile);
        intent.putExtra("com.ixnerio.pavdharia.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * Sends FileDownloader's DOWNLOADING again under the AudioCache action, keyed by source URI
     * and carrying the local target path.
     */
    void sendDownloadingBroadcast(String fromUri,
                                  String toFile)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixnerio.pavdharia.extra.TO_PATH", toFile);
        sendBroadcast(intent);
    }

    /**
     * Final success of a download, with the autoPlay choice made when the download was requested.
     */
    void sendDownloadedBroadcast(String fromUri,
                                 String toFile,
                                 boolean autoPlay)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixnerio.pavdharia.extra.TO_PATH", toFile);
        intent.putExtra("com.ixnerio.pavdharia.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * Sent after AudioCacheSaver confirms the save of fileName.
     */
    void sendSavedBroadcast(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sent after the loaded map has become the live cache and has its listener.
     */
    void sendLoadedBroadcast(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers; the file name is the only way to tell which
     * operation was cancelled.
     */
    final void sendCancelledBroadcast(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FILENAME",
                        fileName);
        sendBroadcast(intent);
    }

    /**
     * The message goes in the FILE extra under the ERROR action.
     */
    void sendErrorBroadcast(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FILE",
                        errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Used when no error text is available; sends an empty message.
     */
    final void sendErrorBroadcast()
    {
        sendErrorBroadcast("");
    }

    /**
     * Uses the same ERROR action as sendErrorBroadcast, but carries the text under ERROR_MESSAGE
     * and the source URI under FILE.
     */
    void sendDeleteErrorBroadcast(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.ERROR_MESSAGE",
                        errorMessage);
        intent.putExtra("com.ixnerio.pavdharia.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers must turn it back with
     * CacheStatus.valueOf.
     */
    final void sendStatusBroadcast(String fromUri, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.ixnerio.pavdharia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.STATUS", status.name());
        intent.putExtra("com.ixnerio.pavdharia.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * False when there is no cache, the same as for an unknown URI.
     */
    @Override
    public final boolean hasItem(String fromUri)
    {
        if (cache != null)
            return cache.hasItem(fromUri);
        else
            return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri)
    {
        if (cache != null)
            return cache.isDownloaded(fromUri);
        else
            return false;
    }

    @Override
    public final CacheStatus getStatus(String fromUri)
    {
        // With no cache the status is NONE.
        if (cache != null)
            return cache.getStatus(fromUri);
        else
            return CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri)
    {
        if (cache != null)
            return cache.getFilePath(fromUri);
        else
            return "";
    }

    @Override
    public final String getFileName(String fromUri)
    {
        if (cache != null)
            return cache.getFileName(fromUri);
        else
            return "";
    }

    @Override
    public final String makeFilePath(String fromUri)
    {
        if (cache != null)
            return cache.makeFilePath(fromUri);
        else
            return "";
    }

    /**
     * Starts an asynchronous save of the whole cache to cacheFileName. Nothing happens for a null
     * or empty name, a missing cache, or a name already being saved. The parameter hides the field
     * of the same name; the field is not changed here.
     */
    final void saveCache(String cacheFileName)
    {
        if ((cacheFileName != null) && (cacheFileName.length() > 0) &&
            (cache != null) && (!cacheFileName.equals(savingFile)))
        {
            // Create intent
            Intent fileIntent = new Intent(this, AudioCacheSaver.class);
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.AUDIO_CACHE",
                                (AudioCacheMap)cache);
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.FILENAME",
                                cacheFileName);

            // Start saving
            saving = true;
            // Set before startService, so the saver's reply can never arrive before savingFile
            // matches it.
            savingFile = cacheFileName;

            // Start AudioCacheSaver service
            startService(fileIntent);
        }
    }


    /**
     * Starts an asynchronous load of cacheFileName; the live cache is replaced only when LOADED
     * arrives. Like saveCache, it needs an existing cache and ignores a name that is already
     * loading.
     */
    final void loadCache(String cacheFileName)
    {
        if ((cacheFileName != null) && (cacheFileName.length() > 0) &&
                (cache != null) && (!cacheFileName.equals(loadingFile)))
        {
            // Create intent
            Intent fileIntent = new Intent(this, AudioCacheLoader.class);
            fileIntent.putExtra("com.ixnerio.pavdharia.extra.FILENAME",
                                cacheFileName);

            // Start loading
            loading = true;
            // The loader receiver checks replies against this value.
            loadingFile = cacheFileName;

            // Start AudioCacheLoader service
            startService(fileIntent);

            // Loading pending file name?
            if (cacheFileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Deletes the local copy of a downloaded item. False means nothing was attempted: no cache, no
     * URI, or an item not downloaded. True means the cache was updated directly or an asynchronous
     * delete was started; its result arrives as DELETED or ERROR.
     */
    public final boolean deleteItem(String fromUri)
    {
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        // Only downloaded items can be deleted
        if (!cache.isDownloaded(fromUri))
            return false;

        // Delete files from disk
        String filePath = cache.getFilePath(fromUri);
        // With an empty stored path the method returns true without changing the item.
        if (filePath != null && filePath.length() > 0)
        {
            // File already gone: only update the cache
            File file = new File(filePath);
            // If the file is already gone, the cache is updated at once and no broadcast is sent.
            if (!file.exists())
            {
                // Mark item as not downloaded in cache
                cache.setDownloaded(fromUri, false);

                // Mark item as ready in cache
                cache.setStatus(fromUri, CacheStatus.READY);

                // Reached only when the file is missing; the item is then not downloaded and
                // READY.
                return true;
            }

            // Delete file
            new DeleteFileTask(new DeleteFileTask.DeleteCallback()
            {
                // Runs when DeleteFileTask finishes, so the cache changes only after the file has
                // really been removed.
                @Override
                public final void onDeleteResult(boolean result)
                {
                    // Success clears the downloaded flag before setting READY, as in the branch
                    // where the file is already missing.
                    if (result)
                    {
                        // Mark item as not downloaded in cache
                        cache.setDownloaded(fromUri, false);

                        // Mark item as ready in cache
                        cache.setStatus(fromUri, CacheStatus.READY);

                        // Rebroadcast with the deleted file path
                        sendDeletedBroadcast(fromUri, filePath);
                    }

                    // Couldn't delete file
                    else {
                        // On failure the item keeps its downloaded flag and status; only an error
                        // with the file path in the message is sent.
                        sendDeleteErrorBroadcast(fromUri,
                                                 getString(R.string.unable_to_delete_file,
                                                           filePath));
                    }
                }
            }).execute(filePath);
        }

        // True here means only that the delete was started, not that it succeeded.
        return true;
    }

    /**
     * Carries the path that was deleted, since the item no longer points at a present file.
     */
    void sendDeletedBroadcast(String fromUri, String toFile)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.ixnerio.pavdharia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnerio.pavdharia.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixnerio.pavdharia.extra.TO_PATH", toFile);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The binder gives bound clients direct access to this service instance, for calls such as
        // setListener and downloadItem.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onCreate()
    {
        // Create internal cache instance
        if ((cache == null) || cache == AudioCacheMap.EMPTY)
        {
            // The constructor's map is kept; only a null or EMPTY cache is replaced, so the
            // listener below is always attached to a real map.
            cache = new AudioCacheMap();
        }

        // Cache listener
        cache.setListener(new CacheListener()
        {
            // Each status change goes out both as a STATUS_CHANGE broadcast and to the client
            // listener, if one is set.
            @Override
            public final void onStatusChanged(String fromUri,
                                              CacheStatus status)
            {
                // Broadcast to service receivers
                sendStatusBroadcast(fromUri, status);

                // Notify bound listener
                if (listener != null)
                {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Register for file downloader broadcasts
        if (downloaderReceiver == null)
        {
            // The filter covers all four FileDownloader actions that FileDownloaderReceiver
            // handles; the DEFAULT category matches the category the senders add.
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.pavdharia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixnerio.pavdharia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixnerio.pavdharia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixnerio.pavdharia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The null checks on the receiver fields let a second onCreate call skip registration
            // instead of registering a second receiver.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // Register for file saver broadcasts
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.pavdharia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixnerio.pavdharia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixnerio.pavdharia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // The saver receiver is new, so any earlier save state could not be matched
                // anymore and is reset.
                saving = false;
                savingFile = "";
            }
        }

        // Register for file loader broadcasts
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.pavdharia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixnerio.pavdharia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixnerio.pavdharia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                // Loader state is reset for the same reason as saver state.
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app;
        // older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Unregister for file downloader broadcasts
        if (downloaderReceiver != null)
        {
            // Each receiver is unregistered only if it was registered, and its field is cleared so
            // onCreate could register it again.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister for file saver broadcasts
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        // Unregister for file loader broadcasts
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save cache before exit
        saveCache(cacheFileName);

        // Disable cache listener
        if (cache != null)
        {
            // After the final saveCache request with cacheFileName, which does nothing if no cache
            // file was ever loaded, the listener is detached. Later status changes then reach
            // neither the broadcasts nor the client, and the null cache makes the CacheStore
            // methods return their defaults.
            cache.setListener(null);
        }

        // Clear cache
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        // Commands are matched by action; START and SET_ITEM only make sure the service is
        // running.
        final String action = intent.getAction();

        // Initialized start
        if (action.equals("com.ixnerio.pavdharia.AudioCache.action.START"))
        {
            // Nothing to do
        } // start

        // Saving cache file
        else if (action.equals("com.ixnerio.pavdharia.AudioCache.action.SAVE_CACHE"))
        {
            // Start
            String fileName = intent.getStringExtra(
                "com.ixnerio.pavdharia.extra.FILENAME");
            // Without a FILENAME extra, the save uses the default cache file name.
            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.ixnerio.pavdharia_cache.dat";
            }
            saveCache(fileName);
        }

        // Load cached file
        else if (action.equals("com.ixnerio.pavdharia.AudioCache.action.LOAD_CACHE"))
        {
            // Start
            String fileName = intent.getStringExtra(
                "com.ixnerio.pavdharia.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0))
            {
                // Loading uses the same default, so a save and a load without names use the same
                // file.
                fileName = "com.ixnerio.pavdharia_cache.dat";
            }
            loadCache(fileName);
        }

        // Set cache item values
        else if (action.equals("com.ixnerio.pavdharia.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }

        // Download remote file
        else if (action.equals("com.ixnerio.pavdharia.AudioCache.action.DOWNLOAD"))
        {
          // A missing FROM_URI makes downloadItem return false without effect; its return value is
          // not used here.
          String fromUri = intent.getStringExtra(
                  "com.ixnerio.pavdharia.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra(
              "com.ixnerio.pavdharia.extra.OVERWRITE", false);
          boolean autoPlay = intent.getBooleanExtra(
              "com.ixnerio.pavdharia.extra.AUTOPLAY", false);

          // Start
          downloadItem(fromUri, overwrite, autoPlay);
        } // download

        // Delete downloaded file
        else if (action.equals("com.ixnerio.pavdharia.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra(
                    "com.ixnerio.pavdharia.extra.FROM_URI");

            // Start
            deleteItem(fromUri);
        } // delete

        // NOT_STICKY: if the process is killed, the system does not restart the service just to
        // redeliver this command.
        return START_NOT_STICKY;
    }
}
