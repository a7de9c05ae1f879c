package com.melvitix.pe.ibs.security.image.exporter;

import java.awt.AWTException;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as GIF, the encoder GifImageExporter calls; the JDK's ImageIO GIF writer does
 * the encoding.
 */
public class GifEncoder {

	private BufferedImage image;

	public GifEncoder(Image image) throws AWTException {
		if (image instanceof BufferedImage) {
			this.image = (BufferedImage) image;
		} else {
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			if (width < 0 || height < 0) {
				throw new AWTException("image not loaded");
			}
			this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = this.image.getGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
	}

	public void Write(OutputStream out) throws IOException {
		if (!ImageIO.write(image, "gif", out)) {
			throw new IOException("no GIF writer");
		}
	}
}
