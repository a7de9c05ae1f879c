package com.melvitix.pe.service.id;

import com.melvitix.pe.service.Service;

/**
 * generate an unique id in a JVM runtime.
 */
public interface IdFactory extends Service {
    
    /**
     * generate an unique id.
     * @return
     */
    Object generate();
    
    /**
     * generate a group of unique Id.
     * @param number
     * @return
     */
    Object[] generate(int number);
}
