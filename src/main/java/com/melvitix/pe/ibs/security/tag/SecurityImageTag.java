/*
 * JSP tag that records the details of a pending transaction for the logged-in user and writes the
 * image request name into the page. The container sets the payee, amount, name and flag attributes
 * through the setters before it calls doStartTag. doStartTag reads the user from the session
 * attribute "_USER" and builds a map of those values plus a timestamp. It stores the map under
 * "Security_Token", either on the user itself or on a new holder kept in the session. The page
 * receives imageTrsName, which is "SecurityImage.do" unless it is overridden.
 */
package com.melvitix.pe.ibs.security.tag;

import com.melvitix.pe.core.TokenHolder;
import com.melvitix.pe.core.User;
import com.melvitix.pe.ibs.security.DefaultTokenHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <B>功能说明： </B> 安全图片标签类。
 * <p>
 */
public class SecurityImageTag extends TagSupport {

    private static final long serialVersionUID = 3359565685643264023L;

    /** 收款帐号 */
    private String payeeAccountNo;

    /** 收款人姓名 */
    private String payeeAccountName;

    /** 交易金额 */
    private String trsAmount;

    /** 交易名称 */
    private String trsName;

    /** 图片交易名称 */
    private String imageTrsName = "SecurityImage.do";

    /** 是否使用Session缓存 */
    private boolean useSession = false;

    /*
     * (non Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException {

        User user = (User) pageContext.getSession().getAttribute("_USER");
        if (user == null) {
            throw new JspException("user not logined.");
        }

        // Attributes that were never set go in as null values, which HashMap accepts. TrsTime
        // holds the current epoch milliseconds as a Long.
        Map trsInfo = new HashMap();
        trsInfo.put("PayeeAcName", payeeAccountName);
        trsInfo.put("PayeeAcNo", payeeAccountNo);
        trsInfo.put("TrsAmount", trsAmount);
        trsInfo.put("TrsName", trsName);
        trsInfo.put("TrsTime", System.currentTimeMillis());

        // A user that implements TokenHolder carries the map itself. Otherwise the map is kept
        // only when useSession is true, in a new DefaultTokenHolder stored as "_Security_Info",
        // and every other case fails the tag.
        if (user instanceof TokenHolder) {
            TokenHolder holder = (TokenHolder) user;
            holder.setTrsKeyInfo("Security_Token", trsInfo);
        } else if (useSession) {
            TokenHolder holder = new DefaultTokenHolder();
            holder.setTrsKeyInfo("Security_Token", trsInfo);
            pageContext.getSession().setAttribute("_Security_Info", holder);
        } else {
            throw new JspException("user class not implement interface TokenHolder");
        }

        try {
            pageContext.getOut().print(imageTrsName);
            pageContext.getOut().flush();
        } catch (IOException e) {
            throw new JspException(e.getMessage(), e);
        }
        // The TagSupport default returns SKIP_BODY, so any tag body is not evaluated.
        return super.doStartTag();
    }

    /**
     * 设置收款人账号
     * 
     * @param payeeAccountNo
     */
    public void setPayeeAccountNo(String payeeAccountNo) {
        this.payeeAccountNo = payeeAccountNo;
    }

    /**
     * 设置收款人姓名
     * 
     * @param payeeAccountName
     */
    public void setPayeeAccountName(String payeeAccountName) {
        this.payeeAccountName = payeeAccountName;
    }

    /**
     * 设置交易金额
     * 
     * @param trsAmount
     */
    public void setTrsAmount(String trsAmount) {
        this.trsAmount = trsAmount;
    }

    /**
     * 设置交易名称
     * 
     * @param trsName
     */
    public void setTrsName(String trsName) {
        this.trsName = trsName;
    }

    /**
     * 设置图片请求交易名称
     * 
     * @param imageTrsName
     */
    public void setImageTrsName(String imageTrsName) {
        this.imageTrsName = imageTrsName;
    }

    /**
     * 设置是否使用Session缓存标识
     * 
     * @param useSession 缓存标识
     */
    public void setUseSession(boolean useSession) {
        this.useSession = useSession;
    }
}
