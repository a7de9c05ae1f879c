/*
 * Listens on a queue and runs a handler for each message on one listener thread that start
 * launches. Each message runs on that thread or, when an executor is set, on the executor. process
 * copies the body into a MessageQueueChannel, calls the handler, and unless oneWay sends what the
 * handler wrote to the send queue under the original id. The listener thread shares the alive flag
 * with callers of shutdown or setAlive. Queues, handler and executor must be set before start.
 */
package com.melvitix.pe.service.comm.mq;

import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;
import com.ibm.mq.MQMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives messages from the receive queue and replies on the send queue.
 * On a receive failure the receive queue and its queue manager are closed
 * and reopened after a wait, as long as the recovery flag is set.
 */

public class MessageQueueServer implements Server {
    protected Queue sendQueue, receiveQueue;
    private Executor executor;
    protected Log log = LogFactory.getLog(this.getClass());
    private Handler handler;
    private String name;
    /**
     * Volatile because the listener thread reads it while other threads clear it; the loop sees
     * the change only after the current receive returns.
     */
    private volatile boolean alive = true;
    private boolean oneWay = false;
    private boolean recoveryFlag = true;
    private int timeWaitInterval = -1;
    /**
     * Milliseconds to wait after a receive or dispatch failure before closing the receive queue
     * and its manager.
     */
    private int waitTimeForRecovery = 5000;

    public String toString() {
        return "MessageQueueServer:" + name + " sendQueue:" + sendQueue + " receiveQueue:" + receiveQueue;
    }

    public void start() {
        log.info("Starting... " + this + ", receiveQueue:" + receiveQueue);
        // An executor that is already running is not started again, so one executor can serve
        // several servers.
        if (executor != null && !executor.isAlive()) {
            executor.start();
        }

        Runnable task = new Runnable() {
            public void run() {
                while (isAlive()) {
                    try {
                        // Failures from dispatch land in the same catch as receive failures;
                        // failures inside process do not, since process catches everything.
                        MQMessage message = receiveQueue.receive(timeWaitInterval);
                        MessageQueueServer.this.dispatch(message);
                    } catch (Exception e) {
                        log.error(e);
                        //wait for recovery
                        if (recoveryFlag) {
                            log.error("Try to Recovery after: " + waitTimeForRecovery + " milliseconds");
                            // wait needs the monitor of the object it is called on, here the
                            // anonymous Runnable; nothing notifies it, so only the timeout or an
                            // interrupt ends the wait.
                            synchronized (this) {
                                try {
                                    wait(waitTimeForRecovery);
                                } catch (InterruptedException ex) {
                                    //do nothing
                                }
                            }

                            //close receiveQueue,queueManager at the same time
                            try {
                                receiveQueue.close();
                                receiveQueue.getQueueManager().close();
                            } catch (Exception ex) {
                                //do nothing
                            }
                            log.error("Try to reopen after closing receiveQueue and queueManager");
                        } else {
                            // Without recovery the first failure ends the loop and the queue is
                            // closed below.
                            break;
                        }
                    }
                }

                // Reached after shutdown or after a failure with recovery off.
                receiveQueue.close();
                receiveQueue.getQueueManager().close();
            }
        };
        String threadName = "main";
        new Thread(task, this.toString() + "-" + threadName).start();
        log.info("Started... " + this);
    }

    public void restart() {
    }

    public void shutdown() {
        alive = false;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setReceiveQueue(Queue receiveQueue) {
        this.receiveQueue = receiveQueue;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setTimeWaitInterval(int timeWaitInterval) {
        this.timeWaitInterval = timeWaitInterval;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void dispatch(final MQMessage message) throws InterruptedException {
        if (executor == null) {
            // Without an executor the handler and reply run on the listener thread, so the next
            // receive waits until they finish.
            process(message);
        } else {
            executor.execute(new Runnable() {
                public void run() {
                    process(message);
                }
            });
        }

    }

    /**
     * Every exception is caught and logged here, so a failing channel creation, handler or reply
     * never stops the listener or triggers recovery.
     */
    private void process(final MQMessage message) {
        try {
            if (log.isDebugEnabled()) {
                // The guard runs the hex conversion only when debug logging is on.
                log.debug("Receive message: " + "sequence number:"+message.messageSequenceNumber+" messageId:" + (message.messageId==null?"NULL":Hex2Byte.byte2Hex(message.messageId)) + "  " +
                        Thread.currentThread().getName());
            }
            Channel channel = createChannel(message);
            handler.handle(channel);
            if (!oneWay) {
                replyMessage(message, channel);
            }
        } catch (Exception e) {
            log.error(" channel handle error.", e);
        }


    }


    protected Channel createChannel(MQMessage message) {

        try {
            byte[] messageId = message.messageId;
            // The whole body is read into memory; the channel reads this copy and writes into an
            // empty buffer that collects the reply.
            byte[] buf = new byte[message.getMessageLength()];
            message.readFully(buf);
            return new MessageQueueChannel(message, messageId, new ByteArrayInputStream(buf), new ByteArrayOutputStream());
        } catch (Exception e) {
            log.error("fail to create channel", e);
            throw new PeRuntimeException("fail_to_create_channel", e);
        }
    }

    protected void replyMessage(MQMessage originalMessage, Channel channel) {
        // The casts rely on createChannel having built a MessageQueueChannel with a
        // ByteArrayOutputStream; an override must keep both.
        ByteArrayOutputStream out = (ByteArrayOutputStream) channel.getOutputStream();
        byte[] buf = out.toByteArray();

        try {
            if (log.isDebugEnabled()) {
                log.debug("Send message: " + " messageId:" + (((MessageQueueChannel) channel).getMessageId()==null?"NULL":Hex2Byte.byte2Hex(((MessageQueueChannel) channel).getMessageId())) + "  " 
                        );
            }
            // The reply reuses the id taken from the received message.
            sendQueue.send(((MessageQueueChannel) channel).getMessageId(), buf);
        } catch (Exception e) {
            log.error("fail to reply", e);
            throw new PeRuntimeException("fail_to_reply", e);
        } finally {
            // The send queue and its queue manager are closed after every reply, whether it
            // succeeded or failed.
            sendQueue.close();
            sendQueue.getQueueManager().close();
        }
    }

    public void setSendQueue(Queue sendQueue) {
        this.sendQueue = sendQueue;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public void setRecoveryFlag(boolean recoveryFlag) {
        this.recoveryFlag = recoveryFlag;
    }

    public void setWaitTimeForRecovery(int waitTimeForRecovery) {
        this.waitTimeForRecovery = waitTimeForRecovery;
    }
}
