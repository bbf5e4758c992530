/*
 * Fetches a JSON object for an action, with a time-based cache in MyAppPreference stored under the
 * action and under "time." plus the action. The constructor sets the cache latency, forced to zero
 * when MarsClient.disableCache is set. The background step serves a cached object that is fresh
 * enough, or fetches and stores a new one. The listener then receives the task and interprets its
 * "status" field.
 */
package je.hollis.jtapp.services;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.util.Date;

import je.hollis.jtapp.AccountApp;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetTask extends AsyncTask<URL, Integer, Long>
{
  private static final String TAG = "HttpGetTask";
  public static final long NO_CACHE = 0L;
  public static final long TWO_MINUTES = 120000L;
  public static final long ONE_MINUTE = 60000L;
  public static final long FIVE_MINUTES = 300000L;
  public static final long TEN_MINUTES = 600000L;
  public static final long ONE_HOUR = 3600000L;
  private static final long DEFAULT_CACHE_LATENCY = 120000L;
  private HttpGetCompleted listener;
  public String action;
  private long cacheLatency;
  public JSONObject jsonObject;

  public HttpGetTask(HttpGetCompleted listener, String action, long cacheLatency)
  {
    if (MarsClient.disableCache.booleanValue()) {
      cacheLatency = 0L;
    }
    this.listener = listener;
    this.action = action;
    this.cacheLatency = cacheLatency;
  }

  /**
   * The unqualified cacheLatency here is the field, so this constructor defaults it to two
   * minutes.
   */
  public HttpGetTask(HttpGetCompleted listener, String action) {
    if (MarsClient.disableCache.booleanValue()) {
      cacheLatency = 0L;
    } else {
      cacheLatency = DEFAULT_CACHE_LATENCY;
    }
    this.listener = listener;
    this.action = action;
  }

  protected Long doInBackground(URL[] urls)
  {
	long cacheTime = System.currentTimeMillis() - cacheLatency;

	MyAppPreference preferences = MyAppPreference.getInstance();

	this.jsonObject = preferences.getJSONObject(action);
	long time = preferences.getLong("time." + action);

	// Example: latency 120000 and a current time of 1,000,000 give a cacheTime of 880,000. An
	// entry stored at 900,000 is reused, while one stored at 850,000 is fetched again. A zero
	// latency always fetches.
	if (jsonObject != null && time >= cacheTime && cacheLatency != 0) 
	{
		Log.i(TAG, "From cache " + action);
		Log.i(TAG, "cacheLatency=" + cacheLatency);
	}
	else
	{
		Log.i(TAG, "cacheTime = " + new Date(time));
		jsonObject = MarsClient.getJSONObject(action);

		try {
			int status = jsonObject.getInt("status");
			// Responses with status 404, 500 or 503 are not cached, so the next call asks the
			// server again; a missing status is only logged.
			if (status != 404 && status != 503 && status != 500)
			{
				preferences.setJSONObject(action, jsonObject);
				preferences.setLong("time." + action, System.currentTimeMillis());
			}
		} catch (JSONException e) {
			Log.wtf(TAG, e);
		}
	}
	return 0L;
  }

  protected void onPostExecute(Long result)
  {
    if (this.listener == null)
    {
      Log.wtf(TAG, "null listener in onPostExecute()");
      return;
    }
    this.listener.httpGetCompleted(this);
  }

  public String toString()
  {
    return this.jsonObject.toString();
  }

  public int status() throws JSONException {
    return this.jsonObject.getInt("status");
  }

  /**
   * Status 200 means success and 903 is an error with no toast. Any other status shows a toast and
   * counts as an error, and so does a missing status.
   */
  public boolean error() {
    try {
      int status = this.jsonObject.getInt("status");
      if (status == 200) return false;
      if (status == 903) return true;
      MarsClient.makeToast(AccountApp.context, status);
      return true;
    } catch (JSONException e) {
      Log.w(TAG, e);
    }return true;
  }
}
