/*
 * A segment that runs its children in order over one map. format writes each child's bytes to a
 * single stream, and parse reads each child from a single stream, merging results into an
 * insertion-ordered map. Include children run only when their OGNL condition holds against the
 * current map, and the element they resolve is chosen from that map. An included ObjectTransformer
 * replaces the map for later children instead of touching the stream.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.transform.object.ObjectTransformer;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;
import com.melvitix.pe.util.config.Include;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 虚拟段: 依次用子元素(含按条件引入的元素)格式化或解析数据.
 *
 */
public class VirtualSegment extends TransformerListNode implements
		ElementFactoryAware, Format2Stream {

	private ElementFactory elementFactory;

	public Object format(Object pojo, Map ctx) throws TransformException {

		ByteArrayOutputStream str = new ByteArrayOutputStream();
		this.format(str, pojo, ctx);

		return str.toByteArray();
	}

	public void format(OutputStream stream, Object pojo, Map value)
			throws TransformException {

		// Null input is formatted as an empty map; any other non-Map input is rejected.
		if (!(pojo instanceof Map)) {
			if (pojo != null)
				throw new TransformException(this.getClass().getName() +
						".format error: invalid input data:" + pojo +
						"for Element:" + this.getName());
			else
				pojo = new HashMap(0);
		}

		for (Object obj : getChildren()) {
			Element _element = (Element) obj;

			try {
				// Child elements get the segment's own map as context, while included transformers
				// get the outer value map.
				if (_element instanceof Format2Stream) {

					((Format2Stream) _element).format(stream, pojo,
							(Map) pojo);
				} else if (_element instanceof TransformerElement) {
					stream
							.write((byte[]) ((TransformerElement) _element)
									.format(pojo, (Map) pojo));
				} else if (_element instanceof Include) {
					// A null condition always includes; otherwise the OGNL result must be a
					// Boolean.
					String cond = ((Include) _element).getCondition();
					if (cond == null
							|| (Boolean) new OgnlExpr()
									.getValue(cond, null, (Map) pojo)) {
						Transformer transformer = (Transformer) ((Include) _element)
								.getElement("f", (Map) pojo);
						// An included ObjectTransformer returns a replacement map that later
						// children read from.
						if (transformer instanceof ObjectTransformer) {
							pojo = transformer.format(pojo, value);
						} else {
							stream
									.write((byte[]) transformer.format(pojo,
											value));
						}
					}
				}

			} catch (Exception e) {
				throw new TransformException(this.getClass().getName()
						+ ".format error: " + _element.getName(), e);
			}
		}

	}

	public Object parse(Object input, Map value) throws TransformException {

		InputStream in = null;
		// Any input that is neither an InputStream nor a byte[] fails the cast.
		if (input instanceof InputStream)
			in = (InputStream) input;
		else
			in = new ByteArrayInputStream((byte[]) input);

		// Children read one after another from the same stream, so child order must match field
		// order on the wire.
		HashMap pojo = new LinkedHashMap();
		for (Object obj : getChildren()) {
			Element _element = (Element) obj;
			if (_element instanceof Include) {
				Include incl = (Include) _element;
				String cond = incl.getCondition();
				// The condition sees only fields parsed so far.
				if (cond == null
						|| (Boolean) new OgnlExpr().getValue(cond, null, pojo)) {
					// Key and prefix values come from parsed fields first, then the outer value
					// map, and must be Strings.
					Map param = new HashMap(3);
					if (incl.getKeyName() != null) {
						String v = (String) pojo.get(incl.getKeyName());
						if (v == null && value != null)
							v = (String) value.get(incl.getKeyName());

						param.put(incl.getKeyName(), v);

					}
					if (incl.getPrefixName() != null) {
						String v = (String) pojo.get(incl.getPrefixName());
						if (v == null && value != null)
							v = (String) value.get(incl.getPrefixName());
						param.put(incl.getPrefixName(), v);
					}

					TransformerElement transformer = (TransformerElement) ((Include) _element)
							.getElement("p", param);
					// An included ObjectTransformer reshapes the parsed map instead of reading the
					// stream.
					if (transformer instanceof ObjectTransformer)
						pojo = (HashMap) transformer
								.parse(pojo, value);
					else
						pojo.putAll((Map) transformer
								.parse(in, value));
				}
			} else
				pojo
						.putAll(((Map) ((TransformerElement) _element).parse(in,
										value == null ? (Map) pojo : value)));
		}
		return pojo;
	}

	public void setElementFactory(ElementFactory elementFactory) {

		this.elementFactory = elementFactory;
	}

}
