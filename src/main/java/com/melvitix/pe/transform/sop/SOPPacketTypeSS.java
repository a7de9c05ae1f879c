/*
 * Formats several SOPPacketTypeS transactions into one batch message. The input map carries shared
 * values plus a list under "$packets" with one map per registered packet, in the same order. Each
 * packet's transaction head and data are formatted from a copy of the shared map, overlaid with
 * that packet's entry and constants, and appended in turn. The joined bodies are then wrapped in
 * the system and public heads of the first packet. parse returns null.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SOPPacketTypeSS implements Element {
    /**
     * Packets stay in the order they were added; packet i is paired with entry i of the "$packets"
     * list.
     */
    private ArrayList packets = new ArrayList(2);

    public SOPPacketTypeSS() {
    }

    public Object format(Object inputData, Map map) throws TransformException {
        if (!(inputData instanceof Map)) {
            throw new TransformException(
                    "SOPPacketTypeSS.format error: invalid input type");
        }
        if (packets.size() <= 0) {
            throw new TransformException(
                    "SOPPacketTypeSS.format error: one transaction at least");
        }

        Map firstMap = (Map)inputData;
        List packetDatas       = (List)firstMap.get("$packets");
        // The list is removed so it is not copied into each packet's map; this changes the
        // caller's map.
        firstMap.remove("$packets");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            for (int i = 0; i < packets.size(); i++) {
                SOPPacketTypeS pt = (SOPPacketTypeS) packets.get(i);
                // A fresh copy per packet keeps values that one packet sets, such as FDCOMMLN, out
                // of the shared map and out of later packets.
                Map dic1 = new HashMap(firstMap);
                // The list needs at least as many entries as there are packets. A missing list or
                // a short one throws, and the catch below reports it as a TransformException.
                dic1.putAll((Map)packetDatas.get(i));

                // do not change firstMap or packet.constants

                // 设置contant值
                if (pt.constants != null) {
                    // Constants go in last, so they replace both shared and per-packet values.
                    dic1.putAll(pt.constants);
                }

                // 不完整的
                ByteArrayOutputStream bytes1 = pt.formatTran(dic1);
                bytes1.writeTo(bytes);
            }
            // The batch heads come from the first packet's segments and constants only.
            SOPPacketTypeS pt = (SOPPacketTypeS) packets.get(0);

            // 设置contant值
            if (pt.constants != null) {
                firstMap.putAll(pt.constants);
            }

            // SYSLENGTH is computed from the combined size of all transaction bodies.
            ByteArrayOutputStream bytes2 = pt.formatInternal(firstMap,
                    bytes);

            byte[] batchData = bytes2.toByteArray();

            return batchData;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TransformException(
                    "SOPPacketTypeSS.formatData error: " + ex);
        }

    }



    public Object parse(Object bytes, Map map) throws TransformException {
        return null;
    }

    public String getName() {
        return null;
    }

    public int length() {
        return 0;
    }

    public void changeDict(Object dictionary) {
    }

    public void addPacket(SOPPacketTypeS packet) {
        packets.add(packet);
    }


}
