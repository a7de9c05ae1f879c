/*
 * Paints a random background for a security image: each call picks one palette color with
 * SecureRandom, then by mode fills the image with it or with a diagonal gradient to a darker
 * shade. The two filter modes add 100 random lines in one random color. The palette and mode come
 * from string setters and default to six light colors and a plain fill.
 */
package com.melvitix.pe.ibs.security.image.backgroud;

import com.melvitix.pe.ibs.security.utils.ColorUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

public class RandomBackgroundFactory implements BackgroundFactory {
    private static final Color[] defaultBackgroundColors = new Color[] { //
            new Color(241, 221, 141),//
            new Color(215, 168, 215),//
            new Color(170, 255, 255),//
            new Color(193, 193, 255),//
            new Color(255, 196, 196),//
            new Color(162, 255, 162),//
    };

    private enum Mode {
        SingleColor, Gradient, Filter, GradientAndFilter
    };

    /**
     * Must hold at least one color, since getBackgroundColor asks nextInt for an index below its
     * length and nextInt(0) throws.
     */
    private Color[] backgroundColors = defaultBackgroundColors;
    private SecureRandom secureRandom = new SecureRandom();
    private Mode mode = Mode.SingleColor;

    private Color getBackgroundColor() {
        int index = secureRandom.nextInt(backgroundColors.length);
        return backgroundColors[index];
    }

    public void setBackgroundColors(String colorStr) {
        this.backgroundColors = ColorUtils.toColorArray(colorStr);
    }

    @Override
    public void fillBackground(BufferedImage dest) {
        Color color = getBackgroundColor();
        Graphics2D g = (Graphics2D) dest.getGraphics();
        int width = dest.getWidth();
        int height = dest.getHeight();
        // The final else covers GradientAndFilter; in both filter modes the lines are drawn after
        // the base fill so they stay on top.
        if (mode == Mode.SingleColor) {
            fillBG(g, color, width, height);
        } else if (mode == Mode.Gradient) {
            gradientBG(g, color, width, height);
        } else if (mode == Mode.Filter) {
            // 单色背景
            fillBG(g, color, width, height);
            // 背景纹理
            filterBG(g, width, height);
        } else {
            gradientBG(g, color, width, height);
            // 背景纹理
            filterBG(g, width, height);
        }
        g.dispose();
    }

    /**
     * 背景纹理
     */
    private void filterBG(Graphics2D g, int width, int height) {
        g.setColor(ColorUtils.getRandColor(160, 200));
        for (int i = 0; i < 100; i++) {
            // Line ends are start plus a random offset, so lines can reach nearly twice the image
            // size and run off the edge, where drawing is clipped.
            int x = secureRandom.nextInt(width);
            int y = secureRandom.nextInt(height);
            int xl = secureRandom.nextInt(width);
            int yl = secureRandom.nextInt(height);
            g.drawLine(x, y, x + xl, y + yl);
        }
    }

    /**
     * 填充背景
     */
    private void fillBG(Graphics2D g, Color color, int width, int height) {
        g.setBackground(color);
        g.clearRect(0, 0, width, height);
    }

    /**
     * 渐变填充背景
     */
    private void gradientBG(Graphics2D g, Color color, int width, int height) {
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.add(new RenderingHints(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY));
        hints.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
        hints.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
        g.setRenderingHints(hints);
        // 从左上角的原色渐变到右下角较暗的颜色
        GradientPaint paint = new GradientPaint(0.0F, 0.0F, color, width, height, color.darker());
        g.setPaint(paint);
        g.fill(new Rectangle2D.Double(0, 0, width, height));
    }

    /**
     * Takes the exact enum constant name, such as Gradient; Mode.valueOf throws
     * IllegalArgumentException for any other string.
     */
    public void setMode(String mode) {
        this.mode = Mode.valueOf(mode);
    }
}
