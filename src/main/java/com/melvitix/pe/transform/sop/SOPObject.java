/*
 * Interface for objects that take a Segment, a name and a dynamic flag.
 */
package com.melvitix.pe.transform.sop;

public interface SOPObject {
    public void           setSegment(Segment segment);
    public void setName(String name);
    public void setDynamic(boolean b);
    public boolean isDynamic();
}
