/*
 * Encodes an image as JPEG through ImageIO, either into a caller's stream or into an in-memory
 * buffer whose bytes are returned.
 */
package com.melvitix.pe.ibs.security.image.exporter;

import com.melvitix.pe.core.PeException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Jpeg图像导出转换器
 */
public class JpegImageExporter implements ImageExporter {

    public byte[] export(Image image) throws PeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        export(image, out);
        return out.toByteArray();
    }

    public void export(Image image, OutputStream out) throws PeException {

        try {
            // The image must be a BufferedImage, because a failed cast is not caught. A false
            // result from ImageIO means no writer was found, so it becomes an IOException and is
            // wrapped like a write error.
            if (!ImageIO.write((BufferedImage) image, "jpeg", out))
                throw new IOException("no JPEG writer");
        } catch (IOException e) {
            throw new PeException("Encode_JPEG_Image_Error", e);
        }
    }

}
