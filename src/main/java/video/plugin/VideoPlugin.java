/*
 * Bridges JavaScript calls to a single native VideoPlayer, choosing the work by the action string
 * given to execute. "show" or "init" must come first to build the player; every other known action
 * returns false until then, and "close" returns to that state. Nearly every action checks its
 * arguments on the calling thread, then queues the player call on the UI thread and returns true
 * at once, so the JavaScript result arrives later through a ResultSender wrapped around the same
 * callback. Only "getState" runs on Cordova's thread pool instead.
 */
package video.plugin;

import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video Plugin for Cordova
 */
public class VideoPlugin extends CordovaPlugin {
  /**
   * The one player shared by all actions. Only "show" and "init" create it, and "close" drops it;
   * every other action returns false while it is null.
   */
  private VideoPlayer player;

  // Initialize the plugin, Basically do nothing
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  /**
   * Executes the request and returns a boolean indicating if the action was
   * successful.
   *
   * @param action            The action to execute.
   * @param args              JSONArry of arguments for the plugin.
   * @param callback          The callback id used when calling back into JavaScript.
   * @return                  True if the action was handled, false otherwise.
   */
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callback) {
    // Only exceptions thrown while dispatching on the calling thread reach the catch below; those
    // thrown inside a queued Runnable happen after execute has returned.
    try {
      if(action.equals("show")) {
        final VideoPlugin plugin = this;

        // The old player is closed before it is replaced, so only one player stays open at a time.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(plugin.player != null) {
              plugin.player.close();
            }

            // Null when the first argument is missing or is not an object; it is handed to
            // VideoOptions as it is.
            JSONObject options = args.optJSONObject(0);

            // The player also gets the callback, the activity and the web view, so the same
            // callback id stays tied to this player.
            plugin.player = new VideoPlayer(new VideoOptions(options), cordova.getActivity(), callback, webView);
            plugin.player.show();

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("init")) {
        final VideoPlugin plugin = this;

        // Same steps as "show", except that the new player is prepared with init() instead of
        // show().
        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(plugin.player != null) {
              plugin.player.close();
            }

            JSONObject options = args.optJSONObject(0);

            plugin.player = new VideoPlayer(new VideoOptions(options), cordova.getActivity(), callback, webView);
            plugin.player.init();

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("setStream")) {
        // A guard that returns false sends nothing through the callback; only an unknown action or
        // an exception sends a status.
        if(this.player == null) {
          return false;
        }

        // Null when no first argument is given, and then refused like a missing player. The string
        // is parsed only later, on the UI thread.
        final String uriString = args.optString(0, null);
        if(uriString == null) {
          return false;
        }
        // Optional; null when the second argument is missing or is not an object.
        final JSONObject options = args.optJSONObject(1);
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.setStream(Uri.parse(uriString), options);

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("play")) {
        if(this.player == null) {
          return false;
        }

        // Same parsing as "setStream", but no options object is read or passed.
        final String uriString = args.optString(0, null);
        if(uriString == null) {
          return false;
        }
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.play(Uri.parse(uriString));

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("playPause")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.playPause();

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("pause")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.pause();

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("resume")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.resume();

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("stop")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.stop();

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("seekTo")) {
        if(this.player == null) {
          return false;
        }

        // A missing or non-numeric time becomes 0; the JSON object the player returns is sent back
        // as the OK result.
        final long time = args.optLong(0, 0L);
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            JSONObject result = plugin.player.seekTo(time);

            ResultSender sender = new ResultSender(callback);
            sender.sendResult(PluginResult.Status.OK, result, true);
          }
        });

        return true;
      }

      if(action.equals("seekBy")) {
        if(this.player == null) {
          return false;
        }

        // Read the same way as in "seekTo", so a missing value seeks by 0.
        final long time = args.optLong(0, 0L);
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            JSONObject result = plugin.player.seekBy(time);

            ResultSender sender = new ResultSender(callback);
            sender.sendResult(PluginResult.Status.OK, result, true);
          }
        });

        return true;
      }

      if(action.equals("getState")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        // The only action that reads the player off the UI thread, using Cordova's worker pool.
        this.cordova.getThreadPool().execute(new Runnable() {
          @Override
          public void run() {
            JSONObject result = plugin.player.getState();

            ResultSender sender = new ResultSender(callback);
            sender.sendResult(PluginResult.Status.OK, result,false);
          }
        });

        return true;
      }

      if(action.equals("close")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.close();
            // Cleared inside the Runnable, so actions that reach execute after this has run return
            // false until "show" or "init" builds a new player.
            plugin.player = null;

            ResultSender sender = new ResultSender(callback);
            // Unlike most actions, "close" answers with OK rather than NO_RESULT, and passes false
            // to the sender.
            sender.sendStatus(PluginResult.Status.OK, false);
          }
        });

        return true;
      }

      if(action.equals("setDimensions")) {
        if(this.player == null) {
          return false;
        }

        // Each of the four values defaults to 0 on its own, so a call with no arguments sets all
        // of x, y, width and height to 0.
        final int x = args.optInt(0, 0);
        final int y = args.optInt(1, 0);
        final int width = args.optInt(2, 0);
        final int height = args.optInt(3, 0);
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.setDimensions(x, y, width, height);

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("setTop")) {
        if(this.player == null) {
          return false;
        }

        // Defaults to true when no usable boolean is given.
        final boolean top = args.optBoolean(0, true);
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.setTop(top);

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("getDuration")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // If put throws, the empty object is still sent as an OK result.
            JSONObject result = new JSONObject();
            try {
              result.put("duration", plugin.player.getDuration());
            } catch (JSONException e) {
              // skip
            }

            ResultSender sender = new ResultSender(callback);
            sender.sendResult(PluginResult.Status.OK, result, false);
          }
        });

        return true;
      }

      if(action.equals("getCurrentPosition")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Handled like "getDuration", but under the key "position".
            JSONObject result = new JSONObject();
            try {
              result.put("position", plugin.player.getCurrentPosition());
            } catch (JSONException e) {
              // skip
            }

            ResultSender sender = new ResultSender(callback);
            sender.sendResult(PluginResult.Status.OK, result,false);
          }
        });

        return true;
      }

      if(action.equals("setAudioTrack")) {
        if(this.player == null) {
          return false;
        }

        // A missing id becomes 0 and a missing track index becomes -1.
        final int id = args.optInt(0, 0);
        final int trackIndex = args.optInt(1, -1);
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.setAudioTrack(id, trackIndex);

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("setSubtitlesTrack")) {
        if(this.player == null) {
          return false;
        }

        // Only an id is passed here; a missing one becomes 0.
        final int id = args.optInt(0, 0);
        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.setSubtitlesTrack(id);

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("disableSubtitles")) {
        if(this.player == null) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.disableSubtitles();

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      if(action.equals("setAspect")) {
        if(this.player == null) {
          return false;
        }

        // A missing argument becomes 0, which passes the range check below.
        final int aspect = args.optInt(0, 0);

        // Only 0 through 4 are accepted; for example 5 returns false at once, and no message is
        // sent back.
        if(aspect < 0 || aspect > 4) {
          return false;
        }

        final VideoPlugin plugin = this;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            plugin.player.setAspect(aspect);

            ResultSender sender = new ResultSender(callback);
            sender.sendStatus(PluginResult.Status.NO_RESULT, true);
          }
        });

        return true;
      }

      // Reached only when no action name above matched.
      ResultSender sender = new ResultSender(callback);
      sender.sendStatus(PluginResult.Status.INVALID_ACTION, false);

      return false;
    }
    catch (Exception e) {
      // Any exception during dispatch is reported as JSON_EXCEPTION, whatever its cause.
      ResultSender sender = new ResultSender(callback);
      sender.sendStatus(PluginResult.Status.JSON_EXCEPTION, false);

      return false;
    }
  }
}
