package com.melvitix.pe.accesscontrol.token;

/**
 * There is no equals override, so TokenList matches tokens only by comparing their uniqueId
 * strings.
 */
public class TokenImpl implements Token {

    private String uniqueId;

    private long accessDate;

    public TokenImpl() {
        super();
    }

    public TokenImpl(String uniqueId, long accessDate) {
        super();
        this.uniqueId = uniqueId;

        this.accessDate = accessDate;
    }
    /**
     * Renders as class name, " :", id, a space, then access date, e.g.
     * "com.melvitix.pe.accesscontrol.token.TokenImpl :ab12cd 5000".
     */
    public String toString() {
        return new StringBuffer(getClass().getName()).append(" :")
            .append(uniqueId)
            .append(' ')
            .append(accessDate).toString();
    }
    /**
     * @return Returns the accessDate.
     */
    public long getAccessDate() {
        return accessDate;
    }
    /**
     * @param accessDate The accessDate to set.
     */
    public void setAccessDate(long accessDate) {
        this.accessDate = accessDate;
    }
 /**
     * @return Returns the uniqueId.
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @param uniqueId The uniqueId to set.
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
    
}
