/*
 * Computes a class's serialization version ID with ObjectStreamClass and prints it as a
 * ready-to-paste serialVersionUID declaration.
 */
package com.melvitix.pe.service.comm.rmi.server;

import java.io.ObjectStreamClass;

public class RMIUtils {

  /**
   * 计算串行化ID，并打印对应的 serialVersionUID 声明。
   * 
   * @param c
   *          Class
   * @return long
   */
  public static long generateSerializationId(Class c) {

    long suid = ObjectStreamClass.lookup(c).getSerialVersionUID();
    System.out.println("private static final long serialVersionUID = " + suid
        + "L;");
    return suid;
  }
}
