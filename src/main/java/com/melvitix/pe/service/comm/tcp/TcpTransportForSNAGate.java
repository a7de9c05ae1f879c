/*
 * Sends one request per call to an SNA gateway over a new socket and returns the payload of its
 * reply. The request is a 4-digit body length, a cached 25-byte header of mode, side info and TP
 * name, then the caller's bytes. The reply is a 4-digit length and a body whose first byte marks
 * success; its first 25 bytes are stripped. afterPropertiesSet builds the length field and header,
 * and submit calls it lazily while the header is missing.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.common.socket.SocketBean;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.transform.stream.fix.FixedLengthNumber;
import com.melvitix.pe.transform.stream.fix.FixedLengthString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class TcpTransportForSNAGate extends SocketBean implements Transport, InitializingBean {

    public final Object submit(Object object) throws CommunicationException {
        try {
            if (headerBytes == null) {
                this.afterPropertiesSet();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The argument must be a byte array; any other type fails the cast and is wrapped as a
            // CommunicationException below.
            byte[] data = (byte[]) object;
            // A 4-digit, zero-filled, right-aligned field; its add value of 25 equals the header
            // length.
            byte[] bodyLength = (byte[]) this.bodyLengthField.format(new Long(data.length), null);

            out.write(bodyLength);
            out.write(headerBytes);
            out.write(data);

            // Each call opens its own socket and destroys it in finally, even on error.
            Socket socket = createSocket();
            try {
                OutputStream output = socket.getOutputStream();
                output.write(out.toByteArray());
                output.flush();

                InputStream input = socket.getInputStream();

                // readBodyLength
                byte[] bodyLengthBytes = new byte[4];
                int read = 0;
                while (read < bodyLengthBytes.length) {
                    int count = input.read(bodyLengthBytes, read, bodyLengthBytes.length - read);
                    if (count < 0)
                        throw new CommunicationException("invalid_snagate_packet_length");

                    read += count;
                }

                int bodyLengthInteger = Integer.parseInt(new String(bodyLengthBytes, "8859_1"));
                // At least 9 bytes are needed because an error reply is read for its code at bytes
                // 5 to 8.
                if (bodyLengthInteger < 9)
                    throw new CommunicationException("invalid_snagate_packet_length");

                byte[] body = new byte[bodyLengthInteger];
                read = 0;
                while (read < body.length) {
                    int count = input.read(body, read, body.length - read);
                    if (count < 0) {
                        log.error(new StringBuffer("the length of packet should be :").append(body.length).append(
                                " but encounter eof at offset:").append(read).toString());

                        throw new CommunicationException("invalid_packet_data");
                    }

                    read += count;
                }

                // Any first byte other than R is a failure, and the 4-char code at offset 5
                // becomes the message argument.
                if (body[0] != (byte) 'R') {
                    String code = new String(body, 5, 4, "8859_1");
                    throw new CommunicationException("snagate_error", new Object[] { code });
                }

                // A success body must hold the 25-byte reply header; a 40-byte body returns 15
                // payload bytes.
                if (body.length < 25)
                    throw new CommunicationException("invalid_snagate_packet_length");

                byte[] packetBytes = new byte[body.length - 25];
                System.arraycopy(body, 25, packetBytes, 0, packetBytes.length);

                return packetBytes;
            } finally {
                destroySocket(socket);
            }
        } catch (Exception e) {
            log.error(this.getClass().getName() + ".submit", e);
            // Communication errors keep their key; anything else is wrapped with the class and
            // method name.
            if (e instanceof CommunicationException)
                throw (CommunicationException) e;

            throw new CommunicationException(this.getClass().getName() + ".submit", e);
        }
    }

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Builds the length field and header once; the header bytes are cached, so later setter calls
     * change nothing until this runs again.
     */
    public void afterPropertiesSet() throws Exception {
        this.bodyLengthField = new FixedLengthNumber();
        this.bodyLengthField.setName("BodyLength");
        this.bodyLengthField.setEncoding("GBK");
        this.bodyLengthField.setLength(4);
        this.bodyLengthField.setFilling("0");
        this.bodyLengthField.setLeftJustified(false);
        this.bodyLengthField.setAdd(25);

        // lenth:25
        Segment header = new Segment();

        // 模式：请求/响应（1）
        FixedLengthString field1 = new FixedLengthString();
        // Header1 has no entry in the variable map; its only value source set here is the default
        // S.
        field1.setName("Header1");
        field1.setEncoding("GBK");
        field1.setLength(1);
        field1.setDefaultValue("S");

        header.addChild(field1);

        // SNA CPI-C SIDE_INFO
        FixedLengthString field2 = new FixedLengthString();
        field2.setName("SideInfo");
        field2.setEncoding("GBK");
        field2.setLength(8);
        field2.setLeftJustified(true);
        // Side info and TP name are left-justified and padded with the configured filling; option
        // is set on both.
        field2.setFilling(this.filling);
        field2.setOption(true);

        header.addChild(field2);

        // SNA TP名称
        FixedLengthString field3 = new FixedLengthString();
        field3.setName("TpName");
        field3.setEncoding("GBK");
        field3.setLength(16);
        field3.setLeftJustified(true);
        field3.setFilling(this.filling);
        field3.setOption(true);

        header.addChild(field3);

        // Keys must match the field names set above for the values to be placed.
        Map header_variable = new HashMap();
        header_variable.put("SideInfo", this.sideInfo);
        header_variable.put("TpName", this.tpName);

        headerBytes = (byte[]) header.format(header_variable, null);
    }

    public void setFilling(String filling) {
        this.filling = filling;
    }

    public void setSideInfo(String sideInfo) {
        this.sideInfo = sideInfo;
    }

    public void setTpName(String tpName) {
        this.tpName = tpName;
    }

    private String filling = "0x0"; // 默认为 0x0

    private String sideInfo;

    private String tpName;

    private byte[] headerBytes;

    private FixedLengthNumber bodyLengthField;
}
