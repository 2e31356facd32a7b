/*
 * Wraps a status, with or without a JSON payload, in a PluginResult, marks whether the callback is
 * kept, and sends it through the one CallbackContext given at construction; both public methods
 * end in send.
 */
package video.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends plugin results through one callback. With keepCallback the callback stays open for more.
 */
public class ResultSender {
  private final CallbackContext callback;

  public ResultSender(CallbackContext callback) {
    this.callback = callback;
  }

  public void sendStatus(PluginResult.Status status, boolean keepCallback) {
    send(new PluginResult(status), keepCallback);
  }

  public void sendResult(PluginResult.Status status, JSONObject result, boolean keepCallback) {
    send(new PluginResult(status, result), keepCallback);
  }

  private void send(PluginResult result, boolean keepCallback) {
    // The flag travels with the result itself, so it is set before sending.
    result.setKeepCallback(keepCallback);
    callback.sendPluginResult(result);
  }
}
