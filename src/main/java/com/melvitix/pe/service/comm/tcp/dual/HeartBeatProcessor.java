package com.melvitix.pe.service.comm.tcp.dual;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 处理心跳的处理器，判断是否为心跳包、对心跳包进行响应
 * 
 */
public interface HeartBeatProcessor {

    /**
     * 判断是否为心跳消息
     * 
     * @param data 收到的数据
     */
    public boolean isHeartBeat(byte[] data);

    /**
     * 对心跳消息处理 本接口主要完成对心跳消息的处理，主要完成对消息的回应
     */
    public void doHeartBeat(byte[] data, OutputStream os) throws IOException;

}
