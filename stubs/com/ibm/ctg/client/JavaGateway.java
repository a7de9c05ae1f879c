/*
 * Stand-in for the CICS Transaction Gateway's com.ibm.ctg.client.JavaGateway (see CicsServer):
 * a gateway inside the JVM. flow hands the request to the CICS server of that name that the
 * configuration started (ECI_ERR_NO_CICS when there is none); the URL and port name no remote
 * gateway here.
 */
package com.ibm.ctg.client;

import java.io.IOException;

public class JavaGateway {

	private String url;

	private int port;

	private boolean open;

	public void setURL(String url) {
		this.url = url;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void open() throws IOException {
		open = true;
	}

	public boolean isOpen() {
		return open;
	}

	public int flow(ECIRequest request) throws IOException {
		if (!open) throw new IOException("gateway " + url + ":" + port + " is not open");
		CicsServer server = CicsServer.forName(request.Server);
		if (server == null) {
			request.setCicsRc(ECIRequest.ECI_ERR_NO_CICS);
		} else {
			server.run(request);
		}
		return 0;
	}

	public void close() throws IOException {
		open = false;
	}
}
