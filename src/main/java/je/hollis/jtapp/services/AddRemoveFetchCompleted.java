package je.hollis.jtapp.services;

// Callback for a bolt-on add or remove request
public interface AddRemoveFetchCompleted {
    public void addRemoveFetchCompleted(String action);
}
