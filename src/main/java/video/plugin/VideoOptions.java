/*
 * Reads the url and the headers object out of a JSON options object, copying each header into a
 * mutable map that the player passes to setDataSource when it loads a stream.
 */
package video.plugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The options of "show", "init" and "setStream": the stream's url, and the HTTP headers to request
 * it with. The options object may be null.
 */
public class VideoOptions {
  /** Null when no url is given. */
  public final String url;
  public final Map<String, String> headers = new HashMap<String, String>();

  public VideoOptions(JSONObject options) {
    url = options == null ? null : options.optString("url", null);

    JSONObject given = options == null ? null : options.optJSONObject("headers");
    if(given != null) {
      for(Iterator<String> keys = given.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // optString gives each value as text, so a numeric header value arrives as its decimal
        // string.
        headers.put(key, given.optString(key));
      }
    }
  }
}
