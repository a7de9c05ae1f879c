package com.melvitix.pe.channel.ws.wsdl;

/**
 * spring-ws's SOAP 1.1/1.2 binding and service provider, which also tells the service name and
 * location it was given.
 */
public class SoapProvider extends org.springframework.ws.wsdl.wsdl11.provider.SoapProvider {

	private String serviceName;

	private String locationUri;

	public void setServiceName(String serviceName) {
		super.setServiceName(serviceName);
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setLocationUri(String locationUri) {
		super.setLocationUri(locationUri);
		this.locationUri = locationUri;
	}

	public String getLocationUri() {
		return locationUri;
	}
}
