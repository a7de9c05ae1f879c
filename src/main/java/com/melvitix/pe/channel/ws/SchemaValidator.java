/*
 * Validates an XML Source with a Spring XmlValidator and reports the result as a boolean instead
 * of throwing. Success is logged at debug level, and every parse error is logged at error level
 * before false is returned.
 */
package com.melvitix.pe.channel.ws;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.xml.validation.XmlValidator;
import org.xml.sax.SAXParseException;

public class SchemaValidator {

	private static final Log logger = LogFactory.getLog(SchemaValidator.class);

	private XmlValidator validator;

	public SchemaValidator(XmlValidator validator) {
		this.validator = validator;
	}

	/**
	 * 
	 * 校验失败时记录错误并返回false
	 */
	public boolean validate(Source source) throws IOException {
		// ObjectUtils.isEmpty treats both a null array and a zero-length array as no errors, so
		// both count as valid.
		SAXParseException[] errors = validator.validate(source);
		if (ObjectUtils.isEmpty(errors)) {
			logger.debug("XML message is validated");
			return true;
		} else {
			return handleValidationErrors(errors);
		}
	}

	/**
	 * This method can be overridden to change how errors are reported or what is returned. The
	 * default logs each message in array order.
	 */
	protected boolean handleValidationErrors(SAXParseException[] errors) {
		for (int i = 0; i < errors.length; i++) {
			SAXParseException ex = errors[i];
			logger.error("XML validation error: " + ex.getMessage());
		}
		return false;
	}

}
