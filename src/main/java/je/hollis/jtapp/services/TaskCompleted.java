package je.hollis.jtapp.services;

// Callback for task
public interface TaskCompleted {
    /**
     * Called when a task completes.
     * @param response the result of the task.
     */
    public void taskCompleted(String response);
}
