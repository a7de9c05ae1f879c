package com.melvitix.pe.ibs.security.image.backgroud;

import java.awt.image.BufferedImage;

/**
 * 图片背景生成器
 */
public interface BackgroundFactory {
    /**
     * 在给定的图片上绘制背景
     */
    void fillBackground(BufferedImage dest);
}
