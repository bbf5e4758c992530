package je.hollis.jtapp.services;

public abstract interface FetchCompleted
{
  public abstract void fetchCompleted(String paramString);
}
