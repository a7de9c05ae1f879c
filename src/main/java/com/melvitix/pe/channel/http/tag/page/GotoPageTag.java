/*
 * Renders the "go to page" control from a PageBean that an earlier tag stored in page scope under
 * var. With type 1 it writes an optional page number text box plus a button. With any other type
 * it writes only the onClick or disabled attributes, for an element the page author supplies. The
 * jump is enabled only when getPageNumber exceeds one, and it calls the page script "pe_gotoPage"
 * plus the bean's scriptSuffix with the box's value.
 */
package com.melvitix.pe.channel.http.tag.page;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 翻页定位标签，即那个要输入页号，然后可点击进行定位的功能。
 *
 */
public class GotoPageTag extends TagSupport {
    /**
     * Page-scope attribute name of the PageBean; if nothing is stored there the method fails with
     * a NullPointerException wrapped in JspException.
     */
    private String var = "_PageBean";

    /**
     * Name of the text box, also used in the onClick script to read its value.
     */
    private String fieldName = "GotoField";

    /**
     * Tag显示类型
     * <ol>
     * <li>定义Input需要的内容</li>
     * <li>定义Input和Button需要的内容</li>
     * </ol>
     */
    private int type = 0;

    /**
     * Extra markup written verbatim right after "<input " in the button.
     */
    private String insertContent = "";

    private String value = "Go";

    /**
     * 页号输入框的附加内容
     */
    private String insertContent2;

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    public int doStartTag() throws JspException {
        try {
            final PageBean pageBean = (PageBean) pageContext.getAttribute(var, PageContext.PAGE_SCOPE);
            final StringBuffer sb = new StringBuffer();
            if (this.type == 1) {
                // The text box is written only when this attribute is set; otherwise only the
                // button appears.
                if (insertContent2 != null) {
                    sb.append("<input name=\"").append(fieldName).append("\" type=\"text\" ");
                    sb.append(insertContent2);
                    // size based on totalPageNo
                    sb.append(" size=\"");

                    // Counts the decimal digits of the page count to size the box, e.g. 125 pages
                    // gives 3 and 9 pages gives 1; zero or negative gives 0, which is raised to 1
                    // below.
                    int tmpValue = pageBean.getPageNumber();
                    int i = 0;
                    while (tmpValue > 0) {
                        i++;
                        tmpValue = tmpValue / 10;
                    }
                    if (i == 0) {
                        i = 1;
                    }
                    sb.append(i);
                    sb.append("\"  ");

                    // only number
                    sb.append("  onkeypress=\"var e= window.event||event; var c=e.keyCode||e.charCode; return c>=48&&c<=57;\"");
                    sb.append(">");
                }
                // This button tag is left open so the attributes below can be appended; it is
                // closed by the matching type check at the end.
                sb.append("<input ");
                sb.append(insertContent);
                sb.append("type='button' ");
                sb.append("name='GotoPage' ");
                sb.append("value='");
                sb.append(value);
                sb.append("' ");
            }
            sb.append(" ");
            // With defaults and scriptSuffix "1" this writes
            // onClick="pe_gotoPage1(GotoField.value)".
            if (pageBean.getPageNumber() > 1) {
                sb.append("onClick=\"").append("pe_gotoPage").append(pageBean.scriptSuffix).append(
                        "(").append(fieldName).append(".value)\"");
            } else {
                sb.append("disabled");
            }
            sb.append(" ");
            // Other types leave the tag unclosed on purpose, because the output is only
            // attributes.
            if (this.type == 1) {
                sb.append(">");
            }
            pageContext.getOut().print(sb.toString());
            return SKIP_BODY;
        } catch (final Exception ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }

    }

    public void setVar(String var) {
        this.var = var;
    }

    /**
     * Input中的名称.
     *
     * @param fieldName
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @param insertContent The insertContent to set.
     */
    public void setInsertContent(String insertContent) {
        this.insertContent = insertContent;
    }

    /**
     * @param insertContent2 The insertContent2 to set.
     */
    public void setInsertContent2(String insertContent2) {
        this.insertContent2 = insertContent2;
    }

    /**
     * 标签类型,缺省:0,仅输出属性,1 为Input及Button
     *
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 标签显示值，缺省为Go
     *
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
}
