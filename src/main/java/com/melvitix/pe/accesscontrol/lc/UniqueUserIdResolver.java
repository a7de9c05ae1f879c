/*
 * Resolves a user's unique id from the context under variableName, which defaults to "UserId",
 * optionally followed by the value under variableName2.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.UniqueIdResolver;
import com.melvitix.pe.core.Context;

/**
 * 唯一身份解析器，从context中按变量名取得用户的唯一标识。
 * 若设置了variableName2，则将两个变量的值拼接起来。
 * 
 *
 */
public class UniqueUserIdResolver implements UniqueIdResolver {

    private String variableName = "UserId";
    private String variableName2 = null;

    public String resolve(Context context) {
    	if(variableName2 == null){
    		return (String) context.getData(variableName);
    	}else{
    		// The two values are joined with no separator, so "alice" and "01" give "alice01".
    		return (String) context.getData(variableName)+(String) context.getData(variableName2);
    	}
    }

    /**
     * @param variableName - the variableName to set
     */
    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

	public void setVariableName2(String variableName2) {
		this.variableName2 = variableName2;
	}

}
