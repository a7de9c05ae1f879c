/*
 * Runs a server that reads packets on one inbound TCP connection and writes replies on a separate
 * outbound connection, so both directions carry traffic at once. start opens the listener and an
 * accept thread. Each accepted socket gets a ReceiveThread, which frames packets with the
 * StreamReceiver and passes each one to a Handler through a DualTcpChannel, inline or on the
 * Executor, writing over the shared send socket from newSocket. Only the newest connection is
 * served. An optional Timer posts status events and heartbeats, shutdown clears alive and closes
 * sockets, and restart runs both.
 */
package com.melvitix.pe.service.comm.tcp.dual;

import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.common.socket.SocketBean;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.HandlerMapping;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.support.EventAgent;
import com.melvitix.pe.service.executor.Executor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A dual-tcp-server(udp-like) means server and client can send/receive at the
 * same time.
 * 
 */
public class DualTcpServer extends ServerSocketBean implements Server {

    /**
     * Calls a no-argument method declared on the target's own class, even a private one;
     * getDeclaredMethod does not search superclasses. An IOException thrown by the method is
     * rethrown unchanged, and every other failure becomes a PeRuntimeException. newSocket uses it
     * to call createSocket on the send socket bean.
     */
    static Object invoke(Object target, String methodName) throws IOException {
        try {
            Method method = target.getClass()
                    .getDeclaredMethod(methodName, null);
            method.setAccessible(true);
            return method.invoke(target, null);
        } catch (SecurityException e) {
            throw new PeRuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new PeRuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new PeRuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new PeRuntimeException(e);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            } else {
                throw new PeRuntimeException(e.getTargetException());
            }
        }
    }

    /**
     * Read timeout in seconds, multiplied by 1000 for setSoTimeout; -1 leaves accepted sockets at
     * their default.
     */
    private int socketTimeout = -1;

    private Executor executor;

    private HandlerMapping handlerMapping;

    private ServerSocket serverSocket;

    private Handler handler;

    private EventAgent eventAgent;

    private String instanceId;

    /**
     * Id attached to the periodic status event posted by postEvent.
     */
    private int eventId = 20000;

    private boolean alive = false;

    private SocketBean socketForSend;

    /**
     * The single outbound socket shared by every receive thread, the heartbeat task and shutdown.
     * newSocket replaces it when it is null or closed.
     */
    Socket savedSocketForSend;

    /**
     * Only the receiver of the most recently accepted connection is kept. Older ones are
     * interrupted when a new connection is accepted.
     */
    private ReceiveThread receivingThread;

    private String id = "DualTcpServer";

    private StreamReceiver receiver;

    private HeartBeatGenerator heartBeatGenerator;

    private Timer timer;

    private Thread acceptThread;

    public void setHeartBeatGenerator(HeartBeatGenerator generator) {
        this.heartBeatGenerator = generator;
    }

    public void setStreamReceiver(StreamReceiver streamReceiver) {
        receiver = streamReceiver;
    }

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public void setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
    }

    public void setSocketForSend(SocketBean socket) {
        this.socketForSend = socket;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setHandlerMapping(HandlerMapping handlerMapping) {
        this.handlerMapping = handlerMapping;
    }

    public void setEventDispatcher(EventDispatcher dispatcher) {
        if (dispatcher != null) {
            // The agent takes the id current at this call, so setId must be called first for a
            // custom id to appear on events.
            eventAgent = new EventAgent(dispatcher, this, this.getId());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    protected void postEvent() {
        if (isAlive()) {
            Map data = new HashMap();
            data.put("Id", instanceId);

            // When the listener is bound to the wildcard address, the first address from
            // CsiiUtils.getLocalAddresses is reported instead.
            if (serverSocket.getInetAddress().toString().equals("0.0.0.0/0.0.0.0")) {
                data.put("Ip", CsiiUtils.getLocalAddresses()[0]);
            } else {
                data.put("Ip", serverSocket.getInetAddress().getHostAddress());
            }
            data.put("Port", serverSocket.getLocalPort());
            eventAgent.post(eventId, data);
            if (log.isDebugEnabled()) {
                log.debug("postEvent:" + data);
            }
        }
    }

    /**
     * Synchronized so the receive thread and the heartbeat timer cannot create two send sockets at
     * once. closeSocket does nothing for a null or already closed socket. Linger zero makes close
     * reset the connection at once, dropping unsent data.
     */
    private synchronized Socket newSocket() throws IOException {
        if (savedSocketForSend == null || savedSocketForSend.isClosed()) {
            closeSocket(savedSocketForSend);
            Socket socket = (Socket) invoke(socketForSend, "createSocket");
            socket.setSoLinger(true, 0);
            log.info("new send socket: " + socket);
            savedSocketForSend = socket;
        }
        return savedSocketForSend;
    }

    /**
     * Start the listening and receiving thread.
     */
    public synchronized void start() {
        if (isAlive()) {
            return;
        }

        // Let an accept loop left by shutdown finish before a new one is started.
        if (acceptThread != null) {
            try {
                // Closing the listener makes the old loop's accept throw. The loop then exits
                // because alive is false, and it sets serverSocket to null. If this thread is
                // interrupted while waiting, start gives up without starting.
                ServerSocket old = serverSocket;
                if (old != null) {
                    old.close();
                }
            } catch (IOException e) {
                log.error("close server socket error.", e);
            }
            try {
                acceptThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        alive = true;
        // If the old loop left serverSocket set, the existing listener is kept and no new accept
        // thread or timer is started.
        if (serverSocket != null) {
            log.info(this + " has already started.");
            return;
        }
        try {
            serverSocket = createServerSocket();
        } catch (IOException e1) {
            log.error("could not create server socket.", e1);
            alive = false;
            return;
        }

        // A system property can fix the instance id. Otherwise the id is the listening address,
        // plus the port in the wildcard case, followed by the current time in milliseconds, so
        // each start produces a new id.
        instanceId = System.getProperty("com.melvitix.pe.service.comm.tcp."
                + "DualTcpServer.InstanceId");
        if (instanceId == null || instanceId.trim().length() == 0) {
            if (serverSocket.getInetAddress().toString().equals(
                    "0.0.0.0/0.0.0.0")) {
                instanceId = CsiiUtils.getLocalAddresses()[0]
                        + serverSocket.getLocalPort()
                        + System.currentTimeMillis();
            } else {
                instanceId = serverSocket.getLocalSocketAddress().toString()
                        + System.currentTimeMillis();
            }
        }
        log.info("InstanceId:" + instanceId);

        log.info("Starting... " + this);

        if (executor != null) {
            if (!executor.isAlive()) {
                executor.start();
            }
        }

        if (eventAgent != null || heartBeatGenerator != null) {
            // One non-daemon timer thread runs both the event task and the heartbeat task, so a
            // slow heartbeat write delays event posts.
            timer = new Timer(false);
        }

        Runnable accepting = new Runnable() {
            public void run() {

                while (isAlive()) {
                    Socket socket = null;
                    try {
                        socket = serverSocket.accept();
                        // alive is false here only after shutdown, whose own wake-up connect
                        // usually lands here; that socket is dropped and the loop ends.
                        if (alive) {
                            if (receivingThread != null) {
                                // Interrupting the old receiver also closes its socket, so only
                                // the new connection is served.
                                receivingThread.interrupt();
                            }
                            log.info("accepted new socket: " + socket);
                            if (socketTimeout != -1) {
                                socket.setSoTimeout(socketTimeout * 1000);
                            }
                            socket.setSoLinger(true, 0);
                            // A configured handler takes precedence. Otherwise the mapping chooses
                            // a handler by peer IP. With neither, no receive thread is started for
                            // the socket and it is closed.
                            Handler tmphandler = getHandler();

                            if (tmphandler == null) {
                                tmphandler = handlerMapping
                                        .getHandler(socket.getInetAddress()
                                                .getHostAddress());
                            }
                            if (tmphandler != null) {
                                receivingThread = new ReceiveThread(socket,
                                        "DualTcpServer-Receiver["
                                                + socket.getRemoteSocketAddress()
                                                + "]", tmphandler);
                                receivingThread.start();
                            } else {
                                closeSocket(socket);
                            }
                        } else {
                            // DualTcpServer was shutted down
                            closeSocket(socket);
                            break;
                        }
                    } catch (IOException e) {
                        // After shutdown, or after start closes the listener, accept throws and
                        // the loop re-checks alive and exits. While alive, errors are logged and
                        // accepting resumes.
                        log.error(DualTcpServer.this + "closed.");
                        continue;
                    }
                }

                // Runs once the loop ends. It releases the listener, clears the field so a later
                // start creates a new one, and stops the current receiver.
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (Exception e) {
                    // do nothing.
                }
                if (receivingThread != null) {
                    receivingThread.interrupt();
                }
            }
        };

        Thread acceptingThread = new Thread(accepting, toString() + "-main");
        acceptThread = acceptingThread;
        acceptingThread.start();

        if (eventAgent != null) {
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    postEvent();
                }
            };
            // Event posting uses delay and period in milliseconds, so setDelay and setPeriod only
            // take effect if called before start.
            timer.schedule(timerTask, delay, period);
        }

        if (heartBeatGenerator != null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    ping();
                }
            };

            // Heartbeats use the generator's own delay and interval rather than delay and period.
            timer.schedule(task, heartBeatGenerator.getDelay(),
                    heartBeatGenerator.getInterval());
        }

        log.info("Started... " + this);
    }

    /**
     * Set before a heartbeat is sent, and cleared when a heartbeat arrives on the receive thread.
     */
    private volatile boolean pinging = false;

    private void ping() {
        if (isAlive()) {
            try {
                // For two-way heartbeats, pinging still being true means the previous heartbeat
                // got no reply before this tick, so both connections are torn down. newSocket
                // below then opens a fresh send socket.
                if (!heartBeatGenerator.isOneWay() && pinging) {
                    closeSocket(savedSocketForSend);
                    if (receivingThread != null) {
                        receivingThread.interrupt();
                    }
                }

                pinging = true;
                Socket sendSocket = newSocket();
                OutputStream out = new DelegateOutputStream(sendSocket,
                        sendSocket.getOutputStream());
                byte[] packet = heartBeatGenerator.createPayload();
                out.write(packet, 0, packet.length);
            } catch (Exception e) {
                pinging = false;
                closeSocket(savedSocketForSend);
                if (receivingThread != null) {
                    receivingThread.interrupt();
                }
            }
        }
    }

    private long delay = 0;
    private long period = 1000;

    /**
     * Write wrapper for the shared send socket. close is not overridden, so closing the wrapper
     * leaves the socket open, and single-byte writes are refused.
     */
    class DelegateOutputStream extends OutputStream {
        Socket socket;
        OutputStream out;

        DelegateOutputStream(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        public void write(int b) throws IOException {
            throw new UnsupportedOperationException(
                    "unsupport write single byte.");
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // Locking on the socket's stream keeps packets from concurrent handlers and heartbeats
            // from interleaving, and each packet is flushed at once. A failed write closes the
            // socket, so the next newSocket call opens another.
            synchronized (out) {
                try {
                    out.write(b, off, len);
                    out.flush();
                } catch (IOException e) {
                    closeSocket(socket);
                    throw e;
                }
            }
        }
    }

    /**
     * Serves one accepted connection until it is interrupted, its stream fails or a packet cannot
     * be framed. On any exit both the accepted socket and the shared send socket are closed.
     */
    class ReceiveThread extends Thread {
        Socket me;

        Handler handler;

        ReceiveThread(Socket accepted, String name, Handler handler) {
            this.me = accepted;
            this.handler = handler;
            super.setName(name);
        }

        public void run() {
            try {
                // The interrupt flag is checked only between packets. A read blocked inside
                // receive is ended by interrupt closing the socket.
                while (!isInterrupted()) {
                    final byte[] respData = receive(me.getInputStream());
                    // Heartbeat replies only clear the pinging flag and are never passed to a
                    // handler.
                    if (heartBeatGenerator != null
                            && heartBeatGenerator.isHeartBeat(respData)) {
                        pinging = false;
                        continue;
                    }

                    Socket sendSocket = newSocket();
                    final OutputStream out = new DelegateOutputStream(
                            sendSocket, sendSocket.getOutputStream());
                    try {
                        // Without an executor the handler runs on this thread, so the next packet
                        // is read only after it returns.
                        if (executor == null) {
                            internalHandle(me, new ByteArrayInputStream(
                                    respData), out, handler);
                        } else {
                            try {
                                executor.execute(new Runnable() {
                                    public void run() {
                                        internalHandle(me,
                                                new ByteArrayInputStream(
                                                        respData), out, handler);

                                    }
                                });
                            } catch (InterruptedException e) {
                                log.error(executor + " interupted error", e);
                                Thread.currentThread().interrupt();
                            }
                        }
                    } finally {
                        // OutputStream.close does nothing here, so handlers still queued on the
                        // executor can write to the send socket afterwards.
                        out.close();
                    }
                }
            } catch (StreamException e) {
                log.warn("StreamException (fail): " + e);
            } catch (IOException e) {
                log
                        .warn("error in receiving, socket will close: " + e);
            } finally {
                // An IllegalArgumentException from receive, raised when no StreamReceiver is set,
                // is not caught above, but this still closes both sockets.
                closeSockets(me);
            }
        }

        /**
         * Closing the socket makes a read blocked in receive fail, so the thread stops even while
         * waiting for data.
         */
        public void interrupt() {
            super.interrupt();
            closeSocket(me);
        }

        private void internalHandle(Socket socket, InputStream in,
                OutputStream out, Handler handler) {
            Channel channel = null;
            try {
                channel = new DualTcpChannel(socket, in, out);
                handler.handle(channel);
            } catch (Exception e) {
                log.error(socket + " channel handle error.", e);
            }
        }

        private void closeSockets(Socket received) {
            closeSocket(received);
            closeSocket(savedSocketForSend);
        }
    }

    private void closeSocket(Socket socket) {
        try {
            if (socket != null && !socket.isClosed()) {
                log.info("close socket: " + socket);
                socket.close();
            }
        } catch (IOException e) {
            // do nothing...
        }
    }

    /**
     * Every packet is framed by the configured StreamReceiver. Without one, each receive thread
     * fails on its first packet.
     */
    protected byte[] receive(InputStream in) throws IOException {
        if (receiver == null) {
            throw new IllegalArgumentException("streamReceiver for "
                    + "response is null, please config it first.");
        }
        return receiver.receive(in);
    }

    /**
     * Shut down the server and start it again.
     */
    public synchronized void restart() {
        shutdown();
        start();
    }

    public synchronized void shutdown() {
        if (!isAlive()) {
            return;
        }

        try {
            // alive is cleared before the wake-up connect so the accept loop drops that connection
            // and exits.
            alive = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (serverSocket != null) {
                // avoid the accept() blocking.
                new Socket(serverSocket.getInetAddress(), serverSocket
                        .getLocalPort()).close();
            }
            // Closing the shared send socket stops replies. The receiver itself is interrupted by
            // the accept loop as it exits.
            closeSocket(savedSocketForSend);
        } catch (IOException e) {
            log.error("close server socket error.", e);
        }

        // The executor is stopped as well; start starts it again because it then reports not
        // alive.
        if (executor != null && executor.isAlive()) {
            try {
                executor.shutdown();
            } catch (InterruptedException e) {
                log.error("close executor", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isAlive() {
        return alive;
    }

    public String toString() {
        return (name != null ? name : "DualTcpServer") + super.toString();
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * @return the delay in milliseconds before task is to be executed.
     */
    public long getDelay() {
        return delay;
    }

    /**
     * @param delay
     *            the delay in milliseconds before task is to be executed.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * @param period
     *            the time in milliseconds between successive task executions.
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    /**
     * @param eventId
     *            The eventId of the posted events.
     */
    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
