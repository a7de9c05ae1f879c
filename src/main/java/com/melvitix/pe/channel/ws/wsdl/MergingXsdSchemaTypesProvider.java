package com.melvitix.pe.channel.ws.wsdl;

/**
 * Puts the schemas of a collection inline into wsdl:types, each declared on the definition as
 * sch, sch1, ...: spring-ws's inlining provider.
 */
public class MergingXsdSchemaTypesProvider extends
		org.springframework.ws.wsdl.wsdl11.provider.InliningXsdSchemaTypesProvider {
}
