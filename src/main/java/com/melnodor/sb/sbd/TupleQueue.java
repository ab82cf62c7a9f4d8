/*
 * Queues TupleQueueEvents for one dequeuing client and keeps a running total of the bytes they
 * hold, so a client whose backlog grows past a limit taken from the page-pool configuration can be
 * slowed or disconnected. The push and pop callbacks adjust one shared atomic counter by each
 * event's bufferSize. After each push, checkSize either sleeps the pushing thread in
 * slow-dequeue-client-wait intervals until the backlog drains or the queue closes, or, when that
 * wait is 0, hands a task to the environment's executor that closes the client's DequeueHandle
 * with an error status. pushFirst adds without this check.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.BlockingQueue;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TupleQueue extends BlockingQueue<TupleQueueEvent> {
    /**
     * Total of bufferSize over all queued events; it is atomic because the callbacks update it
     * while checkSize polls it in a loop.
     */
    private final AtomicInteger numBytes = new AtomicInteger(0);
    private final DequeueHandle handle;
    private final int maxSize;
    /**
     * Keeps the size warning from printing more than once; it is never reset to false.
     */
    private final AtomicBoolean messageDisplayed = new AtomicBoolean(false);
    private final long slowClientWait;
    private final RuntimeEnv env;

    TupleQueue(RuntimeEnv env, DequeueHandle handle) throws StreamBaseException {
        this.handle = handle;
        this.env = env;
        // The default of 0 selects disconnecting the client instead of blocking the server.
        this.slowClientWait = env.getConfFile().getLongParameter(0, "page-pool", "slow-dequeue-client-wait");
        this.maxSize= getMaxQueueSize(env.getConfFile());
    }

    /**
     * Maximum queued bytes equal page-size times max-client-pages, for example 4096 * 100 =
     * 409600; a max-client-pages of 0 means Integer.MAX_VALUE.
     */
    public static int getMaxQueueSize(ConfFile conf) throws StreamBaseException {

        int pageSize = conf.getIntParameter(4096, "page-pool", "page-size");
        int maxClientPages = conf.getIntParameter(DequeueHandle.MAX_CLIENT_PAGES_DEFAULT, "page-pool", "max-client-pages");

        long maxSz;
        if (maxClientPages == 0) {
            maxSz = Integer.MAX_VALUE;
        } else {
            // The multiplication is done in long, so 65536 * 65536 = 4294967296 is detected below
            // as larger than Integer.MAX_VALUE rather than wrapping around.
            maxSz = (long) pageSize * maxClientPages;
        }

        // Negative products, which come from a negative parameter, are also rejected with an
        // exception.
        if (maxSz < 0 || maxSz > Integer.MAX_VALUE) {
            throw new StreamBaseException(Msg.format(
                 "Calculation of maximum output queue size results in an invalid value.  Check conf <{0}> section params \"{1}\" * \"{2}\" "
                         + "is valid.  {3} * {4} == {5}", "page-pool",
                   "page-size", "max-client-pages", pageSize, maxClientPages, (int)maxSz));
        }

        return (int)maxSz;

    }
    @Override
    public boolean pushFirst(TupleQueueEvent event) throws InterruptedException {
        boolean status = super.pushFirst(event);
        // No size check here, so pushFirst never blocks
        return status;
    }

    @Override
    public boolean push(TupleQueueEvent event) throws InterruptedException {
        boolean status = super.push(event);
        // The check runs after enqueuing, so the backlog can exceed maxSize by up to one event
        // before any action is taken.
        checkSize();
        return status;
    }

    protected @Override TupleQueueEvent popCallback(TupleQueueEvent value) {
        if (value != null) {
            numBytes.addAndGet(-value.bufferSize());
        }
        return value;
    }

    protected @Override TupleQueueEvent pushCallback(TupleQueueEvent value) {
        if (value != null) {
            numBytes.addAndGet(value.bufferSize());
        }
        return value;
    }

    public int getMemoryUsed() {
        return numBytes.get();
    }

    /**
     * With maxSize 4096, a backlog of 4096 bytes is left alone while 4097 bytes triggers blocking
     * or disconnection.
     */
    private void checkSize() {
        int bytes;
        // Want >, not >=, since max-client-pages==1 means 1 page of buffer.
        while ((bytes=numBytes.get()) > maxSize && !isClosed()) {
            boolean displayed = messageDisplayed.get();
            // Blocking mode: the pushing thread keeps sleeping until pops bring the total to
            // maxSize or less, or until the queue is closed.
            if (slowClientWait > 0) {
                if (!displayed) {
                    displaySizeMessage(bytes, "Blocking server, waiting for client");
                }
                Util.sleep(slowClientWait);
                if ( ! displayed) {
                    messageDisplayed.set(true);
                }
            } else {
                // Disconnect mode: the close runs on the executor and the loop breaks at once, so
                // push returns without waiting for the client to be closed.
                if ( ! displayed) {
                    // Copied into a final local so the anonymous Runnable can capture the byte
                    // count seen at this moment.
                    final int runnableNumBytes = bytes;
                    env.getExecutorService().submit(new Runnable() {
                        @Override
                        public void run() {
                            String message = displaySizeMessage(runnableNumBytes, "Disconnecting client");
                            handle.close(Status.error(message));
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Logs the limit warning and the connection details, then returns the first message, which
     * becomes the error status text when the handle is closed.
     */
    private String displaySizeMessage(int bytes, String actionMessage) {
        String message = "Dequeuing client's memory allocation of: " + Util.bytesWithUnits(bytes, true)
                + ", has exceeded the maximum memory allocation of: " + Util.bytesWithUnits(maxSize, true)
                + ".  This may be a sign that the client is hung.";
        Msg.warn(message);
        String connID = handle.getConnectionId().toString();
        String remoteIP = env.getConnectionIpAddress(connID);
        Msg.warn("{0} Remote IP: {1} ConnectionID: {2}", actionMessage, remoteIP, connID);
        return message;
    }
}
