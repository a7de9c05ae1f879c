/*
 * Base for validation code, holding a settings map, a configurable message key and a fallback
 * default message. error builds a ValidationException from these but returns it, so the caller
 * decides whether to throw it.
 */
package com.melvitix.pe.validation;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationSupport {
    private Map setting;

    public Map getSetting() {
        return setting;
    }

    public void setSetting(Map map) {
        this.setting = map;
    }

    /**
     * getClass() resolves to the runtime subclass, so each subclass logs under its own class name.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * 当校验错误的时候,生成错误<br>
     * 没有设置messageKey时使用默认消息
     * 
     * @param args
     * @return 校验异常
     */
    protected ValidationException error(Object[] args) {
        String msgKey = getMessageKey();
        // A whitespace-only key counts as unset, so a key of two spaces trims to length 0 and the
        // default message is used instead.
        if (msgKey == null || msgKey.trim().length() == 0) {
            msgKey = getDefaultMessage();
        }
        return new ValidationException(msgKey, args);
    }

    /**
     * If setDefaultMessage is given null and no key is set, error builds its exception with a null
     * message.
     */
    private String defaultMessage = "--- no message key ---";

    public void setDefaultMessage(String message) {
        this.defaultMessage = message;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    private String messageKey = null;

    public void setMessageKey(String key) {
        this.messageKey = key;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
