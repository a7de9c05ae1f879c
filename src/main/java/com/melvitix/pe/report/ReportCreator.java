/*
 * A contract that first checks whether a report should be created for a context, then creates it
 * and returns a success flag.
 */
package com.melvitix.pe.report;

import com.melvitix.pe.core.Context;

public interface ReportCreator {
    
    public boolean isToBeCreated(Context context);
    
    public boolean create(Context context, boolean isDirectlyResponse);
}
