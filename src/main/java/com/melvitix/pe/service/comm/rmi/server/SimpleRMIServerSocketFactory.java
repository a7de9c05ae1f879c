/*
 * Creates RMI server sockets that listen on all local addresses with a backlog of 100. Each
 * accepted connection is tuned: linger of 10 seconds on close, Nagle disabled, and a read timeout
 * of 5 seconds by default. equals and hashCode depend only on the two timeout settings, which lets
 * the RMI runtime treat equally configured factories as interchangeable.
 */
package com.melvitix.pe.service.comm.rmi.server;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIServerSocketFactory;

public class SimpleRMIServerSocketFactory implements RMIServerSocketFactory,
    Serializable {

  int acceptTimeout = 0;

  int readTimeout = 5 * 1000;

  private static final long serialVersionUID = 5155243946171224326L;

  @Override
  public ServerSocket createServerSocket(int port) throws IOException {

    ServerSocket socket = new ServerSocket() {

      @Override
      public Socket accept() throws IOException {
        Socket socket = super.accept();

        socket.setSoLinger(true, 10);
        socket.setTcpNoDelay(true);
        // A read on the connection then waits at most readTimeout ms before throwing
        // SocketTimeoutException; 0 would mean waiting forever.
        socket.setSoTimeout(readTimeout);

        return socket;
      }
    };
    try {
      socket.setReceiveBufferSize(8192);
      // With the default acceptTimeout of 0, accept waits indefinitely for a connection.
      socket.setSoTimeout(acceptTimeout);
      // A null address binds the wildcard address, so the port listens on every local interface.
      socket.bind(new InetSocketAddress((InetAddress) null, port), 100);
    } catch (IOException e) {
      // The socket is closed so a failed bind does not leak it; a close failure is ignored and the
      // original bind error is rethrown.
      try {
        socket.close();
      } catch (IOException closeFailure) {
      }
      throw e;
    }

    return socket;
  }

  @Override
  public boolean equals(Object obj) {

    if (obj instanceof SimpleRMIServerSocketFactory) {
      SimpleRMIServerSocketFactory toCompare = (SimpleRMIServerSocketFactory) obj;

      return toCompare.acceptTimeout == acceptTimeout
          && toCompare.readTimeout == readTimeout;
    }

    return false;
  }

  @Override
  public int hashCode() {

    // Defaults acceptTimeout 0 and readTimeout 5000 give a hash of 5000.
    return (acceptTimeout << 16) | readTimeout;
  }

  public void setAcceptTimeout(int acceptTimeout) {

    this.acceptTimeout = acceptTimeout;
  }

  public void setReadTimeout(int readTimeout) {

    this.readTimeout = readTimeout;
  }
}
