/*
 * Builds and parses a message made of four segments in a fixed order: system head, public head,
 * transaction head, then data. format first merges constants into the input map. formatTran then
 * renders the data before the transaction head, so that the combined length can be stored under
 * FDCOMMLN. formatHead does the same for the heads, storing body size plus both head lengths under
 * SYSLENGTH before it formats the system head. formatInternal puts the heads in front of a body
 * that is already built, which is how SOPPacketTypeS bodies get batched. parse reads the four
 * segments from one stream in layout order and merges their maps.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

public class SOPPacketTypeS implements Element
{
    private Segment systemHead;
    private Segment publicHead;
    private Segment tranHead;
    private Segment data;
    /**
     * Merged into the input map before formatting. SOPPacketTypeSS also reads this field directly
     * when it builds a batch.
     */
    protected Map constants;

    public SOPPacketTypeS()
    {
    }

    public Object format(Object inputData, Map map) throws TransformException
    {
        if (!(inputData instanceof Map)) {
            throw new TransformException(
                    "SOPPacketTypeS.format error: invalid input type");
        }
        Map inMap = (Map)inputData;
        if (constants != null) {
            // This changes the caller's map, and any constant replaces a caller value that has the
            // same key.
            inMap.putAll(constants);
        }
        // The body is built first because the heads need its byte count.
        ByteArrayOutputStream bytes = formatTran(inputData);

        bytes = formatInternal(inputData, bytes);

        return bytes.toByteArray();
    }

    /**
     * 包数据和上下文组成一个完整的MSG，并不真正格式化，目的是为了输出byte流
     * 用于多笔交易打成一个BATCH通讯包
     * @param inputData
     * @param bytes
     * @return
     */
    public ByteArrayOutputStream formatInternal(Object inputData,
            ByteArrayOutputStream bytes) throws TransformException
    {
        if (!(inputData instanceof Map)) {
            throw new TransformException(
                    "SOPPacketTypeS.format error: invalid input type");
        }

        Map inMap = (Map)inputData;

        // Body size is passed in so SYSLENGTH covers it. Example: a 120-byte body with a 40-byte
        // public head and a 30-byte system head gives SYSLENGTH 190.
        ByteArrayOutputStream out = formatHead(inputData, bytes.size());
        try {
            // The body bytes are appended after the system and public head bytes.
            bytes.writeTo(out);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TransformException(
                    "SOPPacketTypeS.format error: " + ex);
        }

        return out;
    }

    /**
     * 格式化交易头和数据，FDCOMMLN 设为两者的总长度
     * @param inputData
     */
    public ByteArrayOutputStream formatTran(Object inputData) throws TransformException
    {
        if (!(inputData instanceof Map)) {
            throw new TransformException(
                    "SOPPacketTypeS.format error: invalid input type");
        }
        Map inMap = (Map)inputData;

        // Data is formatted before tranHead because tranHead needs FDCOMMLN, which depends on the
        // data's actual byte count.
        byte[] dataBytes = (byte[])data.format(inMap, null);

        // Uses the declared length of the transaction head, not its formatted size. Example: head
        // length 50 and 200 data bytes gives FDCOMMLN 250.
        int tranSize = tranHead.length() + dataBytes.length;
        inMap.put("FDCOMMLN", new Integer(tranSize));

        byte[] tranBytes = (byte[])tranHead.format(inMap, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(tranBytes);
            out.write(dataBytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TransformException(
                    "SOPPacketTypeS.formatData error: " + ex);
        }

        return out;
    }

    public ByteArrayOutputStream formatHead(Object inputData, int bodySize)
            throws TransformException
    {
        if (!(inputData instanceof Map)) {
            throw new TransformException(
                    "SOPPacketTypeS.format error: invalid input type");
        }
        Map inMap = (Map)inputData;
        // The public head is formatted before SYSLENGTH is set, so it cannot see that value; only
        // the system head can.
        byte[] publicBytes = (byte[])publicHead.format(inMap, null);

        // The total includes the system head's own length as well as the public head and the body.
        int msgSize = bodySize + publicHead.length() + systemHead.length();

        inMap.put("SYSLENGTH", new Integer(msgSize));

        byte[] systemBytes = (byte[])systemHead.format(inMap, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The system head is written before the public head, even though the public head was
            // formatted first.
            out.write(systemBytes);
            out.write(publicBytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TransformException(
                    "SOPPacketTypeS.format error: " + ex);
        }

        return out;
    }

    public Object parse(Object bytes, Map map) throws TransformException
    {
        // Every segment reads its own bytes from this one stream, so the parse order must match
        // the order in which format writes them.
        InputStream in = (InputStream)bytes;

        Map sysMap = (Map)systemHead.parse(in, map);

        Map publicMap = (Map)publicHead.parse(in, map);

        Map tranMap = (Map)tranHead.parse(in, map);

        Map dataMap = (Map)data.parse(in, map);
        // Later segments overwrite keys with the same name from earlier ones: data wins over
        // transaction head, which wins over public head, which wins over system head.
        sysMap.putAll(publicMap);
        sysMap.putAll(tranMap);
        sysMap.putAll(dataMap);

        return sysMap;
    }

    public String getName()
    {
        return null;
    }

    public static void main(String[] args)
    {

    }


    public Segment getPublicHead() {
        return publicHead;
    }


    public Segment getSystemHead() {
        return systemHead;
    }


    public Segment getTranHead() {
        return tranHead;
    }


    public void setPublicHead(Segment segment) {
        publicHead = segment;
    }


    public void setSystemHead(Segment segment) {
        systemHead = segment;
    }


    public void setTranHead(Segment segment) {
        tranHead = segment;
    }


    public Segment getData() {
        return data;
    }


    public void setData(Segment segment) {
        data = segment;
    }

    /**
     * Returns zero, so a Segment summing element lengths counts nothing for this packet.
     */
    public int length() {
        return 0;
    }

    /**
     * Only the data segment gets the dictionary; the three head segments are left unchanged.
     */
    public void changeDict(Object dictionary) {
        data.changeDict(dictionary);
    }

    public void setConstants(Map constants) {
        this.constants = constants;
    }
}
