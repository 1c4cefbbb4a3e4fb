/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each phase is recorded
 * as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other
 * components can read it through readStatus and the is* helpers. LOAD reads a file through a
 * PlaylistLoader, checks its age and broadcasts whether the playlist loaded. EXPAND rebuilds the
 * static loadedPlaylist from string-array resources through a PlaylistExpander and can go on to
 * save it. SAVE writes loadedPlaylist to a file. Results go out as local broadcasts, and a CANCEL
 * intent sets cancellation flags from onStartCommand that the worker checks between steps.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454339_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a service instance; LOAD and EXPAND results replace it, and EXPAND and
    * SAVE read it, so they need a prior LOAD or a call to setLoadedPlaylist.
    */
   private static Playlist loadedPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
    * onHandleIntent assigns it on the worker thread.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
    * instance reports a cancelled status.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the status; setStatus also persists it, and broadcastError and the
    * not-loaded broadcast send its name.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;

   public Audio454339_PlaylistManager() {
      super("Audio454339_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Sets max age to 0, which turns off the staleness check, whereas a LOAD intent without that
    * extra gets a one-day limit in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.LOAD", null, context, Audio454339_PlaylistManager.class);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on cancellation, loader failure, staleness, a missing file or an IOException,
    * and sets a matching status for every case except cancellation; only the success path notifies
    * AudioService.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist result = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if(this.playlistLoader != null) {
         try {
            // Taken before reading, so the age is measured against the moment the read began.
            long now = System.currentTimeMillis();
            this.playlistLoader.readFile(this, filename);
            // A cancelled loader returns null without setting a status, so the status stays
            // LOADING; a failed one sets ERROR_LOADING.
            if(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
               if(this.playlistLoader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // A max age of 0 or less disables the staleness check.
            long age = now - this.playlistLoader.timestamp;
            // With a one-day limit of 86,400,000 ms, a timestamp two days old gives an age of
            // 172,800,000, which exceeds it and yields STALE; a negative age, from a timestamp
            // later than now, is treated as stale too.
            if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            result = this.playlistLoader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // loadedPlaylist and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Reads the persisted status, so it works from any component without a service instance and
    * returns UNKNOWN if no status was ever written; valueOf throws IllegalArgumentException for a
    * stored string that names no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Action and broadcast strings start with this prefix, but the extra keys use a different
    * prefix without the Audio454339 segment.
    */
   public static String getActionPrefix() {
      return "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.";
   }

   /**
    * Lets other code seed the shared playlist so EXPAND and SAVE have something to work on without
    * a LOAD.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
    * error broadcast, as does an IOException from write; only a successful write returns early
    * with SAVED and PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedBroadcast = new Intent();
            savedBroadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            savedBroadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", filename);
            // The saved broadcast carries only the filename, not the playlist id.
            this.broadcastManager.sendBroadcast(savedBroadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so the new status is stored before this returns and a readStatus
    * call made right after sees it.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * Sends the current status, so callers must set the error status first; the filename and
    * playlist id extras are added only when not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * These helpers go through readStatus rather than the field, so they reflect the last status
    * any instance persisted.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public void onCreate() {
      super.onCreate();
      // Every broadcast path uses this manager, so it must be set before any intent is handled.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // A loader still running while the status is SAVING is left alone so the write can finish;
      // otherwise a running or pending loader is marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
    * overlap within one instance.
    */
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the filename is checked, so an empty or missing filename still
            // passes through LOADING on its way to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // If the flag, the loader or the expander shows cancellation, control falls to
            // CANCELLED_LOADING below, even when a playlist was read.
            if(!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
               if(playlist == null) {
                  Intent notLoadedBroadcast = new Intent();
                  notLoadedBroadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                  notLoadedBroadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedBroadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                  return;
               }

               if(playlist != null) {
                  Intent loadedBroadcast = new Intent();
                  loadedBroadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast goes out, so receivers calling getLoadedPlaylist
                  // get this playlist.
                  loadedPlaylist = playlist;
                  loadedBroadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", filename);
                  loadedBroadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(loadedBroadcast);
               }

               return;
            }

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot, so a later change to the static field doesn't affect this
            // expansion.
            Playlist currentPlaylist = loadedPlaylist;
            if(currentPlaylist != null) {
               String playlistId = currentPlaylist.id;
               boolean saveAfterExpanding = false;
               // Each of the four IDs defaults to 0, which is no valid resource ID; getStringArray
               // then throws Resources.NotFoundException, and this method doesn't catch it.
               int filesResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME");
               // A null filename passes this test because "".equals(null) is false, so the
               // expansion can still request a save, which savePlaylist then rejects with
               // ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expandedPlaylist;
               // A CANCEL that arrived before this point stops the expansion before any resources
               // are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, currentPlaylist.id);
                  expandedPlaylist = null;
                  return;
               } else if(currentPlaylist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.description = currentPlaylist.description;
                        this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
                        this.playlistExpander.author = currentPlaylist.author;
                        this.playlistExpander.category = currentPlaylist.category;
                        // The expander starts from the current playlist's id and title, copies its
                        // other metadata, then appends the tracks built from the four arrays.
                        expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               // Catches a cancel that arrived while tracks were being added; the built result,
               // even if not null, is then discarded.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist before loadedPlaylist is replaced and
                  // PLAYLIST_EXPANDED goes out.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if(expandedPlaylist != null) {
                     Intent expandedBroadcast = new Intent();
                     expandedBroadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = expandedPlaylist;
                     expandedBroadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(expandedBroadcast);
                  }

                  if(saveAfterExpanding) {
                     // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                     // ERROR_SAVING.
                     this.savePlaylist(expandedPlaylist, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // Reached when no playlist was loaded, so the error broadcast has neither a filename
            // nor a playlist id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.SAVE".equals(action)) {
            // With a null loadedPlaylist, savePlaylist replaces this SAVING with ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = loadedPlaylist;
            String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlistToSave, filename);
            return;
         }

         if("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }

   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL sets its
    * flags while earlier work is still running instead of waiting in the queue.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
               this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            // stopSelf with no start ID asks the service to stop regardless of queued intents,
            // which leads to onDestroy cancelling any loader or expander still active.
            this.stopSelf();
         }
      }

      // The superclass queues the intent for onHandleIntent, CANCEL included, where it then does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
