/*
 * Static cursor helpers for an XMLStreamReader. Each one examines the current event first, then
 * advances, and stops on the first event it is looking for without moving past it. All three throw
 * XMLStreamException if END_DOCUMENT comes before that event.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Stax数据处理工具。
 */
public class StaxHelper {

	private StaxHelper(){}

	/**
	 * 移动到下一个开始标签, 该标签不是指定标签时返回false。
	 * @param reader 读取器
	 * @param target 寻找的标签, 可以为null
	 * @return true/false
	 * @throws XMLStreamException 读取数据出错或到达文档末尾时抛出
	 */
	public static boolean toStartTag(XMLStreamReader reader, QName target) throws XMLStreamException {
		// Starting from getEventType means a reader already on a START_ELEMENT does not move. Any
		// other start tag returns false and leaves the reader on it.
		for (int code = reader.getEventType(); code != END_DOCUMENT; code = reader.next()) {
			if (code == START_ELEMENT) {
				return (target == null || reader.getName().equals(target));
			}
		}

		throw new XMLStreamException("end of stream, no start tag found");
	}
	/**
	 * 在指定标签内查找下一个子标签的开始, 遇到指定标签的结束时返回false。
	 * @param reader 读取器
	 * @param target 外层标签
	 * @return true/false
	 * @throws XMLStreamException 读取数据出错或到达文档末尾时抛出
	 */
	public static boolean toStartTagWithIn(XMLStreamReader reader, QName target) throws XMLStreamException{
		for (int code = reader.getEventType(); code != END_DOCUMENT; code = reader.next()) {
			// The target's own start tag is skipped, so calling this on the outer tag moves to its
			// first child. Example: for <a><b/></a> with target a, <a> is passed over and <b>
			// returns true.
			if (code == START_ELEMENT && !reader.getName().equals(target)) {
				return true;
			} 
			// Reaching the target's end tag returns false and leaves the reader on that
			// END_ELEMENT.
			if(code == END_ELEMENT && reader.getName().equals(target)){
				return false;
			}
		}
		throw new XMLStreamException("end of stream, no start tag found within "+target);
	}

	public static void toEndTag(XMLStreamReader reader, QName target) throws XMLStreamException {
		for (int code = reader.getEventType(); code != END_DOCUMENT; code = reader.next()) {
			if (code == END_ELEMENT) {
				QName local = reader.getName();
				// The first END_ELEMENT of any name ends the scan, and a name mismatch throws, so
				// the reader must be inside target with no child element still open. A null target
				// accepts any end tag.
				if (target!=null && !local.equals(target)) {
					throw new XMLStreamException("no end tag match "+target);
				}

				return;
			}
		}

		throw new XMLStreamException("end of stream, no end tag found");
	}
}
