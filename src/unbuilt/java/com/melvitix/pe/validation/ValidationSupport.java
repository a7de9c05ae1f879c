/*
 * Shared state for rules: a settings map, a logger named for the subclass, and error, which builds
 * a ValidationException from the configured message key or, when that is null or blank, from the
 * default message.
 */
package com.melvitix.pe.validation;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationSupport {

    private Map setting;

    protected Log logger = LogFactory.getLog(getClass());

    private String defaultMessage = "--- no message key ---";

    private String messageKey = null;

    public Map getSetting() {
        return setting;
    }

    public void setSetting(Map setting) {
        this.setting = setting;
    }

    /**
     * A key of "  " is blank, so the result carries "--- no message key ---" unless
     * setDefaultMessage changed it, with msgValues as '{n}' bindings.
     */
    protected ValidationException error(Object[] msgValues) {
        String msgKey = getMessageKey();
        if (msgKey == null || msgKey.trim().length() == 0) {
            msgKey = getDefaultMessage();
        }
        return new ValidationException(msgKey, msgValues);
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

}
