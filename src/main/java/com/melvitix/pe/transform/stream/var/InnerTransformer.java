package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.TransformException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 变长字段处理接口。
 * 
 * <p>
 * 包括两个方面的处理：
 * </p>
 * 1. 将报文格式化输出
 * 2. 从字节流中解析报文
 * 
 */
interface InnerTransformer {

    /**
     * 格式化字段后输出到字节数组
     * 
     * @param data
     *            处理后的字段对象
     * @param context
     *            报文模型的上下文
     * @param dataLength
     *            数据长度
     * @return 字节数组
     * @throws TransformException
     */
    byte[] formatStream(Object data, Map context, Object dataLength) throws TransformException;

    /**
     * 格式化字段后输出到对应的流
     * 
     * @param out
     *            输出流
     * @param data
     *            处理后的字段对象
     * @param context
     *            报文模型的上下文
     * @param dataLength
     *            数据长度
     * @throws TransformException
     */
    void formatStream(OutputStream out, Object data, Map context, Object dataLength) throws TransformException;

    /**
     * 从字节流中解析字段数据对象
     * 
     * @param in
     *            输入流
     * @param context
     *            报文模型的上下文
     * @return 字段数据对象
     * @throws TransformException
     */
    Object parseStream(InputStream in, Map context) throws TransformException;
}
