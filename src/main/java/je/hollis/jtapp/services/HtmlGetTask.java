/*
 * Loads HTML text for the action through MarsClient.getHtml off the UI thread and stores it in
 * html. It then hands the whole task to the listener, which must be non-null.
 */
package je.hollis.jtapp.services;

import android.os.AsyncTask;

import java.net.URL;

public class HtmlGetTask extends AsyncTask<URL, Integer, Long>
{
  private HtmlGetCompleted listener;
  public String html;
  public String action;

  public HtmlGetTask(HtmlGetCompleted listener, String action)
  {
    this.listener = listener;
    this.action = action;
  }

  public String getHtml() {
    return this.html;
  }

  protected Long doInBackground(URL[] urls)
  {
    this.html = MarsClient.getHtml(this.action);
    return 0L;
  }

  protected void onProgressUpdate(Integer[] progress)
  {
  }

  protected void onPostExecute(Long result) {
    this.listener.htmlGetCompleted(this);
  }
}
