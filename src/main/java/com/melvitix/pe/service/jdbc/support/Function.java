/*
 * Declares a calculation over a raw Map, plus a flag for keeping that data unchanged.
 */
package com.melvitix.pe.service.jdbc.support;

import java.util.Map;

public interface Function
{
    public boolean keepDataUnchanged();
    public Object calc(Map data);
}
