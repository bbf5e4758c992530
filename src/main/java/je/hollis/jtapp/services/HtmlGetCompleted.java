package je.hollis.jtapp.services;

public abstract interface HtmlGetCompleted
{
  public abstract void htmlGetCompleted(HtmlGetTask paramHtmlGetTask);
}
