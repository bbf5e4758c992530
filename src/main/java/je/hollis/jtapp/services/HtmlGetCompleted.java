/*
 * Callback that receives the finished HtmlGetTask itself, so the receiver can read its html and
 * action.
 */
package je.hollis.jtapp.services;

public interface HtmlGetCompleted
{
  public void htmlGetCompleted(HtmlGetTask task);
}
