package com.melvitix.pe.channel.ws.wsdl;

/**
 * One operation per request/response (or fault) message pair, by suffix: spring-ws's provider of
 * that name.
 */
public class SuffixBasedPortTypesProvider extends
		org.springframework.ws.wsdl.wsdl11.provider.SuffixBasedPortTypesProvider {
}
