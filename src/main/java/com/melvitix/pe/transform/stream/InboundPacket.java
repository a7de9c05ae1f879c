/*
 * Builds a packet as a header segment followed by a body whose transformer the Include picks from
 * the current map's values. format runs the optional format transformer first, then encodes the
 * body. It records the body's byte length in the map so the header can carry it, and finally
 * writes the header followed by the body. parse reverses this: it reads the header into a Map,
 * uses the header to pick and drive the body transformer, and merges both maps. The optional parse
 * transformer then runs on the merged result.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.object.ObjectTransformer;
import com.melvitix.pe.util.config.Include;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

public class InboundPacket extends TransformerElement {
	private Segment segment;
	private String bodyLengthName;
	private String formatPrefix = "format";
	private String parsePrefix = "parse";
	private Include include;
	/**
	 * Used only on the way out, to reshape the caller's object into the Map that the body and
	 * header read.
	 */
	private ObjectTransformer formatTransformer;
	private ObjectTransformer parseTransformer;

	public Object format(Object in, Map context) throws TransformException {
		if (formatTransformer != null) {
			in = formatTransformer.format(in, context);
		}
		// The input must be a Map by this point. It is used both to pick the body transformer and,
		// below, to receive the body length.
		Transformer transformer=(Transformer)include.getElement(getFormatPrefix(), (Map) in);
		byte[] body = (byte[]) transformer.format(in, context);
		((Map) in).put(getNameOfBodyLength(), new Integer(body.length));
		byte[] header = (byte[]) segment.format(in, context);

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(header);
			out.write(body);
			return out.toByteArray();
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: "+this.getName(), e);
		}
	}

	public Object parse(Object in, Map context) throws TransformException {
		InputStream is = (InputStream) in;
		Map header = (Map) segment.parse(is, context);
		Transformer transformer=(Transformer)include.getElement(getParsePrefix(), header);
		// The body is parsed with the header map as its context, not the caller's context.
		Map body = (Map) transformer.parse(is, header);
		// Header values overwrite any body entry that has the same key.
		body.putAll(header);
		if (parseTransformer != null) {
			body = (Map) parseTransformer.parse(body, context);
		}
		return body;
	}

	/**
	 * An ObjectTransformer named "format" or "parse" (in any case) fills only that slot. Any other
	 * name installs the same transformer for both directions.
	 */
	public void addChild(Object o) {
		if (o instanceof Segment) {
			this.segment = (Segment) o;
		} else if (o instanceof Include) {
			this.include = (Include) o;
		} else if (o instanceof ObjectTransformer) {
			String n = ((ObjectTransformer) o).getName();
			if (n.compareToIgnoreCase("format") == 0) {
				formatTransformer = (ObjectTransformer) o;
			} else if (n.compareToIgnoreCase("parse") == 0) {
				parseTransformer = (ObjectTransformer) o;
			} else {
				formatTransformer = (ObjectTransformer) o;
				parseTransformer = (ObjectTransformer) o;
			}
		}
	}

	/**
	 * Only the header segment is reported. The include and the transformers are not returned.
	 */
	public Object[] getChildren() {
		return new Object[] { segment };
	}

	public String getNameOfBodyLength() {
		return bodyLengthName;
	}

	public void setNameOfBodyLength(String name) {
		this.bodyLengthName = name;
	}

	public String getFormatPrefix() {
		return formatPrefix;
	}

	public String getParsePrefix() {
		return parsePrefix;
	}

	public void setFormatPrefix(String formatPrefix) {
		this.formatPrefix = formatPrefix;
	}

	public void setParsePrefix(String parsePrefix) {
		this.parsePrefix = parsePrefix;
	}

}
