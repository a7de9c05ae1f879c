/*
 * Reads one length-prefixed packet and returns head and body together. A fixed-size head is read
 * first, a VariableCounter decodes the packet length from it, and the remaining bytes follow. The
 * counter is built from type and encoding in afterPropertiesSet, or lazily on the first read if
 * the container did not call it.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.VariableCounter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.InitializingBean;

/**
 * 按[包头][包<b>数据</b>]格式解析消息包 包头中包含数据包的实际长度 包头结构由headLength,type确定
 */
public class TcpTransport extends AbstractTcpTransport implements InitializingBean {

    protected Object readStream(InputStream input) throws CommunicationException, IOException {
        byte data[] = new byte[headLength];
        int offset = 0;
        int length;
        // read may return fewer bytes than asked, so it loops until the whole head is in; end of
        // stream before that means an invalid head.
        while (offset < headLength) {
            length = input.read(data, offset, headLength - offset);
            if (length < 0)
                throw new CommunicationException("invalid_packet_head");

            offset += length;
        }

        // The counter sees only the bytes from offsetOfLengthField to the end of the head.
        ByteArrayInputStream in = new ByteArrayInputStream(data, offset = getOffsetOfLengthField(), headLength
                - getOffsetOfLengthField());
        try {
            if (variableCounter == null) {
                try {
                    this.afterPropertiesSet();
                } catch (Exception e) {
                    throw new CommunicationException("can't create variable counter", e);
                }
            }
            Integer lenData = (Integer) variableCounter.parse(in, null);
            int lenPack;
            // With headLength 8, a decoded 120 means a 120-byte packet when the head is included,
            // or 128 when it is not.
            if (this.headIncluded) {
                lenPack = lenData.intValue();
            } else {
                lenPack = lenData.intValue() + headLength;
            }

            // A length smaller than the head, including a negative one, is rejected before
            // allocating.
            if (lenPack < headLength)
                throw new CommunicationException("invalid_packet_head");

            byte pack[] = new byte[lenPack];
            // The head is copied to the front so the caller gets the packet as it was received.
            System.arraycopy(data, 0, pack, 0, headLength);
            offset = headLength;
            while (offset < lenPack) {
                length = input.read(pack, offset, lenPack - offset);
                if (length < 0) {
                    log.error(new StringBuffer("the length of packet should be :").append(lenPack).append(
                            " but encounter eof at offset:").append(offset).toString());
                    throw new CommunicationException("invalid_packet_data");
                }
                offset += length;
            }

            return pack;
        } catch (TransformException e) {
            // Only the message key of the transform failure is kept.
            throw new CommunicationException(e.getMessageKey());
        }
    }

    public String getEncoding() {
        return encoding;
    }

    public int getHeadLength() {
        return headLength;
    }

    public int getOffsetOfLengthField() {
        return offsetOfLengthField;
    }

    public String getType() {
        return type;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setHeadLength(int headLength) {
        this.headLength = headLength;
    }

    public void setOffsetOfLengthField(int offsetOfLengthField) {
        this.offsetOfLengthField = offsetOfLengthField;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Type and encoding are read here once, so changing them later needs another call.
     */
    public void afterPropertiesSet() throws Exception {
        this.variableCounter = new VariableCounter();
        this.variableCounter.setName("TcpTranport");
        this.variableCounter.setType(this.getType());
        this.variableCounter.setEncoding(this.getEncoding());
    }

    private int headLength;

    private int offsetOfLengthField;

    private String type;

    private String encoding;
    
    private boolean headIncluded = true;
    
    /**
     * 包头长度是否包含在指定的包长度中
     */
	public boolean isHeadIncluded() {
		return headIncluded;
	}

	public void setHeadIncluded(boolean headIncluded) {
		this.headIncluded = headIncluded;
	}

	private VariableCounter variableCounter;
}
