/*
 * Reads one length-prefixed packet from a stream and returns it whole, header included. A
 * fixed-size header is read first. The VariableCounter made in afterPropertiesSet from the
 * configured type and encoding parses the length field inside that header. The body is then read
 * until the computed total is reached. receive runs afterPropertiesSet itself if it has not been
 * run.
 */
package com.melvitix.pe.service.comm.tcp.dual;

import com.melvitix.pe.transform.stream.VariableCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class DefaultStreamReceiver implements StreamReceiver,
        InitializingBean {
    private final static Log log = LogFactory
            .getLog(DefaultStreamReceiver.class);

    private int headLength;
    private boolean lengthIncludeHead = true;
    private int lengthOffset;
    private String lengthType;
    private String lengthEncoding;
    private int lengthAdjust = 0;

    private VariableCounter lengthField;

    public void setHeadLength(int length) {
        this.headLength = length;
    }

    public void setLengthIncludedHead(boolean includeHead) {
        this.lengthIncludeHead = includeHead;
    }

    public void setLengthAdjust(int adjust) {
        this.lengthAdjust = adjust;
    }

    public void setLengthOffset(int offset) {
        lengthOffset = offset;
    }

    public void setLengthType(String type) {
        this.lengthType = type;
    }

    public void setLengthEncoding(String encoding) {
        this.lengthEncoding = encoding;
    }

    public void afterPropertiesSet() throws Exception {
        lengthField = new VariableCounter();
        lengthField.setName("DefaultStreamReceiver");
        lengthField.setType(lengthType);
        lengthField.setEncoding(lengthEncoding);
    }

    public byte[] receive(InputStream input) throws IOException {
        if (lengthField == null) {
            try {
                afterPropertiesSet();
            } catch (Exception e) {
                throw new IOException("can't create variable counter");
            }
        }

        byte[] headBuffer = new byte[headLength];
        int offset = 0;
        int length = 0;
        // read can return fewer bytes than asked, so this loops until the header is complete, and
        // end of stream fails the packet.
        while (offset < headLength) {
            length = input.read(headBuffer, offset, headLength - offset);
            if (length < 0) {
                throw new IOException("invalid_packet_head");
            }
            offset += length;
        }

        // The parser sees only the header bytes from lengthOffset to the header's end, so the
        // length field must lie inside the header.
        ByteArrayInputStream bi = new ByteArrayInputStream(headBuffer,
                lengthOffset, headLength - lengthOffset);
        try {
            Integer packetLength = (Integer) lengthField.parse(bi, null);

            // Example: header 8, length field 100, lengthIncludeHead false and adjust 0 give a
            // total of 108, so 100 more bytes are read. With lengthIncludeHead true the total is
            // 100 and 92 bytes follow.
            int totalLength = lengthIncludeHead ? packetLength.intValue()
                    : (packetLength.intValue() + headLength);
            totalLength += lengthAdjust;

            // A total shorter than the header cannot be framed.
            if (totalLength < headLength) {
                throw new StreamException("invalid_packet_head", headBuffer);
            }

            ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream(
                    headLength + Math.min(totalLength - headLength, 8192));
            resultBuffer.write(headBuffer, 0, headLength);
            // Body bytes pass through a buffer of at most 8192. When the total equals the header
            // length the buffer is empty and only the header is returned.
            byte[] chunk = new byte[Math.min(totalLength - headLength, 8192)];

            offset = headLength;
            while (offset < totalLength) {
                length = input.read(chunk, 0,
                        Math.min(chunk.length, totalLength - offset));
                if (length < 0) {
                    log.error("the length of packet should be :" + totalLength
                            + " but encounter eof at offset:" + offset);
                    throw new StreamException("invalid_packet_data", headBuffer);
                }
                resultBuffer.write(chunk, 0, length);
                offset += length;
            }

            return resultBuffer.toByteArray();
        } catch (StreamException te) {
            throw te;
        } catch (Exception e) {
            throw new StreamException(e, headBuffer);
        }
    }
}
