/*
 * Base for policies that holds a settings map given through setSetting and a logger made for the
 * runtime class, so each subclass logs under its own class name.
 */
package com.melvitix.pe.accesscontrol;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 策略抽象实现类。实现了setting属性
 *
 *
 */
public abstract class AbstractPolicy implements Policy {

    /**
     * Stays null until setSetting is called.
     */
    private Map setting;
    protected Log logger =
                    LogFactory.getLog(this.getClass());

    /**
     * @see com.melvitix.pe.accesscontrol.Policy#getSetting()
     */
    public Map getSetting() {
        return setting;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.Policy#setSetting(java.util.Map)
     */
    public void setSetting(Map setting) {
        this.setting = setting;
    }

}
