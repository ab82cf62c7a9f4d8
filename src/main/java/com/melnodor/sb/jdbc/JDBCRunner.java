/*
 * Hands the work to a shared pool of daemon threads and blocks the caller until the work succeeds,
 * fails or runs out of time. Every outcome other than success becomes a TypecheckException.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.operator.TypecheckException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs database work on a background thread with a time limit, so that a database that does not
 * answer does not hang typechecking.
 */
public final class JDBCRunner {

    /**
     * The pool is a cached pool, so threads are made on demand and reused, and several callers can
     * wait at once. The threads are daemons, so they never keep the JVM alive, and they all share
     * one name.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sb-jdbc-typecheck");
        t.setDaemon(true);
        return t;
    });

    private JDBCRunner() {
    }

    /**
     * Runs the work and waits for it at most timeoutMs milliseconds (0 or less: no limit).
     * Fails with timeoutMsg when it takes longer (the work is interrupted), and with errMsg and
     * the cause when it fails.
     */
    public static void background(long timeoutMs, String timeoutMsg, String errMsg, final JDBCRunnable runnable)
            throws TypecheckException {
        // The work is wrapped as a Callable so that checked exceptions from run reach get as an
        // ExecutionException.
        Future<Void> f = EXECUTOR.submit(() -> {
            runnable.run();
            return null;
        });
        try {
            if (timeoutMs > 0)
                f.get(timeoutMs, TimeUnit.MILLISECONDS);
            else
                f.get();
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread. Work that ignores interrupts keeps
            // running in the background after the exception has been thrown.
            f.cancel(true);
            throw new TypecheckException(timeoutMsg, e);
        } catch (InterruptedException e) {
            f.cancel(true);
            // The interrupt flag is set again, so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new TypecheckException(errMsg, e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A TypecheckException thrown by the work passes through unchanged and keeps its own
            // message.
            if (cause instanceof TypecheckException)
                throw (TypecheckException) cause;
            // Other causes get errMsg plus their own message. For example, errMsg "Query failed"
            // with cause message "closed" gives "Query failed: closed", and a cause with no
            // message gives just errMsg.
            throw new TypecheckException(errMsg + (cause.getMessage() == null ? "" : ": " + cause.getMessage()), cause);
        }
    }
}
