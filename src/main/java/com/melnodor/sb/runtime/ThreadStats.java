package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.plaf.JavaThreadStats;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interface to retrieve per-thread statistics. The set of threads present in the JVM will
 * vary over time and as such this ThreadStats provides interfaces to track this & keep
 * consistency. Each thread should register and unregister itself using the methods provided to
 * maintain the ThreadStats consistency. Only a few statistics are queried for a given thread, so
 * the interface to query statistics on a given thread is small.
 */
public abstract class ThreadStats {
    /**
     * An entry per thread registered with ThreadStats. The thread name/tid can be used to track
     * newly created/removed Entries on subsequent updates.
     */
    public abstract static class Entry {
        /**
         * Construct an entry for the given thread. Subclasses derived from Entry can extract other
         * miscellaneous information about the Thread at this point.
         */
        public Entry(String name, long tid) {
            this.name=name;
            this.tid=tid;
        }

        /**
         * This id unique to the process and unique per instance lifetime of the thread.
         */
        public long gettid() {return tid;}

        /**
         * Human visible name for the thread.
         */
        public final String getName() {return name;}

        /**
         * @return The user time spent in this thread in nanosec. Note: The value returned provides the
         *         number as reported from the system and might not directly correspond to nanosecond
         *         granularity.
         */
        public abstract long getUserTimeNS();

        /**
         * @return The system time spent in this thread in nanosec. Note: The value returned provides
         *         the number as reported from the system and might not directly correspond to
         *         nanosecond granularity.
         */
        public abstract long getSystemTimeNS();

        /** Mainly for debugging */
        @Override
        public String toString() {
            // Times are divided by 1000, so 2,500,000 ns prints as 2500.
            return "ThreadStats.Entry[name=" + getName() + "; tid=" + tid + "; user=" +
                (getUserTimeNS() / 1000) + "; system=" +
                (getSystemTimeNS() / 1000) + "]";
        }

        //private variables
        private final String name;   // the thread name
        private final long tid; // the thread id

        /**
         * The update method is called when an Entry is known to be part of a full refresh of Entries.
         * The Entry can refresh its subclass-specific pieces of data appropriately.
         *
         * @return false if the thread has disappeared from the system/JVM, in which case the Entry is
         *         removed from the set of live entries.
         */
        protected abstract boolean update();

        /**
         * Subclasses can release any OS handles etc using this call.
         */
        protected abstract void close();
    }

    /** Main routine for testing. */
    public static void main(String[] args) {
        // Main thread registers so it appears in every snapshot alongside the workers.
        final ThreadStats stats = new JavaThreadStats();
        stats.registerThread("Main");

        for (int i=0; i<3; i++) {
            final int count = i;
            new Thread(){
                @Override
                public void run() {
                    stats.registerThread("Thread #"+count);
                    try {
                        // Workers idle for three seconds first, so the early snapshots show them
                        // with little CPU time.
                        Util.sleep(3000);

                        // Burn some CPU time:
                        long start = System.currentTimeMillis();
                        while (System.currentTimeMillis() - start < 5000){}
                    }finally {
                        // unregisterThread works on the calling thread's id, so it must run on the
                        // worker itself. Here it sits in finally.
                        stats.unregisterThread();
                    }
                };
            }.start();
        }

        System.out.println("ThreadStats: " + stats.getClass().getName());
        // Ten snapshots one second apart cover the sleep and busy phases of the workers.
        for (int i=0; i<10; i++){
            System.out.println("Threads:");
            for (Entry entry : stats.getEntries()) {
                System.out.println("  - " + entry);
            }
            Util.sleep(1000);
        }
    }

    /**
     * A map of live threads.
     * Note: This hashmap does not hold a strong reference to the Thread.
     * Note: Key=thread id
     */
    private Map<Long, Entry> threads = new ConcurrentHashMap<Long, Entry>();

    protected ThreadStats() {
        // This runs before subclass field initializers. An override must not depend on subclass
        // instance fields being set.
        gettid(); // let the subclass set up its thread id lookup
    }

    /**
     * A call to get the list of entries in this process, corresponding to
     * all the currently registered threads. Subclasses should not need to
     * override this function.
     */
    public Collection<Entry> getEntries() {
        // A live view of the map, not a copy. Later registrations and removals show through the
        // returned collection.
        Collection<Entry> entries = threads.values();
        // update entry stats from the OS/JVM and prune the entries whose threads have disappeared
        Iterator it = entries.iterator();
        // Iteration over a ConcurrentHashMap view does not throw if threads register or unregister
        // meanwhile.
        while (it.hasNext()) {
            Entry entry = (Entry)it.next();
            if (!entry.update()) {
                // Removing through the iterator also removes the entry from the map.
                it.remove();
            }
        }

        return entries;
    }

    /** Register a thread with stats that is being launched for this JVM. */
    public Entry registerThread(String name) {
        Entry entry = createEntry(name);
        Msg.debug2("register thread: {0} tid: {1}", name, entry.tid);
        // Keyed by thread id. Registering again from the same thread replaces the earlier entry.
        threads.put(new Long(entry.tid), entry);
        return entry;
    }

    /** Unregister the calling thread with stats.  Thread must call this */
    public Entry unregisterThread() {
        Long tid = gettid();
        Entry entry = threads.remove(tid);
        if( entry == null) {
            Msg.debug("Attempted to unregister thread {0}, which has not been registered",
                tid);
            // Returns null when the calling thread was never registered or was already pruned.
            return entry;
        }
        Msg.debug2("unregister thread: {0} tid: {1}", entry.name, tid);
        // close() runs only for entries removed here. Entries pruned by getEntries skip this path.
        entry.close(); // free up any local os handles
        return entry;
    }

    /** @return the number of registered threads */
    public int numThreads() {
        return threads.size();
    }

    /**
     * Create an entry for the System thread corresponding to calling thread in this call appropriately.
     * The derived classes should be able to pick up the threadid appropriately.
     */
    protected abstract Entry createEntry(String name);

    /**
     * The unique id of the calling thread for the lifetime of the thread.
     */
    protected abstract long gettid();

    protected abstract long getpid();

    /**
     * @return the number of threads in the process
     */
    public abstract int getThreadCount();
}
