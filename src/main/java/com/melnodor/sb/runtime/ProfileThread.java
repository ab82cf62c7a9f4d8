/*
 * Runs a daemon sampling loop that calls tick on each container's profile stats at a fixed
 * interval until done is called. The stats array is swapped as a whole through a volatile field,
 * so each pass iterates one consistent array.
 */
package com.melnodor.sb.runtime;

/**
 * Samples what the containers are doing: every few milliseconds (property
 * streambase.profile.intervalMS) it ticks the profile state of every container, which
 * attributes the time to the operators running at that moment.
 */
public class ProfileThread extends Thread {
    private final RuntimeEnv env;
    /**
     * Starts empty so run works before setProfileInfo; a null argument is replaced by an empty
     * array for the same reason.
     */
    private volatile MainModule.ContainerProfileStats[] profileInfo = new MainModule.ContainerProfileStats[0];
    private volatile boolean done;

    public ProfileThread(RuntimeEnv env) {
        super("profile");
        this.env = env;
        // A daemon thread does not keep the JVM running at exit.
        setDaemon(true);
    }

    /** Replaces the containers sampled. */
    public void setProfileInfo(MainModule.ContainerProfileStats[] profileInfo) {
        this.profileInfo = profileInfo == null ? new MainModule.ContainerProfileStats[0] : profileInfo;
    }

    /** Stops the thread. */
    public void done() {
        // The interrupt wakes a sleeping loop so it exits without waiting out the interval.
        done = true;
        interrupt();
    }

    public RuntimeEnv getEnv() {
        return env;
    }

    @Override
    public void run() {
        // Read once at start and clamped to at least 1 ms, since Thread.sleep rejects negative
        // values.
        long interval = Math.max(1, CompilerProperties.getInstance().SYSTEM.PROFILE_INTERVAL_MSECS);
        while (!done) {
            // The volatile field is read once per pass, so a replacement takes effect on the next
            // tick.
            for (MainModule.ContainerProfileStats stats : profileInfo) {
                stats.tick();
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt without done set only cuts the current sleep short, and sampling
                // resumes.
                if (done) {
                    return;
                }
            }
        }
    }
}
