/*
 * Plays the page's sounds, keyed by the page's id string, through one SoundPool built on first
 * use. preload copies the asset into the cache, starts the load and parks the call in loading
 * until the pool's callback answers it or, for a play, starts it. play goes through preload first
 * when the id is unknown. Started streams are tracked per id so that stop, pause and volume
 * changes reach them. Every volume passes through volume(), which gives zero while either mute
 * flag is set. release drops the pool and its maps but keeps per-id volumes and both flags.
 */
package com.evdero.dragrace;

import android.app.Activity;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

// The page's sounds: files from the assets, played through a SoundPool.
public class Sound {
  /**
   * Package-visible: the tests read it to report sound files as loaded.
   */
  static SoundPool pool = null;
  /**
   * Page id to SoundPool sample id; preloading the same id again overwrites it.
   */
  private static final HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
  /**
   * Calls waiting for their sample to load, keyed by sample id.
   */
  private static final HashMap<Integer, JSCall> loading = new HashMap<Integer, JSCall>();
  /**
   * Page id to the last stream started for it; replaying an id replaces the older stream's entry.
   */
  private static final HashMap<String, Integer> streams = new HashMap<String, Integer>();
  private static final HashMap<String, Float> volumes = new HashMap<String, Float>();
  // The page's mute, and the app's while it is away: each holds for sounds played later too
  private static boolean muted = false;
  private static boolean away = false;

  private static synchronized SoundPool pool() {
    if(pool == null) {
      // At most eight streams play at once.
      pool = new SoundPool.Builder().setMaxStreams(8).build();
      pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
          // remove lets each load answer at most one call; samples with no waiting call are
          // ignored.
          JSCall call = loading.remove(sampleId);
          if(call == null) {
            return;
          }
          // A status of 0 means the load succeeded.
          if(status != 0) {
            call.done("error", "Could not load " + call.getString("url", ""));
          } else if("sound.play".equals(call.method)) {
            start(call);
          } else {
            call.done();
          }
        }
      });
    }
    return pool;
  }

  // Loads the sound, then answers a preload or starts a play
  public static void preload(JSCall args, Activity activity) {
    String url = args.getString("url", "");
    // SoundPool reads files: the asset is copied to the cache first
    File file = new File(activity.getCacheDir(), url.replace('/', '_'));
    try {
      InputStream input = activity.getAssets().open(url);
      OutputStream output = new FileOutputStream(file);
      byte[] buffer = new byte[16 * 1024];
      for(int read = input.read(buffer); read != -1; read = input.read(buffer)) {
        output.write(buffer, 0, read);
      }
      output.close();
      input.close();
    } catch(IOException e) {
      Log.e(MainActivity.TAG, "Could not load sound " + url + ": " + e);
      args.done("error", "Could not load " + url);
      return;
    }
    // Priority 1; the returned sample id is what the load-complete callback reports.
    int soundId = pool().load(file.getPath(), 1);
    soundIds.put(args.getString("id", ""), soundId);
    // Registered after load returns; the callback runs on the listener's thread, so it looks the
    // call up once it arrives.
    loading.put(soundId, args);
  }

  public static void play(JSCall args, Activity activity) {
    if(soundIds.containsKey(args.getString("id", ""))) {
      start(args);
    } else {
      preload(args, activity);
    }
  }

  private static void start(JSCall args) {
    String id = args.getString("id", "");
    // The volume (default 1) is stored first, so later mute changes can reapply it to this stream.
    volumes.put(id, (float)args.getDouble("volume", 1));
    float volume = volume(id);
    // -1 loops forever, 0 plays once.
    int loop = args.getBool("loop", false) ? -1 : 0;
    // Rate 1f is normal speed.
    streams.put(id, pool().play(soundIds.get(id), volume, volume, 1, loop, 1f));
  }

  private static float volume(String id) {
    Float volume = volumes.get(id);
    // Either mute flag gives 0 without losing the stored volume, so unmuting brings it back.
    return muted || away || volume == null ? 0f : volume;
  }

  public static void setVolume(JSCall args) {
    volumes.put(args.getString("id", ""), (float)args.getDouble("volume", 1));
    applyVolumes();
  }

  public static void stop(JSCall args) {
    Integer stream = streams.remove(args.getString("id", ""));
    if(stream == null) {
      Log.w(MainActivity.TAG, "Sound not playing: " + args.getString("id", ""));
    } else {
      // A stream is recorded only after pool() built the pool, and release clears streams with it.
      pool.stop(stream);
    }
  }

  public static void pause(JSCall args) {
    Integer stream = streams.get(args.getString("id", ""));
    if(stream != null) {
      pool.pause(stream);
    }
  }

  public static void pauseAll(JSCall args) {
    // paused defaults to true; autoPause and autoResume act on every stream in the pool.
    if(pool != null && args.getBool("paused", true)) {
      pool.autoPause();
    } else if(pool != null) {
      pool.autoResume();
    }
  }

  public static void muteAll() {
    muted = true;
    applyVolumes();
  }

  public static void unmuteAll() {
    muted = false;
    applyVolumes();
  }

  public static void muteAudio() {
    away = true;
    applyVolumes();
  }

  public static void unmuteAudio() {
    away = false;
    applyVolumes();
  }

  private static void applyVolumes() {
    // Only tracked streams are updated; sounds started later read the flags in start.
    for(Map.Entry<String, Integer> entry : streams.entrySet()) {
      float volume = volume(entry.getKey());
      pool.setVolume(entry.getValue(), volume, volume);
    }
  }

  public static void release() {
    if(pool != null) {
      pool.release();
      pool = null;
    }
    // Volumes and both mute flags survive release.
    soundIds.clear();
    loading.clear();
    streams.clear();
  }
}
