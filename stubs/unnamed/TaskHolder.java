// Part of the FCM stand-in: a task that completes once, and whose listeners run on the main
// thread.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class TaskHolder {
    public final Task task = new Task();

    public void setResult(Object result) {
        task.complete(result, null);
    }

    public void setException(Exception error) {
        task.complete(null, error);
    }

    public interface OnCompleteListener {
        void onComplete(Task task);
    }

    public static final class Task {
        private final List<OnCompleteListener> listeners = new ArrayList<>();
        private boolean complete;
        private Object result;
        private Exception exception;

        public synchronized Task addOnCompleteListener(OnCompleteListener listener) {
            if (complete) {
                post(listener);
            } else {
                listeners.add(listener);
            }
            return this;
        }

        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        public synchronized Object getResult() {
            return result;
        }

        public synchronized Exception getException() {
            return exception;
        }

        synchronized void complete(Object result, Exception exception) {
            if (complete) {
                return;
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            listeners.forEach(this::post);
            listeners.clear();
        }

        private void post(OnCompleteListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }
    }
}
