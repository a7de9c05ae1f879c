/*
 * Stand-in for a CICS server (region) behind the CICS Transaction Gateway, which can't be had
 * here. The configuration names it and registers its programs: each is a project Handler that
 * reads the commarea data the client sent and writes its reply over the commarea. A program that
 * is not there or that fails ends in a transaction abend (ECI_ERR_TRANSACTION_ABEND).
 */
package com.ibm.ctg.client;

import com.melvitix.pe.service.comm.AbstractChannel;
import com.melvitix.pe.service.comm.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CicsServer {

	private static final Map servers = new HashMap();

	private Map programs = new HashMap();

	public void setName(String name) {
		synchronized (servers) {
			servers.put(name, this);
		}
	}

	/** program name -> Handler */
	public void setPrograms(Map programs) {
		this.programs = programs;
	}

	static CicsServer forName(String name) {
		synchronized (servers) {
			return (CicsServer) servers.get(name);
		}
	}

	void run(ECIRequest request) {
		Handler program = (Handler) programs.get(request.Program);
		if (program == null) {
			request.Abend_Code = "AEI0";
			request.setCicsRc(ECIRequest.ECI_ERR_TRANSACTION_ABEND);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			program.handle(new AbstractChannel(new ByteArrayInputStream(request.Commarea, 0,
					request.getCommareaOutboundLength()), out));
		} catch (Exception e) {
			request.Abend_Code = "ASRA";
			request.setCicsRc(ECIRequest.ECI_ERR_TRANSACTION_ABEND);
			return;
		}
		byte[] reply = out.toByteArray();
		System.arraycopy(reply, 0, request.Commarea, 0, Math.min(reply.length, request.Commarea_Length));
		request.setCicsRc(ECIRequest.ECI_NO_ERROR);
	}
}
