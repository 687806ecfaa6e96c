/*
 * Runs playlist work on the IntentService worker thread. Load requests read a playlist file,
 * expand requests build a new playlist from four string-array resources, and save requests write
 * the current playlist to a file. Each step records its PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll it through readStatus,
 * isLoading, isBusy and isExpanding. Results go out as local broadcasts carrying the file name,
 * playlist id or status name. Cancel intents are handled at once in onStartCommand, which flags
 * the running loader or expander; the worker checks those flags after each task.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.E.L.I.lab.dev3939.andapps051.PlaylistStatus.*;

/**
 * An IntentService that loads, expands and saves playlists in a worker
 * thread. The current status is persisted in shared preferences and
 * results are announced through local broadcasts.
 */
public class Audio104415_PlaylistManager extends IntentService {

  // Prefix of the actions and broadcasts of this service.
  public static String getActionPrefix() {
    // For the activity class in this package the prefix is
    // "com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.", so the load action ends in
    // "PlaylistManager.action.LOAD".
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(Audio104415.class.getName());
    stringBuilder.append('.');
    stringBuilder.append("PlaylistManager");
    stringBuilder.append('.');
    return stringBuilder.toString();
  }

  /**
   * onHandleIntent dispatches on LOAD, EXPAND and SAVE, while CANCEL is acted on in
   * onStartCommand.
   */
  private static final String ACTION_LOAD = getActionPrefix()
          + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix()
          + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix()
          + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix()
          + "action.CANCEL";

  /**
   * These are sent through LocalBroadcastManager, so only receivers registered with that same
   * local manager get them.
   */
  private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR = getActionPrefix()
          + "broadcast.ERROR";
  private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = getActionPrefix()
          + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
          + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
          + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = getActionPrefix()
          + "broadcast.PLAYLIST_SAVED";

  /**
   * Unlike the actions, extra keys use a fixed prefix without the activity class segment; senders
   * and receivers must use these exact constants.
   */
  private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * setStatus stores the enum constant's name under this file and key, and readStatus parses it
   * back with valueOf, so a renamed constant cannot be read from an older persisted value.
   */
  private static final String STATUS_CATEGORY_DB = "com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager";
  private static final String STATUS_KEY_DB = "STATUS";

  /**
   * Set only by a cancel intent and never reset in this class, so later load and expand requests
   * on the same instance report cancellation.
   */
  private volatile boolean cancelRequested;
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Status and both task fields are volatile because onStartCommand and onDestroy read or write
   * them on the main thread while the worker thread sets them.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile Playlist.PlaylistExpander expandTask;

  public Audio104415_PlaylistManager() {
    super("Audio104415_PlaylistManager");
  }

  /**
   * Returns an Intent that makes this service load the given playlist file,
   * accepting a file of any age.
   *
   * @param context  the context used to address this service
   * @param fileName the playlist file to load
   * @return the load Intent
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
    // extra gets the one-day default in onHandleIntent instead.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio104415_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Returns null when the file is missing, unreadable, cancelled or, with a
  // positive maximum age, too old.
  private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
    // Stored in the field before loading so that a cancel arriving in onStartCommand can mark this
    // loader cancelled while load runs.
    fileTask = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (fileTask != null) {
      try {
        // The age is measured from when this request started, not from when the read finished.
        long startTime = System.currentTimeMillis();
        fileTask.load(this, fileName);
        // A cancelled load returns null without setting a new status, a failed one with
        // ERROR_LOADING.
        if (!fileTask.isCancelled() && !fileTask.isFailed()) {
          // Example: start 10000 ms, file timestamp 4000, age 6000; with a maximum of 5000 the
          // status becomes STALE and null is returned. A negative age also counts as stale, and a
          // maximum of 0 accepts any age.
          long ageInMilliseconds = startTime - fileTask.timestamp;
          if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds)) {
            setStatus(STALE);
          } else {
            playlist = fileTask.read(this);
            setStatus(FRESH);
            // AudioService hears of the playlist here; the broadcast is sent later by
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (fileTask.isFailed()) {
          setStatus(ERROR_LOADING);
        }
      } catch (FileNotFoundException fileNotFoundException) {
        // Caught before IOException because it is a subclass; a missing file yields NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(NOT_FOUND);
      } catch (IOException exception) {
        exception.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the last status persisted by the service.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    // Stays UNKNOWN when nothing has been persisted yet.
    PlaylistStatus readValue = UNKNOWN;
    final SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(STATUS_CATEGORY_DB, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(STATUS_KEY_DB)) {
        final String persistedName = sharedPreferences.getString(STATUS_KEY_DB, UNKNOWN.name());
        readValue = PlaylistStatus.valueOf(persistedName);
      }
    }
    return readValue;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio104415_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  private void savePlaylist(final Playlist playlist, final String fileName) {
    // A null playlist or a null or empty file name skips saving and falls through to ERROR_SAVING
    // plus an error broadcast.
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(SAVING);
      fileTask = new Playlist.PlaylistLoader(playlist);
      if (fileTask == null) {
        return;
      }
      try {
        fileTask.save(this, fileName);
        setStatus(SAVED);
        final Intent sendingIntent = new Intent();
        sendingIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendingIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(sendingIntent);
        // Returning here skips the error tail; an IOException falls through to it.
        return;
      } catch (IOException exception) {
        exception.printStackTrace();
      }
    }
    setStatus(ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(final PlaylistStatus status) {
    // The field is set first so broadcastError, which reads status, reports the new value; commit
    // writes synchronously on the calling thread.
    this.status = status;
    SharedPreferences sharedPreferences =
            getSharedPreferences(STATUS_CATEGORY_DB, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY_DB, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    final Intent sendingIntent = new Intent();
    sendingIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR);
    sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Status is always included, but file name and playlist id only when non-null, so receivers
    // must allow them to be absent.
    sendingIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      sendingIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      sendingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(sendingIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == EXPANDING;
  }

  /**
   * EXPANDING counts as loading here as well.
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == LOADING || status == EXPANDING;
  }

  static boolean isBusy(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    // LOADING alone does not count as busy; only SAVING and EXPANDING do.
    return status == SAVING || status == EXPANDING;
  }

  /**
   * Boilerplate for android.app.Service, called once before
   * the first call is made to onStartCommand().
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this manager, so it must be created before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Boilerplate for android.app.Service, called when the
   * instance is destroyed. Cancels unfinished loading and expanding;
   * saving is left to finish.
   */
  @Override
  public void onDestroy() {
    // While SAVING the loader is left to finish; otherwise a pending or running loader is
    // cancelled by setting its state directly.
    if (status != SAVING) {
      if (fileTask != null) {
        if (fileTask.isPending() || fileTask.isRunning()) {
          fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    // The expander is cancelled whatever the current status.
    if (expandTask != null) {
      if (expandTask.isPending() || expandTask.isRunning()) {
        expandTask.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the file name is checked, so an invalid request still passes
        // through LOADING before ERROR_LOADING.
        setStatus(LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applies only when the extra
        // is absent.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
          // A cancel signal wins over the result even when a playlist was read; expandTask here is
          // whatever the last expand request left in the field.
          if (cancelRequested || (fileTask != null && fileTask.isCancelled())
                  || (expandTask != null && expandTask.isCancelled())) {
            setStatus(CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            if (playlist != null) {
              final Intent sendingIntent = new Intent();
              sendingIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
              sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only when loading succeeded.
              currentPlaylist = playlist;
              sendingIntent.putExtra(EXTRA_FILENAME, fileName);
              sendingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(sendingIntent);
            } else {
              final Intent sendingIntent = new Intent();
              sendingIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
              sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries whatever status loadPlaylist last set, such as STALE or NOT_FOUND.
              sendingIntent.putExtra(EXTRA_STATUS, status.name());
              sendingIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastManager.sendBroadcast(sendingIntent);
            }
          }
        } else {
          setStatus(ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          // Captured up front so the error broadcasts below can still name the playlist being
          // expanded.
          final String playlistId = playlist.id;  // in case of errors
          // All four ids must be supplied: a missing extra yields 0, which is no valid resource id
          // for getStringArray.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this check, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // A cancel seen before starting returns early without creating an expander.
          if (cancelRequested) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Stored in the field before expanding so that a concurrent cancel can reach it.
                expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                if (expandTask != null) {
                  // The four arrays are passed to expand as parallel lists in this order: files,
                  // titles, descriptions, track types.
                  String[] files = resources.getStringArray(filesResID);
                  String[] titles = resources.getStringArray(titlesResID);
                  String[] descriptions = resources.getStringArray(descriptionsResID);
                  String[] trackTypes = resources.getStringArray(trackTypesResID);

                  // The expander takes over the current playlist's properties.
                  expandTask.description = playlist.description;
                  expandTask.sourceUrl = playlist.sourceUrl;
                  expandTask.author = playlist.author;
                  expandTask.category = playlist.category;
                  expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expansion reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expandTask != null && expandTask.isCancelled()) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // The expanded playlist becomes current and is broadcast before the optional save, so
            // the save writes it and then moves the status on to SAVED or ERROR_SAVING.
            setStatus(EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            final Intent sendingIntent = new Intent();
            sendingIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            sendingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(sendingIntent);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Without a current playlist there is nothing to expand, and the error broadcast carries
          // neither file name nor id.
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves the shared current playlist; when it is null savePlaylist reports ERROR_SAVING.
        setStatus(SAVING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, fileName);
      }
      // Cancel requests are handled in onStartCommand().
    }
  }

  /*
   * Cancel requests take effect here at once instead of waiting in the
   * work queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Runs on the main thread while the worker may be inside load or expand; the loader is
        // stopped by setting its state, the expander through cancel(), and stopSelf ends the
        // service.
        cancelRequested = true;
        if (fileTask != null) {
          fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }
        stopSelf();
      }
    }
    // Every intent, cancel included, is still passed to super, which queues it for onHandleIntent,
    // where a cancel action matches no branch.
    return super.onStartCommand(intent, flags, startId);
  }
}
