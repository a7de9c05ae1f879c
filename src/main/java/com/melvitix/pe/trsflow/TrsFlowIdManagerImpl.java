package com.melvitix.pe.trsflow;

import javax.servlet.ServletRequest;

/**
 * Carries the flow id in the request: restore reads the request parameter, store puts the id of
 * the current flow into the request attribute of the same name for the view.
 */
public class TrsFlowIdManagerImpl implements TrsFlowIdManager {

	private String trsFlowIdName = "_CSIITrsFlowId";

	public void store(Object obj, TrsFlowContext trsFlowContext) {
		ServletRequest request = (ServletRequest) obj;
		if (trsFlowContext == null) {
			request.removeAttribute(trsFlowIdName);
		} else {
			request.setAttribute(trsFlowIdName, trsFlowContext.getTrsFlowId());
		}
	}

	public String restore(Object obj) {
		String id = ((ServletRequest) obj).getParameter(trsFlowIdName);
		return id == null || id.length() == 0 ? null : id;
	}

	public void setTrsFlowIdName(String trsFlowIdName) {
		this.trsFlowIdName = trsFlowIdName;
	}
}
