// Part of the FCM stand-in: names the threads of an executor.
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class ThreadNameFactory implements ThreadFactory {
    private final String name;

    public ThreadNameFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
