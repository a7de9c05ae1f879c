/*
 * Takes the identity from the parameter named by idParameterName and, if mapping is set,
 * translates it. With mapping {A=B}, id A becomes B, while an unmapped id C is returned unchanged.
 */
package com.melvitix.pe.channel.stream;

import java.util.Map;

public class MappingTrsIdResolver implements IdentityResolver {
	
	private String idParameterName = "transactionId";
	private Map mapping;
	
	public String getIdentity(Map parameters) {
		if(this.mapping == null){
			return (String)parameters.get(this.idParameterName);
		} else {
			String trsId = (String)parameters.get(this.idParameterName);
			String mappedTrsId = (String)this.mapping.get(trsId);
			if(mappedTrsId != null){
				return mappedTrsId;
			} else {
				return trsId;
			}
		}
	}

	/**
	 * @return the idParameterName
	 */
	public String getIdParameterName() {
		return this.idParameterName;
	}

	/**
	 * @param idParameterName the idParameterName to set
	 */
	public void setIdParameterName(String idParameterName) {
		this.idParameterName = idParameterName;
	}

	/**
	 * @param mapping the mapping to set
	 */
	public void setMapping(Map mapping) {
		this.mapping = mapping;
	}

}
