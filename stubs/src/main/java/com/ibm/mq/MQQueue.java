package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an IBM MQ queue handle on the in-memory queue manager of stubs/. Gets honour the
 * browse, mark, syncpoint, wait, truncation and match-by-message-id options; marks belong to this
 * handle, or with MQGMO_MARK_BROWSE_CO_OP to every handle of the queue.
 */
public class MQQueue
{
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final long ID_BASE = System.currentTimeMillis();

    private final MQQueueManager queueManager;
    private final String name;
    private final List<Entry> entries;
    private final boolean dynamic;
    private boolean closed;
    /** Sequence of the message last browsed, for MQGMO_BROWSE_NEXT. */
    private long browseCursor = -1;

    /**
     * The handle keeps no open options, so put, get and browse work however the queue was opened;
     * IBM MQ rejects a get or put on a handle not opened for input or output.
     */
    MQQueue(MQQueueManager queueManager, String name, List<Entry> entries, boolean dynamic)
    {
        this.queueManager = queueManager;
        this.name = name;
        this.entries = entries;
        this.dynamic = dynamic;
    }

    /**
     * A message without a message id gets a unique one; every put message gets the put time.
     */
    public void put(MQMessage message) throws MQException
    {
        synchronized (MQQueueManager.LOCK)
        {
            checkOpen();
            long sequence = SEQUENCE.incrementAndGet();
            if (Arrays.equals(message.messageId, new byte[24]))
            {
                message.messageId = ByteBuffer.allocate(24).putLong(ID_BASE).putLong(16, sequence).array();
            }
            message.putDateTime = new GregorianCalendar();
            Entry entry = new Entry(sequence, new MQMessage());
            message.copyTo(entry.message, -1);
            entries.add(entry);
            MQQueueManager.LOCK.notifyAll();
        }
    }

    public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException
    {
        get(message, gmo, -1);
    }

    public void get(MQMessage message, MQGetMessageOptions gmo, int maxMsgSize) throws MQException
    {
        int options = gmo.options;
        long deadline = System.currentTimeMillis() + ((options & MQConstants.MQGMO_WAIT) == 0 ? 0 : gmo.waitInterval);
        synchronized (MQQueueManager.LOCK)
        {
            Entry entry;
            while ((entry = find(message, gmo)) == null)
            {
                long remaining = gmo.waitInterval == -1 && (options & MQConstants.MQGMO_WAIT) != 0
                    ? Long.MAX_VALUE : deadline - System.currentTimeMillis();
                if (remaining <= 0)
                {
                    throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_NO_MSG_AVAILABLE);
                }
                try
                {
                    MQQueueManager.LOCK.wait(Math.min(remaining, 100));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_NO_MSG_AVAILABLE);
                }
            }
            int length = entry.message.bodyLength();
            boolean truncated = maxMsgSize >= 0 && length > maxMsgSize;
            if (truncated && (options & MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG) == 0)
            {
                throw new MQException(MQConstants.MQCC_WARNING, MQConstants.MQRC_TRUNCATED_MSG_FAILED);
            }
            if ((options & (MQConstants.MQGMO_BROWSE_FIRST | MQConstants.MQGMO_BROWSE_NEXT)) != 0)
            {
                browseCursor = entry.sequence;
                if ((options & MQConstants.MQGMO_MARK_BROWSE_HANDLE) != 0)
                {
                    // Marks here last until close or backout; in IBM MQ they also expire after the
                    // queue manager's mark-browse interval.
                    entry.markedBy.add(this);
                }
                if ((options & MQConstants.MQGMO_MARK_BROWSE_CO_OP) != 0)
                {
                    entry.coOpMarkedBy = this;
                }
            }
            else if ((options & MQConstants.MQGMO_SYNCPOINT) != 0)
            {
                entry.heldBy = queueManager;
                queueManager.unitOfWork.add(entry);
            }
            else
            {
                entries.remove(entry);
            }
            entry.message.copyTo(message, maxMsgSize);
            if (truncated)
            {
                throw new MQException(MQConstants.MQCC_WARNING, MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED);
            }
        }
    }

    /**
     * Drops this handle's marks; a dynamic queue goes with the handle that made it.
     */
    public void close() throws MQException
    {
        synchronized (MQQueueManager.LOCK)
        {
            checkOpen();
            closed = true;
            for (Entry entry : entries)
            {
                entry.markedBy.remove(this);
                if (entry.coOpMarkedBy == this)
                {
                    entry.coOpMarkedBy = null;
                }
            }
            if (dynamic)
            {
                queueManager.queues.remove(name);
            }
            MQQueueManager.LOCK.notifyAll();
        }
    }

    public String getName() throws MQException
    {
        return name;
    }

    public String getResolvedQName()
    {
        return name;
    }

    public int getCurrentDepth() throws MQException
    {
        synchronized (MQQueueManager.LOCK)
        {
            checkOpen();
            return entries.size();
        }
    }

    /**
     * The first message in queue order that the options allow: not held under another syncpoint,
     * after the browse cursor for MQGMO_BROWSE_NEXT, with the message id when matching by it, and
     * not yet marked when MQGMO_UNMARKED_BROWSE_MSG is given.
     */
    private Entry find(MQMessage message, MQGetMessageOptions gmo) throws MQException
    {
        checkOpen();
        int options = gmo.options;
        long after = (options & MQConstants.MQGMO_BROWSE_NEXT) != 0 ? browseCursor : -1;
        boolean byId = (gmo.matchOptions & MQConstants.MQMO_MATCH_MSG_ID) != 0
            && !Arrays.equals(message.messageId, new byte[24]);
        boolean unmarked = (options & MQConstants.MQGMO_UNMARKED_BROWSE_MSG) != 0;
        boolean coOp = (options & MQConstants.MQGMO_MARK_BROWSE_CO_OP) != 0;
        for (Entry entry : entries)
        {
            if (entry.heldBy != null || entry.sequence <= after
                || (byId && !Arrays.equals(entry.message.messageId, message.messageId))
                || (unmarked && (entry.markedBy.contains(this) || (coOp && entry.coOpMarkedBy != null))))
            {
                continue;
            }
            return entry;
        }
        return null;
    }

    private void checkOpen() throws MQException
    {
        queueManager.checkConnected();
        if (closed)
        {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_HOBJ_ERROR);
        }
    }

    /**
     * A message on an in-memory queue with its marks and the queue manager whose syncpoint holds it.
     */
    static final class Entry
    {
        final long sequence;
        final MQMessage message;
        final Set<MQQueue> markedBy = new HashSet<>();
        MQQueue coOpMarkedBy;
        MQQueueManager heldBy;

        Entry(long sequence, MQMessage message)
        {
            this.sequence = sequence;
            this.message = message;
        }
    }
}
