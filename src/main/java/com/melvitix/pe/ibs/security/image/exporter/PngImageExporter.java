/*
 * Encodes an image as PNG with the Keypoint PngEncoder. The byte-array form does the encoding, and
 * the stream form writes those bytes, wrapping only write failures in a PeException.
 */
package com.melvitix.pe.ibs.security.image.exporter;

import com.keypoint.PngEncoder;
import com.melvitix.pe.core.PeException;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Png图像导出转换器
 */
public class PngImageExporter implements ImageExporter {

    public byte[] export(Image image) throws PeException {
        PngEncoder encoder = new PngEncoder(image);
        // Keeps the alpha channel, and sets filter 0 and compression level 9, the highest zlib
        // level.
        encoder.setEncodeAlpha(true);
        encoder.setFilter(0);
        encoder.setCompressionLevel(9);
        return encoder.pngEncode();
    }

    public void export(Image image, OutputStream out) throws PeException {
        try {
            out.write(export(image));
        } catch (IOException e) {
            throw new PeException("Encode_PNG_Image_Error", e);
        }
    }

}
