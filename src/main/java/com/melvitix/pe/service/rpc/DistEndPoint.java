/*
 * Sends and receives method calls as XML over plain TCP sockets, one connection per call.
 * Outbound, call maps the call's topic to a configured group of host:port nodes, writes the
 * serialized call to each node, and for synchronous calls waits for a fixed OK reply. Inbound,
 * start runs an acceptor thread that hands each accepted socket to the receive executor; the task
 * parses the call, and onCall resolves the topic as a bean name in the Spring application context
 * and invokes the named method. setAddress, setGroups, setRcvExecutor and the context must be set
 * before start or call; the volatile active flag, set by start and cleared by stop, controls the
 * acceptor loop.
 */
package com.melvitix.pe.service.rpc;

import com.melvitix.ext.xmls.XmlConvertor;
import com.melvitix.ext.xmls.XmlFormat;
import com.melvitix.pe.service.executor.Executor;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.profile.Profiler;
import com.melvitix.profile.ProfilerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StringUtils;

public class DistEndPoint implements EndPoint, ApplicationContextAware {
    static Log log = LogFactory.getLog(DistEndPoint.class);
    static {
        // Runs once at class load; the alias is set only when XmlFormat reports no instance for
        // MethodCall.
        if (XmlFormat.getInstance(MethodCall.class) == null) {
            XmlFormat.setAlias(MethodCall.class, "methodCall");
        }
    }
    /**
     * The sender reads exactly OK_MSG.length bytes and compares them with OK_MSG, so any other
     * reply, ERR_MSG included, counts as a failure.
     */
    static byte[] OK_MSG = "distEndPoint->Ok".getBytes();//message length must not exceed 16
    static byte[] ERR_MSG = "distEndPoint->Error".getBytes();//message length must exceed 16

    /**
     * Volatile because start and stop write it on the caller's thread while the acceptor thread
     * reads it after each accept.
     */
    volatile boolean active;
    boolean lenient;//部分节点无法连接时，是否仍认为调用成功。false：所有节点都须接收成功；true：所有连接上的节点接收成功即可。

    String host;
    int port;
    /**
     * After setGroups, maps each group name to an End array; this is the same map object that was
     * passed in, changed in place.
     */
    Map groups;
    Executor rcvThreads;
    private ApplicationContext context;

    public void setLenient(boolean b) {
        this.lenient = b;
    }
    public void setAddress(String addr) {
        int index = addr.indexOf(":");
        host = addr.substring(0, index);
        port = Integer.parseInt(addr.substring(index + 1));
    }

    /**
     * Replaces each String value of the given map in place with an End array; addresses may be
     * separated by spaces, commas, tabs or line breaks, so "a:1, b:2" becomes two entries. Only
     * existing keys are overwritten, so the iteration is not disturbed.
     */
    public void setGroups(Map g) {
        Iterator it = g.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String groupName = (String)e.getKey();
            String addresses =(String)e.getValue();
            String[] adds = StringUtils.tokenizeToStringArray(addresses, " ,\r\n\t");
            End[] ends = new End[adds.length];
            for (int i = 0; i < adds.length; i++) {
                int index = adds[i].indexOf(":");
                String host = adds[i].substring(0, index);
                int port = Integer.parseInt(adds[i].substring(index + 1));
                End end = new End();
                end.host = host;
                end.port = port;
                ends[i] = end;
            }
            g.put(groupName, ends);
        }
        this.groups = g;
    }

    class End {
        String host;
        int port;
    }

    /**
     * Returns null for an unknown group name, which call treats as failure without opening any
     * connection.
     */
    protected End[] findGroup(String groupName) {
        return (End[]) groups.get(groupName);
    }

    public void setRcvExecutor(Executor e) {
        this.rcvThreads = e;
    }

    /* (non-Javadoc)
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext arg0)
            throws BeansException {
        context = arg0;
    }

    /**
     * A second start while active only logs a warning; the executor is started first so the
     * acceptor can hand off sockets as soon as it accepts.
     */
    public void start() {
        if (active) {
            log.warn("methodCall aceptor is active.");
            return;
        }
        if (!rcvThreads.isAlive()) {
            rcvThreads.start();
        }
        new Thread(new Runnable() {
            public void run() {
                ServerSocket server = null;
                try {
                    // An empty or "*" host binds the wildcard address; otherwise only the named
                    // interface; up to 100 pending connections may queue.
                    if (host == null || host.length() == 0 || (host.length() == 1 && host.charAt(0) == '*')) {
                        server = new ServerSocket(port, 100);
                    } else {
                        server = new ServerSocket(port, 100, InetAddress.getByName(host));
                    }
                    log.info("start distEndpoint at " + host + ":" + port);
                } catch (IOException ioe) {
                    log.error("cannot start endpoint server " + host + ":" + port + ", " + ioe);
                    return;
                }
                // The loop ends only when accept returns while active is false, which stop brings
                // about by connecting to this port itself.
                while(true) {
                    Socket socket = null;
                    try {
                        socket = server.accept();
                        if (!active) {
                            try { socket.close(); } catch (IOException e1) { }
                            try { server.close(); } catch (IOException e1) { }
                            return;
                        }
                    } catch (IOException e) {
                        log.error("endpoint accept error, " + e);
                        // Accept failures are logged and the loop keeps listening.
                        continue;
                    }
                    try {
                        final Socket proxy = socket;
                        rcvThreads.execute(new Runnable() {
                            public void run() {
                                Profiler prof = ProfilerFactory.start("remote.server");
                                // Starts as true so that if parsing fails before the call's flag
                                // is read, no error bytes are written; the sender then gets no OK
                                // and counts a failure.
                                boolean async = true;
                                try {
                                    Profiler prof1 = ProfilerFactory.start("remote.server.parse");
                                    MethodCall call = (MethodCall) XmlConvertor.fromXml(proxy.getInputStream());
                                    prof1.stop();
                                    async = call.isAsync();
                                    log.info("received " + call);
                                    boolean suc = onCall(call);
                                    // Only synchronous senders wait for a reply; for an async call
                                    // the socket is simply closed.
                                    if (!async) {
                                        if (suc) {
                                            proxy.getOutputStream().write(OK_MSG);
                                        } else {
                                            proxy.getOutputStream().write(ERR_MSG);
                                        }
                                    }
                                } catch (Exception e) {
                                    log.error("method call error.", e);
                                    if (!async) {
                                        try {
                                            proxy.getOutputStream().write(ERR_MSG);
                                        } catch (IOException e1) { }
                                    }
                                } finally {
                                    // Each connection carries exactly one call and is closed
                                    // whether handling succeeded or not.
                                    try { proxy.close(); } catch (IOException e1) { }
                                    prof.stop();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        log.error("thread execute interrupted.");
                    }
                }
            }
        }, "MethodCall Aceptor").start();
        active = true;
    }

    /**
     * Clears active first, then shuts down the executor, then opens a throwaway connection so the
     * blocked accept returns, the acceptor sees active false and closes the server socket. For the
     * wildcard host a null host is passed, which connects to the loopback address.
     */
    public void stop() {
        active = false;
        if (rcvThreads.isAlive()) {
            try {
                rcvThreads.shutdown();
            } catch (InterruptedException e) { }
        }
        try {
            String h = (host == null || host.length() == 0 || (host.length() == 1 && host.charAt(0) == '*')) ? null : host;
            new Socket(h, port).close(); // shutdown thread.
        } catch(Exception e) { }
    }
    /**
     * A single argument "x" becomes {"x"}, an Object[] is used as is and null stays null; the
     * caller field is this endpoint's "host:port" and the "topic.method" signature is split by
     * newCall.
     */
    public boolean call(String signature, Object args, boolean async) {
        Object[] argArray = (Object[])null;
        if (args instanceof Object[]) {
            argArray = (Object[])args;
        } else if (args != null) {
            argArray = new Object[] {args};
        }
        MethodCall c = MethodCall.newCall(new StringBuffer(String.valueOf(host)).append(":").append(port).toString(),signature, argArray, async);
        return call(c);
    }
    public boolean call(String signature, Object args) {
        return call(signature, args, true);
    }
    /**
     * Tries every node of the topic's group in turn: connect, write the XML, and for a synchronous
     * call read the reply before closing the socket.
     */
    public boolean call(MethodCall call) {
        String topic = call.getTopic();
        End[] ends = findGroup(topic);
        if (ends == null) {
            return false;
        }
        int replyCount = 0;
        int succCount = 0;
        for(int i =0; i< ends.length; i++) {
            End end = ends[i];
            Socket socket = null;
            Profiler prof = ProfilerFactory.start(new StringBuffer("remote.client[").append(end.host)
                    .append(":").append(end.port).append("]").toString());
            try {
                Profiler prof1 = ProfilerFactory.start(new StringBuffer("remote.client.new[").append(end.host)
                        .append(":").append(end.port).append("]").toString());
                try {
                    socket = new Socket(end.host, end.port);
                } catch (UnknownHostException e) {
                    log.warn(end.host+":"+end.port+" is unknown.");
                } catch (IOException e) {
                    log.warn(end.host+":"+end.port+" is unreachable.");
                } finally {
                    prof1.stop();
                }
                // replyCount counts only nodes that accepted the connection; unknown or
                // unreachable nodes are logged and skipped.
                if (socket != null) {
                    replyCount++;
                    try {
                        Profiler prof2 = ProfilerFactory.start("remote.client.format");
                        XmlConvertor.toXml(call, socket.getOutputStream());
                        prof2.stop();
                        log.info("send  to " + end.host+":"+end.port+"-> " + call);
                        // An async call counts as successful as soon as the XML has been written;
                        // no reply is read.
                        if (call.isAsync()) {
                            succCount++;
                            continue;
                        }
                        try {
                            // Waits at most 30000 ms for the reply; a timeout surfaces as an
                            // IOException, is logged, and the node counts as failed.
                            socket.setSoTimeout(30000);
                            //the reply is ok only if it is the full ok message, otherwise it's error.
                            byte[] ret = new byte[OK_MSG.length];
                            if (IOUtils.read(socket.getInputStream(), ret) == ret.length && Arrays.equals(ret, OK_MSG)) {
                                succCount++;
                            }
                        } catch (IOException e) {
                            log.warn("read from "+end.host+":"+end.port+" error, " + e);
                        }
                    } catch (IOException e) {
                        log.warn("write xml to "+end.host+":"+end.port+" error.", e);
                    }
                }
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch(Exception e) { }
                prof.stop();
            }
        }
        // Example: three nodes, one unreachable, two replied OK gives replyCount 2 and succCount
        // 2; lenient mode returns true, strict mode returns false because 2 < 3. A connected node
        // that failed makes the result false in both modes.
        if (succCount != replyCount) {
            return false;
        }
        if (!lenient && succCount < ends.length) {
            return false;
        }
        return true;
    }

    /**
     * The topic is used as the bean name; a missing bean, an unresolved method or an exception
     * from the invocation yields false rather than propagating, and the method's return value is
     * discarded.
     */
    public boolean onCall(MethodCall call) {
      Profiler prof = ProfilerFactory.start("remote.call.all");
      try {
            Object bean = null;
            Profiler prof1 = ProfilerFactory.start("remote.call.getBean");
            try {
                bean = context.getBean(call.getTopic());
            } catch (Exception e) {
                log.error("bean '" + call.getTopic() + "' not found.");
                return false;
            } finally {
                prof1.stop();
            }
            Profiler prof2 = ProfilerFactory.start("remote.call.getMethod");
            // A null method means the signature did not resolve on the bean's class, and the call
            // fails.
            Method me = Reflection.getMethod(bean.getClass(),
                call.getSignature());
            prof2.stop();
            if (me == null) {
                return false;
            }
            try {
                me.invoke(bean, call.getArgs());
                return true;
            } catch (Exception e) {
                log.error("method invoke error, bean='" + call.getTopic() + "', method='" + call.getSignature(), e);
            }
        } finally {
            prof.stop();
        }
        return false;
    }
}
