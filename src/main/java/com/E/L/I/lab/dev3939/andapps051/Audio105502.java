/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, sends play, pause, seek and
 * navigation requests to AudioService, and redraws its player controls from the service's local
 * broadcasts. A plain playlist is built straight from resource arrays; an expandable one is
 * loaded, expanded and saved by Audio105502_PlaylistManager, which hands results back through a
 * static slot and a broadcast. The service is bound in onStart and unbound in onStop, and most
 * updates go through isPlayingThisPlaylist so a service busy with another playlist leaves this
 * screen idle. Context-menu actions pass through permission checks, the cache service or the
 * track-info dialogs.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for every player button and also receives the adapter's
 * row-click and row-menu callbacks. Those callbacks pass list positions, which are used directly
 * as playlist indexes.
 */
public class Audio105502 extends AndromoActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.OnTrackClickListener,
                                  PlaylistAdapter.ItemMenuListener
{
   private static boolean enabledFlag = true;
   private String statusText;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info dialog 3 is fetching. It is saved in the bundle so it survives recreation,
    * and it is cleared when a result arrives or the lookup is cancelled.
    */
   AudioItem pendingItem;
   /**
    * The running lookup, held so the progress dialog's cancel handler and onDestroy can cancel it.
    */
   TrackInfoTask currentTask;
   /**
    * URL compared by isDifferentFromBadHtml; a live stream whose uri equals it skips the metadata
    * fetch and gets empty info. volatile makes a write from another thread visible here, and the
    * value is saved across recreation.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the playlist manager rather than only from resources. It
    * enables the refresh action, the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Set on a fresh launch that was not opened from a notification. The first time both a playlist
    * and a bound service exist, track 0 is started and the flag is cleared.
    */
   private boolean autoPlayPending;
   private boolean retainedInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * refreshItem is the menu's refresh entry, or null before the menu exists or when refresh is
    * disabled. refreshSpinning records a spinner request made while refreshItem was null so
    * onCreateOptionsMenu can apply it later. refreshEnabled decides whether the entry is kept at
    * all.
    */
   private MenuItem refreshItem;
   private boolean refreshSpinning;
   private boolean refreshEnabled;
   /**
    * True while the track-info dialog is on screen. Its OK button and cancel clear it, and it is
    * saved so the dialog content is refilled after recreation.
    */
   boolean showingTrackInfo;

   /**
    * Views looked up lazily. titleView and seekBar are reset to null in onStop, and titleView also
    * in playTrackAt, so the next use looks them up again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means no permission request is pending. permissionTrackIndex holds the list position of
    * that request.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;
   /**
    * Reread from PodcastPreferences in each onStart.
    */
   private StreamType streamType = StreamType.STREAM;
   private Toast toast = null;
   private int normalColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBound turns true in onServiceConnected. serviceBindRequested marks that bindService
    * was already called, so onStart does not bind a second time before the connection arrives, and
    * onStop knows it must unbind.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * These flags gate both the entries offered in onCreateTrackContextMenu and the matching
    * handlers in onContextItemSelected.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareAsAction = true;
   /**
    * Visibility the blink runnable applies on its next tick; it flips on every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Playlist shown in the list. onServiceConnected may swap in the service's instance, and the
    * playlist manager's broadcasts may swap in a loaded one.
    */
   private Playlist playlist;
   /**
    * Created with the activity, so its posts run on the thread that built the activity.
    * showTrackInfo and the lookup error paths post through it.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Background colour taken from the toolbar swatch and applied to the music controls bar.
    */
   private int toolbarColor;

   private ActiveCache activeCache;

   private static ThemeChecker themeChecker = new ThemeChecker();


   private static String buildEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager sound type to its user-facing name, used in the toasts that explain
    * why a sound could not be set.
    */
   private String getSoundTypeName(int soundType)
   {
      int typeNameResId;

      switch (soundType)
      {
         // Only the three RingtoneManager types have names. Any other value throws.
         case RingtoneManager.TYPE_RINGTONE:
            typeNameResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeNameResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            typeNameResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return getString(typeNameResId);
   }

   /**
    * Hands a playlist track to SetRingtoneService to be installed as ringtone, notification or
    * alarm sound. It refuses with a toast when external storage is not mounted, there is no
    * playlist, the index is invalid, the track is a live stream, or a ringtone is asked for on a
    * device without telephony. The outcome comes back as the RINGTONE_SET or ERROR broadcast
    * registered in onStart.
    */
   private void setAsSound(final int trackIndexInPlaylist, final int soundType)
   {
      final String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            // isValidIndex is checked first, so an out-of-range position gives the
            // could-not-get-item toast instead of reaching getItem.
            final AudioItem item = playlist.isValidIndex(trackIndexInPlaylist) ? playlist.getItem(trackIndexInPlaylist) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  final boolean telephonyAvailable = hasTelephony();
                  // Notification and alarm sounds are still allowed without telephony.
                  if (!telephonyAvailable && soundType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The service receives the item, the playlist folder and the sound type as
                     // extras.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Records the text in statusText, which is saved across recreation and compared with the
    * no-track string elsewhere, then shows it if the title view can be found.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   /**
    * The label is looked up once and cached; if it cannot be found the update is skipped.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * Fills the fields that onPrepareDialog reads for dialog 2. Stream metadata is used only when
    * info is non-null and is not the object ShoutcastInfo.empty() returns, compared by reference.
    * In that case a non-empty song title goes below the item title: item "Jazz FM" with song
    * "Blue" gives "Jazz FM", two line breaks, then "Blue". Artist, album and year are set empty
    * here, which hides those sections.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      String shoutcastText;
      if (info != null && info != ShoutcastInfo.empty())
      {
         final String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle = info.getSongTitle().length() > 0
                          ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                          : item.title;
         // Five lines joined with the platform line separator: online or offline (any non-zero
         // serverStatus counts as online), current and unique listeners, peak, maximum, and
         // bitrate.
         shoutcastText = new StringBuilder()
            .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
            .append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners,
                              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
            .append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
            .append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
            .append(lineSeparator)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
            .toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Finishes a lookup. The task and pending item are cleared at once. Then, on the handler's
    * thread, the progress dialog is removed, the fields are filled, the saved scroll is reset to
    * the top and dialog 2 is shown. removeDialog both dismisses dialog 3 and drops its managed
    * instance.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      currentTask = null;
      pendingItem = null;
      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isDifferentFromBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Tints the player controls. A colour of -1 means none was supplied: the toolbar theme's text
    * colour is used when that attribute resolves, and otherwise normalColor keeps its previous
    * value. accentColor is the theme's secondary text colour derived from normalColor, or
    * normalColor itself when there is no toolbar theme. The update*Indicator methods later
    * override the indicator tints per mode.
    */
   private void applyToolbarTheme(int color)
   {
      if (color == -1)
      {
         final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            normalColor = color;
         }
      }
      else
      {
         normalColor = color;
      }
      accentColor = normalColor;
      final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(normalColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(normalColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(normalColor);
      }
   }

   /**
    * Receives colours picked for the toolbar. A background of -1 leaves the controls bar
    * unchanged, and a text colour of -1 makes applyToolbarTheme fall back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
   {
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;
         final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(textColor);
   }

   /**
    * Rebuilds the controls from the service. When the bound service holds this playlist, the seek
    * bar is enabled and, once the service is prepared, set to the duration and current position; a
    * position or duration of -1 shows "0:00". While playing it schedules progressUpdater one
    * second ahead. Otherwise the bar resets to the idle no-track state, the time label blinks, and
    * the list is redrawn so row states clear.
    */
   private void refreshPlayerUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());
               // The title is replaced only when nothing meaningful is shown, so now-playing text
               // set by a broadcast is not overwritten.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int seekPosition = audioService.getPosition();
               String text;
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  text = TimeFormatter.format(seekPosition);
               }
               else
               {
                  seekBar.setProgress(0);
                  text = "0:00";
               }
               setCurrentTimeText(text);

               seekPosition = audioService.getDuration();
               text = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
               setTotalTimeText(text);

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // The listener is attached again on every refresh. Only user drags seek, and only
            // while this playlist is active, but the time label follows the thumb in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                               {
                                                  @Override
                                                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                  {
                                                     if (fromUser && audioService != null)
                                                     {
                                                        if (isPlayingThisPlaylist())
                                                        {
                                                           audioService.seekTo(progress);
                                                        }
                                                        setCurrentTimeText(TimeFormatter.format(progress));
                                                     }
                                                  }

                                                  @Override
                                                  public void onStartTrackingTouch(SeekBar seekBar)
                                                  {
                                                     // Empty
                                                  }

                                                  @Override
                                                  public void onStopTrackingTouch(SeekBar seekBar)
                                                  {
                                                     // Empty
                                                  }
                                               }
            );

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
    * service is on this playlist, so another playlist playing in the service leaves the play
    * button showing here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      playing = (playing && isPlayingThisPlaylist());
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   // Toggles the current time label on each tick
   private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
               View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   }
   );

   int appNameId = -1;

   /**
    * Returns false for a null url, so an item without a uri is handled like a matching one and
    * skips the metadata fetch.
    */
   private boolean isDifferentFromBadHtml(String url)
   {
      return (url != null && !url.equals(lastBadHtml));
   }

   /**
    * True only with a bound cache service and a non-empty name whose local path exists on disk.
    * CacheSyncTask uses it to reconcile cache records.
    */
   private boolean cacheFileExists(String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0
             && new File(cacheService.getLocalPath(fileName)).exists();
   }

   /**
    * Builds the share text for an item. With a title, whichever of artist, album and year are
    * present go in parentheses in that order, separated by commas: title "Song", artist "Ann",
    * year "1999" gives "Song (Ann, 1999)". With none of them it is just the title. A streamed item
    * then gets a space and its uri. Without a title the uri alone is used. The result is wrapped
    * in the listening_to string, even for a null item.
    */
   private String describeItem(final AudioItem playlistItem)
   {
      String description = "";
      if (playlistItem != null)
      {
         final String title = playlistItem.title;
         if (title != null && title.length() > 0)
         {
            final String artist = playlistItem.artist;
            final String album = playlistItem.album;
            final String year = playlistItem.year;
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
               description = title + " (";
               if (hasArtist)
               {
                  description += artist;
                  if (hasAlbum)
                  {
                     description += ", " + album;
                  }
                  if (hasYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  description += album;
                  if (hasYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  description += year;
               }

               description += ")";
            }
            else
            {
               description = title;
            }

            if (playlistItem.isStreamed())
            {
               if (description != null && description.length() > 0)
               {
                  description += " ";
               }
               description += playlistItem.uri;
            }
         }
         else
         {
            final String uri = playlistItem.uri;
            if (uri != null && uri.length() > 0)
            {
               description = playlistItem.uri;
            }
         }
      }

      description = getString(R.string.listening_to, description);
      return description;
   }

   /**
    * Polls the service once a second while it plays, moving the seek bar and time label. It stops
    * rescheduling itself once the service is not playing; refreshPlayerUi, including through the
    * Playing broadcast, starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // The field is read once, so the checks and calls below all use the same instance.
         AudioService audioService = Audio105502.this.audioService;
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int seekPosition = audioService.getPosition();
               String text;
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  text = TimeFormatter.format(seekPosition);
               }
               else
               {
                  seekBar.setProgress(seekPosition);
                  text = "0:00";
               }
               setCurrentTimeText(text);
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   }
   ;

   /**
    * The time label must already have been looked up; until then blinking does not start.
    */
   private void startBlinking()
   {
      if (blinkHelper != null && currentTimeView != null)
      {
         blinkHelper.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private int displayRotation = -1;

   /**
    * Track requested by the launching intent's "AutoPlayTrack" extra on a fresh start, otherwise
    * -1. It is consumed once, by refreshAdapter or by onServiceConnected.
    */
   private int autoPlayIndex = -1;

   /**
    * Handles the player bar. Play, pause and stop need a bound service and are ignored without
    * one. Prev and next go to the service only when it holds this playlist; otherwise they move
    * the local cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
    * ALL_TRACKS and back to OFF, both starting from the saved preference rather than from the
    * playlist field.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         Intent intent;
         final int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Play first hands this playlist to the service, so pressing play moves the service
               // off any other playlist. The index sent is the local current index, or 0 when
               // there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
               startService(intent);

               buildEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingThisPlaylist())
            {
               intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
            {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // The toast text confirms the new state: SEQUENTIAL turns into SHUFFLE, and any other
            // saved order turns into SEQUENTIAL.
            final Playlist.PlaylistOrder mode = getSavedShuffleMode();
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
            {
               setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            final Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   /**
    * Named preference file that holds the shuffle and repeat modes. It is separate from
    * Activity.getPreferences(int), the per-activity file that holds the list position and playback
    * state.
    */
   private SharedPreferences getPreferences()
   {
      return getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored order name, defaulting to SEQUENTIAL. The playlist or service value is used
    * only when no preferences object is available. A stored string that is not a constant name
    * makes valueOf throw IllegalArgumentException.
    */
   private Playlist.PlaylistOrder getSavedShuffleMode()
   {
      final SharedPreferences prefs = getPreferences();
      Playlist.PlaylistOrder order = (prefs != null)
                                   ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
      if (order == null)
      {
         order = (playlist != null) ? playlist.order : (audioService != null) ?
            audioService.getShuffleMode() : Playlist.PlaylistOrder.SEQUENTIAL;
      }
      return order;
   }

   /**
    * Same scheme for the repeat mode, defaulting to OFF.
    */
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      final SharedPreferences prefs = getPreferences();
      Playlist.RepeatMode mode = (prefs != null)
                               ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                                             Playlist.RepeatMode.OFF.name()
                                                                            )
                                                            ) : null;
      if (mode == null)
      {
         mode = (playlist != null) ? playlist.repeatMode : (audioService != null) ?
            audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Sets up the controls, restores dialog and menu state, and starts getting a playlist. An
    * expandable playlist is requested from the playlist manager and arrives later through
    * PlaylistManagerReceiver; otherwise it is built at once from the resource arrays. Auto-start
    * needs both a playlist and a bound service, so it happens in whichever of refreshAdapter and
    * onServiceConnected first runs with both present.
    */
   @Override
   public void onCreate(Bundle instance)
   {

      super.onCreate(instance);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio105502_activity_title);
      boolean fromNotification = false;
      boolean trackInfoPending;

      // The controls live in a ViewStub, so they are inflated here before the button lookups
      // below; if inflation yields nothing the stub is hidden.
      final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID lets the inflated root keep its layout's own id. onToolbarSwatchReady
         // looks that root up as R.id.music_controls.
         viewStub.setInflatedId(View.NO_ID);

         final View inflated = viewStub.inflate();
         if (inflated == null)
         {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Every player button reports to this activity's onClick, which dispatches on the view id.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(Audio105502.this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(Audio105502.this);
      }

      final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(Audio105502.this);
      }

      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(Audio105502.this);
      }

      final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(Audio105502.this);
      }

      final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(Audio105502.this);
      }

      // The layout must contain the list: later code such as refreshPlayerUi and playTrackAt calls
      // methods on recyclerView without checking it.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(Audio105502.this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1)
      {
         appNameId = AppInfo.getAppNameId(Audio105502.this);
      }

      // On recreation the track-info state and menu flags come back from the bundle. A saved
      // pendingItem means a lookup was in progress, and that also counts as track info pending.
      if (instance != null)
      {
         trackInfoPending = instance.getBoolean(SHOWING_TRACK_INFO);
         showingTrackInfo = trackInfoPending;
         lastBadHtml = instance.getString(LAST_BAD_HTML_KEY);
         pendingItem = (AudioItem) instance.getParcelable(PENDING_ITEM);
         if (pendingItem != null)
         {
            trackInfoPending = true;
         }
         trackInfoTitle  = instance.getString(TRACK_INFO_TITLE);
         trackInfoAlbum  = instance.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = instance.getString(TRACK_INFO_ARTIST);
         trackInfoYear   = instance.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = instance.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = instance.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = instance.getInt(TRACK_INFO_SCROLLY, 0);
         statusText  = instance.getString(STATUS_TEXT);
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         refreshSpinning = instance.getBoolean(REFRESH_SPINNING);
         refreshEnabled = instance.getBoolean(REFRESH_ENABLED);
         playlistExpandable = instance.getBoolean(PLAYLIST_EXPANDABLE);
      }
      else
      {
         trackInfoPending = false;
      }

      final Intent startingIntent = getIntent();
      if (startingIntent != null)
      {
         // The intent's auto-play index applies only to a fresh start, not to recreation. A launch
         // from the notification never auto-plays track 0.
         autoPlayIndex = instance == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = (startingIntent.getBooleanExtra("fromNotification", false));
      }
      autoPlayPending = (instance == null && !fromNotification);

      // If the manager is already loading, a broadcast will deliver the playlist, so no new
      // request is made here; the spinner is restored only while it is expanding.
      if (!Audio105502_PlaylistManager.isLoading(Audio105502.this))
      {
         playlistExpandable = Playlist.isExpandable(Audio105502.this,
                                                    R.array.Audio105502_track_types,
                                                    R.array.Audio105502_track_files);
         if (playlistExpandable)
         {
            refreshEnabled = true;
            // Passes a maximum age of 86400000 ms, the same 1000*60*60*24 as in onRestart, or 0
            // while track info is shown or pending.
            loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays, with
            // the saved shuffle and repeat modes and the class name as playlist id, and then
            // shown.
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Audio105502/playlist_549618_57219_105502";
            final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                   R.array.Audio105502_track_files,
                                   R.array.Audio105502_track_titles,
                                   R.array.Audio105502_track_descriptions,
                                   R.array.Audio105502_track_types
                                  );
            resourceExpander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
            resourceExpander.order = getSavedShuffleMode();
            resourceExpander.repeatMode = getSavedRepeatMode();
            resourceExpander.id = getClass().getName();
            playlist = resourceExpander.build();
            refreshAdapter();
         }
      }
      else
      {
         if (instance == null)
         {
            playlistExpandable = Playlist.isExpandable(Audio105502.this,
                                                       R.array.Audio105502_track_types,
                                                       R.array.Audio105502_track_files);
            refreshEnabled = playlistExpandable;
         }
         if (Audio105502_PlaylistManager.isExpanding(this))
         {
            showRefreshSpinner();
         }
      }

      // While this screen is in front, the hardware volume keys adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadInto(this, adLayout);

      final WindowManager windowManager = (WindowManager) getSystemService(
         Context.WINDOW_SERVICE);
      final Display display = windowManager.getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarTheme take its colours from the toolbar theme until a swatch arrives.
      applyToolbarTheme(-1);
   }

   @Override
   protected void onUserLeaveHint()
   {
      // Empty
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The list scroll and playback position are stored every time the screen leaves the
      // foreground.
      savePlaybackState();
      retainedInstance = false;
   }

   /**
    * Writes the first fully visible row (0 when no row is fully visible), the playlist's playback
    * state name and its current index to the per-activity preferences; commit writes
    * synchronously. refreshAdapter reads the row back to restore the scroll.
    */
   private void savePlaybackState()
   {
      final LinearLayoutManager layoutManager = this.layoutManager;
      if (layoutManager != null)
      {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION)
         {
            firstVisible = 0;
         }

         final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
               preferencesEditor.putInt(Audio105502.KEY_INDEX, firstVisible);

               if (playlist != null)
               {
                  preferencesEditor.putString(Audio105502.KEY_STATE, playlist.playbackState.name());
                  preferencesEditor.putInt(Audio105502.KEY_TRACK, playlist.getCurrentIndex());
               }

               preferencesEditor.commit();
            }
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Managed dialogs: 2 is the track-info view and 3 is the indeterminate progress shown while a
    * lookup runs. The platform calls this once per id and calls onPrepareDialog on every
    * showDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case 2:
            // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         case 3:
         {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog. With no task
            // set it does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (currentTask != null)
                  {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * For dialog 2 it copies the trackInfo fields into the view and hides the heading, divider and
    * text of every empty section. For dialog 3 it starts the lookup for pendingItem, so each
    * showDialog(3) begins a new fetch whose result reaches showTrackInfo through the callback
    * classes.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               // An empty title shows the no-title string instead of a blank line.
               titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                 : getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Restore the scroll position once the text has been laid out
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         // A live stream fetches metadata by uri, unless that uri matches lastBadHtml; then the
         // dialog is shown at once with empty metadata.
         final AudioItem item = this.pendingItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               if (isDifferentFromBadHtml(item.uri))
               {
                  this.pendingItem = item;
                  final MetadataLoadTask task = new MetadataLoadTask(new Audio105502TrackLoadCallback(this, item));
                  currentTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            this.pendingItem = item;
            final TrackInfoCallback listener = new Audio105502TrackLookupCallback(this, item);
            // Asset tracks are opened as file descriptors under the playlist folder: folder
            // "music" and uri "a.mp3" give "music/a.mp3", and a null or empty folder uses the uri
            // alone. If the open fails, the lookup state is cleared and
            // Audio105502TrackInfoFallback is posted.
            if (item.isAsset())
            {
               final AssetInfoTask task = new AssetInfoTask(listener);
               currentTask = task;
               try
               {
                  final String fileName = item.uri;
                  final String folder = playlist.folder;
                  final String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  currentTask = null;
                  this.pendingItem = null;
                  if (uiHandler != null)
                  {
                     uiHandler.post(new Audio105502TrackInfoFallback(this, item));
                  }
                  return;
               }
            }
            // Any other track is looked up by uri with ChannelInfoTask.
            final ChannelInfoTask task = new ChannelInfoTask(listener);
            currentTask = task;
            task.execute(new String[]{item.uri});
            return;
         }
         // With no pending item, an error toast is posted instead.
         if (uiHandler != null)
         {
            uiHandler.post(new Audio105502TrackInfoErrorToast(this));
         }
      }
   }

   /**
    * Share stays as an always-visible action with its icon only when shareAsAction is set. The
    * refresh entry exists only when refreshEnabled is set, and a spinner requested before the menu
    * existed (refreshSpinning) is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (!shareAsAction)
      {
         menu.removeItem(R.id.share);
      }
      else
      {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      if (refreshEnabled)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
         {
            showRefreshSpinner();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes are
    * checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the repeat-off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null)
      {
         final SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            final Playlist.PlaylistOrder mode = getSavedShuffleMode();
            menuItem = subMenu.findItem((mode == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
         final SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            int id = R.id.repeat_mode_off;
            final Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode)
            {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            menuItem = subMenu.findItem(id);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      boolean handled = false;
      switch (menuItem.getItemId())
      {
         case R.id.stop:
            if (this.audioService != null)
            {
               final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // Share text prefers the service's now-playing title, skipped when it is the no-track
         // string, plus the stream uri for streamed items. Without a prepared service it describes
         // the playlist's current item. An empty result becomes listening_to with the app name.
         case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, title);
               }
               final AudioItem playlistItem = audioService.getCurrentItem();
               if (playlistItem != null && playlistItem.isStreamed())
               {
                  if (text.length() > 0)
                  {
                     text += " ";
                  }
                  text += playlistItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               final AudioItem item = playlist.getCurrentItem();
               text = describeItem(item);
            }

            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         // Refresh saves the scroll and playback position first, then asks the manager to rebuild
         // the playlist. The spinner stays until PLAYLIST_EXPANDED or an expand error arrives.
         case R.id.refresh:
            Audio105502.this.savePlaybackState();
            expandPlaylist();
            buildEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
      }

      return handled ? true : super.onOptionsItemSelected(menuItem);
   }

   /**
    * Applies the mode to the service and the local playlist, updates the indicator and stores the
    * name that getSavedRepeatMode reads. A null or empty message shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      final SharedPreferences prefs = getPreferences();
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Sets the order on the local playlist and on the service's playlist, shuffling on SHUFFLE. The
    * service copy is shuffled only when there is no local playlist or hasSameOrder reports an
    * order different from the local one. Switching back to SEQUENTIAL only changes the order field
    * here.
    */
   private void setPlaylistMode(Playlist.PlaylistOrder mode, String message)
   {
      if (playlist != null)
      {
         playlist.order = mode;
         if (mode == Playlist.PlaylistOrder.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.order = mode;
         if (mode == Playlist.PlaylistOrder.SHUFFLE &&
             (playlist == null || !servicePlaylist.hasSameOrder(playlist))
            )
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      final SharedPreferences prefs = getPreferences();
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Reuses one Toast, so a quick series of mode toggles replaces the visible text instead of
    * queueing several toasts.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * One listener serves both OK and Cancel and tells them apart by the which argument. Dismissal
    * by back or an outside touch goes to cancelListener.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * SEQUENTIAL sets the icon, switches to accentColor and falls through into SHUFFLE, which
    * applies the colour. So shuffle off is drawn in accentColor and shuffle on in normalColor.
    */
   private void updateShuffleIndicator(final Playlist.PlaylistOrder order)
   {
      final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         int color = normalColor;
         switch (order)
         {
            case SEQUENTIAL:
               //noinspection deprecation
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = accentColor;
            case SHUFFLE:
               shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
               break;
            default:
               //noinspection deprecation
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF uses the plain repeat icon in accentColor. ONE_TRACK uses the repeat-one icon and
    * ALL_TRACKS the plain icon, and both are tinted normalColor by the filter after the switch.
    * The default branch sets its own tint and returns.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode mode)
   {
      final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         int color;
         switch (mode)
         {
            case OFF:
               //noinspection deprecation
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = accentColor;
               break;
            case ONE_TRACK:
               //noinspection deprecation
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = normalColor;
               break;
            case ALL_TRACKS:
               //noinspection deprecation
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = normalColor;
               break;
            default:
               //noinspection deprecation
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Puts a ProgressBar in the refresh entry. When the entry does not exist yet it only sets
    * refreshSpinning, which onCreateOptionsMenu and the saved bundle carry forward.
    */
   private void showRefreshSpinner()
   {
      refreshSpinning = (refreshItem == null);
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
      }
   }

   /**
    * Clears both the spinner and any deferred spinner request.
    */
   private void hideRefreshSpinner()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      refreshSpinning = false;
   }

   /**
    * Installs or updates the list adapter with the current playlist, restores the saved scroll
    * row, then handles auto-play. An explicit autoPlayIndex starts when the service is stopped, or
    * when it is paused on a different playlist; a service paused on this same playlist keeps its
    * paused track. Without an index, track 0 starts under the same condition, but only while
    * autoPlayPending is set. Until the service is bound nothing starts and both values stay as
    * they are.
    */
   private void refreshAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      final boolean newAdapter = (recyclerView.getAdapter() == null);
      if (newAdapter)
      {
         // The activity fills the adapter's listener roles, so row clicks reach onTrackClick and
         // row menus reach onCreateTrackContextMenu.
         recyclerView.setAdapter(new PlaylistAdapter(Audio105502.this,
                                                     Audio105502.this,
                                                     Audio105502.this,
                                                     playlist,
                                                     R.layout.audio_list_row_audio105502
         ));
      }
      else
      {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
         final int listIndex = preferences.getInt(Audio105502.KEY_INDEX, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      final boolean playlistChanged;

      if (playlist != null && audioService != null)
      {
         if (autoPlayIndex >= 0)
         {
            playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
            {
               playTrackAt(autoPlayIndex);
            }
            // The explicit index is consumed whether or not it started playback.
            autoPlayIndex = -1;
         }
         else
         {
            if (!autoPlayPending)
            {
               return;
            }
            playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
            {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays and then save it to the
    * JSON file. The seed, placed in the static slot, carries the folder, the saved modes and the
    * class-name id. The result returns as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist()
   {
      final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio105502_PlaylistManager.class);
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio105502/playlist_549618_57219_105502";
      expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
      expander.order = getSavedShuffleMode();
      expander.repeatMode = getSavedRepeatMode();
      expander.id = getClass().getName();
      Audio105502_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID", R.array.Audio105502_track_files);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio105502_track_titles);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio105502_track_descriptions);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio105502_track_types);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio105502_playlist.json");
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshSpinner();
   }

   /**
    * Requests the saved JSON playlist with a maximum age in milliseconds. The answer is
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands on the latter.
    */
   private void loadPlaylist(final long maxAge)
   {
      final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.action.LOAD", null, this, Audio105502_PlaylistManager.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio105502_playlist.json");
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Places the current playlist in the manager's static slot before starting the SAVE request,
    * because only the file name travels in the intent.
    */
   private void savePlaylist()
   {
      final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.action.SAVE", null, this, Audio105502_PlaylistManager.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio105502_playlist.json");
      Audio105502_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   // Hands the loaded playlist to the service, keeping the track it is currently on
   private void syncServicePlaylist(Playlist loaded)
   {
      if (audioService != null && loaded != null)
      {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.syncState();
            // If the service holds a playlist that matches neither the current one nor the loaded
            // one, the method returns and leaves the service alone. Otherwise the loaded copy
            // takes over the service's position. The service's current index is reused if it still
            // points at the service's current item; if not, that item is searched for, first as an
            // item and then by uri. A found index is set on the loaded playlist.
            if (!servicePlaylist.matches(this.playlist))
            {
               if (!servicePlaylist.isSameAs(loaded))
               {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  final AudioItem current = audioService.getCurrentItem();
                  if (current != null)
                  {
                     index = loaded.indexOf(current);
                     if (index == -1)
                     {
                        index = loaded.indexOfUri(current.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (loaded.isValidIndex(index))
               {
                  loaded.setCurrentIndex(index);
               }
            }
            loaded.playbackState = audioService.getState();
         }
         audioService.setPlaylist(loaded);
         audioService.startIndex = 0;
      }
   }

   /**
    * Moves the cursor and asks the service to play that index. The item comes from the adapter, so
    * index must be an adapter position; with no item or no service nothing is sent. titleView is
    * reset so the next title update looks it up again. If the service is not bound yet, the play
    * intent also binds it, and onServiceConnected then refreshes the UI.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setPlayWhenReady(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", index);
         startService(intent);

         titleView = null;
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlayerUi();
         }
      }
   }

   /**
    * Most UI updates and broadcasts go through this check. It is false whenever the service is
    * unbound or holds another playlist.
    */
   private boolean isPlayingThisPlaylist()
   {
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * On connect the service reference comes from the binder, and the code below checks it for
    * null. If the service already has a non-empty playlist that is the same as ours, the activity
    * adopts the service's instance so both share one cursor. A missing or empty service playlist
    * is replaced by ours. Pending auto-play then runs, explicit index first, without the
    * stopped-or-paused test that refreshAdapter applies.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         refreshPlayerUi();

         // A paused service keeps the time label steady instead of blinking.
         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (blinkHelper != null && currentTimeView != null)
            {
               blinkHelper.stop();
               currentTimeView.setVisibility(View.VISIBLE);
            }
         }

         if (playlist != null && audioService != null)
         {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setPlayWhenReady(false);

                  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setPlayWhenReady(false);
            }

            if (autoPlayIndex >= 0)
            {
               playTrackAt(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         // The indicators are drawn from the saved preferences once the service is known.
         updateShuffleIndicator(getSavedShuffleMode());
         updateRepeatIndicator(getSavedRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheServiceBound = true;
         cacheService.switchCache(DEFAULT_CACHE_FILENAME);
         cacheService.mergeAndDelete("Audio105502_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         activeCache = null;
      }
   };

   /**
    * Binds to the service once per start and registers the three local receivers. Each
    * registration is skipped while its field is still set, and onStop unregisters and clears them.
    * The refresh at the end draws the idle state until the connection arrives.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      streamType = PodcastPreferences.getStreamType(this);

      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         // The bind intent carries the START action and player type 0.
         final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         final IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         final IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         final IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      refreshPlayerUi();
   }

   /**
    * Saves what onCreate restores: the track-info fields and dialog state, the menu flags and the
    * status text. The dialog's scroll position is read only while the dialog is showing; otherwise
    * the key is left out and onCreate defaults it to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);

      if (pendingItem != null)
      {
         bundle.putParcelable(PENDING_ITEM, pendingItem);
      }
      bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
      bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View child = trackInfoView.findViewById(R.id.scrollview);
         if (child != null)
         {
            trackInfoScrollY = child.getScrollY();
            bundle.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
         }
      }
      bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
      bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
      bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      bundle.putBoolean(REFRESH_SPINNING, refreshSpinning);
      bundle.putBoolean(REFRESH_ENABLED, refreshEnabled);
      bundle.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
      bundle.putString(STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle)
   {
      super.onRestoreInstanceState(bundle);
   }

   /**
    * Saves an expandable playlist unless the manager is busy, cancels cache syncing, unbinds,
    * unregisters the receivers and drops the cached views, so onStart begins from a clean state.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio105502_PlaylistManager.isBusy(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound || serviceBindRequested)
      {
         // Unbinding also runs when a bind was only requested, since bindService had already been
         // called even if the connection had not yet arrived.
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      titleView = null;
      seekBar = null;
      hideRefreshSpinner();
   }

   /**
    * Cancels a pending lookup, drops the item and the service reference, and stops blinking before
    * the base class tears down.
    */
   @Override
   protected void onDestroy()
   {
      if (currentTask != null)
      {
         currentTask.cancel(true);
         currentTask = null;
      }
      pendingItem = null;
      audioService = null;
      blinkHelper.stop();
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks the instance as being retained across a configuration change; onPause resets the
      // flag.
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadInto(this, adLayout);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Return from the system write-settings screen. If the permission is now granted, the stored
    * sound request continues with the storage check; otherwise the pending request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == REQUEST_SETTINGS_PERMISSION)
      {
         if (canWriteSettings())
         {
            if (permissionRequestCode != -1 && permissionTrackIndex != -1)
            {
               requestStoragePermission(permissionRequestCode, permissionTrackIndex);
            }
         }
         else
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * For expandable playlists, acts on the manager's last status: EXPANDED triggers a new expand,
    * and SAVED triggers a reload that accepts files up to one day old.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdHelper.refresh();
         final PlaylistStatus status = Audio105502_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(1000L * 60L * 60L * 24L);
         }
      }
   }

   /**
    * Below API 23 there is no runtime write-settings permission, so it reports true.
    */
   private boolean canWriteSettings()
   {
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this)
                                                              : true;
   }

   /**
    * Remembers the request code and track, then asks the user before opening the system screen.
    * The answer comes to onActivityResult under code 50; declining or cancelling clears the
    * pending request.
    */
   private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex)
   {
      this.permissionRequestCode = permissionRequestCode;
      permissionTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI opens this app's own entry on that screen.
                     intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps051"));
                     startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio105502.this.permissionRequestCode = -1;
                     permissionTrackIndex = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               Audio105502.this.permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
         }
      );
   }

   /**
    * When storage is already writable, the sound action runs at once and the pending state is
    * cleared. Otherwise it either explains first, when the platform says a rationale is due, or
    * requests directly. A grant arrives in onRequestPermissionsResult under the same code.
    */
   private void requestStoragePermission(final int requestCode, int trackIndex)
   {
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;
      // RingtoneManager types 1, 2 and 4 match the cases in getSoundTypeName. The trackIndex
      // argument is the list position from the context menu.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
         switch (requestCode)
         {
            case REQUEST_RINGTONE_PERMISSION:
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_ALARM_SOUND_PERMISSION:
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
      else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
         showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        // Uses the stored field, because this callback runs after the method has
                        // returned.
                        ActivityCompat.requestPermissions(Audio105502.this, permissions, permissionRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        Audio105502.this.permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  Audio105502.this.permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            }
         );
      }
      else
      {
         final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
         ActivityCompat.requestPermissions(this, permissions, requestCode);
      }
   }

   /**
    * For codes 1 to 3 a grant runs the sound action for the stored track. The pending state is
    * cleared afterwards for every code, granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permission, int[] result)
   {
      switch (requestCode)
      {
         case REQUEST_RINGTONE_PERMISSION:
         {
            // permissionTrackIndex still holds the list position saved when the request was made.
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_NOTIFICATION_SOUND_PERMISSION:
         {
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_ALARM_SOUND_PERMISSION:
         {
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permission, result);
            break;
         }
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as having
    * it.
    */
   private boolean hasTelephony()
   {
      final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * The item id carries the list position and the group id selects the action: 1 to 3 set sounds,
    * 4 shares, 6 opens track info, 11 to 13 and 19 manage downloads and the cache, 14 and 15 play,
    * 16 and 17 pause and stop, 18 rewinds. An id of -1 or an unknown group goes to the base class.
    * Every handled group returns true, even when its checks let nothing happen.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      final int position = item.getItemId();

      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         case 1:
         {
            if (ringtoneAllowed)
            {
               // Write-settings is checked before storage, so both permissions are in place by the
               // time setAsSound runs.
               if (canWriteSettings())
               {
                  requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
               }
            }
            break;
         }
         case 2:
         {
            if (notificationAllowed)
            {
               if (canWriteSettings())
               {
                  requestStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
               }
            }
            break;
         }
         case 3:
         {
            if (alarmAllowed)
            {
               if (canWriteSettings())
               {
                  requestStoragePermission(REQUEST_ALARM_SOUND_PERMISSION, position);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
               }
            }
            break;
         }
         case 4:
         {
            if (shareAllowed)
            {
               // Shares the tapped row's description, or a toast explains a missing item or
               // playlist.
               Intent intent = null;
               if (this.playlist != null)
               {
                  final AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null)
                  {
                     String text = describeItem(audioItem);
                     if (text.length() == 0)
                     {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;
         }
         // Storing pendingItem and showing dialog 3 is what starts the lookup, inside
         // onPrepareDialog.
         case 6:
         {
            if (this.playlist != null)
            {
               final AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         }
         // Download then play, only for downloadable items that are not live streams. It builds a
         // PLAY PendingIntent with this position, the playlist id, the manager prefix and the
         // title, plus a nested PendingIntent that reloads the JSON playlist. This goes to the
         // cache service: directly when bound, or otherwise through a DOWNLOAD intent with
         // AUTOPLAY set.
         case 11:
         {
            if (this.playlist != null)
            {
               final AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets a fresh request code, because PendingIntents that
                  // differ only in extras would otherwise resolve to the same one.
                  final int pendingIntentRequestCode = IdGenerator.next();
                  final Playlist playlist = this.playlist;
                  final String title = audioItem.title;
                  final Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                  if (playlist != null)
                  {
                     playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_MANAGER_PREFIX",
                                         Audio105502_PlaylistManager.getPackagePrefix()
                  );
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TITLE", title);
                  }
                  final Intent loadIntent = Audio105502_PlaylistManager.createLoadIntent(this, "Audio105502_playlist.json");
                  playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this,
                                                               IdGenerator.next(),
                                                               loadIntent,
                                                               0
                                                              )
                                     );

                  final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                                                                   pendingIntentRequestCode,
                                                                                   playIntent,
                                                                                   0
                                                                                  );
                  if (playPendingIntent != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                     }
                     else
                     {
                        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
                                                         null,
                                                         this.getApplicationContext(),
                                                         AudioCacheService.class
                        );
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", true);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT",
                                           playPendingIntent
                        );

                        startService(intent);
                     }

                     buildEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // Download only: same eligibility as above, with AUTOPLAY false in the fallback intent.
         case 12:
         {
            if (this.playlist != null)
            {
               final AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (cacheService != null)
                  {
                     cacheService.requestDownload(audioItem.uri);
                  }
                  else
                  {
                     final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      this.getApplicationContext(),
                                                      AudioCacheService.class
                     );
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false);

                     startService(intent);
                  }
               }
            }
            break;
         }
         // Cancelling needs the bound cache service; there is no intent fallback.
         case 13:
         {
            if (this.playlist != null && cacheService != null)
            {
               final AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         // Deletes the cached copy, directly when the cache service is bound and otherwise through
         // a DELETE intent.
         case 19:
         {
            if (this.playlist != null)
            {
               final AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.deleteCache(audioItem.uri);
                  }
                  else
                  {
                     final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE",
                                                      null,
                                                      this.getApplicationContext(),
                                                      AudioCacheService.class
                     );
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);

                     startService(intent);
                  }
               }
            }
            break;
         }
         // Both play groups start the tapped row, as onTrackClick does.
         case 14:
         case 15:
            playTrackAt(position);
            buildEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
         {
            // Pause and stop act on the service only when this playlist is active and the row is
            // its current track.
            if (audioService != null && this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)
               )
            {
               audioService.startIndex = 0;
               audioService.setPlayWhenReady(false);

               final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case 17:
         {
            if (audioService != null && this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)
               )
            {
               audioService.startIndex = 0;
               audioService.setPlayWhenReady(false);

               final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         // On the current row of the active playlist, rewind seeks to 0 and resets the cached
         // progress. On any other row it only resets the cached progress, which needs the cache
         // service. The list is redrawn only when something was reset.
         case 18:
         {
            if (audioService != null && this.playlist != null)
            {
               boolean doUpdate = false;

               if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setPlayWhenReady(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                  {
                     cacheService.updateProgress(this.playlist.getUri(position), 0);
                  }

                  doUpdate = true;
               }
               else if (cacheService != null)
               {
                  cacheService.updateProgress(this.playlist.getUri(position), 0);
                  doUpdate = true;
               }

               if (doUpdate)
               {
                  final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Background pass that reconciles each playlist item's cache record with the files on disk and
    * with the service's playback. The activity field must be set before execute, because
    * doInBackground dereferences it. The loop stops early once the task is cancelled.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio105502 activity;

      @Override
      protected void onCancelled()
      {
         // Empty
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean changed = false;
         if (activity.playlist != null && activity.cacheService != null)
         {
            final boolean cacheEnabled = CachePreferences.isEnabled();
            final boolean cacheWifiOnly = CachePreferences.isWifiOnly();

            // With a service, besides the file checks, PLAYING or STREAMING records of non-current
            // items become STOPPED. The current item's record mirrors the service: STREAMING or
            // PLAYING while playing, PAUSED while paused.
            if (activity.audioService != null)
            {
               final boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service holds another playlist, AudioItem.empty() is used as the current
               // item, so no row counts as current.
               final AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               final int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     final String uri = item.uri;
                     final boolean itemIsCurrent = item.isSameItem(currentItem);
                     if (activity.cacheService.hasItem(uri))
                     {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // A record marked downloaded loses the mark when caching is off or its
                        // file is gone. A DOWNLOADED status without the mark gains it if the file
                        // exists with caching on, and is reset to NONE otherwise.
                        if (cacheItem.downloaded)
                        {
                           if (!(cacheEnabled && activity.cacheFileExists(cacheItem.localPath)))
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                        {
                           if (cacheEnabled && activity.cacheFileExists(cacheItem.localPath))
                           {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else
                           {
                              activity.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
                           }
                           changed = true;
                        }
                        final CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                        // With Wi-Fi-only caching, queued items that are downloadable and not live
                        // are requested again.
                        if (cacheWifiOnly && itemStatus == CacheItem.CacheItemStatus.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.cacheService.requestDownload(item.uri);
                           }
                        }
                        else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING ||
                                  itemStatus == CacheItem.CacheItemStatus.STREAMING) &&
                                 (!activePlaylist || !itemIsCurrent)
                                )
                        {
                           activity.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                           changed = true;
                        }
                     }
                     if (activePlaylist && itemIsCurrent)
                     {
                        final CacheItem.CacheItemStatus status;
                        if (activity.audioService.isPlaying())
                        {
                           status = activity.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING
                                                                        : CacheItem.CacheItemStatus.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           status = CacheItem.CacheItemStatus.PAUSED;
                        }
                        else
                        {
                           // Any other service state leaves the record untouched.
                           continue;
                        }
                        activity.cacheService.updateStatus(uri, status);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the downloaded mark and the DOWNLOADED status are
               // reconciled.
               final int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     final String uri = item.uri;
                     if (activity.cacheService.hasItem(uri))
                     {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded)
                        {
                           if (cacheEnabled && activity.cacheFileExists(cacheItem.localPath))
                           {
                              continue;
                           }
                           activity.cacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                           if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                           {
                              continue;
                           }
                           if (cacheEnabled && activity.cacheFileExists(cacheItem.localPath))
                           {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else
                           {
                              activity.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      /**
       * Skipped when cancelled or when nothing changed, so no full redraw happens without a
       * reason.
       */
      @Override
      protected void onPostExecute(Object result)
      {
         final Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }


   /**
    * Adds entries whose group id selects the action in onContextItemSelected and whose item id is
    * the row position. Track info (group 6) needs an item; the sound and share entries depend on
    * the allow flags, and the ringtone entry also needs telephony.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         final AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed && hasTelephony())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public void onTrackClick(int position)
   {
      if (position < 0)
      {
         return;
      }

      playTrackAt(position);
      buildEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   protected boolean isParentReachable()
   {
      return themeChecker.check(this, "material");
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio105502_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Cache file the cache service switches to when it connects.
    */
   private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
   /**
    * Bundle keys shared by onSaveInstanceState and onCreate; changing a value loses state saved
    * under the old one.
    */
   private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
   private static final String PENDING_ITEM = "GettingTrackInfo";
   private static final String SHOWING_TRACK_INFO  = "ShowingTrackInfo";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   private static final String STATUS_TEXT = "StatusText";

   private static final String REFRESH_SPINNING = "StartProgressWhenActionReady";
   private static final String REFRESH_ENABLED = "NeedRefreshAction";
   private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Codes 1 to 3 serve as permission request codes and equal the context-menu group ids of the
    * same actions; 50 tags the write-settings activity result.
    */
   private static final int REQUEST_RINGTONE_PERMISSION = 1;
   private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
   private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
   private static final int REQUEST_SETTINGS_PERMISSION = 50;
   /**
    * Keys in the per-activity preferences written by savePlaybackState; refreshAdapter reads
    * KEY_INDEX back.
    */
   private static final String KEY_INDEX = "listIndex";
   private static final String KEY_STATE = "playerState";
   private static final String KEY_TRACK = "currentTrack";

   /**
    * Reacts to the service's local broadcasts, all of which are ignored while the service plays
    * another playlist. STATE_CHANGED drives the controls per state and redraws the list,
    * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR change the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist())
         {
            return;
         }

         if ("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATE");
            intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
            // The state arrives as the name of the enum constant.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState)
            {
               // Preparing shows the pause button and resets the position right away.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  startBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               // Stopped clears the title to empty unless it already says no track.
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  startBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               // Playing does a full refresh, which also restarts the one-second progress updater.
               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  startBlinking();
                  break;

               // Paused stops the blink and leaves the time label visible, so the paused position
               // stays readable.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkHelper != null && currentTimeView != null)
                  {
                     blinkHelper.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT");
            if (title == null || title.length() == 0)
            {
               title = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null && !statusText.equals(getString(R.string.no_track))
                    )
            {
               title = "";
            }
            setTrackTitle(title);
         }
         else if (!"com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED".equals(action)
                  && "com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         if (!"com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Takes over playlists produced by the manager. LOADED and EXPANDED replace the local playlist
    * with the one in the manager's static slot, reapply the saved repeat and shuffle modes, sync
    * the service position and redraw; LOADED also writes the playlist back. NOT_LOADED falls back
    * to expanding, and an expand error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if ("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before the playlist is replaced: the service is switched only if it had no
            // playlist or was on the old local one, so playback of another playlist is left alone.
            final boolean switchPlayback = (audioService != null && (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSameAs(playlist)));
            final Playlist.RepeatMode repeat = getSavedRepeatMode();
            final Playlist.PlaylistOrder order = getSavedShuffleMode();
            final Playlist playlist = Audio105502_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
            {
               Audio105502.this.playlist = playlist;
               Audio105502.this.playlist.repeatMode = repeat;
               Audio105502.this.playlist.order = order;
               syncServicePlaylist(Audio105502.this.playlist);

               refreshAdapter();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               // Writes the playlist back so the reapplied modes are stored; the resulting
               // PLAYLIST_SAVED broadcast needs no handling.
               savePlaylist();

               if (switchPlayback)
               {
                  audioService.setPlaylist(Audio105502.this.playlist);
                  audioService.startIndex = 0;
               }

               refreshPlayerUi();

               if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkHelper != null && currentTimeView != null)
                  {
                     blinkHelper.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
               }
            }
         }
         else if ("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same rule as for LOADED, decided against the playlist in place before replacement.
            final boolean switchPlayback = (audioService != null && (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSameAs(playlist)));
            final Playlist.RepeatMode repeat = getSavedRepeatMode();
            final Playlist.PlaylistOrder order = getSavedShuffleMode();
            final Playlist playlist = Audio105502_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
            {
               Audio105502.this.playlist = playlist;
               Audio105502.this.playlist.repeatMode = repeat;
               Audio105502.this.playlist.order = order;
               syncServicePlaylist(Audio105502.this.playlist);

               refreshAdapter();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               if (switchPlayback)
               {
                  audioService.setPlaylist(Audio105502.this.playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner is hidden even when no playlist was delivered.
            hideRefreshSpinner();
         }
         else if (!"com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status name is parsed back into PlaylistStatus; only ERROR_EXPANDING changes the
            // UI.
            final String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;

                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  default:
                     break;
               }
            }
         }
      }
   }
}
