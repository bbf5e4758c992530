package je.hollis.jtapp.services;

public abstract interface HttpGetCompleted
{
  public abstract void httpGetCompleted(HttpGetTask paramHttpGetTask);
}
