/*
 * Sends request bytes over one shared outbound TCP connection and reads responses from a separate
 * inbound connection that the peer opens to a local listening port. submit registers a Future
 * under the request's sequence key, writes the bytes while holding the transport's monitor, then
 * waits outside the lock. The ReceiveThread reads each response, resolves its key and completes
 * the matching Future, whose completion handler removes the key again. Responses only arrive once
 * afterPropertiesSet has started the listener and AcceptThread; close stops the acceptor and
 * cancels every pending Future.
 */
package com.melvitix.pe.service.comm.tcp.dual;

import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.common.socket.SocketBean;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * 支持双端Socket的通讯客户端。
 * <br/><br/>
 * 发送数据使用常规方式建立的socket。接收数据时监听指定的端口，等待对方发起连接，然后
 * 从该连接中读取返回数据。连接建立后，本端每40秒发送一次心跳；若超过40秒未收到数据，则关闭接收连接。
 * <br/><br/>
 * 每条交易会产生一个Future，请求与响应根据序列号进行关联。
 * 发送方在Future上等待响应，等待时间由timeout决定。
 */
public class DualTcpTransport extends SocketBean implements Transport,
        InitializingBean {
    
    /**
     * 反射调用方法
     * @param object    实例
     * @param method    方法名
     * @return 对应方法返回值
     */
    static Object invoke(Object object, String method){
		// Looks up a no-argument method declared on the object's own runtime class
		// (getDeclaredMethod does not find inherited ones), lifts access checks and calls it;
		// every reflective failure becomes a PeRuntimeException, and for InvocationTargetException
		// the exception thrown by the target method itself is wrapped.
		try {
			Method m = object.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(object);
        } catch (SecurityException e) {
			throw new PeRuntimeException(e);
        } catch (NoSuchMethodException e) {
			throw new PeRuntimeException(e);
        } catch (IllegalArgumentException e) {
			throw new PeRuntimeException(e);
        } catch (IllegalAccessException e) {
			throw new PeRuntimeException(e);
        } catch (InvocationTargetException e) {
			throw new PeRuntimeException(e.getTargetException());
		}
	}
	
    /**
     * Pending requests keyed by sequence; an entry lives from addFuture until its Future
     * completes, fails, is cancelled or times out.
     */
    ConcurrentHashMap<String, Future> shareFutures = new ConcurrentHashMap<String, Future>();
	
	Future addFuture(final String key) {
    	// The handler runs from Future.done and removes the key under the transport monitor, the
    	// same lock submit holds while registering and writing, so a removal waits until submit's
    	// locked block has finished.
    	Future future = new Future(new Future.CompleteHandler() {
			public void complete() {
				synchronized (DualTcpTransport.this) {
					shareFutures.remove(key);
				}
			}
		});
    	
    	// A key already pending means two in-flight requests share a sequence; the request is
    	// rejected before anything is sent.
    	if (shareFutures.putIfAbsent(key, future) != null) {
    		throw new IllegalStateException("unexpected error, duplicated sequence: " + key);
    	}
    	return future;
    }
	
	Future getFuture(String key) {
    	return shareFutures.get(key);
    }
    
    static final Log logger = LogFactory.getLog(DualTcpTransport.class);
    
    /** 向外部传输数据的socket */
    Socket savedSocketForSend;
    /** 证明是否正常关闭 */
    volatile boolean closed = false;
    /** 用来接收数据的server socket */
    ServerSocket savedSocketForReceive;
    
    /** 出错时重试次数 */
    private int sendRetry = 1;
    /**
     * Supplies the listening ServerSocket through its createServerSocket method, which
     * newServerSocket calls by reflection.
     */
    private ServerSocketBean socketForReceive;
    private SequenceResolver sequenceResolverForSend;
    private SequenceResolver sequenceResolverForReceive;
    private StreamReceiver receiver;
    private HeartBeatProcessor heartBeatProcessor;
    
    /**
     * How long submit waits for a response, in milliseconds; it is set only through setTimeout, so
     * it stays 0 if that is never called, and a 0 wait lasts until the Future is notified.
     */
    private int futureTimeout;

    /**
     * @see com.melvitix.pe.common.socket.SocketBean#setTimeout(int)
     */
	@Override
    public void setTimeout(int ms) {
	    // One value drives both the inherited socket timeout and the response wait.
	    super.setTimeout(ms);
	    futureTimeout = ms;
	}

    /**
     * 设置交易请求出异常时的重试次数
     * @param sendRetry 重试次数（默认1次）
     */
	public void setSendRetry(int sendRetry) {
    	// With the default of 1, a failed write is tried once more on a fresh socket, giving at
    	// most 2 attempts.
    	this.sendRetry = sendRetry;
    }
    
	/**
	 * 设置从发送交易电文体中解析出序列号的解析器
	 * @param sequenceResolverForSend 序列号解析器
	 */
    public void setSequenceResolverForSend(
            SequenceResolver sequenceResolverForSend) {
        this.sequenceResolverForSend = sequenceResolverForSend;
    }

    /**
     * 设置接收返回数据时的ServerSocket配置信息
     * @param socketForReceive java.net.ServerSocket配置信息
     */
    public void setSocketForReceive(ServerSocketBean socketForReceive) {
        this.socketForReceive = socketForReceive;
    }

    /**
     * 设置从响应报文中解析出序列号的解析器
     * @param sequenceResolverForReceive 序列号解析器
     */
    public void setSequenceResolverForReceive(
            SequenceResolver sequenceResolverForReceive) {
        this.sequenceResolverForReceive = sequenceResolverForReceive;
    }

    /**
     * 设置返回报文的流接收器
     * @param receiver 返回报文的流接收器
     */
    public void setStreamReceiver(StreamReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * 设置心跳反应处理器
     * @param processor 心跳反应处理器
     */
    public void setHeartBeatProcessor(HeartBeatProcessor processor) {
        this.heartBeatProcessor = processor;
    }

    /**
     * 负责数据接收的线程。监听一个socket，不断的读取数据，
     * 并通过{@link #sequenceResolverForReceive}找到
     * 数据在{@link DualTcpTransport#shareFutures}中对应的{@link Future}对象
     * 调用该对象的<code>setCompleted</code>，唤醒发送端。<br/>
     * 线程被中断时会关闭接收socket
     */
    class ReceiveThread extends Thread {

        /** 用来接收数据的传输socket */
        Socket me;

        /**
         * 构造运行该线程必须接收数据的socket
         * @param accepted 接收数据的socket
         * @param name 线程名称
         */
        ReceiveThread(Socket accepted, String name) {
            this.me = accepted;
            this.setName(name);
        }

        /**
         * Time of the last message read on this connection; it stays 0 until the first one, which
         * keeps the idle check from firing before any data arrives.
         */
        private long last = 0;
        private java.util.Timer timer;
        /**
         * @see Thread#run()
         */
        @Override
        public void run() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // A non-daemon timer, so it must be cancelled, as the finally block does, for its
            // thread to end.
            timer = new java.util.Timer(getName() + "_heart_timer", false);
            // 超过40秒未收到数据则关闭接收连接，并定时发送心跳
            timer.schedule(new TimerTask(){
				@Override
                public void run() {
					long now = System.currentTimeMillis();
					// Idle check: with last at 0s and the task running at 80s, 80000 > 40000, so
					// the inbound socket is closed, which also breaks a blocked read and ends the
					// loop.
					if (last != 0 && ( now - last ) > (40 * 1000)) {
						closeSocket(me);
						interrupt();
					}
					// Every 40 seconds a heartbeat goes out on the outbound send socket, not the
					// inbound one, built from a fresh 4-byte buffer; the transport monitor
					// serializes it with request writes on that shared socket.
					try {
		                byte[] buf = new byte[4];
						if (heartBeatProcessor != null) {
							synchronized (DualTcpTransport.this) {
								heartBeatProcessor.doHeartBeat(buf, newSocket(false).getOutputStream());
							}
						}
	                } catch (IOException e) {
						// A failed heartbeat write closes the send socket, so the next newSocket
						// call reconnects.
						closeSocket(savedSocketForSend);
	                }
                }
            }, 40 * 1000, 40 * 1000);
            try {
                // The loop ends on interrupt or when a read throws; closing the socket from
                // interrupt() is what makes a blocked read throw.
                while (!isInterrupted()) {
                    /* 接收返回报文 */
                    byte[] respData = receive(me.getInputStream());
                    if (sequenceResolverForReceive == null) {
                        throw new IllegalArgumentException(
                                "sequenceResolverForReceive is null, please config it first.");
                    }
                    last = System.currentTimeMillis();
                    // Heartbeats from the peer are answered on the send socket and never reach the
                    // Future map.
                    if (heartBeatProcessor != null
                            && heartBeatProcessor.isHeartBeat(respData)) {
                        synchronized (DualTcpTransport.this) {
                            heartBeatProcessor.doHeartBeat(respData,
                                    newSocket(false).getOutputStream());
                        }
                        continue;
                    }
                    /* 解析报文，生成序列号 */
                    String key = sequenceResolverForReceive.resolve(respData);
                    // A response whose key has no Future, for example one that already timed out
                    // or failed, is only logged.
                    Future future = getFuture(key);
                    if (future != null) {
                        future.setCompleted(respData);
                        continue;
                    }
                    logger.warn("no response future found (complete): " + key);
                }
            } catch (StreamException e) {
				// 没有完全接收到电文
				byte[] head = e.getContent();
				// A partly received message still yields a key from the bytes that did arrive, so
				// that request fails at once instead of waiting out its timeout; the thread then
				// returns and finally closes both sockets.
				String key = sequenceResolverForReceive.resolve(head);
				Future future = getFuture(key);
				if (future != null) {
					future.setFailed(e);
				} else {
					logger.warn("no response future found (fail): " + key);
				}
				return;
            } catch (IOException e) {
                logger.warn("error in receiving, socket will close: "
                        + e.getMessage());
            } finally {
                // Whatever ends the loop, the timer is stopped and both the inbound and the send
                // socket are closed, so the next submit opens a new outbound connection.
                if (timer != null) {
					timer.cancel();
					timer = null;
				}
                closeSockets(me);
            }
        }
        
        @Override
        public void interrupt() {
            // Closing the socket as well as setting the flag unblocks a socket read, which the
            // interrupt flag alone would not end.
            super.interrupt();
            closeSocket(me);
        }

        private void closeSockets(Socket socket) {
            closeSocket(socket);
            closeSocket(savedSocketForSend);
        }
    }

	private void closeSocket(Socket socket) {
        try {
            if (socket != null  && !socket.isClosed()) {
            	logger.info("close socket: " + socket);
                socket.close();
            }
        } catch (IOException e) {
        }
    }
    
    /**
     * 从指定的socket中接收连接的线程。每接收到一个socket的连接，
     * 就会启动一个{@link ReceiveThread}
     */
    class AcceptThread extends Thread{
        /**
         * Only the most recent connection is read; each newly accepted one interrupts the previous
         * ReceiveThread.
         */
        ReceiveThread receivingThread;
        
        /**
         * 创建一个接收连接的线程。
         * @param name 线程名称
         */
        AcceptThread(String name){
            this.setName(name);
        }
        
        /**
         * @see Thread#run()
         */
        @Override
        public void run() {
            while (!closed) {
                try {
                    Socket accepted = savedSocketForReceive.accept();
                    // close() connects to this port only to wake accept; that connection arrives
                    // with closed already set and is dropped here.
                    if (!closed) {
                        if(receivingThread != null){    // 停止running
                            receivingThread.interrupt();
                        }
                        // A linger of 0 makes close reset the connection at once instead of
                        // draining unsent data.
                        accepted.setSoLinger(true, 0);
                        logger.info("accepted new socket: " + accepted);
                        receivingThread = new ReceiveThread(accepted,
                    		"DualSocketTransport-Receiver["
                    		+ savedSocketForReceive.getLocalSocketAddress()
                    				+ "]");
                        receivingThread.start();
                    } else { // 被停止
                    	closeSocket(accepted);
                        break;
                    }
                } catch (IOException e) {
                    // An accept failure while still open replaces the listening socket and keeps
                    // looping.
                    if (!closed)
                    	newServerSocket(true);
                }
            }
            // Runs once the loop ends: frees the port and stops the current reader.
            try {
                savedSocketForReceive.close();
                savedSocketForReceive = null;
            } catch (Exception e) {
            }
            if (receivingThread != null) {
				receivingThread.interrupt();
            }
        }
    }

    /**
     * 启动一个监听服务端来监听返回数据的连接
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     * @throws Exception
     */
    public void afterPropertiesSet() throws Exception {
        // Opens the listener first, since the acceptor's name and its loop read
        // savedSocketForReceive.
        newServerSocket(false);
        new AcceptThread("DualSocketTransport-Acceptor["
        		+ savedSocketForReceive.getLocalSocketAddress() + "]").start();
    }

	/**
     * {@inheritDoc}
	 */
	public synchronized void close() {
		// Set before waking accept, so AcceptThread sees it when accept returns.
		closed = true;
		
        try {
            if (savedSocketForReceive != null) { // 连接监听端口，使accept返回
            	new Socket(savedSocketForReceive.getInetAddress(),
                       savedSocketForReceive.getLocalPort()).close();
            }
        } catch (IOException e) {
        }
        closeSocket(savedSocketForSend);

        // Each pending waiter gets a CancellationException, which submit reports as future_cancel;
        // each cancel's handler removes its key while this loop runs, which the map's weakly
        // consistent iterator allows, and the handler's lock on this transport is reentrant here.
        for (Future f : shareFutures.values()) {
            f.cancel(true);
        }
    }
	
    private synchronized void newServerSocket(boolean force) {
        if (socketForReceive == null) {
            throw new IllegalArgumentException(
                    "socketForReceive is null, please config it first.");
        }
        // Keeps an existing listener unless forced; a forced call closes the old one first.
        if (savedSocketForReceive == null || force) {
        	try {
	            if (savedSocketForReceive != null) {
	                savedSocketForReceive.close();
	            }
            } catch (IOException e) {
            }
            ServerSocket socket = (ServerSocket) invoke(
                    socketForReceive, "createServerSocket");
            savedSocketForReceive = socket;
        }
    }
  
    private Socket newSocket(boolean force) throws IOException {
        // The send socket is shared and reused until it is missing, closed or replaced by a forced
        // retry; every caller holds the transport monitor, so two threads cannot replace it at
        // once.
        if (savedSocketForSend == null || savedSocketForSend.isClosed() || force) {
            closeSocket(savedSocketForSend);
            savedSocketForSend = null;
            Socket socket = createSocket();
            socket.setSoLinger(true, 0);
            logger.info("new send socket: " + socket);
            savedSocketForSend = socket;
        }
        return savedSocketForSend;
    }

    /**
     * 发送交易电文并得到返回电文<br>
     * 每次请求生成一个Future，按序列号存放到{@link DualTcpTransport#shareFutures}中，
     * 接收线程收到响应后完成该Future，本方法在timeout时间内等待响应数据。
     * @param data 要发送的电文
     * @return 请求对应的响应电文
     * @see com.melvitix.pe.service.comm.Transport#submit(java.lang.Object)
     * 
     * @throws CommunicationException 通讯异常
     */
    public Object submit(Object data) throws CommunicationException {
    	// Checked before registering, though close() can still cancel the Future while this call
    	// waits.
    	if (closed) {
			throw new CommunicationException("dualTcpTransport is closed.");
		}
        byte[] bytes = (byte[]) data;
		if (sequenceResolverForSend == null) {
			throw new IllegalArgumentException(
			    "sequenceResolverForSend is null, please config it first.");
		}
		
		
        Future future = null;
        // The key is resolved outside the lock and must equal the key sequenceResolverForReceive
        // gives for the matching response, since getFuture matches on the string.
        String key = sequenceResolverForSend.resolve(bytes);
        // Registering and writing happen under the monitor, so messages do not interleave on the
        // shared socket; waiting comes after the lock is released, so other requests can be sent
        // meanwhile.
        synchronized (this) {
			future = addFuture(key);
			try {
			    Socket socket = newSocket(false);
			    int i;
	            // Trace with sendRetry 1: attempt i=0 fails and 0 < 1, so a fresh socket is
	            // forced; attempt i=1 fails, the Future is failed, which releases its key, and
	            // CommunicationException is thrown.
	            for (i = 0; i <= sendRetry; i++) {
			        try {
			            send(bytes, socket);
			            break;
			        } catch (IOException e) {
			            if (i < sendRetry) {
			                socket = newSocket(true);
			                continue;
			            } else {
			    			future.setFailed(e);
			    			logger.error(e.getMessage(), e);
                            throw new CommunicationException(e);
			            }
			        }
			    }
			} catch (IOException e) {
			    // Reached when opening a socket fails, either the first one or a forced
			    // replacement during a retry.
			    logger.error(">>>" + e.getMessage(), e);
			    future.setFailed(e);
                throw new CommunicationException(e);
			}
		}


        try {
			return future.getResult(futureTimeout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared.
            Thread.currentThread().interrupt();
			throw new CommunicationException("future_interrupted", e);
        } catch (Future.ExecutionException e) {
			throw new CommunicationException("future_execution", e.getCause());
        } catch (Future.TimeoutException e) {
			throw new CommunicationException("future_timeout", e);
        } catch (Future.CancellationException e) {
			throw new CommunicationException("future_cancel", e);
        }
    }
 
    /**
     * 向socket中发送电文
     * @param data 要发送的电文
     * @param socket 要发送到的socket
     * @throws IOException 发送错误
     */
    private void send(byte[] data, Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    protected byte[] receive(InputStream in) throws IOException {
        if (receiver == null) {
            throw new IllegalArgumentException(
                    "streamReceiver for response is null, please config it first.");
        }
        // The StreamReceiver alone decides where one message ends; a StreamException it throws is
        // what lets ReceiveThread fail a single request from partial bytes.
        return receiver.receive(in);
    }
    
}
