/*
 * Callback that receives the finished HttpGetTask, so the receiver can read jsonObject, status()
 * or error().
 */
package je.hollis.jtapp.services;

public interface HttpGetCompleted
{
  public void httpGetCompleted(HttpGetTask task);
}
