/*
 * Casts the given Activity to TokenCompleted, so the activity must implement it or construction
 * throws ClassCastException. The background step returns null, so the listener always receives a
 * null token.
 */
package je.hollis.jtapp.services;

import android.app.Activity;
import android.os.AsyncTask;

import java.net.URL;

public class FetchTokenTask extends AsyncTask<URL, Integer, String>
{
  private static final String TAG = "FetchTokenTask";
  private TokenCompleted listener;
  private Activity activity;

  public FetchTokenTask(Activity activity)
  {
    this.activity = activity;
    this.listener = ((TokenCompleted)activity);
  }

  protected String doInBackground(URL[] urls) {
    return null;
  }

  protected void onPostExecute(String token)
  {
    this.listener.tokenCompleted(token);
  }
}
