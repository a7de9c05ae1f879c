/*
 * Listens on a server socket and hands each accepted connection to a Handler, either on the accept
 * thread or through an Executor. start creates the socket, picks an instance id, starts the
 * executor and a thread that loops on accept. shutdown clears the alive flag and closes the
 * socket, which makes the blocked accept throw and the loop end. When an event dispatcher has been
 * set before start, a timer posts the instance id, address and port at a fixed period while the
 * server is alive.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.HandlerMapping;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.comm.SimpleHandlerMapping;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.support.EventAgent;
import com.melvitix.pe.service.executor.Executor;
import com.melvitix.pe.service.executor.PooledExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TcpServer extends ServerSocketBean implements Server {
    public void setName(String name) {
        this.name = name;
    }

    public void setReuseSocket(boolean reuseSocket) {
        this.reuseSocket = reuseSocket;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setSocketLinger(int socketLinger) {
        this.socketLinger = socketLinger;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setHandlerMapping(HandlerMapping mapping) {
        this.handlerMapping = mapping;
    }

    private String name;

    private boolean reuseSocket;

    /**
     * In seconds; multiplied by 1000 for setSoTimeout, so the default 30 gives 30000 ms on each
     * accepted socket.
     */
    private int socketTimeout = 30;

    /**
     * -1 leaves the socket's linger setting untouched; any other value enables SO_LINGER with that
     * many seconds.
     */
    private int socketLinger = -1;

    private Executor executor;

    private HandlerMapping handlerMapping;

    private ServerSocket serverSocket;

    private long connectionCount;

    /**
     * When set, takes precedence over the per-address lookup in handlerMapping.
     */
    private Handler handler;

    private EventAgent eventAgent;
    /**
     * Identifies this server in posted events; taken from a system property or built in start.
     */
    private String instanceId;
    private int eventId = 20000;
    
    
    /**
     * Must come before start, which schedules the event timer only if an agent exists.
     */
    public void setEventDispatcher(EventDispatcher dispatcher) {
        this.eventAgent = new EventAgent(dispatcher, this, getId());
    }

    public String getId() {
        return "TcpServer";
    }
    
    /**
     * A wildcard bind address is replaced by the first local address so the event carries a usable
     * IP.
     */
    protected void postEvent() {
        if(this.isAlive()) {
            Map map = new HashMap();
            map.put("Id", instanceId);
            if(this.serverSocket.getInetAddress().toString().equals("0.0.0.0/0.0.0.0"))
                map.put("Ip", CsiiUtils.getLocalAddresses()[0]);
            else {
                map.put("Ip", this.serverSocket.getInetAddress().getHostAddress());
            }
            map.put("Port", new Integer(this.serverSocket.getLocalPort()));
            eventAgent.post(eventId, map);
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("postEvent:").append(map).toString());
        }
    }

    public synchronized void start() {
        // A non-null socket means start already ran without a shutdown, so a second call is
        // ignored.
        if (this.serverSocket != null) {
            log.info(new StringBuffer().append(this).append(" has already started.").toString());
            return;
        }

        try {
            // On failure start returns with no thread started and serverSocket still null.
            this.serverSocket = createServerSocket();
        } catch (IOException e) {
            log.error("could not create server socket.", e);
            return;
        }
        
        String uuid = System.getProperty("com.melvitix.pe.service.comm.tcp.TcpServer.InstanceId");
        // Without the property the id joins address, port and the current time in milliseconds, so
        // each start gets a new id.
        if(uuid == null || uuid.trim().length() ==0)
        {
            if(this.serverSocket.getInetAddress().toString().equals("0.0.0.0/0.0.0.0"))
                this.instanceId = CsiiUtils.getLocalAddresses()[0]+ this.serverSocket.getLocalPort()
                + System.currentTimeMillis();
            else {
                this.instanceId = this.serverSocket.getLocalSocketAddress().toString() + System.currentTimeMillis();
            }
        }
        else
            this.instanceId = uuid;
        
        log.info(new StringBuffer("InstanceId:").append(instanceId).toString());
        
        log.info(new StringBuffer("Starting... ").append(this).append(", reuseSocket:").append(reuseSocket).toString());

        // Restarts an executor stopped by an earlier shutdown.
        if (executor != null && !executor.isAlive())
            executor.start();

        Runnable runnable = new Runnable() {
            public void run() {
                while (isAlive() && m) {
                    Handler handler = null;
                    try {
                        // accept blocks until a client connects or shutdown closes the socket; the
                        // resulting IOException is logged and the loop then exits because alive is
                        // false.
                        Socket socket = serverSocket.accept();
                        socket.setSoTimeout(socketTimeout * 1000);

                        if (socketLinger != -1)
                            socket.setSoLinger(true, socketLinger);

                        // The fixed handler wins; otherwise the mapping is asked with the client's
                        // IP text, and a connection with no handler is closed at once.
                        handler = getHandler();
                        if (handler == null)
                            handler = handlerMapping.getHandler(socket.getInetAddress().getHostAddress());

                        if (handler != null)
                            dispatch(socket, handler);
                        else
                            socket.close();
                    } catch (IOException e) {
                        log.error(new StringBuffer().append(TcpServer.this).append("closed.").toString());
                    } catch (InterruptedException e) {
                        log.error(new StringBuffer().append(executor).append(" interupted error").toString(), e);
                    }
                }
            }
        };

        // Set before the thread starts so the loop condition holds on its first check.
        alive = true;
        Thread thread = new Thread(runnable, new StringBuffer(this.toString()).append("-main").toString());
        thread.start();
        
        if(eventAgent != null) {
            // A non-daemon timer, so it keeps the JVM running until shutdown cancels it.
            eventTimer = new Timer(false);
            TimerTask task = new TimerTask() {
                public void run() {
                    postEvent();
                }
            };
            // First post after delay ms, then every period ms; the defaults are 0 and 1000.
            eventTimer.schedule(task, delay, period);
        }
        alive = true;
        
        log.info(new StringBuffer("Started... ").append(this).toString());
    }

    /**
     * Without an executor the handler runs on the accept thread, so no further connection is
     * accepted until it returns.
     */
    private void dispatch(final Socket socket, final Handler handler) throws InterruptedException {
        if (executor == null) {
            handleSocket(socket, handler);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    handleSocket(socket, handler);
                }
            };

            executor.execute(runnable);
        }
    }

    private void handleSocket(Socket socket, Handler handler) {
        TcpChannel channel = null;

        try {
            channel = new TcpChannel(socket);

            // the counter only advances while debug logging is on
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("Accepting ").append(socket.getInetAddress()).append(" in ").append(
                        Thread.currentThread().getName()).append(":").append(++connectionCount).toString());

            // With reuseSocket the channel is handled repeatedly until handle throws; that
            // exception is logged like any other and the socket is closed in finally.
            if (reuseSocket) {
                while (true)
                    handler.handle(channel);
            } else
                handler.handle(channel);
        } catch (Exception e) {
            log.error(new StringBuffer().append(socket).append(" channel handle error.").toString(), e);
        } finally {
            try {
                socket.close();

                if (log.isDebugEnabled())
                    log.debug(new StringBuffer("Closed ").append(socket.getInetAddress()).append(" in ").append(
                            Thread.currentThread().getName()).append(":").append(connectionCount).toString());
            } catch (Exception e) {
                log.error(new StringBuffer().append(socket).append(" channel close error.").toString(), e);
            }
        }

    }

    /**
     * shutdown nulls serverSocket, so the following start creates a fresh socket and a new accept
     * thread.
     */
    public synchronized void restart() {
        shutdown();
        start();
    }

    public synchronized void shutdown() {
        try {
            // Cleared first so the accept loop exits once closing the socket unblocks accept.
            alive = false;
            
            // null when start could not create the socket
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            
            if(eventTimer != null) {
                eventTimer.cancel();
                eventTimer = null;
            }
        } catch (IOException e) {
            log.error("close server socket error.", e);
        }

        if (executor != null && executor.isAlive()) {
            try {
                executor.shutdown();
            } catch (InterruptedException e) {
                log.error("close executor", e);
                // Restores the interrupt flag for the caller after logging.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isAlive() {
        return alive;
    }

    public String toString() {
        // Appends the inherited toString to the name, or to "TcpServer" when no name is set.
        return new StringBuffer(name != null ? name : "TcpServer").append(super.toString()).toString();
    }

    /**
     * Wires a server on port 7777 with a pooled executor and an address-based handler mapping and
     * starts it; the accept thread is not a daemon, so the process keeps running.
     */
    public static void main(String[] args) throws Exception {
        TcpServer server = new TcpServer();
        server.setBacklog(30);
        server.setPort(7777);

        PooledExecutor executor = new PooledExecutor();
        server.setExecutor(executor);

        SimpleHandlerMapping hm = new SimpleHandlerMapping();
        server.setHandlerMapping(hm);

        server.start();
    }

    private boolean alive = true;

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private Timer eventTimer;
    private long delay = 0;
    private long period = 1000L;
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
