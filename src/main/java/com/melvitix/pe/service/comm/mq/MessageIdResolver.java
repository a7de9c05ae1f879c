/*
 * Single-method contract that turns any object into message-id bytes.
 */
package com.melvitix.pe.service.comm.mq;

public interface MessageIdResolver {
    byte[] resolve(Object o);
}
