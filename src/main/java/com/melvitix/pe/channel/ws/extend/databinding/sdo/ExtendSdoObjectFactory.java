/*
 * Contract for a per-scope SDO factory. It creates data objects by element name, converts them to
 * and from maps, and reads or writes them as XML through StAX, all within one helper context.
 */
package com.melvitix.pe.channel.ws.extend.databinding.sdo;

import commonj.sdo.DataObject;
import commonj.sdo.helper.HelperContext;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public interface ExtendSdoObjectFactory {
    public String getScope();

    public Map toData(DataObject dataObject);

    public void toSdo(DataObject dataObject, Object value);

    public DataObject createDataObject(QName nameOfElement);

    public DataObject load(XMLStreamReader reader) throws XMLStreamException;

    public void save(QName elementName, DataObject obj, XMLStreamWriter writer)
            throws XMLStreamException;

    public HelperContext getHelperContext();

}
