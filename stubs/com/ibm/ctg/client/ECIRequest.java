/*
 * Stand-in for the CICS Transaction Gateway's com.ibm.ctg.client.ECIRequest (see CicsServer): an
 * ECI program call over a commarea, with its CICS return code and abend code after the flow.
 */
package com.ibm.ctg.client;

public class ECIRequest {

	public static final int ECI_NO_ERROR = 0;

	public static final int ECI_ERR_NO_CICS = -3;

	public static final int ECI_ERR_TRANSACTION_ABEND = -7;

	public String Server;

	public String Program;

	public byte[] Commarea;

	public int Commarea_Length;

	public String Abend_Code;

	private int commareaOutboundLength;

	private int cicsRc;

	public ECIRequest(int callType, String server, String userid, String password, String program,
			String transid, byte[] commarea, int commareaLength, int extendMode, int luwToken) {
		this.Server = server;
		this.Program = program;
		this.Commarea = commarea;
		this.Commarea_Length = commareaLength;
		this.commareaOutboundLength = commareaLength;
	}

	public void setCommareaOutboundLength(int length) {
		this.commareaOutboundLength = length;
	}

	public int getCommareaOutboundLength() {
		return commareaOutboundLength;
	}

	/** the call runs in the JVM: no timeout applies */
	public void setECITimeout(short timeout) {
	}

	public int getCicsRc() {
		return cicsRc;
	}

	void setCicsRc(int rc) {
		this.cicsRc = rc;
	}

	public String getCicsRcString() {
		switch (cicsRc) {
		case ECI_NO_ERROR:
			return "ECI_NO_ERROR";
		case ECI_ERR_NO_CICS:
			return "ECI_ERR_NO_CICS";
		case ECI_ERR_TRANSACTION_ABEND:
			return "ECI_ERR_TRANSACTION_ABEND";
		default:
			return "ECI_ERR " + cicsRc;
		}
	}
}
