package com.melvitix.pe.service.comm.tcp.dual;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从socket连接中接收返回数据的流
 */
public interface StreamReceiver {

    /**
     * 从输入流中接收返回数据
     * @param in 接收该socket数据的{@link InputStream}
     * @return 返回的数据
     * @throws IOException 接收返回数据时发生错误
     */
    byte[] receive(InputStream in) throws IOException;

}
