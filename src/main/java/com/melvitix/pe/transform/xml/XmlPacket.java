/*
 * Converts between a whole XML packet as bytes and a flat data map. format builds a document under
 * the configured root, lets the segment child write into it, then the element the include child
 * picks by the format prefix, and serializes the result. parse reads an input stream, checks the
 * root name, and fills a new map through the segment and then the include's element chosen by the
 * parse prefix. addChild keeps one segment and one include, and both must be present before either
 * method is called.
 */
package com.melvitix.pe.transform.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.Include;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 处理Xml代码
 * 
 */
public class XmlPacket extends TransformerListNode {
	private final static Log log = LogFactory.getLog(XmlPacket.class);

	private XmlSegment segment;

	/**
	 * Passed as the first argument to include.getElement, so format and parse can resolve
	 * different elements.
	 */
	private String formatPrefix = "format";
	private String parsePrefix = "parse";;
	private String rootName;;
	private Include include;

	/**
	 * encoding is the charset of the bytes actually read and written, while xmlFileEncoding is
	 * only the name put in the XML declaration; the two are set independently.
	 */
	private String encoding;
	private String xmlFileEncoding;

	private boolean newLine;

	public XmlPacket() {
	}

	public void setNewLine(boolean newLine) {
		this.newLine = newLine;
	}

	public boolean getNewLine() {
		return newLine;
	}

	/**
	 * 获取Xml根节点信息
	 */
	public String getRootName() {
		return rootName;
	}

	/**
	 * 设置Xml根节点信息
	 */
	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public String getFormatPrefix() {
		return formatPrefix;
	}

	public void setFormatPrefix(String prefix) {
		this.formatPrefix = prefix;
	}

	public String getParsePrefix() {
		return parsePrefix;
	}

	public void setParsePrefix(String parsePrefix) {
		this.parsePrefix = parsePrefix;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getXmlFileEncoding() {
		return this.xmlFileEncoding;
	}

	public void setXmlFileEncoding(String xmlFileEncoding) {
		this.xmlFileEncoding = xmlFileEncoding;
	}

	/**
	 * 把Map转换为字节数组
	 * 
	 * @param $target
	 * @return byte[]
	 * @throws TransformException
	 */
	public Object format(Object $target, Map $data) throws TransformException {
		try {
			if ($target != null && ($target instanceof Map)) {
				Map data = (Map) $target;
				Document document = DocumentHelper.createDocument();
				Element root = document.addElement(this.rootName);
				segment.format(root, data);
				((TransformerElement) include.getElement(getFormatPrefix(), data)).format(root, data);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(bos, this.getEncoding());
				// The empty indent string together with the newLine flag decides whether elements
				// go on separate lines, always without indentation.
				OutputFormat format = new OutputFormat("", this.getNewLine(), xmlFileEncoding);
				XMLWriter writer = new XMLWriter(outputStreamWriter, format);
				writer.write(document);
				// Flushing and closing the writers before toByteArray pushes buffered characters
				// into the byte stream; reading earlier could return a truncated packet.
				writer.flush();
				writer.close();
				outputStreamWriter.close();
				bos.close();
				byte[] bytes = bos.toByteArray();
				return bytes;
			} else {
				throw new TransformException(getClass().getName() + ".format error: " + this.getName()
						+ " data is null or data type unsupport");
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
		}
	}

	/**
	 * 把输入流解析为Map
	 * 
	 * @param $target
	 * @return Object
	 * @throws TransformException
	 */
	public Object parse(Object $target, Map $data) throws TransformException {
		try {
			if ($target != null && ($target instanceof InputStream)) {
				InputStream inputStream = (InputStream) $target;
				InputStreamReader isr = new InputStreamReader(inputStream, encoding);
				SAXReader reader = new SAXReader();
				reader.setValidation(false);
				// 禁止解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = null;
				document = reader.read(isr);
				log.debug(document.asXML());
				Element root = document.getRootElement();
				// Any root name different from rootName, including when rootName is null, rejects
				// the packet.
				if (!root.getName().equals(getRootName())) {
					throw new TransformException(getClass().getName() + ".parse error " + getRootName()
							+ " packet format error");
				}
				Map data = new HashMap();
				segment.parse(root, data);
				((TransformerElement) include.getElement(getParsePrefix(), data)).parse(root, data);
				return data;
			} else {
				throw new TransformException(getClass().getName() + ".parse error: " + this.getName()
						+ " data is null or data type unsupport");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TransformException(getClass().getName() + ".parse error "+this.getName(), e);
		}
	}

	/**
	 * A later segment or include replaces the earlier one, and children of any other type are not
	 * stored by this method.
	 */
	public void addChild(Object child) {
		if (child instanceof XmlSegment) {
			segment = (XmlSegment) child;
		} else if (child instanceof Include) {
			this.include = (Include) child;
		}
	}
}
