/*
 * Runtime validation error for a rejection returned by a remote side, carrying a reject code, a
 * reject message and request and response journal numbers. Only the three-argument constructor
 * fills these fields. Every other constructor passes straight to ValidationRuntimeException and
 * leaves them null until the setters are called.
 */
package com.melvitix.pe.validation;

/**
 * 从前置/核心返回的拒绝
 * 
 */
public class RemoteRejectRuntimeException extends ValidationRuntimeException {
    private String rejectCode;

    private String rejectMessage;

    private Object requestJnlNo;

    public String getRejectCode() {
        return rejectCode;
    }

    public void setRejectCode(String rejectCode) {
        this.rejectCode = rejectCode;
    }

    public String getRejectMessage() {
        return rejectMessage;
    }

    public void setRejectMessage(String rejectMessage) {
        this.rejectMessage = rejectMessage;
    }

    public Object getRequestJnlNo() {
        return requestJnlNo;
    }

    public void setRequestJnlNo(Object requestJnlNo) {
        this.requestJnlNo = requestJnlNo;
    }

    public Object getResponseJnlNo() {
        return responseJnlNo;
    }

    public void setResponseJnlNo(Object responseJnlNo) {
        this.responseJnlNo = responseJnlNo;
    }

    /**
     * responseJnlNo
     */
    private Object responseJnlNo;

    public RemoteRejectRuntimeException(String rejcode, String rejMsg,
                                        Object remoteJnlNo) {
        // Delegates with the reject code as the message key and an args array of the reject
        // message then the remote number, so code C, message M and number 7 give message C with
        // args [M, 7].
        this(rejcode, new Object[] { rejMsg, remoteJnlNo });
        rejectCode = rejcode;
        rejectMessage = rejMsg;
        // The remote number is kept as the response journal number, while requestJnlNo stays null
        // unless setRequestJnlNo is called.
        responseJnlNo = remoteJnlNo;
    }

    public RemoteRejectRuntimeException() {
        super();
    }

    public RemoteRejectRuntimeException(String message) {
        super(message);
    }

    public RemoteRejectRuntimeException(String message, Object[] args) {
        super(message, args);
    }

    public RemoteRejectRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteRejectRuntimeException(String message, Throwable cause,
                                        Object[] args) {
        super(message, cause, args);
    }

    public RemoteRejectRuntimeException(Throwable cause) {
        super(cause);
    }

}
