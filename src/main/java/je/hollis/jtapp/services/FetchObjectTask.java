/*
 * Fetches a JSON object in the background through MarsClient.getObject, using the trimmed url when
 * it is non-blank and the action otherwise. The UI-thread callback then passes the action to the
 * listener, which reads the result through getObject or the public field. The listener must be
 * non-null, because onPostExecute calls it without a check.
 */
package je.hollis.jtapp.services;

import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONObject;

public class FetchObjectTask extends AsyncTask<URL, Integer, Long>
{
  public String action;
  private String url;
  public JSONObject jsonObject;
  private TaskCompleted listener;

  public FetchObjectTask(TaskCompleted listener, String action) {
    this.listener = listener;
    this.action = action;
    this.url = null;
  }

  public FetchObjectTask(TaskCompleted listener, String action, String url)
  {
    this.listener = listener;
    this.action = action;
    this.url = url;
  }

  public JSONObject getObject() {
    return this.jsonObject;
  }

  protected Long doInBackground(URL[] urls)
  {
    if ((this.url != null) && (this.url.trim().length() > 0)) {
      this.jsonObject = MarsClient.getObject(this.url.trim());
    }
    else
      this.jsonObject = MarsClient.getObject(this.action);
    return 0L;
  }

  protected void onProgressUpdate(Integer[] progress)
  {
  }

  protected void onPostExecute(Long result)
  {
    this.listener.taskCompleted(this.action);
  }
}
