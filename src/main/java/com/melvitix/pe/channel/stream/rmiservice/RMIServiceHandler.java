package com.melvitix.pe.channel.stream.rmiservice;

import java.util.Map;

/**
 * What SimpleRMIServiceImpl hands each remote call to: the request comes in as byte[], String or
 * Map and the reply goes back in the same type.
 */
public interface RMIServiceHandler {

	public byte[] call(byte[] request) throws Exception;

	public String call(String request) throws Exception;

	public Map call(Map request) throws Exception;
}
