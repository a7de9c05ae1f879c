package com.melvitix.pe.channel.ws.databinding.sdo;

/**
 * type definition string format is <br>
 * <code>service//namespace//type</code><br>
 * service,namespace,type may be null or *
 * 
 */
public class TypeDefinition {
	
	public static final String TYPE = "<!--TYPE-->";
	
	private String service,namespace,type;

	public TypeDefinition(String _service,String _namespace,String _type) {
		this.service = _service;
		this.namespace = _namespace;
		this.type = _type;
	}
	
	/**
	 * @return Service,could be *
	 */
	public String getService() {
		return service;
	}

	/**
	 * @return namespace,could be *
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * @return type
	 */
	public String getType() {
		return type;
	}
	
	@Override
	public String toString() {
		StringBuilder sbd = new StringBuilder();
		sbd.append(this.service).append("//").append(this.namespace).append("//").append(this.type);
		return sbd.toString();
	}

}
