// Stand-in for the platform's client task (matrix.db.ClientTask): a message for the client.
package matrix.db;

public class ClientTask {

    private final String taskData;

    public ClientTask(String taskData) {
        this.taskData = taskData;
    }

    public String getTaskData() {
        return taskData;
    }
}
