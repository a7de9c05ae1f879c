/*
 * Turns per-transaction XML interface files and plain-text field map files, both read as classpath
 * resources, into cached packet formatters for an SOP host protocol. The Request, Response and
 * Error transformers read the transaction code from the call context and look up or build the
 * matching formatter. Each formatter combines four head segments with a body built from map files.
 * The heads are loaded once in afterPropertiesSet, so that must run before any formatter is built.
 * Built formatters are kept in one shared cache until clearCache is called.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.springframework.beans.factory.InitializingBean;

/**
 * A code starting with '$' is a merged transaction, whose comma-separated sub-transaction codes
 * come from mergedTrsProperties. Any other code names one file, t<code>.xml, under
 * interfaceFilePath.
 */
public class SOPFactory implements TransformerFactoryInterface,
		InitializingBean {
	/**
	 * Context key the inner transformers read the transaction code from; setTransName replaces it.
	 */
	private String transNameKey = "_HostTransactionCode";
	private String mapFilePath = "/mapfile";
	private String interfaceFilePath = "/interface";
	private Hashtable formatCache = new Hashtable();

	// init cache
	/**
	 * cache get error000
	 */
	private SOPObject err000Object;

	/**
	 * cache systemHead
	 */
	private Segment systemHeadSegment;
	/**
	 * cache cmtranHead
	 */
	private Segment cmtranHeadSegment;
	/**
	 * cache tranHead
	 */
	private Segment tranHeadSegment;
	/**
	 * cache cmranRcvHead
	 */
	private Segment cmtranRcvHeadSegment;

	/**
	 * Maps a '$' transaction code to its comma-separated sub-transaction codes; it must be set
	 * before any '$' code is requested.
	 */
	public Properties mergedTrsProperties = null;

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Re-reads the code from the context on every call, so one shared instance serves all
	 * transactions.
	 */
	class RequestTransformer implements Transformer {
		public Object parse(Object src, Map context) throws TransformException {
			String transactionCode = (String) context.get(transNameKey);
			return getSOPFormatterForRequest(transactionCode).parse(src,
					context);
		}

		public Object format(Object src, Map context) throws TransformException {
			String transactionCode = (String) context.get(transNameKey);
			return getSOPFormatterForRequest(transactionCode).format(src,
					context);
		}
	}

	class ResponseTransformer implements Transformer {
		public Object parse(Object src, Map context) throws TransformException {
			String transactionCode = (String) context.get(transNameKey);
			return getSOPFormatterForResponse(transactionCode).parse(src,
					context);
		}

		public Object format(Object src, Map context) throws TransformException {
			String transactionCode = (String) context.get(transNameKey);
			return getSOPFormatterForResponse(transactionCode).format(src,
					context);
		}
	}

	/**
	 * Always formats with the response formatter for the fixed code "error", which is loaded from
	 * t + "error" .xml; parsing is not supported and yields null.
	 */
	class ErrorTransformer implements Transformer {
		public Object parse(Object src, Map context) throws TransformException {
			return null;// not handled
		}

		public Object format(Object src, Map context) throws TransformException {
			return getSOPFormatterForResponse("error").format(src, context);
		}
	}

	private RequestTransformer requestTransformer = new RequestTransformer();
	private ResponseTransformer responseTransformer = new ResponseTransformer();
	private ErrorTransformer errorTransformer = new ErrorTransformer();

	/**
	 * Drops only the built formatters; the head segments and err000Object loaded at startup stay
	 * in place.
	 */
	public void clearCache() {
		formatCache.clear();
	}

	/**
	 * for request
	 * 
	 * @param transactionCode
	 *            if transactionCode starts with '$', its sub transactions are
	 *            looked up in mergedTrsProperties
	 */
	public Element getSOPFormatterForRequest(String transactionCode)
			throws TransformException {
		String cacheKey;
		Object obj;
		// for request
		{
			// The code must be non-null and non-empty, or the charAt check below throws. Cache
			// hits return the same instance to every caller.
			cacheKey = transactionCode + "@S";
			obj = formatCache.get(cacheKey);
			if (obj != null) {
				return (Element) obj;
			}
		}
		if (transactionCode.charAt(0) != '$') {
			org.jdom.Element xmlElement = null;

			xmlElement = loadXmlElement("t" + transactionCode,
					this.interfaceFilePath);

			if (xmlElement == null)
				throw new TransformException(
						"SOPFactory.getSOPFormatterForRequest: can't get the xmlelement for the file "
								+ this.interfaceFilePath + "/" + "t"
								+ transactionCode);

			// The req element's name attribute names the body map file, which getSOPPacketTypeS
			// always parses in window mode ('W'); the same element is then passed to changeDict.
			org.jdom.Element req = xmlElement.getChild("req");
			String requestPacketName = req.getAttributeValue("name");
			SOPPacketTypeS sop = getSOPPacketTypeS(requestPacketName, req);
			List l = null;
			// Each constants child adds one name/value pair; if a name repeats, the later value
			// replaces the earlier one.
			org.jdom.Element constants = xmlElement.getChild("constants");
			if (constants != null) {
				l = constants.getChildren();
				Map m = new HashMap();
				for (Iterator i = l.iterator(); i.hasNext();) {
					org.jdom.Element e = (org.jdom.Element) i.next();
					m.put(e.getAttributeValue("name"), e
							.getAttributeValue("value"));
				}
				sop.setConstants(m);
			}
			formatCache.put(cacheKey, sop);
			return sop;
		} else {
			// For example, if "$A" maps to "1001,1002", the packet gets the request packets from
			// t1001.xml and t1002.xml in that order, each with its own constants.
			SOPPacketTypeSS sop = new SOPPacketTypeSS();
			String name = (String) mergedTrsProperties.get(transactionCode);
			if (name == null)
				throw new TransformException(
						"SOPFactory.getSOPFormatterForRequest: can't find subtransaction for transaction:"
								+ transactionCode);
			StringTokenizer st = new StringTokenizer(name, ",");
			while (st.hasMoreTokens()) {
				String subTrn = st.nextToken();
				org.jdom.Element xmlElement = null;

				xmlElement = loadXmlElement("t" + subTrn, this.interfaceFilePath);

				if (xmlElement == null)
					throw new TransformException(
							"SOPFactory.getSOPFormatterForRequest: can't get the xmlelement for the file "
									+ this.interfaceFilePath + "/" + "t"
									+ subTrn);

				org.jdom.Element req = xmlElement.getChild("req");
				String requestPacketName = req.getAttributeValue("name");
				SOPPacketTypeS packetS = getSOPPacketTypeS(requestPacketName,
						req);
				List l = null;
				org.jdom.Element constants = xmlElement.getChild("constants");
				if (constants != null) {
					l = constants.getChildren();
					Map m = new HashMap();
					for (Iterator i = l.iterator(); i.hasNext();) {
						org.jdom.Element e = (org.jdom.Element) i.next();
						m.put(e.getAttributeValue("name"), e
								.getAttributeValue("value"));
					}
					packetS.setConstants(m);
				}
				sop.addPacket(packetS);
			}
			formatCache.put(cacheKey, sop);
			return sop;
		}
	}

	/**
	 * for response
	 * 
	 * @param transactionCode
	 *            if transactionCode starts with '$', its sub transactions are
	 *            looked up in mergedTrsProperties and each response element is
	 *            registered under the value of its FDJIAOYM constant
	 */
	public Element getSOPFormatterForResponse(String transactionCode)
			throws TransformException {
		String cacheKey;
		Object obj;
		// for response
		{
			// Any object cached under an "@R" key is expected to be a SOPPacketTypeR, and the cast
			// relies on that.
			cacheKey = transactionCode + "@R";
			obj = formatCache.get(cacheKey);
			if (obj != null) {
				return (SOPPacketTypeR) obj;
			}
		}
		if (transactionCode.charAt(0) != '$') {
			org.jdom.Element xmlElement = null;

			xmlElement = loadXmlElement("t" + transactionCode,
					this.interfaceFilePath);

			if (xmlElement == null)
				throw new TransformException(
						"SOPFactory.getSOPFormatterForResponse: can't get the xmlelement for the file "
								+ this.interfaceFilePath + "/" + "t"
								+ transactionCode);

			org.jdom.Element res = xmlElement.getChild("res");
			String responsePacketName = res.getAttributeValue("name");
			// The res name attribute may list several map files separated by commas, with a
			// leading '*' marking a dynamic object (see getSOPPacketTypeR).
			SOPPacketTypeR sop = loadSOPPacketTypeR(responsePacketName, res);
			// The stored name is the full cache key including the "@R" suffix, for example
			// "1001@R".
			sop.setTransName(cacheKey);
			sop.setXmlElement(res);
			sop.setSOPFactory(this);
			formatCache.put(cacheKey, sop);
			return sop;
		} else {
			String name = (String) mergedTrsProperties.get(transactionCode);
			if (name == null)
				throw new TransformException(
						"SOPFactory.getSOPFormatterForRequest: can't find subtransaction for transaction:"
								+ transactionCode);
			// The empty type list gives a packet with heads but no body objects; the
			// sub-transactions' res elements are attached below instead.
			SOPPacketTypeR sop = loadSOPPacketTypeR("", null);
			sop.setXmlElement(null);
			sop.setTransName(cacheKey);
			StringTokenizer st = new StringTokenizer(name, ",");
			while (st.hasMoreTokens()) {
				String subTrn = st.nextToken();
				org.jdom.Element xmlElement = null;

				xmlElement = loadXmlElement("t" + subTrn, this.interfaceFilePath);

				if (xmlElement == null)
					throw new TransformException(
							"SOPFactory.getSOPFormatterForResponse: can't get the xmlelement for the file "
									+ this.interfaceFilePath + "/" + "t"
									+ subTrn);

				org.jdom.Element res = xmlElement.getChild("res");
				// A sub-transaction's res element is registered only if it has a constants child
				// holding an FDJIAOYM entry, keyed by that entry's value; sub-transactions without
				// one are skipped. The loop stops at the first FDJIAOYM entry.
				org.jdom.Element constants = xmlElement.getChild("constants");
				if (constants != null) {
					List tmpList = constants.getChildren();
					for (Iterator iterator = tmpList.iterator(); iterator
							.hasNext();) {
						org.jdom.Element e = (org.jdom.Element) iterator.next();
						String name2 = e.getAttributeValue("name");
						String value = e.getAttributeValue("value");
						if (name2.equals("FDJIAOYM")) {
							sop.addXmlElement(value, res);
							break;
						}
					}
				}
			}
			sop.setSOPFactory(this);
			formatCache.put(cacheKey, sop);
			return sop;
		}
	}

	/**
	 * reads the 4 byte transaction code that follows the system head and the
	 * common transaction head
	 */
	public String getTranCodeForRequestFromHost(byte[] array) {
		// The code begins right after the system head and common transaction head. For example,
		// with heads of 60 and 40 bytes it is read from bytes 100 to 103. Both head segments must
		// already be loaded.
		int len = systemHeadSegment.length() + cmtranHeadSegment.length();
		byte[] data = new byte[4];
		// Throws IndexOutOfBoundsException if the array holds fewer than len + 4 bytes. The bytes
		// are decoded with the platform default charset.
		System.arraycopy(array, len, data, 0, 4);
		String tranCode = new String(data);
		return tranCode;
	}

	/**
	 * for ERR000
	 * 
	 * @throws TransformException
	 */
	public SOPPacketTypeR getSOPERR000ForResponseToHost()
			throws TransformException {
		// This key is separate from the "@R" keys built from interface files, and the packet it
		// caches is separate from err000Object, which loadERR000 returns.
		String key = "HERR000" + "@R";
		SOPPacketTypeR sop = (SOPPacketTypeR) formatCache.get(key);
		if (sop != null) {
			return sop;
		}
		sop = getSOPPacketTypeR("ERR000");
		formatCache.put(key, sop);
		return sop;
	}

	/**
	 * get request and system head data structure for a transaction
	 */
	public SOPPacketTypeS getSOPPacketTypeS(String transType,
			org.jdom.Element xmlElement) throws TransformException {
		// Builds the default structure first, then lets the transaction's XML element adjust it
		// through changeDict.
		SOPPacketTypeS sop = getSOPPacketTypeS(transType);
		sop.changeDict(xmlElement);
		return sop;
	}

	/**
	 * get request and system head data structure for a transaction
	 */
	public SOPPacketTypeS getSOPPacketTypeS(String transType)
			throws TransformException {
		// The three head segments are the shared instances loaded at startup, passed by reference
		// into every packet, so changing one affects all packets. Only the body is read fresh from
		// mapFilePath/<transType>.
		SOPPacketTypeS data = new SOPPacketTypeS();
		Segment systemHead = getSystemHeadSegment();
		data.setSystemHead(systemHead);
		Segment cmtranHead = getCmtranHeadSegment();
		data.setPublicHead(cmtranHead);
		Segment requestHead = getTranHeadSegment();
		data.setTranHead(requestHead);
		Segment requestBody = loadSegment(transType, 'W');
		data.setData(requestBody);

		return data;
	}

	/**
	 * get response and system head data structure for a transaction
	 */
	private SOPPacketTypeR loadSOPPacketTypeR(String transType,
			org.jdom.Element xmlElement) throws TransformException {
		// Same two-step build as getSOPPacketTypeS: default structure first, then changeDict with
		// the given XML element, which the merged response path passes as null.
		SOPPacketTypeR sop = getSOPPacketTypeR(transType);
		sop.changeDict(xmlElement);
		return sop;
	}

	/**
	 * get response and system head data structure for a transaction
	 */
	public SOPPacketTypeR getSOPPacketTypeR(String transType)
			throws TransformException {
		SOPPacketTypeR data = new SOPPacketTypeR();
		Segment systemHead = getSystemHeadSegment();
		data.setSystemHead(systemHead);
		Segment addHead = getCmtranRcvHeadSegment();
		data.setTranHead(addHead);

		// Each comma-separated token names a map file loaded as one body object, in order. For
		// example, "HEAD,*DETAIL" adds HEAD, then DETAIL flagged as dynamic. An empty string adds
		// no objects.
		for (StringTokenizer st = new StringTokenizer(transType, ","); st
				.hasMoreTokens();) {
			String tok = st.nextToken();
			SOPObject obj;
			if (tok.charAt(0) == '*') {
				obj = loadSOPObject(tok.substring(1));
				obj.setDynamic(true);
			} else {
				obj = loadSOPObject(tok);
			}

			data.addObject(obj);
		}
		return data;
	}

	/**
	 * These getters only return fields set in afterPropertiesSet and return null before it runs.
	 */
	private Segment getSystemHeadSegment() throws TransformException {
		return systemHeadSegment;
	}

	private Segment getCmtranHeadSegment() throws TransformException {
		return cmtranHeadSegment;
	}

	private Segment getTranHeadSegment() throws TransformException {
		return tranHeadSegment;
	}

	private Segment getCmtranRcvHeadSegment() {
		return cmtranRcvHeadSegment;
	}

	public SOPObject loadERR000() {
		return err000Object;
	}

	/**
	 * Lets the finally blocks release the reader on both the success and failure paths without
	 * hiding the original exception.
	 */
	private void closeQuietly(BufferedReader in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			// ignore
		}
	}

	private Segment loadFixedLenSegment(String transType)
			throws TransformException {
		BufferedReader in = null;
		try {
			// Each line of the head file gives a field's name, length and type, separated by
			// spaces or tabs. For example, "TRCODE 4 C" gives a 4-character field of type 'C'.
			// Tokens after the type are ignored.
			String fname = mapFilePath + '/' + transType;
			InputStream is = this.getClass().getResourceAsStream(fname);
			in = new BufferedReader(new InputStreamReader(is));
			Segment segment = new Segment();
			String line = in.readLine();
			while (line != null) {
				int part = 0;
				FixedLenField field = new FixedLenField();
				StringTokenizer st = new StringTokenizer(line, " \t");
				// tokenizer to parse definition
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					if (part == 0) {
						field.setName(str);
					} else if (part == 1) {
						field.setLen(Integer.parseInt(str));
					} else if (part == 2) {
						field.setType(str.charAt(0));
						// type 'I' always has a length of 2
						if (field.getType() == 'I')
							field.setLen(2);
						break;
					}
					part++;
				}
				segment.addField(field);
				line = in.readLine();
			}
			in.close();
			return segment;
		} catch (Exception e) {
			// Any failure while opening, reading or parsing, including a length that is not a
			// number, is rethrown as a TransformException carrying the file name.
			throw new TransformException("SOP SOPFactory.loadHead error: "
					+ transType + e);
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * parse body to loop data structure description
	 */
	private Segment loadSegment(String transType, char wp) throws TransformException {
		BufferedReader in = null;
		try {
			String fname = mapFilePath + '/' + transType;
			InputStream is = this.getClass().getResourceAsStream(fname);
			in = new BufferedReader(new InputStreamReader(is));
			// The first line is only a header check; the fields start on the second line.
			String line = in.readLine();
			if (line == null) {
				throw new TransformException(
						"SOP SOPFactory.loadSegment error: empty content"
								+ transType);
			}
			// Both headers are accepted. The body is parsed in the caller's mode, so a printer form
			// reads the printer positions in columns 9 to 11.
			if (!line.startsWith("WINDOW") & !line.startsWith("PRINTER")) {
				throw new TransformException(
						"SOP SOPFactory.loadSegment error: invalid file header"
								+ transType + line);
			}
			// The mode comes from the caller, not from the header, unlike loadSOPObject.
			Segment segment = parseSegment(in, wp);
			in.close();
			return segment;
		} catch (Exception e) {
			throw new TransformException(
					"SOP SOPFactory.loadSegment error: " + transType + e);
		} finally {
			closeQuietly(in);
		}
	}

	private Segment parseSegment(BufferedReader in, char wp)
			throws TransformException {
		try {
			Segment segment = new Segment();
			String line = in.readLine();
			while (line != null) {
				// Blank lines are skipped and produce no field.
				if (line.trim().length() == 0) {
					line = in.readLine();
					continue;
				}
				int part = 0;
				StringTokenizer st = new StringTokenizer(line, " \t");
				Element element = null;
				// tokenizer to parse definition
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					if (part == 0) {
						// A FLD: line defines one field. In window mode the line is done after
						// name, length and type. In printer mode tokens 3 to 8 are skipped and
						// tokens 9, 10 and 11 set X, Y and mode. For example, "FLD:AMT 12 N" in
						// window mode gives field AMT of length 12 and type 'N'.
						if (str.startsWith("FLD:")) {
							if (wp == 'W') {
								element = new VariableField();
							} else {
								element = new PrinterVariableField();
							}
							((Field) element).setName(str.substring(4));
						} else if (str.startsWith("GRD:")) {
							// parse included form
							element = loadForm(str.substring(4), wp);
							// A GRD: line pulls in another map file as a nested form parsed in the
							// same mode, and the rest of the line is ignored. Forms may nest
							// further through their own GRD: lines.
							break;
						} else {
							throw new TransformException(
									"SOP SOPFactory.loadSegment error: invalid prefix"
											+ line);
						}
					} else if (part == 1) {
						((Field) element).setLen(Integer.parseInt(str));
					} else if (part == 2) {
						((Field) element).setType(str.charAt(0));
						// type 'I' always has a length of 2
						if (((Field) element).getType() == 'I')
							((Field) element).setLen(2);
						if (wp == 'W')
							break;
					} else if (part == 9) {
						((PrinterVariableField) element).setX(Integer
								.parseInt(str));
					} else if (part == 10) {
						((PrinterVariableField) element).setY(Integer
								.parseInt(str));
					} else if (part == 11) {
						((PrinterVariableField) element).setMode(Integer
								.parseInt(str));
					}
					// Tokens are counted by position, so every line must keep its columns in the
					// same order.
					part++;
				}
				segment.addField(element);
				line = in.readLine();
			}
			return segment;
		} catch (Exception e) {
			throw new TransformException(
					"SOP SOPFactory.loadSegment error: " + e);
		}
	}

	/**
	 * load included form
	 */
	private SOPForm loadForm(String transType, char wp)
			throws TransformException {
		try {

			SOPForm formObject = null;
			// The form class follows the mode, so printer forms carry printer fields.
			if (wp == 'W') {
				formObject = new SOPForm();
			} else {
				formObject = new SOPPrinterForm();
			}
			formObject.setName(transType);
			formObject.setSegment(loadSegment(transType, wp));
			return formObject;
		} catch (Exception e) {
			throw new TransformException(
					"SOP SOPFactory.loadForm error: " + transType + e);
		}
	}

	/**
	 * load by trans code
	 */
	public SOPObject loadSOPObjectFromCache(String transType, String flag)
			throws TransformException {

		// The flag keeps the same map file apart under different uses. For example, flag "P" and
		// type "X01" give key "PX01".
		SOPObject cached = (SOPObject) formatCache.get(flag + transType);
		if (cached != null) {
			return cached;
		}
		SOPObject sop = loadSOPObject(transType);
		formatCache.put(flag + transType, sop);
		return sop;
	}

	/**
	 * load by trans code
	 */
	public SOPObject loadSOPObject(String transType) throws TransformException {
		BufferedReader in = null;
		try {
			String fname = mapFilePath + '/' + transType;
			InputStream is = this.getClass().getResourceAsStream(fname);
			in = new BufferedReader(new InputStreamReader(is));
			String line = in.readLine();
			// An empty map file gives null instead of an exception.
			if (line == null) {
				return null;
			}

			SOPObject object = null;
			char wp;
			// Here the header line decides the object kind and the parse mode for the whole file.
			if (line.startsWith("WINDOW")) {
				wp = 'W';
				object = new SOPWindowObject();
			} else if (line.startsWith("PRINTER")) {
				wp = 'P';
				object = new SOPPrinterObject();
			} else {
				throw new TransformException(
						"SOP SOPFactory.loadSOPObject error: invalid format"
								+ transType);
			}
			Segment segment = parseSegment(in, wp);
			object.setSegment(segment);
			object.setName(transType);
			return object;
		} catch (Exception e) {
			throw new TransformException(
					"SOP SOPFactory.loadSOPObject error: " + transType + e);
		} finally {
			closeQuietly(in);
		}
	}

	private org.jdom.Element loadXmlElement(String fileName, String filePre) {
		SAXBuilder builder = new SAXBuilder();
		// DTD validation is off, so the interface files are only checked for being well-formed.
		builder.setValidation(false);
		Document doc = null;
		fileName = filePre + '/' + fileName + ".xml";
		try {
			// The file is resolved on the classpath as filePre/fileName.xml, for example
			// /interface/t1001.xml.
			doc = builder.build(this.getClass().getResource(fileName).toString());
			return doc.getRootElement();
		} catch (JDOMException e) {
			System.err.println("load XML failed:" + fileName);
			e.printStackTrace();
			// Only JDOMException is turned into null here; callers then raise a TransformException
			// that names the file.
			return null;
		}
	}

	public void setMapFilePath(String mapFilePath) {
		this.mapFilePath = mapFilePath;
	}

	public void afterPropertiesSet() throws Exception {
		try {
			// Runs after the setters, so the map and interface paths are final by now. Each head
			// is loaded from its fixed-length .cfg file, then adjusted by the XML file of the same
			// name.
			this.err000Object = loadSOPObject("ERR000");
			systemHeadSegment = loadFixedLenSegment("system_head.cfg");
			org.jdom.Element systemHeaddict = loadXmlElement("system_head",
					this.interfaceFilePath);
			systemHeadSegment.changeDict(systemHeaddict);

			cmtranHeadSegment = loadFixedLenSegment("cmtran_head.cfg");
			org.jdom.Element cmTranHeaddict = loadXmlElement("cmtran_head",
					this.interfaceFilePath);
			cmtranHeadSegment.changeDict(cmTranHeaddict);

			tranHeadSegment = loadFixedLenSegment("tran_head.cfg");
			org.jdom.Element tranHeaddict = loadXmlElement("tran_head",
					this.interfaceFilePath);
			tranHeadSegment.changeDict(tranHeaddict);

			// The receive head gets no XML adjustment, unlike the other three heads.
			cmtranRcvHeadSegment = loadFixedLenSegment("cmtran_rcv_head.cfg");

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void setMergedTrsProperties(Properties mergedTrsProperties) {
		this.mergedTrsProperties = mergedTrsProperties;
	}

	public Transformer getTransformer(String type) {
		// Each type string maps to one shared transformer instance. Any other type gives null,
		// which callers must handle.
		if (type.equals("request") || type.equals("OutboundPacket"))
			return requestTransformer;
		else if (type.equals("response") || type.equals("OutboundPacketRes"))
			return responseTransformer;
		else if (type.equals("error"))
			return errorTransformer;
		else
			return null;
	}

	/**
	 * Changes the context key read by all three transformers from then on, including calls that
	 * are already running.
	 */
	public void setTransName(String key) {
		transNameKey = key;
	}

	public String getTransName() {
		return transNameKey;
	}

	public void setInterfaceFilePath(String interfaceFilePath) {
		this.interfaceFilePath = interfaceFilePath;
	}

}
