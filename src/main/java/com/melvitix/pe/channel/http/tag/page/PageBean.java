package com.melvitix.pe.channel.http.tag.page;

import java.io.Serializable;

/**
 * 翻页bean
 *
 */
public class PageBean implements Serializable {

    static final long serialVersionUID = 5213114256044651610L;
    /**
     * The fields are package-private with getters only. Code in this package fills them, and the
     * tags read the bean from page scope.
     */
    int recordNumber;
    int pageSize;
    /**
     * GotoPageTag treats pageNumber as the page count: it sizes its input by the digits and
     * enables goto above 1. PageNoTag prints pageNo instead.
     */
    int pageNumber;
    int pageNo;
    boolean prevPageEnable;
    int prevPageIndex;
    boolean nextPageEnable;
    int nextPageIndex;
    int lastPageIndex;
    boolean xhtml;
    boolean jsDisabled;
    String hiddenFieldName;
    String hiddenTotalFieldName;
    /**
     * scriptSuffix is appended to pe_changePage and pe_gotoPage to form a script function name, so
     * it must be valid inside a JavaScript identifier.
     */
    String scriptSuffix;
    String action;
    /**
     * queryString is appended as given to no-script next-page links, right after the total field.
     */
    String queryString;

    /**
     * @return Returns the nextPageEnable.
     */
    public boolean isNextPageEnable() {
        return nextPageEnable;
    }

    /**
     * @return Returns the nextPageIndex.
     */
    public int getNextPageIndex() {
        return nextPageIndex;
    }

    /**
     * @return Returns the pageNo.
     */
    public int getPageNo() {
        return pageNo;
    }

    /**
     * @return Returns the pageNumber.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * @return Returns the prevPageEnable.
     */
    public boolean isPrevPageEnable() {
        return prevPageEnable;
    }

    /**
     * @return Returns the prevPageIndex.
     */
    public int getPrevPageIndex() {
        return prevPageIndex;
    }

    /**
     * @return Returns the recordNumber.
     */
    public int getRecordNumber() {
        return recordNumber;
    }

    /**
     * @return Returns the pageSize.
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * @return lastPageIndex
     */
    public int getLastPageIndex() {
        return lastPageIndex;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @return the hiddenFieldName
     */
    public String getHiddenFieldName() {
        return hiddenFieldName;
    }

    /**
     * @return the jsDisabled
     */
    public boolean isJsDisabled() {
        return jsDisabled;
    }

    /**
     * @return the xhtml
     */
    public boolean isXhtml() {
        return xhtml;
    }

    public String getHiddenTotalFieldName() {
        return hiddenTotalFieldName;
    }

    /**
     * @return the queryString
     */
    public String getQueryString() {
        return queryString;
    }

}
