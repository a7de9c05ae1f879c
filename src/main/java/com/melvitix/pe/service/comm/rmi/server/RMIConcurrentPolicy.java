package com.melvitix.pe.service.comm.rmi.server;

public interface RMIConcurrentPolicy {

  /**
   * <p>
   * 获得一个可核查的标号。
   * </p>
   * <p>
   * 作为一次请求过程的核心标识。
   * </p>
   * <p>
   * 方法的成功退出代表空闲资源（算法的可调参数）已被该请求占用.
   * </p>
   * 
   * @param request
   *          请求对象
   * @param waitTime
   *          最长等待时间
   * @return 请求标号，资源不足时为 null
   */
  Object acquire(Object request, int waitTime);

  /**
   * Pass the id that acquire returned; each call releases one slot, so call it once per id.
   */
  void free(Object id);

  long getAcquireCount();

  long getFreeCount();

  long getBusyCount();

  int getUsingCount();

  int getMaxConcurrentRequest();

  long getTotalDelayTime();
}
