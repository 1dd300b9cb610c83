// Part of the FCM stand-in: the token work of FirebaseMessaging, run on its executor. Google's
// servers cannot be had, so the token is made once for this install and kept in its preferences.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/** 1 makes or reuses this install's token and completes the task with it; 0 deletes it. */
public final class MessagingTaskRunnable implements Runnable {
    private final FirebaseMessaging messaging;
    private final TaskCompletionSource<Object> holder;
    private final int id;

    @SuppressWarnings("unchecked")
    public MessagingTaskRunnable(FirebaseMessaging messaging, TaskCompletionSource<?> holder, int id) {
        this.messaging = messaging;
        this.holder = (TaskCompletionSource<Object>) holder;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            if (id == 1) {
                holder.setResult(messaging.getOrCreateToken());
            } else {
                messaging.deleteToken();
                holder.setResult(null);
            }
        } catch (Exception e) {
            holder.setException(e);
        }
    }
}
