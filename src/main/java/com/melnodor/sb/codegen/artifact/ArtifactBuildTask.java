/*
 * Wraps one build step so that it runs once: either on a manager's worker when its dependencies
 * finish, or in the caller's thread when get() comes first. The launched flag, guarded by the
 * task's monitor, decides which path builds it, and the CompletableFuture holds the value or the
 * failure for every reader. When a task ends inside a running stage, finished() counts the stage
 * latch down and tries to launch each dependent. Completion thus ripples through the dependency
 * graph, carrying a failure forward without building.
 */
package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * One artifact to build, with the tasks it depends on. While a stage of a parallel manager runs,
 * the task is submitted as soon as all its dependencies are done; a task whose dependency failed
 * fails too. A task that was not launched (e.g. with a synchronous manager, whose runTasks does
 * nothing) is built in the caller's thread on the first get().
 */
public class ArtifactBuildTask<T> {
    private final ArtifactTaskManager manager;
    private final TaskKey key;
    private final ISBCallable<T> builder;
    private final Consumer<T> postProcessor;
    /**
     * Guarded by this task's monitor, like dependents and launched.
     */
    private final List<ArtifactBuildTask<?>> dependencies = new ArrayList<>();
    private final List<ArtifactBuildTask<?>> dependents = new ArrayList<>();
    private final CompletableFuture<T> result = new CompletableFuture<>();
    private boolean launched;

    ArtifactBuildTask(ArtifactTaskManager manager, TaskKey key, ISBCallable<T> builder, Consumer<T> postProcessor) {
        this.manager = manager;
        this.key = key;
        this.builder = builder;
        this.postProcessor = postProcessor;
    }

    public TaskKey getKey() {
        return key;
    }

    /** This task is launched only after dep is done. */
    synchronized void addDependency(ArtifactBuildTask<?> dep) {
        // A self-dependency is ignored: launchIfPossible would otherwise wait forever on this
        // task's own unfinished result.
        if (dep == this) {
            return;
        }
        dependencies.add(dep);
        // dep's dependents list is guarded by dep's monitor, which finished() also takes when
        // copying it.
        synchronized (dep) {
            dep.dependents.add(this);
        }
    }

    /** Submits the task if it was not yet, and all its dependencies are done. */
    void launchIfPossible() {
        Throwable failedDep = null;
        synchronized (this) {
            // Already submitted, claimed by get(), or completed: nothing to do, which is why
            // callbacks from several finishing dependencies submit at most once.
            if (launched || result.isDone()) {
                return;
            }
            for (ArtifactBuildTask<?> dep : dependencies) {
                if (!dep.result.isDone()) {
                    // An unfinished dependency defers the launch; that dependency's own finished()
                    // calls this again.
                    return;
                }
                if (dep.result.isCompletedExceptionally() && failedDep == null) {
                    // Only the first failure in insertion order is kept; e.g. with dependencies A
                    // (ok) and B (failed with X), this task fails with X without running its
                    // builder.
                    failedDep = dep.failure();
                }
            }
            // Set before leaving the monitor, so neither get() nor another dependency's callback
            // builds the task as well.
            launched = true;
        }
        if (failedDep != null) {
            result.completeExceptionally(failedDep);
            // Failing counts as finishing: the latch is counted down and dependents receive the
            // same failure in turn.
            finished();
        } else {
            manager.submit(this);
        }
    }

    private Throwable failure() {
        try {
            // Called only on a done future, so this never blocks; the ExecutionException cause is
            // the original throwable.
            result.get();
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (InterruptedException e) {
            return e;
        }
    }

    /** Builds the artifact and post-processes it. */
    T buildArtifact() throws Exception {
        try {
            T value = builder.call();
            // A post-processor failure fails the task even though the value was built.
            postProcessor.accept(value);
            result.complete(value);
            return value;
        } catch (Exception | Error e) {
            result.completeExceptionally(e);
            throw e;
        } finally {
            // Runs on success and on failure, so each build counts the latch down once.
            finished();
        }
    }

    private void finished() {
        CountDownLatch latch = manager.getRemainingTaskCount();
        if (latch == null) {
            // not within a running stage: nothing counts this task, and nothing is submitted
            return;
        }
        latch.countDown();
        List<ArtifactBuildTask<?>> toLaunch;
        synchronized (this) {
            // Copied under the monitor so that launching dependents, which take their own
            // monitors, happens without holding this one.
            toLaunch = new ArrayList<>(dependents);
        }
        for (ArtifactBuildTask<?> d : toLaunch) {
            d.launchIfPossible();
        }
    }

    public Future<T> getFuture() {
        return result;
    }

    /** The artifact, waiting for it if needed. */
    public T get() throws StreamBaseException {
        boolean buildHere;
        synchronized (this) {
            // Claims the build: whichever of get() and launchIfPossible sets launched first
            // decides where the builder runs.
            buildHere = !launched;
            launched = true;
        }
        if (buildHere) {
            try {
                buildArtifact();
            } catch (Exception e) {
                // kept in the future, reported below
            }
        }
        try {
            // Blocks here while a manager's worker is still building.
            return result.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that throwing InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new StreamBaseException(e);
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof StreamBaseException) {
                // A StreamBaseException from the builder is rethrown as is; any other cause, an
                // Error included, is wrapped.
                throw (StreamBaseException) c;
            }
            throw new StreamBaseException(c);
        }
    }

    @Override
    public String toString() {
        return "ArtifactBuildTask " + key;
    }
}
