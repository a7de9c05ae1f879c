/*
 * Holds one remote method invocation: the sender's "host:port", a topic naming the target group
 * and bean, the method signature, the arguments and an async flag. The newCall factories build it
 * from a "topic.method" string, while the public no-arg constructor and setters allow it to be
 * filled field by field.
 */
package com.melvitix.pe.service.rpc;

import java.util.Arrays;

public class MethodCall {
  /**
   * Defaults to true, so a call built with the no-arg constructor stays async unless
   * setAsync(false) is called.
   */
  boolean async = true;
  String caller;
  String topic;
  String signature;
  Object[] args;
  
  protected MethodCall(String caller, String topic, String signature, Object[] args, boolean async) {
    this.caller = caller;
    this.topic = topic;
    this.signature = signature;
    this.args = args;
    this.async = async;
  }
  
  public String getTopic() {
    return topic;
  }
  public String getSignature() {
    return signature;
  }
  public Object[] getArgs() {
    return args;
  }
  public String getCaller() {
    return caller;
  }
    public boolean isAsync() {
        return async;
    }
    
    

    public MethodCall() {
        
    }

    public void setArgs(Object[] objects) {
        args = objects;
    }

    public void setSignature(String string) {
        signature = string;
    }

    public void setTopic(String string) {
        topic = string;
    }

    public void setCaller(String c) {
        caller = c;
    }
    public void setAsync(boolean async) {
        this.async = async;
    }

    public String toString() {
        // Example: "<MethodCall:sync@h:1: cache.refresh>", followed on a new line by the argument
        // list when arguments are present.
        String str = new StringBuffer("<MethodCall:").append(async?"async":"sync").append("@").append(caller).append(": ").append(topic).append(".").append(getSignature()).append(">").toString();
        if (args != null && args.length > 0) {
            str += "\n" + Arrays.asList(args);
        }
        return str;
    }

    /**
     * Splits at the first dot: "cache.refresh" gives topic "cache" and signature "refresh"; later
     * dots stay in the signature, and a string without a dot makes substring throw.
     */
    public static MethodCall newCall(String caller, String signature, Object[] args, boolean async) {
        int tIndex = signature.indexOf(".");
        String topic = signature.substring(0, tIndex);
        String sig = signature.substring(tIndex + 1);
        return new MethodCall(caller, topic, sig, args, async);
    }
    public static MethodCall newCall(String caller, String signature, Object[] args) {
        return newCall(caller, signature, args, true);
    }
}
