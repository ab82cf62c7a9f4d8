package com.melnodor.sb.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.melnodor.sb.StreamBaseException;

/** Running work on threads of their own. */
public final class ThreadUtil {

    /** Stack size of the threads of {@link #blockingRunInThread}: deep recursion (parsing, typechecking) needs room. */
    public static final long WORKER_STACK_SIZE = Util.getLongSystemProperty("streambase.worker-thread-stack-size", 64L * 1024 * 1024);

    private static final AtomicInteger COUNT = new AtomicInteger();

    private ThreadUtil() {
    }

    public static <T> T blockingRunInThread(Callable<T> task) throws StreamBaseException {
        return blockingRunInThread(task, null);
    }

    /**
     * Runs the task on a new thread with a large stack and waits for its result. The thread is
     * registered with register while it runs (when given). The task's StreamBaseException or
     * unchecked exception is thrown here as it is; another exception comes wrapped in a
     * StreamBaseException. An interrupt while waiting interrupts the task as well.
     */
    public static <T> T blockingRunInThread(final Callable<T> task, final ThreadRegister register) throws StreamBaseException {
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        final String name = "Worker-" + COUNT.incrementAndGet();
        Thread t = new Thread(null, new Runnable() {
            public void run() {
                if (register != null)
                    register.registerThread(name);
                try {
                    result[0] = task.call();
                } catch (Throwable e) {
                    failure[0] = e;
                } finally {
                    if (register != null)
                        register.unregisterThread();
                }
            }
        }, name, WORKER_STACK_SIZE);
        t.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            t.interrupt();
            Thread.currentThread().interrupt();
            throw new StreamBaseException(Msg.format("Interrupted while waiting for {0}", name), e);
        }
        Throwable e = failure[0];
        if (e instanceof StreamBaseException)
            throw (StreamBaseException) e;
        if (e instanceof RuntimeException)
            throw (RuntimeException) e;
        if (e instanceof Error)
            throw (Error) e;
        if (e != null)
            throw new StreamBaseException(e.getMessage(), e);
        @SuppressWarnings("unchecked")
        T ret = (T) result[0];
        return ret;
    }

    /** Makes threads that register themselves with a ThreadRegister while they run. */
    public static class RegisteringThreadFactory implements ThreadFactory {
        private final ThreadRegister register;
        private final AtomicInteger count = new AtomicInteger();

        public RegisteringThreadFactory(ThreadRegister register) {
            this.register = register;
        }

        public Thread newThread(final Runnable r) {
            final String name = "pool-thread-" + count.incrementAndGet();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    register.registerThread(name);
                    try {
                        r.run();
                    } finally {
                        register.unregisterThread();
                    }
                }
            }, name);
            t.setDaemon(true);
            return t;
        }
    }
}
