/*
 * Keeps a map of audio items keyed by source URI, and forwards each CacheStore getter and setter
 * to it after a null check. Long work goes to other services through startService: FileDownloader
 * fetches files, and AudioCacheSaver and AudioCacheLoader write and read the map as a file. Their
 * results come back as broadcasts to three inner receivers registered in onCreate, which update
 * item state and re-announce under AudioCache action names. The fields savingFileName,
 * loadingFileName, loadedFileName and pendingFileName track which cache file is in flight, so that
 * switchCache can save the loaded file first and the saver receiver can load the pending one
 * afterwards.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// Background service that downloads audio files and keeps the cache of downloaded items,
// saving and loading it through AudioCacheSaver and AudioCacheLoader.
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
       return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * The live map, which all three receivers share. It starts as a fresh AudioCacheMap, is
     * replaced wholesale by the map a LOADED broadcast carries, and is set to null in onDestroy.
     */
    private CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * An outside listener. Both status wrappers installed on the map read this field at call time,
     * so it stays in effect across map swaps.
     */
    private CacheStore.CacheListener listener;
    @Override
   	public final CacheItem getItem(String fromURI) {
		// With no map, an empty CacheItem comes back instead of null, so callers can always use
		// the result.
		if (cache != null)
			return cache.getItem(fromURI);
		else
			return CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		// An empty string stands for "no folder" once the map is gone.
		if (cache != null)
			return cache.getCacheFolder();
        else
            return "";
	}

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        // Only the field changes. The wrapper on the map forwards to whatever is stored here, so a
        // new listener takes effect at once, and null simply stops the forwarding.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromURI, int progress) {
        // After onDestroy has set the map to null, this and the other setters do nothing.
        if (cache != null)
            cache.setProgress(fromURI, progress);
    }

    @Override
    public final void setItemState(String fromURI, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setItemState(fromURI, progress, status);
    }

    @Override
    public final void setStatus(String fromURI, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(fromURI, status);
    }

    @Override
    public final void setPath(String fromURI, String path) {
        if (cache != null)
            cache.setPath(fromURI, path);
    }

    @Override
    public final void setCached(String fromURI, boolean cached) {
        if (cache != null)
            cache.setCached(fromURI, cached);
    }

    @Override
    public void onCreate() {
        // The field initializer has already built a map, so this only replaces a null map or the
        // shared EMPTY instance. The listener registration below then always works on a real map
        // of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        	cache = new AudioCacheMap();
        // The wrapper first broadcasts STATUS_CHANGE and then tells the outside listener. The
        // loader receiver installs the same wrapper again because a loaded map is a different
        // object.
        this.cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(final String fromURI, final CacheItem.CacheState status) {
                broadcastStatus(fromURI, status);
                if (listener != null)
                    listener.onStatusChanged(fromURI, status);
            }
        });
            
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            // The receiver compares against these same action strings, so the filter and
            // FileDownloaderReceiver must change together.
            final IntentFilter downloaderFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.ERROR");
            // A broadcast matches this filter only if every category it carries is listed here.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
            
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                
                // Registering the saver also resets the save-in-flight state, so no save is
                // treated as running.
                saving = false;
                savingFileName = "";
            }        
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From Android 13, RECEIVER_NOT_EXPORTED keeps these receivers from taking broadcasts sent
        // by other apps. Older versions have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
            // Receivers are unregistered and nulled before the save below starts. This instance
            // therefore never handles the reply to that save.
            if (downloaderReceiver != null) {
                unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
            
            if (saverReceiver != null) {
                unregisterReceiver(saverReceiver);
                saverReceiver = null;
                
                saving = false;
                savingFileName = "";
            }
            
            if (loaderReceiver != null) {
                unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                
                loading = false;
                loadingFileName = "";
            }
            
            // Saving runs while the map still exists, because saveCache skips when cache is null.
            // If no file was ever loaded, loadedFileName is empty and nothing is saved. Clearing
            // savingFileName just above means a save of the same file already in flight does not
            // block this one.
            saveCache(loadedFileName);
            
            if (cache != null) {
                // Clearing the listener means the map no longer holds the wrapper, which refers
                // back to this service.
                cache.setListener((CacheStore.CacheListener) null);
            }
            
            cache = null;
    }

   /**
    * The status goes out as its enum name string, so renaming a CacheState constant changes what
    * receivers get.
    */
   final void broadcastStatus(final String fromURI, final CacheItem.CacheState status) {
	final Intent i = new Intent();
	i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATUS", status.name());
	i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILE", fromURI);
	sendBroadcast(i);
    }

    @Override
    public final boolean hasItem(final String fromURI) {
	return (cache != null) ? cache.hasItem(fromURI): false;
    }

    @Override
    public final boolean isCached(final String fromURI) {
       return (cache != null) ? cache.isCached(fromURI) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String fromURI) {
        // With no map, every item reports NONE.
        return (cache != null) ? cache.getStatus(fromURI) : CacheItem.CacheState.NONE;
}

    @Override
    public final String getPath(final String fromURI) {
    return (cache != null) ? cache.getPath(fromURI) : "";
}

    @Override
    public final String getFileName(final String fromURI) {
    return (cache != null) ? cache.getFileName(fromURI) : "";
}

    @Override
    public final String createPath(final String fromURI) {
    // With no map this returns an empty string. download only calls it after checking that the map
    // exists.
    return (cache != null) ? cache.createPath(fromURI) : "";
}

    /**
     * Starts AudioCacheLoader for the file. AudioCacheLoaderReceiver takes the result and swaps in
     * the new map. The call is skipped for an empty name, a dropped map, or a load of the same
     * file already in flight, so repeated LOAD_CACHE requests for one file start one loader.
     * loadedFileName is not checked, so the current file can be reloaded.
     */
    final void loadCache(final String filename) {
            if (filename != null && filename.length() > 0 &&
                cache != null && filename.equals(loadingFileName) == false) {
                    final Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME", filename);
                    
                    // loadingFileName is set before the service starts, so the receiver can match
                    // the FILENAME in the reply against it.
                    loading = true;
                    loadingFileName = filename;
                    
                    startService(i);

                    // If the cache we're going to switch is the one we are seeking
                    // clear pendingFileName
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";
            }
    }

    /**
     * There are three cases. If nothing is loaded, the file is loaded at once. If it is the loaded
     * file, only the pending name is cleared. Otherwise it becomes pending while the loaded file
     * is saved. For example, with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and
     * saves "a.dat". When SAVED, CANCELLED or ERROR arrives for "a.dat", loadCache("b.dat") runs.
     * The filename must not be null.
     */
    public final void switchCache(final String filename) {
                if (filename.length() > 0) {
                    if (loadedFileName == null || loadedFileName.length() == 0) {
                        loadCache(filename);
                    }
                    else {
                        if (filename.equals(loadedFileName) == false) {
                            // Save the current cache first; the pending one is loaded once saving ends.
                            pendingFileName = filename;
                            saveCache(loadedFileName);
                        }
                        // If the cache we're going to switch is the one we are seeking
                        // clear pendingFileName
                        else
                            pendingFileName = "";
                    }
                }
    }

    /**
     * The receiver instances are kept so onDestroy can unregister the exact objects that were
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean saving = false;
    /**
     * This is the file whose save is in flight. Saver replies naming any other file are ignored,
     * and saveCache will not start a second save of this name.
     */
    private String savingFileName;
/**
 * Turns FileDownloader results into map updates and AudioCache broadcasts. Every branch needs a
 * non-empty FROM_URI that the current map already holds, so results for URIs missing from the
 * current map, such as after a cache switch, are dropped. It reads the outer cache field directly.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
        
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        // DOWNLOADING is checked in its own if. The if/else-if chain below therefore still runs
        // for it, but matches none of its actions.
        if ("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromURI = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                final String toPath = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TO_PATH");
                cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                broadcastDownloading(fromURI, toPath);
            }
        }

        if ("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromURI = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                final String toPath = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TO_PATH");
                // download put AUTOPLAY on the FileDownloader intent. It is read back here and
                // passed on, defaulting to false when missing.
                cache.setCached(fromURI, true);
                cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                final boolean autoPlay = intent.getBooleanExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", false);
                broadcastDownloaded(fromURI, toPath, autoPlay);
            }
        }
        else if ("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromURI = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                // Only the status changes, and no AudioCache broadcast follows.
                cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                // Don't broadcast anything when file is cancelled.
            }
        }
        else if ("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromURI = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                // The status is set to ERROR first. The broadcast then carries FileDownloader's
                // message, if any.
                cache.setStatus(fromURI, CacheItem.CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.ERROR_MESSAGE");
                // A message goes out under ERROR_MESSAGE, with the failing URI under FILE.
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastError(errorMessage, fromURI);
                else
                    broadcastError();
            }
        }
    }
}
/**
 * Only replies naming the file in savingFileName count. SAVED, CANCELLED and ERROR each end the
 * save the same way: announce the result, clear the flags, then start any pending load. So a
 * failed or cancelled save still lets a switchCache go on to the new file.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override        
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastSaved(filename);
                    // The flags are cleared before the pending load starts, so the saver state is
                    // idle by the time the load begins.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when the name matches, and the
                        // next line clears it anyway. A pending name never outlives one finished
                        // save.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }                    
            }
            else if ("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }                    
            }
            else if ("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // This ERROR broadcast carries an empty FILE and not the file that failed to
                    // save.
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }                    
            }
        }
    }
    private boolean loading = false;
    /**
     * This is the file whose load is in flight. It makes loadCache ignore duplicate requests and
     * filters the loader's replies.
     */
    private String loadingFileName;
/**
 * On LOADED, the whole map is replaced by the one carried in AUDIO_CACHE and recorded as
 * loadedFileName. Anything in the previous map that was not saved is lost from the service.
 * CANCELLED and ERROR only clear the load flags, so the old map and loadedFileName stay.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override        
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // A LOADED reply must carry the map under AUDIO_CACHE, because setListener
                    // below dereferences it at once.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUDIO_CACHE");
                    // If this was the cache we wanted to load after this, clear
                    // pendingFileName.
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";
                    // The status wrapper from onCreate is installed again, because this is a
                    // different map object.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(final String fromURI, final CacheItem.CacheState status) {
                            broadcastStatus(fromURI, status);
                            if (listener != null)
                                listener.onStatusChanged(fromURI, status);
                        }
                    });
                    // The LOADED announcement goes out only after the new map and its listener are
                    // in place, so receivers that query the service see the new map.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }                    
            }
            else if ("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }                    
            }
        }
    }
    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service just to redeliver a start after killing it. SAVE_CACHE and LOAD_CACHE fall back to
     * the default cache file name when FILENAME is missing or empty. The intent and its action
     * must not be null.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
            final String action = intent.getAction();
            
                if (action.equals("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.START")) {
                }
                else if (action.equals("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.SAVE_CACHE")) {
                    final String filename =  intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                    saveCache((filename != null && filename.length() > 0) ?
                        filename : "com.beldavan.ringthonenokiajadul.terlengkap_cache.dat");
                }
                else if (action.equals("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.LOAD_CACHE")) {
                    final String filename =  intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME");
                    loadCache((filename != null && filename.length() > 0) ?
                        filename : "com.beldavan.ringthonenokiajadul.terlengkap_cache.dat");
                }
                else if (action.equals("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.SET_ITEM")) {
                }
                else if (action.equals("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD")) {
                    final String fromURI = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI");
                    // The OVERWRITE extra becomes download's overwrite argument, which decides
                    // whether the cache-hit path is tried.
                    final boolean forceDownload = intent.getBooleanExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.OVERWRITE", false);
                    final boolean autoPlay = intent.getBooleanExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", false);
                    download(fromURI, forceDownload, autoPlay);
                }
                else if (action.equals("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DELETE")) {
                    final String fromURI = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI");
                    deleteItem(fromURI);
                }
        
            return Service.START_NOT_STICKY;
        }

        /**
         * Hands the map to AudioCacheSaver as a parcelable extra, and AudioCacheSaverReceiver
         * handles the reply. It is skipped for an empty name, a dropped map, or a save of the same
         * name already running. A save of a different name replaces savingFileName, so after that
         * only the newer save's reply is matched.
         */
        private void saveCache(final String filename) {
            if (filename != null && filename.length() > 0 &&
                cache != null && filename.equals(savingFileName) == false) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast needs the map to be an AudioCacheMap. The field initializer and the
                // loader receiver both produce one.
                intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME", filename);
                
                saving = true;
                savingFileName = filename;
                
                startService(intent);
            }
        }

	    /**
	     * Returns true when the request was handled, either from the cache or by starting
	     * FileDownloader. It returns false when there is no map, the URI is empty, or storage is
	     * unavailable. A cache hit needs overwrite false, the item marked cached, and a file at
	     * its stored path. It gives READY and an ALREADY_IN_CACHE broadcast with no download. If
	     * the item is marked cached but its file is gone, the request falls through to a fresh
	     * download.
	     */
	    public final boolean download(final String fromURI, boolean overwrite, boolean autoPlay) {
		if (cache != null && fromURI != null && fromURI.length() > 0) {
				if (!overwrite && cache.isCached(fromURI)) {
					final String cachedFilename = cache.getPath(fromURI);
					// The item's flag alone is not enough, because the file may have been removed
					// outside this service.
					if (new File(cachedFilename).exists()) {
						cache.setStatus(fromURI, CacheItem.CacheState.READY);
						final Intent i = new Intent();
						i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", fromURI);
						i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TO_PATH", cachedFilename);
						i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", autoPlay);
						sendBroadcast(i);
						return true;
					}
				}
			if (CacheSettings.isStorageAvailable()) {
				cache.setStatus(fromURI, CacheItem.CacheState.QUEUED);
				
				// mkdirs does nothing when the folder already exists, so repeat downloads are
				// unaffected.
				new File(cache.getCacheFolder()).mkdirs();
				// A new destination path is created and stored, and the intent below reads it back
				// through getPath.
				final String toPath = cache.createPath(fromURI);
				
				cache.setPath(fromURI, toPath);
	    			final Intent i = new Intent(this, FileDownloader.class);
                            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", fromURI);
                            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TO_PATH", cache.getPath(fromURI));
                            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.ACCEPT_HEADER", "audio/*");
                            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", autoPlay);
                            // The downloader always gets OVERWRITE false, whatever was passed in.
                            // Here, overwrite only decides whether the cache-hit path above is
                            // tried.
                            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.OVERWRITE", false);

                            final ArrayList<String> unacceptable = new ArrayList<String>();
                            unacceptable.add("text/html");
                            i.putStringArrayListExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                            startService(i);
	    			return true;
			}
		}	    	
		return false;
	}

    /**
     * Re-announces a finished download with its source, local path and the AUTOPLAY flag from the
     * original request.
     */
    final void broadcastDownloaded(final String fromURI, 
    			final String toPath,
    			final boolean autoPlay) {
	final Intent i = new Intent();
	i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.DOWNLOADED");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", fromURI);
	i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TO_PATH", toPath);
	i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", autoPlay);
	sendBroadcast(i);
    }


    /**
     * Reports a cancelled save or load by file name.
     */
    final void broadcastCancelled(String filename) {
        final Intent i = new Intent();
        i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME", filename);
        sendBroadcast(i);
    }


    /**
     * Sent only after the loaded map is in place and its listener is installed.
     */
    final void broadcastLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME", filename);
        sendBroadcast(i);
    }


    final void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILENAME", filename);
        sendBroadcast(i);
    }


    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
    	broadcastError("");
    }

     /**
      * This overload takes a single string and sends it as FILE. The two-argument overload below
      * puts the message under ERROR_MESSAGE.
      */
     private final void broadcastError(final String file) {
        final Intent i = new Intent();
        i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILE", file);
        sendBroadcast(i);
    }

    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL intent sent to FileDownloader. Every
     * other status, QUEUED included, leads to no action. The item becomes CANCELLED only when
     * FileDownloader's reply reaches the receiver.
     */
    public final void cancelDownload(final String fromURI) {
            if (cache != null && fromURI != null && fromURI.length() > 0) {
                final CacheItem.CacheState status = cache.getStatus(fromURI);
                if (status == CacheItem.CacheState.QUEUED) {
                }
                else if (status == CacheItem.CacheState.DOWNLOADING) {
                    // The CANCEL intent is addressed to FileDownloader through the application
                    // context and has no data URI.
                    final Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                            
                    intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", fromURI);
                    startService(intent);
                }
            }
    }

    /**
     * Returns true for a cached item and false if the map is gone, the URI is empty, storage is
     * unavailable, or the item is not cached. A cached item whose file exists is deleted on
     * AsyncDeleter, and the outcome arrives later in the callback. If the file is already gone,
     * the state is reset at once. A cached item with an empty path returns true and changes
     * nothing.
     */
    public final boolean deleteItem(final String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            if (CacheSettings.isStorageAvailable() == false)
                return false;
            if (cache.isCached(fromURI)) {
                final String path = cache.getPath(fromURI);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                if (result) {
                                    // On success the item stays in the map as READY but uncached,
                                    // so a later download fetches it again. The service's own
                                    // setters do nothing once onDestroy has dropped the map.
                                    setCached(fromURI, false);
                                    setStatus(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, path);
                                }
                                else {
                                    // The error text is built from a string resource with the path
                                    // filled in. It goes out with the URI under FILE.
                                    final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastError(errorMessage, fromURI);
                                }
                            }
                        }).execute(path);
                    }
                    else {
                            // With no file left to delete, the state is reset at once, and no
                            // DELETED broadcast is sent.
                            cache.setCached(fromURI, false);
                            cache.setStatus(fromURI, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Sent only after a successful delete, with the path the file had.
     */
    private final void broadcastDeleted(final String fromURI, final String toPath) {
            final Intent i = new Intent();
            i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.DELETED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", fromURI);
            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TO_PATH", toPath);
            sendBroadcast(i);
    }

    /**
     * Carries a readable message together with the source URI it concerns.
     */
    private final void broadcastError(final String message,
        final String fromURI) {
            final Intent i = new Intent();
            i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.ERROR_MESSAGE", message);
            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FILE", fromURI);
            sendBroadcast(i);
    }

        /**
         * Re-announces FileDownloader's DOWNLOADING with the destination path it reported.
         */
        final void broadcastDownloading(final String fromURI, final String toPath) {
            final Intent i = new Intent();
            i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", fromURI);
            i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TO_PATH", toPath);
            sendBroadcast(i);
        }
    
    
    /**
     * This is the file the current map came from. It stays empty until the first LOADED, which
     * makes switchCache load directly and onDestroy skip saving.
     */
    private String loadedFileName = "";
    
    /**
     * This is the file switchCache wants once the current save ends. A load of that file, or the
     * end of any save, clears it.
     */
    private String pendingFileName = "";
}
