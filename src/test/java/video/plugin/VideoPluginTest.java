/*
 * Drives VideoPlugin end to end through Cordova's JavaScript bridge inside a Robolectric
 * TVActivity, with ShadowMediaPlayer serving two known streams. Each action is sent as the page
 * would send it and the main looper is idled. The encoded messages returned to the page are
 * compared as strings, and the created MediaPlayer and the views beside the web view are inspected
 * directly.
 */
package video.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Objects;

import net.calnemex.tvapp.TVActivity;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {
  private static final String STREAM = "http://localhost/live.m3u8";
  private static final String OTHER = "http://localhost/other.m3u8";
  /**
   * The JSON argument array for show and init: one options object with a url and one header.
   */
  private static final String SHOW = "[{\"url\": \"" + STREAM + "\", \"headers\": {\"Referer\": \"app\"}}]";

  private View page;
  private CordovaBridge bridge;
  private int secret;
  private MediaPlayer mediaPlayer;

  @Before
  public void startApp() throws Exception {
    // Registers each URL's duration, 60000 and 30000 ms, with a preparation delay of 0, so
    // preparing finishes on the next looper idle.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER), new MediaInfo(30000, 0));
    // Captures every MediaPlayer created, so mediaPlayer stays null until the plugin makes one.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);

    CordovaWebView appView = ReflectionHelpers.getField(Robolectric.buildActivity(TVActivity.class).setup().get(), "appView");
    page = appView.getView();
    bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
    // The gap_init prompt returns the bridge secret as a decimal string; jsExec and
    // jsRetrieveJsMessages accept only calls that bear it.
    secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
  }

  /** Calls the action as the page's bridge does, and returns what the page is sent until the app is idle. */
  private String exec(String action, String args) throws Exception {
    String sent = bridge.jsExec(secret, "VideoPlugin", action, "VideoPlugin1", args);
    // Idling runs posted UI work, including preparation and the prepared event.
    shadowOf(Looper.getMainLooper()).idle();
    // Messages returned by jsExec come first, then any still queued; a call that sends nothing
    // yields an empty string.
    return Objects.toString(sent, "") + Objects.toString(bridge.jsRetrieveJsMessages(secret, false), "");
  }

  private View area() {
    ViewGroup parent = (ViewGroup) page.getParent();
    // The parent holds exactly the page and the area, so the area's index is 1 minus the page's.
    return parent.getChildAt(1 - parent.indexOfChild(page));
  }

  private String picture() {
    View surface = ((ViewGroup) area()).getChildAt(0);
    return surface.getWidth() + "x" + surface.getHeight() + " at " + surface.getLeft() + "," + surface.getTop();
  }

  @Test
  public void actionsBeforeShowOrInitUnknownActionsAndStreamsWithoutAUriAreRefused() throws Exception {
    for(String action : new String[] {"play", "pause", "getState", "setAspect", "close"}) {
      // Messages read as length, space, S or F for success, 1 or 0 for a kept callback, the status
      // number, the callback id and the payload, with s marking a string; F07 is a refused action.
      assertEquals("32 F07 VideoPlugin1 sInvalid action", exec(action, "[]"));
    }
    assertNull(mediaPlayer);

    exec("show", SHOW);
    for(String action : new String[] {"rewind", "setStream", "play"}) {
      assertEquals("32 F07 VideoPlugin1 sInvalid action", exec(action, "[]"));
    }
    assertTrue(mediaPlayer.isPlaying());
  }

  @Test
  public void showPlaysTheStreamOnceItIsPrepared() throws Exception {
    // With no preparation delay the prepared event comes back in the same exec, with playing
    // already true.
    assertEquals("82 S11 VideoPlugin1 {\"playing\":true,\"position\":0,\"duration\":60000,\"event\":\"prepared\"}",
        exec("show", SHOW));
    assertTrue(mediaPlayer.isPlaying());
    assertEquals(STREAM, shadowOf(mediaPlayer).getSourceUri().toString());
  }

  @Test
  public void initLoadsWithoutPlayingAndSetStreamAndPlayReplaceTheStream() throws Exception {
    assertTrue(exec("init", SHOW).contains("{\"playing\":false,\"position\":0,\"duration\":60000,\"event\":\"prepared\"}"));
    assertFalse(mediaPlayer.isPlaying());

    // setStream uses its own headers and leaves the stream paused; play then starts the new one.
    assertTrue(exec("setStream", "[\"" + OTHER + "\", {\"headers\": {\"Referer\": \"app\"}}]").contains("\"duration\":30000"));
    assertEquals(OTHER, shadowOf(mediaPlayer).getSourceUri().toString());
    assertFalse(mediaPlayer.isPlaying());

    assertTrue(exec("play", "[\"" + STREAM + "\"]").contains("{\"playing\":true,\"position\":0,\"duration\":60000"));
    assertTrue(mediaPlayer.isPlaying());
  }

  @Test
  public void playbackActionsDriveTheMediaPlayer() throws Exception {
    exec("show", SHOW);
    exec("pause", "[]");
    assertFalse(mediaPlayer.isPlaying());
    exec("resume", "[]");
    assertTrue(mediaPlayer.isPlaying());
    exec("playPause", "[]");
    assertFalse(mediaPlayer.isPlaying());
    exec("playPause", "[]");
    assertTrue(mediaPlayer.isPlaying());

    // Seek answers carry the state and keep the callback, S11; getCurrentPosition and getDuration
    // answer once, S01.
    assertTrue(exec("seekTo", "[20000]").startsWith("63 S11 VideoPlugin1 {\"playing\":true,"));
    assertEquals(20000, mediaPlayer.getCurrentPosition());
    exec("seekBy", "[-5000]");
    assertEquals("35 S01 VideoPlugin1 {\"position\":15000}", exec("getCurrentPosition", "[]"));
    assertEquals("35 S01 VideoPlugin1 {\"duration\":60000}", exec("getDuration", "[]"));

    exec("stop", "[]");
    assertFalse(mediaPlayer.isPlaying());
    assertEquals(0, mediaPlayer.getCurrentPosition());

    // The state is read on Cordova's thread pool, and may come at any time.
    String state = exec("getState", "[]");
    for(int tries = 0; state.isEmpty() && tries < 500; tries++) {
      Thread.sleep(20);
      state = Objects.toString(bridge.jsRetrieveJsMessages(secret, false), "");
    }
    assertEquals("64 S01 VideoPlugin1 {\"playing\":false,\"position\":0,\"duration\":60000}", state);

    exec("resume", "[]");
    assertTrue(mediaPlayer.isPlaying());
  }

  @Test
  public void theStreamsEndAndErrorsAreSentAsEvents() throws Exception {
    exec("show", SHOW);
    // Idling past the 60000 ms duration plays the stream to its end, which sends completed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals("38 S11 VideoPlugin1 {\"event\":\"completed\"}", bridge.jsRetrieveJsMessages(secret, false));

    shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
    // The two error constants arrive as 100 and -1004; F19 is an error with the callback kept.
    assertEquals("59 F19 VideoPlugin1 {\"what\":100,\"extra\":-1004,\"event\":\"error\"}", bridge.jsRetrieveJsMessages(secret, false));
  }

  @Test
  public void closeReleasesThePlayerAndRemovesItsView() throws Exception {
    exec("show", SHOW);
    assertEquals("20 S01 VideoPlugin1 sOK", exec("close", "[]"));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    assertEquals(1, ((ViewGroup) page.getParent()).getChildCount());
    assertEquals("32 F07 VideoPlugin1 sInvalid action", exec("pause", "[]"));
  }

  @Test
  public void setDimensionsPlacesTheArea() throws Exception {
    exec("show", SHOW);
    exec("setDimensions", "[10, 20, 400, 300]");
    // The margins place the area at 10,20 and the layout params give it 400 by 300.
    assertEquals("10,20 400x300", area().getLeft() + "," + area().getTop() + " " + area().getWidth() + "x" + area().getHeight());
  }

  @Test
  public void setTopPutsThePlayerAboveOrBeneathThePage() throws Exception {
    exec("show", SHOW);
    ViewGroup parent = (ViewGroup) page.getParent();
    page.setBackgroundColor(Color.WHITE);

    exec("setTop", "[false]");
    // A higher child index is drawn later, so setTop(false) puts the page over the area and clears
    // its white background.
    assertTrue(parent.indexOfChild(page) > parent.indexOfChild(area()));
    assertEquals(Color.TRANSPARENT, shadowOf((WebView) page).getBackgroundColor());

    exec("setTop", "[true]");
    assertTrue(parent.indexOfChild(page) < parent.indexOfChild(area()));
  }

  @Test
  public void setAspectPlacesThePictureInTheArea() throws Exception {
    exec("show", SHOW);
    exec("setDimensions", "[0, 0, 400, 300]");
    // The video size is still 0 here, so the picture fills the area.
    assertEquals("400x300 at 0,0", picture());

    ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoWidth", 1600);
    ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoHeight", 900);
    // With a 1600x900 video in 400x300, fit and fixed width scale by 0.25 to 400x225, centred at
    // top 37 since (300 - 225) / 2 truncates; fixed height and zoom scale by a third to 533x300 at
    // left -66; fill takes the whole area.
    String[] pictures = {"400x225 at 0,37", "400x225 at 0,37", "533x300 at -66,0", "400x300 at 0,0", "533x300 at -66,0"};
    for(int mode = 0; mode < pictures.length; mode++) {
      exec("setAspect", "[" + mode + "]");
      assertEquals("mode " + mode, pictures[mode], picture());
    }

    assertEquals("32 F07 VideoPlugin1 sInvalid action", exec("setAspect", "[5]"));
    exec("setDimensions", "[0, 0, 400, 100]");
    // The refused mode 5 leaves zoom in place; in 400x100 zoom takes the width scale 0.25, giving
    // 400x225 at top (100 - 225) / 2, which truncates to -62.
    assertEquals("400x225 at 0,-62", picture());
  }

  @Test
  public void trackActionsWithoutSuchTracksLeaveThePlayerPlaying() throws Exception {
    exec("show", SHOW);
    // The stream has no such tracks, so these actions send nothing and playback goes on.
    assertEquals("", exec("setAudioTrack", "[1]"));
    assertEquals("", exec("setAudioTrack", "[0, 3]"));
    assertEquals("", exec("setSubtitlesTrack", "[0]"));
    assertEquals("", exec("disableSubtitles", "[]"));
    assertTrue(mediaPlayer.isPlaying());
  }
}
