/*
 * Sends a byte request to a CICS program through a JavaGateway and returns the commarea after the
 * flow. sndAndRcv first calls open, which creates the gateway from url and port on first use and
 * reopens it if it has closed. The request is then copied into a fresh commarea and flowed by
 * checkReply. Gateway I/O failures and CICS return codes become CommunicationException, so bytes
 * come back only after a clean flow. The gateway is kept and reused until close.
 */
package com.melvitix.pe.service.comm.ctg;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CTGTransport implements Transport {
	private static Log log = LogFactory.getLog(CTGTransport.class);

	private JavaGateway gateway;

	/**
	 * Default commarea length in bytes; the commarea sent and the array returned by sndAndRcv are
	 * always this long.
	 */
	private int commareaSize = 20480;

	private String serverName;

	private String url;

	private String userName;

	private String userPasswd;

	private int port;

	private String serviceName;

	private int connectTimeout;

	private int requestTimeout;

	public CTGTransport() throws IOException {
	}

	public byte[] sndAndRcv(byte[] req) throws CommunicationException {
		open();

		byte[] commArea = null;

		log.debug("the program name is: " + serviceName);

		// the request is copied into a commarea of the configured size
		commArea = new byte[commareaSize];
		// A request longer than commareaSize makes arraycopy throw IndexOutOfBoundsException; a
		// shorter one leaves the tail zero-filled.
		System.arraycopy(req, 0, commArea, 0, req.length);

		ECIRequest request = new ECIRequest(1, serverName,
				userName, userPasswd, serviceName, null, commArea,
				commareaSize, 0, 0);

		// Only the first req.length bytes go outbound, while the whole commareaSize buffer stays
		// available for the reply.
		request.setCommareaOutboundLength(req.length);	

		// The cast keeps only the low 16 bits, so requestTimeout must fit in a short.
		request.setECITimeout((short) requestTimeout);

		if (checkReply(request)) {
			throw new CommunicationException(" Cics Gateway flow Error");
		}

		// gateway.flow writes the reply into this same array, so the caller gets the full
		// commareaSize buffer with the reply data in it.
		return commArea;
	}

	public void open() throws CommunicationException {
		try {
			if (gateway == null) {
				gateway = new JavaGateway();
				log.debug("connect to the server " + url + ":" + port);
				gateway.setURL(url);
				gateway.setPort(port);
				gateway.open();
			}
			if (!gateway.isOpen()) {
				log.debug("reconnect to the server " + url + ":" + port);
				gateway.open();
			}

		} catch (Exception e) {
			throw new CommunicationException(e.getMessage(), e);
		}

	}

	public void close() throws CommunicationException {
		try {
			// If open was never called, gateway is null and the NullPointerException is wrapped
			// like any other failure.
			gateway.close();
		} catch (Exception e) {
			throw new CommunicationException(e.getMessage(), e);
		}

	}

	/**
	 * Returns false only when CICS reports no error and flow returned 0, and true when CICS
	 * reports no error but flow's code is nonzero, which sndAndRcv turns into an exception.
	 * Security errors, transaction abends and every other CICS code throw here.
	 */
	private boolean checkReply(ECIRequest request)
			throws CommunicationException {
		boolean abend = false;
		int rc = -1;

		try {
			rc = gateway.flow(request);
		} catch (IOException e) {
			throw new CommunicationException(" No Cics Available Now ");
		}

		switch (request.getCicsRc()) {
		case -27: // ECI_ERR_SECURITY_ERROR
			throw new CommunicationException(
					" Cics  ECI_ERR_SECURITY_ERROR Error");
		case -7: // ECI_ERR_TRANSACTION_ABEND
			throw new CommunicationException(
					" Cics  ECI_ERR_TRANSACTION_ABEND Error");
		case 0: // ECI_NO_ERROR
			if (rc == 0) { // Return code from Gateway's IOCompletionExit
							// method.
				abend = false;
			} else {

				log.error("\nError from Gateway ("
						+ request.getCicsRcString()
						+ "), please correct and rerun.");
				log.error("\nECI returned: " + request.getCicsRcString());
				log.error("Abend code was " + request.Abend_Code + "\n");

				abend = true;
			}
			break;
		default:
			throw new CommunicationException(" No Cics Available");
		}
		return abend;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvitix.pe.service.comm.Transport#submit(java.lang.Object)
	 */
	public Object submit(Object o) throws CommunicationException {
		// Any argument that is not a byte[] fails with ClassCastException.
		return sndAndRcv((byte[]) o);
	}

	

	public int getPort() {
		return port;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public int getSizeOfCommonArea() {
		return commareaSize;
	}

	public String getUrl() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPasswd() {
		return userPasswd;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setSizeOfCommonArea(int sizeOfCommonArea) {
		this.commareaSize = sizeOfCommonArea;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPasswd(String userPasswd) {
		this.userPasswd = userPasswd;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

}
