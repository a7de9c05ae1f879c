package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

import java.util.Map;

public interface DynamicVariableResolver {

    /**
     * Gets variables for render by EL
     * 
     * @param ctx
     *            PE context
     * @param input
     *            input from <code>DynamicVariableTag</code>
     * @param extra
     *            extra input from <code>DynamicVariableTag</code>
     * @return variables
     */
    Map getVariables(Context ctx, Object input, Object extra);
}
