/*
 * Callback that a FetchArrayTask built with a FetchCompleted listener calls with its action.
 */
package je.hollis.jtapp.services;

public interface FetchCompleted
{
  public void fetchCompleted(String action);
}
