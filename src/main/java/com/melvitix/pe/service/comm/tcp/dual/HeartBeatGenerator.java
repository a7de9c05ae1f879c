package com.melvitix.pe.service.comm.tcp.dual;

/**
 * 定时向前置发送保持连接的信号，本接口主要提供心跳包的生成方法
 *
 */
public interface HeartBeatGenerator {

    /**
     * 获得心跳信号间隔
     */
    public int getInterval();

    /**
     * 获得首次心跳延迟
     */
    public int getDelay();

    /**
     * 生成心跳包
     */
    public byte[] createPayload();

    /**
     * 心跳模式是否是单向
     */
    public boolean isOneWay();

    /**
     * 判断是否是心跳包
     */
    public boolean isHeartBeat(byte[] data);
}
