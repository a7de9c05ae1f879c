/*
 * Reads a packet from the channel's input stream in one of two modes. With fixLength set, it keeps
 * reading until exactly receiveBufferLength bytes have arrived; otherwise it takes the result of a
 * single read of up to that many bytes. In both modes, reaching end of stream before the data is
 * complete raises CommunicationException.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.CommunicationException;

import java.io.InputStream;

public abstract class AbstractSimpleHandler extends AbstractHandler {
    
	private int receiveBufferLength = 2000;
	
	private boolean fixLength = false;

	protected byte[] readStream(Channel channel) throws Exception {
	    InputStream input = channel.getInputStream();
        byte[] buffer = new byte[this.receiveBufferLength];
        if(this.fixLength) {
            byte[] resultBuffer = new byte[this.receiveBufferLength];
            // read may return fewer bytes than asked, so offset advances by each count until the
            // buffer is full; with length 2000, reads of 1500 and then 500 finish in two passes.
            for(int offset = 0; offset < this.receiveBufferLength; ) {
                int realLength = input.read(resultBuffer, offset, this.receiveBufferLength - offset);
                if(realLength < 0) {
                    log.error("the length of packet should be :" + this.receiveBufferLength + " but encounter eof at offset:" + offset);
                    throw new CommunicationException("invalid_packet_data");
                } else {
                    offset += realLength;
                }
            }
            return resultBuffer;
        } else {
            // One read returns whatever has arrived, which may be only part of what the peer sent;
            // the copy trims the buffer to that count.
            int realLength = input.read(buffer);
            if(realLength < 0) {
                log.error("encounter eof before any data of packet was read");
                throw new CommunicationException("invalid_packet_data");
            }
            byte[] returnBuffer = new byte[realLength];
            System.arraycopy(buffer, 0, returnBuffer, 0, realLength);
            return returnBuffer;
        }
    }

    /**
     * @return the fixLength
     */
    public boolean isFixLength() {
        return fixLength;
    }

    /**
     * @return the receiveBufferLength
     */
    public int getReceiveBufferLength() {
        return receiveBufferLength;
    }

    /**
     * @param fixLength the fixLength to set
     */
    public void setFixLength(boolean fixLength) {
        this.fixLength = fixLength;
    }

    /**
     * @param receiveBufferLength the receiveBufferLength to set
     */
    public void setReceiveBufferLength(int receiveBufferLength) {
        this.receiveBufferLength = receiveBufferLength;
    }
}
