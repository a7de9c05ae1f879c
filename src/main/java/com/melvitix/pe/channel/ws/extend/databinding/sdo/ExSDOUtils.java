/*
 * Static pass-through to the factory's save, which writes the data object as the given header
 * element; the header marshaller writes through it.
 */
package com.melvitix.pe.channel.ws.extend.databinding.sdo;

import commonj.sdo.DataObject;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ExSDOUtils {	
    public static void save(ExtendSdoObjectFactory sdoFactory, QName headerQName, DataObject sdo,
            XMLStreamWriter writer) throws XMLStreamException {
        sdoFactory.save(headerQName, sdo, writer);
    }

}
