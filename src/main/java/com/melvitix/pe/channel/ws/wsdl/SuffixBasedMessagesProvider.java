package com.melvitix.pe.channel.ws.wsdl;

/**
 * One message per top-level element of the inlined schemas whose name ends in the request,
 * response or fault suffix: spring-ws's provider of that name.
 */
public class SuffixBasedMessagesProvider extends
		org.springframework.ws.wsdl.wsdl11.provider.SuffixBasedMessagesProvider {
}
