/*
 * Clears the whole target image to one fixed color, white unless set through the constructor or
 * setter; clearRect fills with the background color.
 */
package com.melvitix.pe.ibs.security.image.backgroud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * 简单的单色背景
 */
public class SingleColorBackgroundFactory implements BackgroundFactory {
    private Color color;

    public SingleColorBackgroundFactory() {
        this.color = Color.WHITE;
    }

    public SingleColorBackgroundFactory(Color color) {
        this.color = color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void fillBackground(BufferedImage dest) {
        Graphics2D g = (Graphics2D) dest.getGraphics();
        g.setBackground(color);
        g.clearRect(0, 0, dest.getWidth(), dest.getHeight());
        g.dispose();
    }
}
