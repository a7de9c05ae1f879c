package com.melvitix.pe.channel.http.tag.ext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Rewrites the HTML controls found in one tag body. The per-control fields below are overwritten
 * for each matched control, so one instance serves a single body and a single thread.
 */
final class PopulateHelper {

	private static final Logger fLogger = LoggerFactory.getLogger(PopulateHelper.class);

	/** Keep strong ref to the model object in one Tag invocation since we make multiple calls to edit the body. */
	private final Object fModel;

	/** Read-only, no setter. */
	private final Object fSource;

	private final String fIndexKey;

	/** The original body content of our tag. Includes the embedded HTML controls to be edited. */
	private final String fOriginalBody;

	private final PageContext pageContext;

	/**
	 * Will be populated in method {@link #getReplacement(Matcher, Object, Object)}.
	 */
	private String fControl;
	/**
	 * Will be populated in method {@link #getReplacement(Matcher, Object, Object)}.
	 */
	private String fControlFlavor;
	/**
	 * Will be populated in method {@link #getReplacement(Matcher, Object, Object)}.
	 */
	private String fNameAttr;
	/**
	 * Will be populated in method {@link #getReplacement(Matcher, Object, Object)}.
	 */
	private String fTypeAttr;

	/**
	 * Pertinent attributes are immutable once the tag is initialized.
	 * @param model used only if downcasts to a class which contains all of the referenced attributes.
	 */
	PopulateHelper(PageContext aContext, String aOriginalBody, Object model, Object src,
			String aIndexKey, Formater formater, Map<String, Object> styles) {
		pageContext = aContext;
		fOriginalBody = aOriginalBody;
		fModel = model;
		fSource = src;
		fIndexKey = aIndexKey;
		this.formater = formater;
		this.styles = styles;
	}

	/**
	 * Returns the edited body of the tag.
	 *
	 * Note that when editing the body, the successive calls to {@link #getReplacement} expect some state to be set by a
	 * prior call. Hence the state set in {@link #getReplacement} is <em>per get call, different for each
	 * matching control within a body</em>. As such, this object is created for the scope of a single invocation with a
	 * Populate tag, for a single incoming body to be transformed.
	 */
	public String getEditedBody() throws JspException {
		StringBuffer result = new StringBuffer();
		Matcher control = Regex.CONTROL_PATTERN.matcher(fOriginalBody);
		while (control.find()) {
			// appendReplacement treats '$' and '\' in the replacement as group references and
			// escapes, which is why edited controls come back through EscapeChars.forRegex.
			control.appendReplacement(result, getReplacement(control, fModel, fSource));
		}
		control.appendTail(result);
		return result.toString();
	}

	// PRIVATE //


	private final Formater formater;

	private final Map<String, Object> styles;

	/**
	 * Edits the state of HTML control tags. If the controls is not a supported type ({@link Regex#SUPPORTED_TYPE_PATTERN}),
	 *  then no edit is performed. Any hidden text fields having a null <code>name</code> attr are not supported, since
	 * they have no identifying name.
	 *
	 * If not found in the body, then the named field is looked for as an attribute of <em>just one of</em> each of the
	 * two objects.
	 *
	 * @param aMatchForControl Regular expression matched for one HTML control within our body. The original unedited
	 * form of that HTML control.
	 * @param data Object, used to populate form fields.
	 * @param src Object, used as a source of data (such as values and labels) for in-line lists.
	 */
	String getReplacement(Matcher aMatchForControl, Object data, Object src) throws JspException {
		fControl = aMatchForControl.group(0);
		Matcher matchForFlavor = Regex.FLAVOR_PATTERN.matcher(fControl);
		if (!matchForFlavor.find()) {
			throw new JspException("No flavor found for supported control.");
		}
		fControlFlavor = matchForFlavor.group(1);
		if (fLogger.isTraceEnabled()) {
			fLogger.trace("Flavor of supported control: " + fControlFlavor);
		}
		// Cleared so that values from the previous control cannot leak into this one;
		// isSupportedControl sets them again.
		fNameAttr = null;
		fTypeAttr = null;
		// isSupportedControl must run first because getEditedControl relies on the fNameAttr and
		// fTypeAttr it sets.
		return isSupportedControl() ? EscapeChars.forRegex(getEditedControl(data, src)) : EscapeChars.forRegex(fControl);
	}

	/**
	 * If a <code>fieldName</code> is found as the <code>name</code> attribute of the control, and the field type is
	 * supported, then return true.
	 */
	private boolean isSupportedControl() throws JspException {
		String name = null;
		Matcher matcher = Regex.NAME_PATTERN.matcher(fControl);
		if (matcher.find()) {
			name = Regex.removeQuotes(matcher.group(1));
		}
		// A control with no name, or a blank one, has nothing to look up and is returned
		// unchanged.
		if (name == null || name.trim().length() == 0) {
			return false;
		}

		fNameAttr = name.trim();
		boolean result = true;

		if (fControlFlavor.equalsIgnoreCase("input")) {
			//一律处理为文本域
			fTypeAttr = Regex.getCompulsoryAttrValue(Regex.TYPE_PATTERN, fControl, true);
			// An input with no type attribute is handled as "text", which is the HTML default.
			if (fTypeAttr == null) {
				fTypeAttr = "text";
			}
			if(fLogger.isTraceEnabled()) {
				fLogger.trace("Type attr: " + fTypeAttr);
			}
			// Unsupported input types, checked against SUPPORTED_TYPE_PATTERN, are left unedited.
			result = Regex.matches(Regex.SUPPORTED_TYPE_PATTERN, fTypeAttr);
		}
		return result;
	}

	/**
	 * Edit the control with values found in the model Maps. The control flavor and type is already known to be
	 * supported.
	 *
	 * If not found in the body, then the named field is looked for as an attribute of <em>just one of</em> each of the
	 * two objects.
	 */
	private String getEditedControl(Object data, Object src) throws JspException {
		// With no model, property lookups fall back to the source object.
		Object dat = data;
		if (dat == null) {
			dat = src;
		}
		
		String result = null;
		if (dat != null) {
			// A control named "#" takes its value from the index field. It is checked only when
			// both model and source are present, for example when a source row has a matching
			// model row.
			if (fNameAttr.equals("#")) {
				if (fIndexKey == null) {
					throw new JspException("'#' is special for list, required index defined");
				}
				return editIndexField(getPropertyValue(dat, fIndexKey),
						data != null && src != null);
			}
			if (fControlFlavor.equalsIgnoreCase("input")) {
				if (fTypeAttr.equalsIgnoreCase("radio")) {
					if (fLogger.isTraceEnabled()) {
						fLogger.trace("Editing 'checked' attr for radio field");
					}
					result = editRadioOrCheck(getPropertyValue(dat, fNameAttr), null);
				}
				else if (fTypeAttr.equalsIgnoreCase("checkbox")) {
					if (fLogger.isTraceEnabled()) {
						fLogger.trace("Editing 'checked' attr for checkbox field");
					}
					result = editRadioOrCheck(getPropertyValues(dat, fNameAttr), getPropertySourceValues(src, fNameAttr));
				}
				else {
					if (fLogger.isTraceEnabled()) {
						fLogger.trace("Editing 'value' attr for text, password, or hidden field");
					}
					result = editTextBox(EscapeChars.forHTML(getPropertyValue(dat, fNameAttr)));
				}
			}
			else if (fControlFlavor.equalsIgnoreCase("select")) {
				if (fLogger.isTraceEnabled()) {
					fLogger.trace("Editing 'selected' attr for option fields");
				}
				result = editOption(getPropertyValues(dat, fNameAttr), getPropertySourceValues(src, fNameAttr));
			}
			else if (fControlFlavor.equalsIgnoreCase("textarea")) {
				if (fLogger.isTraceEnabled()) {
					fLogger.trace("Editing tag body for textarea field");
				}
				result = editTextArea(EscapeChars.forHTML(getPropertyValue(dat, fNameAttr)));
			}
			else {
				throw new AssertionError("Unexpected control flavor: " + fControlFlavor);
			}
		}
		// The style step still runs when neither model nor source exists, or when a textarea edit
		// yields null. In those cases it works on the unedited control.
		result = addStyle(result == null ? fControl : result);
		if (fLogger.isTraceEnabled()) {
			fLogger.trace("Edited control: '" + result + "'");
		}
		return result;
	}


	/**
	 * Add client-side validation style Json as jVal attribute base on style rule Map in currently processing
	 *
	 * @param ctrl the html control processing
	 */
	private String addStyle(String ctrl) throws JspException {
		//best effort process
		if (styles == null) {
			return ctrl;
		}
		Matcher matcher = Regex.JVAL_PATTERN.matcher(ctrl);
		// A jVal the author already wrote in the markup takes precedence and is never replaced.
		if (matcher.find()) {
			return ctrl;
		}

		String style = (String) styles.get(fNameAttr);
		if (style == null || (style = style.trim()).length() == 0) {
			return ctrl;
		}

		try {
			String json = BeanFinder.getStyleJson(pageContext, style);
			if (json == null) {
				return ctrl;
			}

			String title = BeanFinder.getMessage(pageContext, fNameAttr, null);

			Matcher matchForValue = Regex.ALT_PATTERN.matcher(ctrl);
			// An alt attribute is added only when absent. Its text is the message looked up by the
			// field name.
			if (!matchForValue.find()) {//no exist, add
				String target = EscapeChars.forRegex(Regex.cat(" alt=\"", title, "\""));
				ctrl = Regex.addAttribute(target, ctrl);
			}

			return Regex.appendAttribute(
							Regex.cat("jVal='{valid:", json, "}'"), ctrl);
		}
		catch (IOException e) {
			throw new JspException(e);
		}
	}

	/**
	 * Add or update the value attribute for text controls.
	 * @param aPrepopValue String
	 */
	private String editTextBox(String aPrepopValue) {
		String result = null;
		// This is escaped for regex because it is used as a replaceAll replacement, where '$'
		// would otherwise be read as a group reference.
		String target = EscapeChars.forRegex(Regex.cat(" value=\"", aPrepopValue, "\""));
		Matcher matchForValue = Regex.VALUE_PATTERN.matcher(fControl);
		if (matchForValue.find()) {
			if (fLogger.isTraceEnabled()) {
				fLogger.trace("Replacing value attribute using target : '" + target + "'");
			}
			result = matchForValue.replaceAll(target);
		}
		else {
			result = Regex.addAttribute(target, fControl);
		}
		return result;
	}

	private String editRadioOrCheck(Object aPrepopValue, Map<Object, String> src) throws JspException {
		String result = fControl;
		String fValueAttr = Regex.getCompulsoryAttrValue(Regex.VALUE_PATTERN, result, true);

		Map<Object, String> values = src;

		boolean loop = false;
		// A checkbox without a value attribute is expanded into one copy per source entry, each
		// followed by its HTML-escaped label. Entries whose formatted key is empty are dropped.
		if (fValueAttr == null) {
			if (values != null && values.size() > 0) {
				StringBuffer buf = new StringBuffer();
				for (Map.Entry<Object, String> e : values.entrySet()) {
					String key = format(e.getKey());
					if (key.length() == 0) {
						continue;
					}
					buf.append(Regex.addAttribute(EscapeChars.forRegex(Regex.cat(" value=\"", EscapeChars.forHTML(key), "\"")), result));
					buf.append(EscapeChars.forHTML(e.getValue()));
				}
				result = buf.toString();
				// Each generated copy is checked separately below.
				loop = true;
			}
		}

		if (!loop) {
			result = editRadioOrCheck(fValueAttr, aPrepopValue, result);
		} else {
			Matcher matchForOption = Regex.INPUT_PATTERN.matcher(result);
			while (matchForOption.find()) {
				String input = matchForOption.group(0);
				fValueAttr = Regex.getCompulsoryAttrValue(Regex.VALUE_PATTERN, input, true);
				// String.replace swaps every identical occurrence. The copies differ only by
				// value, so each one is edited once.
				result = result.replace(input, editRadioOrCheck(fValueAttr, aPrepopValue, input));
			}
		}

		return result;
	}

	private String editIndexField(Object aPrepopValue, boolean checked) {
		String result = fControl;
		Matcher valueMatcher = Regex.VALUE_PATTERN.matcher(result);
		if (!valueMatcher.find()) {
			result = Regex.addAttribute(EscapeChars.forRegex(Regex.cat(" value=\"", EscapeChars.forHTML(format(aPrepopValue)), "\"")), result);
		} else {
			result = valueMatcher.replaceAll(EscapeChars.forRegex(Regex.cat(" value=\"", EscapeChars.forHTML(format(aPrepopValue)), "\"")));
		}

		Matcher matchForChecked = Regex.CHECKED_PATTERN.matcher(result);
		if (checked) {
			if (!matchForChecked.find()) {//no exist, add
				result = Regex.addAttribute(" checked=\"checked\"", result);
			}
		}
		else if (matchForChecked.find()) {
			result = matchForChecked.replaceAll("");
		}
		return result;
	}

	/**
	 * If {@link #fControl} has value attribute equal to <code>aPrepopValue</code>, then add checked attribute. If
	 * instead it's <code>aPrepopValue</code> does not match, and a checked attribute is present, then delete it.
	 */
	private String editRadioOrCheck(String fValueAttr, Object aPrepopValue, String control) {
		boolean match = false;
		// A missing value on either side counts as no match, so any existing checked attribute is
		// removed.
		if (aPrepopValue != null && fValueAttr != null) {
			if (aPrepopValue instanceof String) {
				match = fValueAttr.equals(aPrepopValue);
			} else {
				// Radio fields pass a String here and checkboxes pass a Collection, so any other
				// type fails this cast.
				match = ((Collection<String>) aPrepopValue).contains(fValueAttr);
			}
		} else {
			match = false;
		}
		Matcher matchForChecked = Regex.CHECKED_PATTERN.matcher(control);
		if (match) {
			if (!matchForChecked.find()) {//no exist, add
				control = Regex.addAttribute(" checked=\"checked\"", control);
			}
		}
		else if (matchForChecked.find()) {
			control = matchForChecked.replaceAll("");
		}
		return control;
	}

	private String editTextArea(String aPrepopValue) {
		String result = null;
		Matcher matchForTextBody = Regex.TEXT_AREA_BODY_PATTERN.matcher(fControl);
		// With no body match the method returns null, and getEditedControl then keeps the original
		// control.
		if (matchForTextBody.find()) {
			String v = Regex.cat(">", aPrepopValue, "<");
			result = matchForTextBody.replaceAll(EscapeChars.forRegex(v));
		}
		return result;
	}

	/**
	 * Fills an empty select with options built from the source map, then marks the options whose value is among
	 * the given values as selected.
	 */
	private String editOption(Collection<String> aPrepopValues, Map<Object, String> src) {
		String result = fControl;
		Matcher matchForOption0 = Regex.OPTION_PATTERN.matcher(result);
		// Options are generated only for a select that has none. The placeholder goes after the
		// first '>', so `<select name="a">` becomes `<select name="a"><option></option>`.
		if(!matchForOption0.find()) {
			int index = result.indexOf('>');
			String control = Regex.cat(
					result.substring(0, index + 1),
					"<option></option>",
					result.substring(index + 1)
			);

			Matcher matchForOption = Regex.OPTION_PATTERN.matcher(control);
			// This should find the placeholder that was just inserted; it serves as the template
			// for every generated option.
			matchForOption.find();//一个
			String option = matchForOption.group(0);
			Map<Object, String> values = src;
			if (values != null && values.size() > 0) {
				StringBuffer buf = new StringBuffer();
				for (Map.Entry<Object, String> e : values.entrySet()) {
					String key = format(e.getKey());

					// An empty key yields an option without a value attribute, so the browser
					// submits its label instead.
					if(key.length() == 0) {
						buf.append(Regex.cat("<option>", EscapeChars.forHTML(e.getValue()), "</option>"));
						continue;
					}

					String option1 = Regex.addAttribute(EscapeChars.forRegex(Regex.cat(" value=\"", EscapeChars.forHTML(key), "\"")), option);
					Matcher body = Regex.TEXT_AREA_BODY_PATTERN.matcher(option1);
					body.find();
					option1 = body.replaceAll(EscapeChars.forRegex(Regex.cat(">", EscapeChars.forHTML(e.getValue()), "<")));
					buf.append(option1);
				}

				String options = buf.toString();
				// When the source is null or empty, result is still fControl and the placeholder
				// is discarded.
				result = matchForOption.replaceAll(EscapeChars.forRegex(options));
			}
		}

		// With no model values, options keep whatever selected attributes the markup already has.
		if(aPrepopValues.isEmpty()) {
			return result;
		}
		Matcher matchForOption = Regex.OPTION_PATTERN.matcher(result);
		while (matchForOption.find()) {
			String option = matchForOption.group(0);
			if (fLogger.isTraceEnabled()) {
				fLogger.trace("Found option :" + option);
			}
			Matcher matchForSelected = Regex.SELECTED_PATTERN.matcher(option);

			// Group 1 is the value attribute. Without one, group 2, the option text, is compared
			// instead, matching the HTML rule.
			String valueAttr = matchForOption.group(1);
			if(StringUtils.hasText(valueAttr)) {
				valueAttr = Regex.removeQuotes(valueAttr);
			} else {
				valueAttr = matchForOption.group(2);
			}
			if (fLogger.isTraceEnabled()) {
				fLogger.trace("Value attr: " + valueAttr);
			}
			if (aPrepopValues.contains(valueAttr)) {
				String editedOption = editOption(matchForSelected, option, true);
				result = result.replace(option, editedOption);
			}
			else {
				String editedOption = editOption(matchForSelected, option, false);
				result = result.replace(option, editedOption);
			}
		}
		if (fLogger.isTraceEnabled()) {
			fLogger.trace("Edited select tag: " + result);
		}
		return result;
	}

	private String editOption(Matcher aMatchForSelected, String aOption, boolean selected) {
		String result = aOption;
		// Each call receives a fresh matcher, and only one of the two conditions ever reaches
		// find().
		if (selected && !aMatchForSelected.find()) {
			//selected is missing
			Matcher matchForFlavor = Regex.FLAVOR_PATTERN.matcher(aOption);
			// "$0" re-emits the matched flavor text, so the selected attribute lands right after
			// it.
			result = matchForFlavor.replaceAll(
				Regex.cat("$0", " selected=\"selected\"")
			);
		}
		if (!selected && aMatchForSelected.find()) {
			result = aMatchForSelected.replaceAll("");
		}
		return result;
	}

	private String getPropertyValue(Object t, String name) {
		return format(getValue(t, name));
	}

	/**
	 * Multi-property extract
	 */
	private Collection<String> getPropertyValues(Object t, String name) {
		Object returnValue = getValue(t, name);
		if (returnValue == null) {
			// Never returns null, so callers can test isEmpty directly.
			return Collections.emptyList();
		}

		Collection<String> result = new ArrayList<String>();

		Iterator<?> iter = null;
		if (returnValue instanceof Collection) {
			iter = ((Collection<?>) returnValue).iterator();
		} else if (returnValue.getClass().isArray()) {
			// Arrays of objects and of primitives are both read element by element.
			iter = CollectionUtils.arrayToList(returnValue).iterator();
		}

		if (iter != null) {//Collection, Array
			while (iter.hasNext()) {
				Object value = iter.next();
				result.add(format(value));
			}
		}
		else {
			result.add(format(returnValue));
		}

		return Collections.unmodifiableCollection(result);

	}

	@SuppressWarnings("unchecked")
	private Map<Object, String> getPropertySourceValues(Object t, String name) {
		Object v = null;
		if (t != null) {
			// The source map's name is the field name plus SOURCE_SUFFIX, so field "city" reads
			// "city_Source".
			v = getValue(t, Regex.cat(name, PopulateTag.SOURCE_SUFFIX));
		}
		if(v == null) {
			// findAttribute searches the page, request, session and application scopes in that
			// order.
			v = pageContext.findAttribute(Regex.cat(name, PopulateTag.SOURCE_SUFFIX));
		}
		return (Map<Object, String>)v;
	}

	/**
	 * Helps format dates, numbers, and so on... If <code>aValue</code> is <tt>null</tt>, then returns an empty String,
	 * so that no attribute will ever be added, updated, or deleted if this value comes back <tt>null</tt>.
	 */
	private String format(Object value) {
		String ret = null;
		if (formater != null) {
			ret = formater.format(value);
		}
		// A formater returning null falls back to toString. The result is never null, and null
		// input gives "".
		if (ret == null) {
			if (value == null) {
				ret = "";//no attribute will ever be added, updated, or deleted
			}
			else {
				ret = value.toString();
			}
		}
		return ret.trim();
	}

	private Object getValue(Object t, String name) {
		return ELUtils.get(name, t, pageContext);
	}


}
