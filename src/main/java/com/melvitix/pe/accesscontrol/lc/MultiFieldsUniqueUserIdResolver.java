package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.UniqueIdResolver;
import com.melvitix.pe.core.Context;

/**
 * implementation of {@link UniqueIdResolver} which is based on
 * several context variables, joined with '/'
 * 
 */
public class MultiFieldsUniqueUserIdResolver implements UniqueIdResolver {

    private String [] variableNames;

    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.UniqueIdResolver#resolve(com.melvitix.pe.core.Context)
     */
    public String resolve(Context context) {

        // A null first field becomes empty, but later nulls are appended as "null". For example,
        // names "a,b" with a missing and b = 7 give "/7".
        String firstField = (String)context.getData(variableNames[0]);
        StringBuilder sb = firstField != null ? new StringBuilder(firstField): new StringBuilder();
        for(int i= 1;i<variableNames.length;i++){
             sb.append('/');
             sb.append(context.getData(variableNames[i]));
        }
        
        return sb.toString();
    }

    /**
     * @param names - comma separated variableNames to set
     */
    public void setVariableNames(String names) {
       // Splits on commas without trimming, so spaces stay part of the names.
       variableNames = names.split(",");
    }

}
