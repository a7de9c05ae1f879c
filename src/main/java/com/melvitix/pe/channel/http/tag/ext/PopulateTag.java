package com.melvitix.pe.channel.http.tag.ext;

import com.melvitix.pe.validation.FieldList;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Populates the HTML controls in the tag body with values from a model, an optional source and style rules.
 * Nested tags mark their output with START/END so the enclosing tag leaves it untouched.
 */
public final class PopulateTag extends BaseBodyTag {

	private static final Logger fLogger = LoggerFactory.getLogger(PopulateTag.class);

	/**
	 * Nested tags wrap their output in START and END so the enclosing tag copies it verbatim
	 * instead of populating it a second time.
	 */
	private static final String START = "__^_^__";
	private static final String END = "__$_$__";

	/** Suffix used to find 'Source' Map for in-line lists. */
	public static final String SOURCE_SUFFIX = "_Source";

	/** Optional key to use when looking for the 'Object' to be used in populating fields.*/
	private String fModelKey;

	/**  Optional key to use when looking for the 'Source' map to be used in populating in-line lists. */
	private String fSourceKey;

	private String fIndexKey;

	/**
	 *  Optional, field format support.
	 */
	private Formater formater;

	/** Optional, validation style rule code */
	private String fStyleTx;

	/** Mirrors the existence of {@link #fModelKey}. */
	private Object model;

	/** Mirrors the existence of {@link #fSourceKey}. */
	private Object source;

	private Map<String, Object> styles;

	/**
	 * Set the key used to find the Object used to populate HTML controls. Typically the Object is a JavaBean, or a Map. The given
	 * value should be a valid <em>attribute name</em>. Only one such
	 * named attribute is searched for; class attributes are not searched.
	 *
	 * <p>Alternately, this method allows to find only the <em>properties</em>
	 * of a given JavaBean, by default.
	 *
	 * @param aModelKey The name of the attribute which will contain the Object used to populate HTML controls.
	 * For a JavaBean, it's assumed that this object may also contain getter methods for fields such as <em><name>Source()</em> used to
	 * provide an in-line list such as in a 'select' control.
	 */
	public void setUsing(String aModelKey) {
		fModelKey = aModelKey;
	}

	/**
	 * Set the key used to find the Map<Object, String> used to create a set of rows in a type of loop.
	 * Each row is determined by the source. to distinguish difference of sources, use the <i>aSourceKey_Index</i> value in field of model.
	 *
	 * @param aSourceKey The name of the attribute which will contain the Map<Object, String> object.
	 * For a JavaBean, it's assumed that this object may also contain getter methods for fields such as <em>aSourceKey</em> used to
	 * provide an in-line list such as in a 'select' control.
	 */
	public void setSource(String aSourceKey) {
		fSourceKey = aSourceKey;
	}

	/**
	 * Set the key to find the partition field that distinct the source, means each source represent a row. create a row based on
	 * the source.
	 *
	 * @param aIndexKey The name of the attribute which will contain the field value.
	 */
	public void setIndex(String aIndexKey) {
		this.fIndexKey = aIndexKey;
	}

	/**
	 * Set the transaction code which to retrieve style rules.
	 *
	 * @param transCode
	 */
	public void setStyleTx(String transCode) {
		fStyleTx = transCode;
	}

	// ~ Tag behavior ====

	@Override
	protected void crossCheckAttributes() {}

	@SuppressWarnings("unchecked")
	@Override
	protected void performTag() throws JspException, IOException {
		long start = System.currentTimeMillis();

		PopulateTag parent = (PopulateTag)findAncestorWithClass(this, PopulateTag.class);

		Object model = null;
		if (fModelKey == null) {
			// Without a using key, a top-level tag resolves names against the JSP context itself,
			// and a nested tag reuses its parent's current model.
			model = (parent == null ? getJspContext() : parent.model);
		}
		else {
			// A nested tag resolves its key relative to the parent's current row, not the page
			// scopes.
			model = (parent == null) ?
					getJspContext().findAttribute(fModelKey) : getValue(parent.model, fModelKey);
		}
		// An empty list is treated as no model, so the body is written without row iteration.
		if(model instanceof List && ((List<Object>)model).isEmpty()) {
			model = null;
		}

		Object src = null;
		if (fSourceKey == null) {
			src = (parent != null && parent.source != null) ?
							 getValue(parent.source, fModelKey) : null;
		}
		else {
			src = (parent != null && parent.source != null) ?
					getValue(parent.source, fSourceKey) : getJspContext().findAttribute(fSourceKey);
		}
		if(src instanceof List && ((List<Object>)src).isEmpty()) {
			src = null;
		}

		Map<String, Object> styleMap = null;
		if (fStyleTx == null) {
			// Once the parent has styles, the nested tag takes the entry under its own using key,
			// even when it has its own styleTx.
			styleMap = (parent != null && parent.styles != null) ?
					getStyleMap(parent.styles, fModelKey) : null;
		}
		else {
			styleMap = (parent != null && parent.styles != null)
							 ? getStyleMap(parent.styles, fModelKey) :
							 ((Map<String, Object>) BeanFinder.getFields(getRequest(), fStyleTx));
		}
		styles = styleMap;

		// A source list drives the rows. Each source item is paired with the model row whose index
		// field equals the item's index.
		if (src != null && src instanceof List) {
			if(fIndexKey == null) {
				throw new JspException("source list need 'index' defined");
			}
			for(Object s : (List<Object>)src) {
				// These are kept in fields because getEmittedText reads them and nested tags read
				// parent.model and parent.source.
				this.source = s;
				Object i = getValue(s, fIndexKey);
				if(i == null) {
					throw new JspException("no index field(" + fIndexKey + ") found in source list item");
				}
				// Without a using key there is no model list to match, so each source row is
				// emitted with only the source.
				this.model = (model == getJspContext()) ? null : findModel(model, i);
				performTag0(parent != null);
			}
			return;
		}
		else if (model != null && model instanceof List) {
			for(Object m : (List<Object>)model) {
				this.source = src;
				this.model = m;
				performTag0(parent != null);
			}
			return;
		}
		else {
			this.source = src;
			this.model = model;
			performTag0(parent != null);
		}

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("populate spent: " + (System.currentTimeMillis() - start) + " ms.");
		}
	}

	@SuppressWarnings("unchecked")
	private Object findModel(Object m, Object i)  throws JspException {
		if(m == null) {
			return null;
		}
		if(m instanceof List) {
			List<Object> mm = (List<Object>)m;
			if(mm.isEmpty()) {
				return null;
			}
			for(Object r : mm) {
				Object im = getValue(r, fIndexKey);
				if(im == null) {
					throw new JspException("no index field(" + fIndexKey + ") found in model list item");
				}
				// The first model row with an equal index wins. No match gives null, and that row
				// is emitted with only the source.
				if(i.equals(im)) {
					return r;
				}
			}
			return null;
		}

		// A non-null model that is not a List cannot be matched to source rows.
		throw new JspException("require model is List");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getStyleMap(Map<String, Object> styles, String key) throws JspException {
		Object styleObj = styles.get(key);
		Map<String, Object> styleMap = null;
		if(styleObj != null) {
			if (styleObj instanceof FieldList) {
				styleMap = ((FieldList) styleObj).getFields();
			} else if (styleObj instanceof Map) {
				styleMap = (Map<String, Object>) styleObj;
			} else {
				throw new JspException("required style should be Map or FieldList: " + styleObj.getClass().getName());
			}
		}
		return styleMap;
	}

	/**
	 * Writes the populated body; fragments already emitted by nested tags are copied unchanged.
	 */
	private void performTag0(boolean parent) throws JspException, IOException {
		String body = this.getBody();
		int bodyLen = body.length();
		int startLen = START.length();
		int endLen = END.length();
		String emittedBody = null;

		// For a body "a" START "x" END "b", the output is getEmittedText("a") + "x" +
		// getEmittedText("b").
		int start = body.indexOf(START);
		if(start != -1) {
			StringBuffer buf = new StringBuffer(512);
			String fragment = body.substring(0, start);
			buf.append(getEmittedText(fragment));

			while(start < bodyLen) {
				int end = body.indexOf(END, start);
				if(end == -1) {
					throw new JspException("nested populate fragment no END(" + END + ") match START(" + START + ")");
				}
				fragment = body.substring(start + startLen, end);
				buf.append(fragment);

				// The next START is searched from END onward, so the markers must alternate
				// without nesting.
				start = body.indexOf(START, end);
				if(start == -1) {
					start = bodyLen;
				}
				fragment = body.substring(end + endLen, start);
				buf.append(getEmittedText(fragment));
			}

			emittedBody = buf.toString();
		}
		else {
			emittedBody = getEmittedText(body);
		}

		Writer w = getJspContext().getOut();
		// Only the outermost tag writes plain text. Nested tags keep the markers for their parent
		// to strip.
		if(!parent) {
			w.write(emittedBody);
		}
		else {
			w.write(START);
			w.write(emittedBody);
			w.write(END);
		}
	}

	@Override
	protected String getEmittedText(String aOriginalBody) throws JspException {
		// Blank text, or having no model, source or styles, leaves the body untouched without
		// scanning it.
		if(aOriginalBody.trim().length() == 0 ||
		   (model == null && source == null && styles == null)) {
			return aOriginalBody;
		}
		PopulateHelper populator = new PopulateHelper(getPageContext(), aOriginalBody, model, source, fIndexKey, formater, styles);
		return populator.getEditedBody();
	}

	private Object getValue(Object t, String name) {
		return ELUtils.get(name, t, getJspContext());
	}

}
