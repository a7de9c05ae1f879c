package com.melvitix.pe.validation;

/**
 * <p>Title: Portal Engine</p>
 *
 * <p>Description: 远端已经拒绝异常</p>
 */
public class RemoteRejectException extends ValidationException {
    /**
     * 拒绝码
     */
    private String rejectCode;
    /**
     * 拒绝信息
     */
    private String rejectMessage;
    /**
     * 请求流水号
     */
    private Object requestJnlNo;
    /**
     * 响应流水号
     */
    private Object responseJnlNo;

    /**
     * 缺省构造函数
     */
    public RemoteRejectException() {
    }

    /**
     * 构造函数
     * @param message String
     */
    public RemoteRejectException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * @param message String
     * @param args Object[]
     */
    public RemoteRejectException(String message, Object[] args) {
        super(message, args);
    }

    /**
     * 构造函数
     * @param message String
     * @param cause Throwable
     */
    public RemoteRejectException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 构造函数
     * @param message String
     * @param cause Throwable
     * @param args Object[]
     */
    public RemoteRejectException(String message, Throwable cause, Object[] args) {
        super(message, cause, args);
    }

    /**
     * 构造函数
     * @param cause Throwable
     */
    public RemoteRejectException(Throwable cause) {
        super(cause);
    }

    /**
     * 构造函数
     * @param rejcode String 拒绝码
     * @param rejMsg String 拒绝信息
     * @param remoteJnlNo Object 远端响应流水号
     */
    public RemoteRejectException(String rejcode, String rejMsg,
                                 Object remoteJnlNo) {
        // The reject code becomes the exception message, with rejMsg and remoteJnlNo as its
        // arguments in that order. Only this constructor fills rejectCode, rejectMessage and
        // responseJnlNo. The other constructors leave them null until a setter runs.
        this(rejcode, new Object[] {rejMsg, remoteJnlNo});
        this.rejectCode = rejcode;
        this.rejectMessage = rejMsg;
        this.responseJnlNo = remoteJnlNo;
    }

    /**
     * 返回拒绝码
     * @return String
     */
    public String getRejectCode() {
        return rejectCode;
    }

    /**
     * 设置拒绝码
     * @param rejectCode String
     */
    public void setRejectCode(String rejectCode) {
        this.rejectCode = rejectCode;
    }

    /**
     * 返回拒绝信息
     * @return String
     */
    public String getRejectMessage() {
        return rejectMessage;
    }

    /**
     * 设置拒绝信息
     * @param rejectMessage String
     */
    public void setRejectMessage(String rejectMessage) {
        this.rejectMessage = rejectMessage;
    }

    /**
     * 返回请求流水号
     * @return Object
     */
    public Object getRequestJnlNo() {
        // No constructor sets the request number, so it stays null unless setRequestJnlNo is
        // called.
        return requestJnlNo;
    }

    /**
     * 设置请求流水号
     * @param requestJnlNo Object
     */
    public void setRequestJnlNo(Object requestJnlNo) {
        this.requestJnlNo = requestJnlNo;
    }

    /**
     * 返回响应流水号
     * @return Object
     */
    public Object getResponseJnlNo() {
        return responseJnlNo;
    }

    /**
     * 设置响应流水号
     * @param responseJnlNo Object
     */
    public void setResponseJnlNo(Object responseJnlNo) {
        this.responseJnlNo = responseJnlNo;
    }

}
