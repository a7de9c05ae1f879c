/*
 * Publishes a configured map of names to Remote objects through an RMI registry. start probes for
 * a registry and creates one when none answers and the host is local. It then exports each object
 * on the configured port with the shared socket factories, binds it under its name, and optionally
 * schedules a timer that periodically posts a server-info event. shutdown stops the timer,
 * unexports each object and unbinds its name. The alive flag, set at the end of start and cleared
 * at the start of shutdown, makes repeated calls no-ops and gates event posting.
 */
package com.melvitix.pe.service.comm.rmi.server;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.comm.rmi.common.SimpleRMIClientSocketFactory;
import com.melvitix.pe.service.event.support.EventAgent;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleRMIServer implements Server {

  protected Log log = LogFactory.getLog(this.getClass());

  private String registryHost = "localhost";

  private int registryPort = 12345;

  private java.rmi.server.RMIServerSocketFactory rmiServerSocketFactory = new SimpleRMIServerSocketFactory();

  private java.rmi.server.RMIClientSocketFactory rmiClientSocketFactory = new SimpleRMIClientSocketFactory();

  /**
   * Port used to export the remote objects; the default 0 lets RMI choose an anonymous port.
   */
  private int port;

  /**
   * Determine if there is a registry running on the specified host and port
   * 
   * @param registryHost
   * @param registryPort
   * @return boolean
   */
  private boolean isListening(String registryHost, int registryPort) {

    // getRegistry only builds a stub without contacting anything, so the probe makes a real round
    // trip. It exports a throwaway object, rebinds it under a test name and unbinds it. A failed
    // rebind, unbind or lookup means no usable registry.
    try {

      Registry registry = LocateRegistry.getRegistry(registryHost,
          registryPort, rmiClientSocketFactory);

      Remote testService = new Remote() {
      };

      Remote remote = UnicastRemoteObject.exportObject(testService, port,
          rmiClientSocketFactory, rmiServerSocketFactory);
      try {
        try {
          registry.rebind("InnerTest", remote);
        } catch (Exception e1) {
          return false;
        }
        try {
          registry.unbind("InnerTest");
          return true;
        } catch (Exception e) {
          log.error("unbind", e);
          return false;
        }
      } finally {
        // The probe object is force-unexported whether the round trip succeeded or not.
        UnicastRemoteObject.unexportObject(testService, true);
      }
    } catch (Exception e) {
      return false;
    }
  }

  public void restart() {

  }

  public synchronized void start() {

    if (this.isAlive()) {
      return;
    }
    try {
      if (!isListening(registryHost, registryPort)) {
        if (log.isDebugEnabled()) {
          log.debug("cannot find rmiRegistry at " + registryHost + ":"
              + registryPort);
        }
        // A registry can only be created on this machine, so start fails when the configured host
        // is not a local address.
        if (!CsiiUtils.isLocalAddress(registryHost)) {
          throw new RuntimeException("Cannot located remote Registry Server.");
        }
        try {
          if (log.isDebugEnabled()) {
            log.debug("create  rmiRegistry at " + registryHost + ":"
                + registryPort);
          }
          // createRegistry takes only the port; the configured host plays no part here.
          LocateRegistry.createRegistry(registryPort, rmiClientSocketFactory,
              rmiServerSocketFactory);
        } catch (Exception ex) {
          throw new RuntimeException("Cannot started Registry Server.", ex);
        }
      }

      Registry registry = LocateRegistry.getRegistry(registryHost,
          registryPort, rmiClientSocketFactory);
      if (log.isDebugEnabled()) {
        log.debug("find rmiRegistry" + registry);
      }
      for (Iterator it = remoteSetting.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        Remote remote = UnicastRemoteObject.exportObject((Remote) e.getValue(),
            port, rmiClientSocketFactory, rmiServerSocketFactory);
        try {
          // rebind replaces an existing binding. If it fails, unbind and bind are tried. If those
          // fail too, the object is unexported and the exception leaves the loop. The outer catch
          // wraps it, alive stays false, and objects handled earlier in the loop stay exported and
          // bound.
          registry.rebind((String) e.getKey(), remote);
        } catch (Exception e2) {
          log.error("rebind fail, try to rebind ", e2);
          // 重新绑定失败时先解绑再绑定
          try {
            registry.unbind((String) e.getKey());
            registry.bind((String) e.getKey(), remote);
          } catch (Exception e3) {
            UnicastRemoteObject.unexportObject((Remote) e.getValue(), true);
            throw e3;
          }
        }
      }

      // 启动一个timer推送服务器信息事件
      if (eventAgent != null) {
        // A non-daemon timer keeps the JVM running until shutdown cancels it.
        timer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
          public void run() {
            postEvent();
          }
        };
        // With the defaults, delay 0 and period 1000 ms, the first event is posted immediately and
        // then every second.
        timer.schedule(timerTask, delay, period);
      }

      // alive becomes true only after the registry, all bindings and the timer are set up.
      this.alive = true;
      log.info("Started... " + this);

    } catch (Exception e) {
      log.error("start", e);
      throw new PeRuntimeException(e);
    }
  }

  private boolean alive = false;

  private EventAgent eventAgent;

  /** 系统事件Id */
  private int eventId = 30000;

  private long delay = 0;

  private long period = 1000;

  private Timer timer;

  /**
   * Maps String registry names to Remote objects; it must be set before start or shutdown, which
   * both iterate it.
   */
  private Map remoteSetting;

  public boolean isAlive() {

    return alive;
  }

  protected void postEvent() {

    // A timer run that fires while shutdown is under way sees alive false and posts nothing.
    if (this.isAlive() && eventAgent != null) {
      Map data = new HashMap();
      data.put("RegistryHost", this.registryHost);
      data.put("RegistryPort", new Integer(this.registryPort));
      // Only the bound names are sent, not the remote objects.
      data.put("RemoteSetting", remoteSetting.keySet()); // 远程服务地址

      eventAgent.post(eventId, data);
      if (log.isDebugEnabled()) {
        log.debug("postEvent:" + data);
      }
    }

  }

  public synchronized void shutdown() {

    if (!this.isAlive()) {
      return;
    }
    // alive is cleared before the timer is cancelled, so any timer run still executing stops
    // posting.
    this.alive = false;
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    try {
      Registry registry = LocateRegistry.getRegistry(registryHost,
          registryPort, rmiClientSocketFactory);

      for (Iterator it = remoteSetting.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        // Each object is unexported before its name is unbound. An exception on one entry ends the
        // loop and is only logged, so later entries are left as they were.
        UnicastRemoteObject.unexportObject((Remote) e.getValue(), true);
        registry.unbind((String) e.getKey());
      }
    } catch (Exception e) {
      log.error("shutdown", e);
    }
  }

  public void setRmiServerSocketFactory(
      RMIServerSocketFactory rmiServerSocketFactory) {

    this.rmiServerSocketFactory = rmiServerSocketFactory;
  }

  public void setRmiClientSocketFactory(
      RMIClientSocketFactory rmiClientSocketFactory) {

    this.rmiClientSocketFactory = rmiClientSocketFactory;
  }

  public void setRemoteSetting(Map remoteSetting) {

    this.remoteSetting = remoteSetting;
  }

  public void setRegistryHost(String registryHost) {

    this.registryHost = registryHost;
  }

  public void setRegistryPort(int registryPort) {

    this.registryPort = registryPort;
  }

  public void setPort(int port) {

    this.port = port;
  }

  public void setDelay(long delay) {

    this.delay = delay;
  }

  public void setPeriod(long period) {

    this.period = period;
  }

  public void setEventAgent(EventAgent eventAgent) {

    this.eventAgent = eventAgent;
  }

  /** 设置服务器信息事件ID */
  public void setEventId(int eventId) {

    this.eventId = eventId;
  }
}
