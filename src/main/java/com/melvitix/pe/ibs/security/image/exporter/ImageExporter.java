package com.melvitix.pe.ibs.security.image.exporter;

import com.melvitix.pe.core.PeException;

import java.awt.Image;
import java.io.OutputStream;

/**
 * 图像输出转换接口
 */
public interface ImageExporter {

    /**
     * 输出图像至字节数组
     * 
     * @param image 待转换图像
     * @return 图像信息字节数组
     * @throws PeException 异常
     */
    public byte[] export(Image image) throws PeException;

    /**
     * 输出图像至输出流
     * 
     * @param image 待转换图像
     * @param out 图像输出流
     * @throws PeException 异常
     */
    public void export(Image image, OutputStream out) throws PeException;
}
