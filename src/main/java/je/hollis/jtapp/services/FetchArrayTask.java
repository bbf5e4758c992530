/*
 * Fetches a JSON array off the UI thread and reports back to whichever listener its constructor
 * stored. The three-argument String form calls getArrayRequest with the trimmed url when it is
 * non-blank; every other form calls getArray with the action. The result is read through getArray
 * only after the callback, since it stays null until the background step ends.
 */
package je.hollis.jtapp.services;

import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONArray;

public class FetchArrayTask extends AsyncTask<URL, Integer, Long>
{
  private String action;
  private String url;
  private JSONArray jsonArray;
  private TaskCompleted listener;
  private FetchCompleted fetchListener;
  private AddRemoveFetchCompleted addRemoveListener;

  public FetchArrayTask(TaskCompleted listener, String action)
  {
    this.listener = listener;
    this.action = action;
    this.url = null;
  }

  public FetchArrayTask(TaskCompleted listener, String action, String url) {
    this.listener = listener;
    this.action = action;
    this.url = url;
  }

  public FetchArrayTask(FetchCompleted listener, String action, Boolean isUrl) {
    this.fetchListener = listener;
    this.action = action;
    this.url = null;
  }

  public FetchArrayTask(AddRemoveFetchCompleted listener, String action) {
    this.addRemoveListener = listener;
    this.action = action;
    this.url = null;
  }

  public JSONArray getArray() {
    return this.jsonArray;
  }

  protected Long doInBackground(URL[] urls)
  {
    try
    {
      if ((this.url != null) && (this.url.trim().length() > 0)) {
        this.jsonArray = MarsClient.getArrayRequest(this.url.trim());
      }
      else
        this.jsonArray = MarsClient.getArray(this.action);
    }
    catch (Exception e)
    {
      // A failed fetch leaves an empty array, not null, so a caller that checks the length sees
      // zero entries.
      this.jsonArray = new JSONArray();
    }
    return 0L;
  }

  protected void onProgressUpdate(Integer[] progress)
  {
  }

  protected void onPostExecute(Long result) {
    // Each constructor sets exactly one listener, so only one of these callbacks runs, receiving
    // the action string.
    if (this.listener != null)
      this.listener.taskCompleted(this.action);
    else if (this.fetchListener != null)
      this.fetchListener.fetchCompleted(this.action);
    else if (this.addRemoveListener != null)
      this.addRemoveListener.addRemoveFetchCompleted(this.action);
  }
}
