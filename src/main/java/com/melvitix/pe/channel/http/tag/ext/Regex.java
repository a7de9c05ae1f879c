/*
 * Holds regex fragments and compiled patterns for finding form controls (input, textarea, select,
 * option) in HTML text, reading their attribute values, and inserting extra attributes into a
 * control's start tag. The string constants are joined by concatenation or cat into the static
 * Pattern fields, so each pattern is built once when the class loads. Callers usually locate a
 * control with CONTROL_PATTERN, pull values out with getCompulsoryAttrValue and an attribute
 * pattern, and rewrite the tag with addAttribute or appendAttribute.
 */
package com.melvitix.pe.channel.http.tag.ext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;

import org.springframework.util.StringUtils;

public final class Regex {

	public static final String OR = "|";

	public static final String DOT = "\\.";

	public static final String NO_SPECIAL_HTML_CHAR = "[^<>'\"]";

	public static final String ALL_BUT_END_OF_TAG = "[^>]*";

	public static final String ALL_BUT_START_OF_TAG = "[^<]*";

	public static final String WS = "\\s*";

	public static final String SINGLE_QUOTED_ATTR = "'[^']*'";

	public static final String DOUBLE_QUOTED_ATTR = "\"[^\"]*\"";

	public static final String UNQUOTED_ATTR = "[-.:\\w]+";

	/**
	 * The single capturing group keeps any quotes around the value, so for name = 'a b' group 1 is
	 * 'a b'; removeQuotes strips them later.
	 */
	public static final String ATTR_VALUE = "('[^']*'|\"[^\"]*\"|[-.:\\w]+)";

	public static final String ATTR_NAME = "[a-zA-Z]+";

	public static final String ATTR = "\\s+" + ATTR_NAME + WS + "=" + WS
			+ ATTR_VALUE;

	public static final String TAG_NAME = "[a-zA-Z]+";

	/**
	 * Attributes repeat inside a non-capturing group, but ATTR_VALUE's own group keeps only the
	 * last repetition's text. In TAG this makes group 1 the last attribute's value and group 2 the
	 * body.
	 */
	public static final String TAG_START = "<" + TAG_NAME + "(?:" + ATTR
			+ ")*" + WS + ">";

	public static final String TAG_END = "</" + TAG_NAME + ">";

	/**
	 * Reluctant, so the body stops at the first closing tag; TAG_END does not require the same
	 * name as the start tag.
	 */
	public static final String TAG_BODY = "(.*?)";

	public static final String TAG = TAG_START + TAG_BODY + TAG_END;

	/**
	 * Group 1 is the text without surrounding whitespace, e.g. "  Foo bar " gives "Foo bar".
	 * All-whitespace text leaves the optional group 1 null.
	 */
	public static final String TRIMMED_TEXT = "(?:\\s)*((?:\\S(?:.)*?\\S)|(?:\\S))?(?:\\s)*";

	public static final int GROUP_ALL = 0;

	public static final int GROUP_FIRST = 1;

	public static final int GROUP_SECOND = 2;

	public static final int GROUP_THIRD = 3;

	public static final int GROUP_FOURTH = 4;

	
	public static final String INPUT = "input";

	public static final String SELECT = "select";

	public static final String TEXT_AREA = "textarea";

	public static final String RADIO = "radio";

	public static final String CHECKBOX = "checkbox";

	public static final String TEXT = "text";

	public static final String PASSWORD = "password";

	public static final String HIDDEN = "hidden";

	private Regex() {
		super();
	}

	/**
	 * Needs the whole text to match, unlike contains; null text gives false instead of reaching
	 * the matcher.
	 */
	public static boolean matches(Pattern aPattern, String aText) {
		if (aText == null) {
			return false;
		}
		Matcher matcher = aPattern.matcher(aText);
		return matcher.matches();
	}

	public static boolean contains(Pattern aPattern, String aText) {
		if (aText == null) {
			return false;
		}
		Matcher matcher = aPattern.matcher(aText);
		return matcher.find();
	}

	/**
	 * Strips at most one quote from each end, and the two ends are tested separately. For example
	 * 'abc" gives abc and "abc gives abc. Null or blank text is returned unchanged.
	 */
	public static String removeQuotes(String aText) {
		String result = null;
		if (!StringUtils.hasText(aText)) {
			result = aText;
		} else {
			int length = aText.length();
			String firstChar = aText.substring(0, 1);
			String lastChar = aText.substring(length - 1);
			boolean startsWithQuote = firstChar.equalsIgnoreCase("\"")
					|| firstChar.equalsIgnoreCase("'");
			boolean endsWithQuote = lastChar.equalsIgnoreCase("\"")
					|| lastChar.equalsIgnoreCase("'");
			int startIdx = startsWithQuote ? 1 : 0;
			int endIdx = endsWithQuote ? length - 1 : length;
			result = aText.substring(startIdx, endIdx);
		}
		return result;
	}

	public static String cat(String ... strings) { 
		StringBuffer buf = new StringBuffer();
		for(String str : strings)
			buf.append(str);
		return buf.toString();
	}
	

	
	/**
	 * Exactly one of groups 1 to 3 is non-null, naming the matched control. Input and textarea
	 * need a space after the name, while select accepts any text up to '>'. DOTALL lets a control
	 * span lines.
	 */
	public static final Pattern CONTROL_PATTERN = Pattern.compile(cat("(?:",
					"<(input) [^>]*>",
					OR, "<(textarea) [^>]*>[^<]*</textarea>",
					OR, "<(select)[^>]*>\\s*(?:<option[^>]*>[^<]*</option>\\s*)*</select>",
					")"), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

					
	public static final Pattern FLAVOR_PATTERN = Pattern.compile("<(" +
			INPUT + OR + SELECT + OR + "option" + OR + TEXT_AREA + ")",Pattern.CASE_INSENSITIVE);

	
	/**
	 * Has no anchors, so find() also succeeds on any value that contains one of these words, and
	 * matches() compares the whole value.
	 */
	public static final Pattern SUPPORTED_TYPE_PATTERN = Pattern.compile("(" + RADIO +"|" + CHECKBOX +
					"|" + TEXT +"|" + HIDDEN +"|" + PASSWORD + ")",Pattern.CASE_INSENSITIVE);

	
	
	/**
	 * Each pattern needs whitespace before the attribute name, so xname=... is not taken for
	 * name=.... Group 1 is the raw value including its quotes.
	 */
	public static final Pattern NAME_PATTERN = getPatternForAttrValue("name");

	public static final Pattern TYPE_PATTERN = getPatternForAttrValue("type");

	public static final Pattern VALUE_PATTERN = getPatternForAttrValue("value");

	public static final Pattern JVAL_PATTERN = getPatternForAttrValue("jVal");

	public static final Pattern ALT_PATTERN = getPatternForAttrValue("alt");


	private static final Pattern getPatternForAttrValue(String aAttrName) {
		String regex = new StringBuilder()
			.append("\\s+")
			.append(aAttrName)
			.append(Regex.WS)
			.append("=")
			.append(Regex.WS)
			.append(Regex.ATTR_VALUE)
			.toString();
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	}


	/**
	 * Pattern.toString returns the source regex, so the attribute form is nested in the
	 * alternation. Group 1 covers either a bare " checked" or checked=value.
	 */
	public static final Pattern CHECKED_PATTERN = Pattern.compile(cat("( checked",OR,
			getPatternForAttrValue("checked").toString(),")"), Pattern.CASE_INSENSITIVE);

	public static final Pattern SELECTED_PATTERN = Pattern.compile(cat("( selected",OR,
	getPatternForAttrValue("selected").toString(),")"), Pattern.CASE_INSENSITIVE);

	public static final Pattern INPUT_PATTERN = Pattern.compile(cat("(?:",
			"<(input) [^>]*>",")"), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


	/**
	 * Group 1 is filled only when value= is reached by its own branch, e.g. when it directly
	 * follows <option. In <option class=x value=y> the [^>]* branch swallows it and group 1 stays
	 * null. Group 2 is the trimmed option text.
	 */
	public static final Pattern OPTION_PATTERN = Pattern.compile(cat("<option", "(?:", " selected", OR,
	" value=", ATTR_VALUE, OR, ALL_BUT_END_OF_TAG, ")", "*\\s*>",
	Regex.TRIMMED_TEXT, "</option>"), Pattern.CASE_INSENSITIVE); 

	/**
	 * Matches from the start tag's closing '>' up to the next '<', which takes in a textarea's
	 * body text.
	 */
	public static final Pattern TEXT_AREA_BODY_PATTERN = Pattern.compile(cat(
			"\\s*>", ALL_BUT_START_OF_TAG, "<"), Pattern.CASE_INSENSITIVE);



	/**
	 * Uses the first match only and returns its group 1 without quotes. returnNull chooses between
	 * null and a JspException when the attribute is absent.
	 */
	public static String getCompulsoryAttrValue(Pattern aPattern, 
			String control, boolean returnNull) throws JspException {
		String result = null;
		Matcher matcher = aPattern.matcher(control);
		if (matcher.find()) {
			result = matcher.group(GROUP_FIRST);
			return Regex.removeQuotes(result);
		} else {
			if (returnNull) {
				return null;
			} else {
				throw new JspException(
						"Cannot prepopulate, since does not contain expected attribute: "
								+ control + " using Pattern " + aPattern);
			}
		}
	}
		
	
	/**
	 * Puts aTarget straight after the first "<input", "<select", "<option" or "<textarea". aTarget
	 * is not escaped, so a $ or backslash in it is read as replacement syntax.
	 */
	public static String addAttribute(String aTarget, String control) {
		Matcher matchForFlavor = Regex.FLAVOR_PATTERN.
								matcher(control);
		return matchForFlavor.replaceFirst(Regex.cat( "$0", aTarget));
	}


	/**
	 * Group 1 is "<name", group 2 the rest of the start tag (reluctant), and group 3 the optional
	 * whitespace plus "/>" or ">".
	 */
	public static final Pattern TAG_START_LAST_PATTERN = Pattern.compile(cat("(", "<",
			Regex.TAG_NAME, ")", "([^>]*?)", "(", "\\s*", "(/>|>)", ")"));

	/**
	 * For <input type="text" /> and x="1", the groups are <input, ' type="text"' and ' />', which
	 * gives <input type="text" x="1" />. aTarget goes through EscapeChars.forRegex before it joins
	 * the replacement.
	 */
	public static String appendAttribute(String aTarget, String control) {
		return TAG_START_LAST_PATTERN.matcher(control).replaceFirst(Regex.cat(
				"$1", "$2 ", EscapeChars.forRegex(aTarget), "$3"));
	}


}
