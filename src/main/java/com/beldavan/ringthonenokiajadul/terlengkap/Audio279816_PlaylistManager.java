/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a default-category broadcast. The current status is written to
 * private SharedPreferences, so other components can query it through the static getStatus and
 * isLoading/isSaving/isExpanding helpers. The static currentPlaylist links the steps: a successful
 * load or setCurrentPlaylist fills it, expand reads it and replaces it, and save writes it out.
 * Cancel is handled on the main thread in onStartCommand through volatile fields, which the worker
 * checks after each step.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each request's outcome is read through the broadcasts and the persisted status, not through
 * return values.
 */
public class Audio279816_PlaylistManager
	extends IntentService
{
	
// Constants
	
	public static final String ACTION_CANCEL	=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.action.CANCEL";
	
	/**
	 * Needs a loaded current playlist and the four string-array resource IDs; a filename with
	 * SAVE_AFTER_EXPANDING also saves the result.
	 */
	public static final String ACTION_EXPAND	=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.action.EXPAND";
	
	/**
	 * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
	 */
	public static final String ACTION_LOAD		=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.action.LOAD";
	
	/**
	 * Saves whatever currentPlaylist holds to EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE		=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.action.SAVE";
	
	/**
	 * Carries EXTRA_STATUS, plus the filename or playlist ID when the failing request had one.
	 */
	public static final String BROADCAST_ERROR			=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.ERROR";

	
	/**
	 * Carries the new playlist's ID in EXTRA_PLAYLIST_ID; the playlist itself is read through
	 * getCurrentPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED	=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent only after currentPlaylist has been replaced, so receivers can read it right away.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED	=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Its EXTRA_STATUS tells why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED			=
		"com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID		=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_FILENAME					=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID				=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Zero or negative turns off the age check, so any readable file is accepted.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS			=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID				=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING		=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds a PlaylistStatus name, so PlaylistStatus.valueOf turns it back into the enum.
	 */
	public static final String EXTRA_STATUS						=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_TITLES_RES_ID				=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID			=
		"com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
// Fields
	
	private volatile boolean		cancelled;
	
	/**
	 * Replaced on each expand; volatile because onStartCommand and onDestroy read it on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander	expander;
	
	/**
	 * Replaced on each load and save, so a cancel always reaches the latest file operation.
	 */
	private volatile Playlist.PlaylistFile	loader;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance between requests; it is null until a load,
	 * expand or setCurrentPlaylist sets it.
	 */
	private static Playlist			currentPlaylist;
	
	// Constructor
	
	public Audio279816_PlaylistManager (
		)
	{
		// IntentService uses this name for its worker thread.
		super("Audio279816_PlaylistManager");
	}
	
	// Methods
	
	static Playlist getCurrentPlaylist (
		)
	{
		// May be null if nothing has been loaded or set yet.
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file opens without cancel or error and is fresh enough; on
	 * every other path it returns null, and the status records why.
	 */
	private Playlist loadPlaylist (
		String	filename,
		long	maxResultAgeMillisecs
		)
	{
		Playlist	result	= null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long nowMillisecs = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// A cancelled or failed open records ERROR_LOADING, and the caller then sends
				// NOT_LOADED or CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasError())
				{
					// file already exists - if fresh enough, retrieve it from there
					
					long playlistAge	= nowMillisecs - loader.timestamp;
					
					// && binds tighter than ||, so this reads as max ≤ 0 or 0 ≤ age ≤ max. E.g.
					// now 5,000,000, timestamp 1,000,000: age is 4,000,000, which is within the
					// one-day default of 86,400,000, so the file is read. A negative age is
					// treated as stale.
					if (maxResultAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxResultAgeMillisecs)	// is it fresh?
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException o_O)
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException o_O)
			{
				o_O.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when the key was never
	 * written; valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus (
		ContextWrapper	context
		)
	{
		PlaylistStatus	result	= PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences file name and key as setStatus.
		SharedPreferences preferences = context.getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding (
		ContextWrapper	context
		)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading (
		ContextWrapper	context
		)
	{
		PlaylistStatus	status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;	// expanding includes loading
	}
	
	static boolean isSaving (
		ContextWrapper	context
		)
	{
		PlaylistStatus	status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	// expanding includes saving
	}
	
	static void setCurrentPlaylist (
		Playlist	playlist
		)
	{
		// The next EXPAND or SAVE request works on this playlist.
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast; an IOException from write ends the same way.
	 */
	private void savePlaylist (
		Playlist	playlist,
		String		filename
		)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in loader so that a cancel in onStartCommand can mark this write; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(intent);
				
				// Keeps the success path from reaching the error status below.
				return;
			}
			catch (IOException o_O)
			{
				o_O.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus called from another thread sees the new value once
	 * this returns.
	 */
	private void setStatus (
		PlaylistStatus	status
		)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the status field into the intent, so setStatus must be called before this.
	 */
	private void broadcastError (
		String	filename,
		String	playlistID
		)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		sendBroadcast(intent);
		
		return;
	}
	
	// Event Handlers
	
	@Override
	public void onCreate (
		)
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy (
		)
	{
		// Checks the in-memory status, which the worker may change at the same time.
		if (status != PlaylistStatus.SAVING)	// do not abort a playlist that is being saved
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent (
		Intent intent
		)
	{
		// A null intent does nothing.
		if (intent != null)
		{
			final String	action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the filename is checked, so a missing name goes from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String	fileName				= intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day.
				final long		maxResultAgeMillisecs	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist	playlist	= loadPlaylist(fileName, maxResultAgeMillisecs);
					
					// Checked after loading, so a playlist that was read before the cancel arrived
					// is dropped and not published.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status stays FRESH here; no separate loaded status is set.
							currentPlaylist = playlist;
							
							i.putExtra(EXTRA_FILENAME, fileName);
							
							sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						
						sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a prior successful LOAD or setCurrentPlaylist, or it fails at once.
				Playlist	rawPlaylist						= currentPlaylist;
				
				if (rawPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String	playlistID						= rawPlaylist.id;
					
					// The 0 defaults are not valid resources, so getStringArray throws
					// NotFoundException, result stays null and the request ends in
					// ERROR_EXPANDING.
					final int		descriptionsResourceID			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int		fileNamesResourceID				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final String	fileName						= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean	saveAfterExpanding				= !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final int		titlesResourceID				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int		trackTypesResourceID			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					Playlist		result							= null;
					
					// A cancel that came in before work starts skips the expander entirely.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					}
					else if (rawPlaylist != null)
					{
						Resources	res	= getResources();
						if (res != null)
						{
							// The expander starts from the raw playlist's arrays, expand merges in
							// the base resource arrays, and build returns a new Playlist.
							expander = new Playlist.PlaylistExpander(	rawPlaylist.id,
															rawPlaylist.name	);
							
							if (expander != null)
							{
								expander.files = rawPlaylist.files;
								expander.titles = rawPlaylist.titles;
								expander.descriptions = rawPlaylist.descriptions;
								expander.trackTypes = rawPlaylist.trackTypes;
								
								try
								{
									String[] baseFileNames	= res.getStringArray(fileNamesResourceID);
									String[] baseTitles		= res.getStringArray(titlesResourceID);
									String[] baseDescriptions
															= res.getStringArray(descriptionsResourceID);
									String[] trackTypes		= res.getStringArray(trackTypesResourceID);
								
									result	= expander.expand(	baseFileNames,
															baseTitles,
															baseDescriptions,
															trackTypes	).build();
								}
								catch (Resources.NotFoundException o_O)
								{
									o_O.printStackTrace();
								}
							}
						}
					}
					
					// A cancel during expand wins over any result it produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (result != null)
					{
						// Set before the optional save, which then moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (result != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = result;
							
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							sendBroadcast(i);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(result, fileName);
						}
					}
					else if (!cancelled)
					{
						// Reached when expand produced nothing without being cancelled, e.g. a
						// missing resource; the !cancelled guard stops a second error broadcast
						// after the early-cancel branch.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// this is handled by onStartCommand, so we just ignore it here
			}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still busy. The cancel
	 * intent is still passed to super, which queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (
		Intent	intent,
		int		flags,
		int		startID
		)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))	// start commands will be queued behind anything already happening,
		{																// so we have to handle cancellation here, outside the main work
			cancelled = true;
			
			if (loader != null)
			{
				// Unlike onDestroy, this marks the loader even during a save.
				loader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which also cancels a pending or running
			// expander.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startID);
	}
	
} // End of class Audio279816_PlaylistManager
