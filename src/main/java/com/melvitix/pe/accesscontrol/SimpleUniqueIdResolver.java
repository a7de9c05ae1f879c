/*
 * Resolves the unique id as the context value stored under one configured variable name, cast to
 * String.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.Context;

/**
 * 该解析器直接通过名字来得到其在context中对应的字符串值。<br>
 * 注意：防刷机制的强弱与其名字的唯一性以及对应的值的唯一性都有关联。<br>
 * 
 *
 */
public class SimpleUniqueIdResolver implements UniqueIdResolver {

    /**
     * Must be set before resolve is used; while it is null, the lookup is made under a null name.
     */
    private String  variableName = null;

    /**
     * @see com.melvitix.pe.accesscontrol.UniqueIdResolver#resolve(Context)
     */
    public String resolve(Context context) {
        return (String) context.getData(variableName);
    }

    /**
     * @param variableName The variableName to set.
     */
    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

}
