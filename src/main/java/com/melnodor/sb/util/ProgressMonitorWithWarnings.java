/*
 * Passes every IProgressMonitor call to a wrapped monitor, or to a NullProgressMonitor when none
 * is given, and keeps warnings in a list that may be absent. Monitors created by wrap share this
 * list, so warnings from nested steps land in one place, and getWarnings returns a copy of it. A
 * monitor with no list, from nullMonitor, drops every warning, and so does every monitor wrapped
 * from it.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.melnodor.sb.runtime.App;

/**
 * A progress monitor that also collects the warnings found while compiling. It passes progress on
 * to the monitor it wraps; monitors made by {@link #wrap} share one list of warnings.
 */
public class ProgressMonitorWithWarnings implements IProgressMonitor {

    private final IProgressMonitor delegate;
    /**
     * Synchronized, so monitors sharing it can add to it concurrently; null when warnings are
     * dropped.
     */
    private final List<Warning> warnings;

    public ProgressMonitorWithWarnings(IProgressMonitor delegate) {
        this(delegate, Collections.synchronizedList(new ArrayList<Warning>()));
    }

    private ProgressMonitorWithWarnings(IProgressMonitor delegate, List<Warning> warnings) {
        // Putting a NullProgressMonitor in place of null lets the progress methods call delegate
        // without null checks.
        this.delegate = delegate == null ? new NullProgressMonitor() : delegate;
        this.warnings = warnings;
    }

    /** A monitor that shows no progress and drops warnings. */
    public static ProgressMonitorWithWarnings nullMonitor() {
        return new ProgressMonitorWithWarnings(null, null);
    }

    /** A monitor that shows no progress but keeps the warnings (see {@link #getWarnings()}). */
    public static ProgressMonitorWithWarnings nullMonitorButWantsOne() {
        return new ProgressMonitorWithWarnings(null);
    }

    /** A monitor that reports progress to child and warnings to this monitor's list. */
    public ProgressMonitorWithWarnings wrap(IProgressMonitor child) {
        return new ProgressMonitorWithWarnings(child, warnings);
    }

    public void addWarning(Warning w) {
        if (warnings != null)
            warnings.add(w);
    }

    public void addWarning(Warning.WarningKind kind, LocatedItem where, CharSequence message) {
        addWarning(new Warning(kind, where, message));
    }

    /** Adds the application's warnings, but for those of a suppressed kind. */
    public void collectWarnings(App app, Set<Warning.WarningKind> suppressed) {
        // A null suppressed set keeps every warning.
        for (Warning w : app.getWarnings())
            if (suppressed == null || !suppressed.contains(w.getKind()))
                addWarning(w);
    }

    public void addWarnings(Iterable<? extends Warning> ws) {
        for (Warning w : ws)
            addWarning(w);
    }

    public List<Warning> getWarnings() {
        if (warnings == null)
            return Collections.emptyList();
        // The copy is made under the list's lock, so a concurrent add cannot break it, and callers
        // may change the returned list freely. With no list, the result is an empty immutable
        // list.
        synchronized (warnings) {
            return new ArrayList<Warning>(warnings);
        }
    }

    public void beginTask(String name, int totalWork) {
        delegate.beginTask(name, totalWork);
    }

    public void done() {
        delegate.done();
    }

    public void internalWorked(double work) {
        delegate.internalWorked(work);
    }

    public boolean isCanceled() {
        // The cancel state lives in the delegate, so a monitor made by wrap reports its child's
        // cancel state, not this monitor's.
        return delegate.isCanceled();
    }

    public void setCanceled(boolean value) {
        delegate.setCanceled(value);
    }

    public void setTaskName(String name) {
        delegate.setTaskName(name);
    }

    public void subTask(String name) {
        delegate.subTask(name);
    }

    public void worked(int work) {
        delegate.worked(work);
    }
}
