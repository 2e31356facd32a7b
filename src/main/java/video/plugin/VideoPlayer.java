/*
 * Wraps one MediaPlayer and the SurfaceView it draws into. init or show must come first, since
 * they create the player, the surface and its area, which every other method dereferences; close
 * releases the player, so nothing may follow it. Loading resets the player and prepares it
 * asynchronously, and onPrepared then sets prepared and starts playback if startWhenPrepared asks
 * for it. prepared gates seeking, track changes and the reported position and duration. Every
 * player event goes back to the page through a callback that is kept open.
 */
package video.plugin;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one stream with a MediaPlayer into a SurfaceView. The view sits in an area of its own in the
 * web view's parent, and the player's events go back through the callback handed to the constructor.
 * Everything runs on the UI thread, except getState().
 */
public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
  // The aspect modes of setAspect.
  private static final int FIXED_WIDTH = 1;
  private static final int FIXED_HEIGHT = 2;
  private static final int FILL = 3;
  private static final int ZOOM = 4;

  private final VideoOptions options;
  private final Activity activity;
  private final ResultSender sender;
  private final CordovaWebView webView;

  private MediaPlayer player;
  private ViewGroup parent;
  /** The player's area. The picture, the surface, is centred in it. */
  private FrameLayout area;
  private SurfaceView surface;
  /** Null until the surface exists. */
  private SurfaceHolder display;
  /**
   * True only between onPrepared and the next load or error; position, duration, seeks and track
   * changes wait for it.
   */
  private boolean prepared;
  /**
   * Whether playback starts at the next onPrepared; pause and resume change it, so a request made
   * while preparing still takes effect.
   */
  private boolean startWhenPrepared;
  /**
   * Starts at 0, which pictureSize treats as fit, as it does any value it does not know.
   */
  private int aspect;

  public VideoPlayer(VideoOptions options, Activity activity, CallbackContext callback, CordovaWebView webView) {
    this.options = options;
    this.activity = activity;
    this.sender = new ResultSender(callback);
    this.webView = webView;
  }

  /**
   * Puts the player above the web view, filling it, and loads the options' url without starting it.
   */
  public void init() {
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnVideoSizeChangedListener(this);

    surface = new SurfaceView(activity) {
      @Override
      protected void onMeasure(int widthSpec, int heightSpec) {
        // The surface's size comes from pictureSize rather than from the layout, so requesting a
        // layout is what resizes the picture; the area's centre gravity then places it.
        int[] size = pictureSize(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        setMeasuredDimension(size[0], size[1]);
      }
    };
    surface.getHolder().addCallback(this);

    area = new FrameLayout(activity);
    area.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    parent = (ViewGroup) webView.getView().getParent();
    parent.addView(area, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    if(options.url != null) {
      load(Uri.parse(options.url), options.headers, false);
    }
  }

  /** As init(), and the stream plays as soon as it is prepared. */
  public void show() {
    init();
    // Set after init returns: init's load cleared it, and onPrepared reads it when preparation
    // completes.
    startWhenPrepared = true;
  }

  public void setStream(Uri uri, JSONObject options) {
    load(uri, new VideoOptions(options).headers, false);
  }

  /** Loads uri with the headers given to show or init, and plays it once it is prepared. */
  public void play(Uri uri) {
    load(uri, options.headers, true);
  }

  private void load(Uri uri, Map<String, String> headers, boolean start) {
    // Cleared first so that, until the new stream is prepared, seeks and track calls are skipped
    // and the state reports 0.
    prepared = false;
    startWhenPrepared = start;
    player.reset();
    // A reset player has lost its display.
    player.setDisplay(display);
    try {
      player.setDataSource(activity, uri, headers);
      player.prepareAsync();
    } catch (IOException e) {
      // A failed setDataSource is reported as an error event, which also leaves prepared false.
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    }
  }

  public void pause() {
    // Clearing it stops a stream that is still preparing from starting on its own.
    startWhenPrepared = false;
    if(player.isPlaying()) {
      player.pause();
    }
  }

  public void resume() {
    startWhenPrepared = true;
    if(prepared) {
      player.start();
    }
  }

  public void playPause() {
    // While a stream is preparing isPlaying is false, so this resumes, and playback starts once it
    // is prepared.
    if(player.isPlaying()) {
      pause();
    } else {
      resume();
    }
  }

  /** Playback stops, and the stream stays loaded at its start. */
  public void stop() {
    pause();
    seekTo(0);
  }

  public JSONObject seekTo(long ms) {
    if(prepared) {
      player.seekTo((int) ms);
    }
    return getState();
  }

  public JSONObject seekBy(long ms) {
    // Relative to the current position, which is 0 before preparation; from 20000 by -5000 the
    // seek goes to 15000.
    return seekTo(getCurrentPosition() + ms);
  }

  public JSONObject getState() {
    JSONObject state = new JSONObject();
    try {
      // Position and duration are 0 while no stream is prepared.
      state.put("playing", player.isPlaying()).put("position", getCurrentPosition()).put("duration", getDuration());
    } catch (JSONException e) {
      // skip
    }
    return state;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : 0;
  }

  public void close() {
    // Removed first: the surface's end reaches the player, which must still be alive.
    parent.removeView(area);
    player.release();
  }

  public void setDimensions(int x, int y, int width, int height) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = x;
    params.topMargin = y;
    // Replaces the area's layout params: x and y become its left and top margins inside the web
    // view's parent.
    area.setLayoutParams(params);
  }

  /** Beneath the web view, the page's background turns transparent so that the page draws over the video. */
  public void setTop(boolean top) {
    View page = webView.getView();
    if(top) {
      // Brought to the front, the area is drawn last, over the page; the page's background is not
      // restored here.
      area.bringToFront();
    } else {
      page.setBackgroundColor(Color.TRANSPARENT);
      page.bringToFront();
    }
  }

  /** 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom. */
  public void setAspect(int mode) {
    aspect = mode;
    surface.requestLayout();
  }

  /** The picture's size in an area of width by height. It fills the area while the video's size is unknown. */
  private int[] pictureSize(int width, int height) {
    int videoWidth = player.getVideoWidth();
    int videoHeight = player.getVideoHeight();
    // A video size of 0 or less, as before preparation, also gives the whole area.
    if(aspect == FILL || videoWidth <= 0 || videoHeight <= 0) {
      return new int[] {width, height};
    }

    // Example: a 400x300 area and a 1600x900 video give toWidth 0.25 and toHeight about 0.333; fit
    // takes the smaller, 400x225, while fixed height and zoom take the larger, 533x300.
    float toWidth = (float) width / videoWidth;
    float toHeight = (float) height / videoHeight;
    // Any mode other than 1, 2 and 4 falls through to the smaller scale, which keeps the whole
    // picture inside the area.
    float scale = aspect == FIXED_WIDTH ? toWidth
        : aspect == FIXED_HEIGHT ? toHeight
        : aspect == ZOOM ? Math.max(toWidth, toHeight)
        : Math.min(toWidth, toHeight);
    return new int[] {Math.round(videoWidth * scale), Math.round(videoHeight * scale)};
  }

  /** The id-th audio track, or the track at trackIndex when that is 0 or more. */
  public void setAudioTrack(int id, int trackIndex) {
    // Audio is passed as both types, so only audio tracks are counted.
    selectTrack(trackIndex >= 0 ? trackIndex : findTrack(id, TrackInfo.MEDIA_TRACK_TYPE_AUDIO, TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
  }

  public void setSubtitlesTrack(int id) {
    selectTrack(findTrack(id, TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE));
  }

  public void disableSubtitles() {
    for(int type : new int[] {TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE}) {
      // getSelectedTrack gives -1 when no track of the type is selected; before preparation the
      // lookup is skipped.
      int index = prepared ? player.getSelectedTrack(type) : -1;
      if(index >= 0) {
        player.deselectTrack(index);
      }
    }
  }

  /** A stream has no tracks before it is prepared. */
  private TrackInfo[] tracks() {
    return prepared ? player.getTrackInfo() : new TrackInfo[0];
  }

  /** The index in tracks() of the n-th track of either type, or -1. */
  private int findTrack(int n, int type, int otherType) {
    TrackInfo[] tracks = tracks();
    for(int i = 0; i < tracks.length; i++) {
      int found = tracks[i].getTrackType();
      // n is decremented only for matching tracks, because && skips it otherwise; for n = 1 the
      // first match leaves n at 0 and the second match is returned.
      if((found == type || found == otherType) && n-- == 0) {
        return i;
      }
    }
    return -1;
  }

  private void selectTrack(int index) {
    // -1 from findTrack and indices past the end are ignored without a call to the player.
    if(index >= 0 && index < tracks().length) {
      player.selectTrack(index);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // prepared is set first so that getState below reports the real position and duration, and
    // start comes before getState so that playing reads true.
    if(startWhenPrepared) {
      mp.start();
    }
    sendEvent(PluginResult.Status.OK, getState(), "prepared");
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    sendEvent(PluginResult.Status.OK, new JSONObject(), "completed");
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Until the next load, position and duration read 0 and seeks are skipped.
    prepared = false;
    JSONObject error = new JSONObject();
    try {
      error.put("what", what).put("extra", extra);
    } catch (JSONException e) {
      // skip
    }
    sendEvent(PluginResult.Status.ERROR, error, "error");
    // Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
    return true;
  }

  private void sendEvent(PluginResult.Status status, JSONObject result, String event) {
    try {
      result.put("event", event);
    } catch (JSONException e) {
      // skip
    }
    // Kept open so that later events reach the same callback.
    sender.sendResult(status, result, true);
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    // The new video size changes pictureSize's result, so the surface is measured again.
    surface.requestLayout();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Kept so that load can hand the surface back to the player after each reset.
    display = holder;
    player.setDisplay(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Cleared so that a later load gives the player no display that is gone.
    display = null;
    player.setDisplay(null);
  }
}
