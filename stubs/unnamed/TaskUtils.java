// Part of the FCM stand-in: tasks that are already complete.
package unnamed;

public final class TaskUtils {
    private TaskUtils() {
    }

    public static TaskHolder.Task forResult(Object result) {
        TaskHolder holder = new TaskHolder();
        holder.setResult(result);
        return holder.task;
    }
}
