/*
 * Stand-in for the CICS Transaction Gateway's com.ibm.ctg.client.ECIRequest (see CicsServer): an
 * ECI program call over a commarea, with its CICS return code and abend code after the flow.
 */
package com.ibm.ctg.client;

public class ECIRequest {

	public static final int ECI_NO_ERROR = 0;

	public static final int ECI_ERR_NO_CICS = -3;

	public static final int ECI_ERR_TRANSACTION_ABEND = -7;

	public int Call_Type;

	public String Server;

	public String Userid;

	public String Password;

	public String Program;

	public String Transid;

	public byte[] Commarea;

	public int Commarea_Length;

	public int Extend_Mode;

	public int Luw_Token;

	public String Abend_Code;

	private int commareaOutboundLength;

	private short eciTimeout;

	private int cicsRc;

	public ECIRequest(int callType, String server, String userid, String password, String program,
			String transid, byte[] commarea, int commareaLength, int extendMode, int luwToken) {
		this.Call_Type = callType;
		this.Server = server;
		this.Userid = userid;
		this.Password = password;
		this.Program = program;
		this.Transid = transid;
		this.Commarea = commarea;
		this.Commarea_Length = commareaLength;
		this.Extend_Mode = extendMode;
		this.Luw_Token = luwToken;
		this.commareaOutboundLength = commareaLength;
	}

	public void setCommareaOutboundLength(int length) {
		this.commareaOutboundLength = length;
	}

	public int getCommareaOutboundLength() {
		return commareaOutboundLength;
	}

	public void setECITimeout(short timeout) {
		this.eciTimeout = timeout;
	}

	public short getECITimeout() {
		return eciTimeout;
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
