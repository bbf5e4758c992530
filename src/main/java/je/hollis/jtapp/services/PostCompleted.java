package je.hollis.jtapp.services;

// Callback for PostParametersTask
public interface PostCompleted {
    /**
     * Called on the UI thread. The result is read from response.jsonObject.
     */
    public void postCompleted(PostParametersTask response);
}
