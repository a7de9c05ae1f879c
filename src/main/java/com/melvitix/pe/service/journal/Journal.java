/*
 * Declares one write operation taking a raw Map, which may throw RuntimeException.
 */
package com.melvitix.pe.service.journal;

import java.util.Map;

public interface Journal
{
    void write(Map data) throws RuntimeException;
}
