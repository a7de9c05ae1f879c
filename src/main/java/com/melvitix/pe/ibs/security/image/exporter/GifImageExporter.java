/*
 * Encodes an AWT Image as GIF through GifEncoder, either into a caller's stream or into an
 * in-memory buffer whose bytes are returned. Any exception from encoding or writing is wrapped in
 * a PeException.
 */
package com.melvitix.pe.ibs.security.image.exporter;

import com.melvitix.pe.core.PeException;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Gif图像导出转换器
 */
public class GifImageExporter implements ImageExporter {

    public byte[] export(Image image) throws PeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        export(image, out);
        return out.toByteArray();
    }

    public void export(Image image, OutputStream out) throws PeException {

        try {
            GifEncoder encoder = new GifEncoder(image);
            encoder.Write(out);
        } catch (Exception e) {
            throw new PeException("Encode_GIF_Image_Error", e);
        }
    }

}
