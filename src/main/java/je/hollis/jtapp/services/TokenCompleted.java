package je.hollis.jtapp.services;

// Callback for a token request.
public interface TokenCompleted {
    /**
     * Called when a token completes.
     * @param token the result of the token request.
     */
    public void tokenCompleted(String token);
}
