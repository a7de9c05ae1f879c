/*
 * Renders the "next page" control from the PageBean stored in page scope under var. doStartTag
 * first honours the hidden flag. It then picks a script-driven rendering, or one for pages where
 * the bean says JavaScript is disabled. Type 1 gives a button, type 2 a link, and type 0 only
 * attributes in the script mode. The visible text goes through format, which looks it up in the
 * page's localization bundle and keeps the raw text when no entry exists.
 */
package com.melvitix.pe.channel.http.tag.page;

import com.melvitix.pe.channel.http.tag.TagUtil;

import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 下一页标签
 *
 */
public class NextPageTag extends TagSupport {
    private String var = "_PageBean";

    /**
     * Rendering form: 1 button, 2 anchor, anything else attributes only.
     */
    private int type = 0;

    private String insertContent = "";

    /**
     * Used both as the bundle key and as the text shown when the bundle has no such key.
     */
    private String value = "下一页";

    /**
     * When true, nothing is written while no next page exists.
     */
    private boolean hidden = false;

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
        // The bean must already be in page scope; this lookup sits outside any try, so a missing
        // bean fails with an unwrapped NullPointerException.
        final PageBean pageBean = (PageBean) pageContext.getAttribute(var, PageContext.PAGE_SCOPE);
        // Hides only a disabled control; an enabled one is always rendered.
        if (!pageBean.isNextPageEnable() && hidden) {
            return SKIP_BODY;
        }

        if (pageBean.jsDisabled) {
            return doStartTagWithoutJS(pageBean);
        }
        return doStartTagForDefault(pageBean);
    }

    /**
     * Script mode: navigation happens through the page function "pe_changePage" plus scriptSuffix,
     * called with the element and the target index.
     */
    private int doStartTagForDefault(PageBean pageBean) throws JspException {
        try {
            final StringBuffer sb = new StringBuffer();
            if (this.type == 1) {
                sb.append("<input ");
                sb.append(insertContent);
                sb.append("type='button' ");
                sb.append("id='NextPage' ");
                sb.append("name='NextPage' ");
                sb.append("value='");
                sb.append(format(value));
                sb.append("' ");
            } else if (this.type == 2) {
                // The anchor gets a no-op href so the onClick handler does the navigation.
                sb.append("<a href=\"javascript:void(0);\" ");
                sb.append(insertContent);

            }

            sb.append(" ");
            if (pageBean.isNextPageEnable()) {
                // With an empty scriptSuffix and next index 3 this writes
                // onClick="pe_changePage(this,3)".
                sb.append("onClick=\"").append("pe_changePage").append(pageBean.scriptSuffix).append(
                        "(this,");
                sb.append(pageBean.getNextPageIndex());
                sb.append(")\"");
            } else {
                // XHTML output needs the attribute in name="value" form.
                if (pageBean.xhtml) {
                    sb.append("disabled=\"disabled\"");
                } else {
                    sb.append("disabled");
                }
            }
            sb.append(" ");
            if (this.type == 1) {
                sb.append("/>");
            } else if (this.type == 2) {
                sb.append(">");
                sb.append(format(value));
                sb.append("</a>");
            }
            pageContext.getOut().print(sb.toString());
            return SKIP_BODY;
        } catch (final Exception ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }
    }

    /**
     * No-script mode: type 1 submits the form, type 2 is a plain link carrying the page
     * parameters, and type 0 writes nothing.
     */
    private int doStartTagWithoutJS(PageBean pageBean) throws JspException {
        try {
            final StringBuffer sb = new StringBuffer();
            if (this.type == 1) {
                sb.append("<input ");
                sb.append(insertContent);
                sb.append("type='submit' ");
                sb.append("id='NextPage' ");
                sb.append("name='NextPage' ");
                sb.append("value='");
                sb.append(format(value));
                sb.append("' ");

                sb.append(" ");
                // When enabled, the hidden "_trsmapping" input is printed right away, so it
                // appears before the button in the output.
                if (pageBean.isNextPageEnable()) {
                    StringBuffer tmpSB = new StringBuffer();
                    // For action "list", hidden field "PageNo" and next index 3 the value is
                    // "NextPage=list?(PageNo,3);"; a null action leaves the name empty.
                    tmpSB.append("<input id=\"").append("_trsmapping").append("\" name=\"").append(
                            "_trsmapping").append("\" type=\"hidden\" value=\"NextPage=").append(
                            (pageBean.getAction() == null ? "" : pageBean.getAction())).append("?(").append(
                            pageBean.getHiddenFieldName()).append(",").append(pageBean.getNextPageIndex()).append(
                            ");\" />");
                    pageContext.getOut().print(tmpSB.toString());
                } else {
                    sb.append("disabled=\"disabled\"");
                }
                sb.append(" ");

                sb.append("/>");
            } else if (this.type == 2) {
                // For action "list", field names "PageNo" and "Total", next index 3 and 57 records
                // the href is "list.do?PageNo=3&Total=57"; queryString follows with no separator
                // added.
                sb.append("<a href=\"");
                if (pageBean.getAction() != null) {
                    sb.append(pageBean.getAction());
                    sb.append(".do");
                }
                sb.append("?");
                sb.append(pageBean.getHiddenFieldName());
                sb.append("=").append(pageBean.getNextPageIndex());
                sb.append("&");
                sb.append(pageBean.getHiddenTotalFieldName());
                sb.append("=").append(pageBean.getRecordNumber());
                if (pageBean.getQueryString() != null) {
                    sb.append(pageBean.getQueryString());
                }
                sb.append("\" ");
                sb.append(insertContent);
                sb.append(" ");
                // A disabled link keeps its href and only gains the disabled attribute.
                if (!pageBean.isNextPageEnable()) {
                    sb.append("disabled=\"disabled\"");
                }
                sb.append(" ");
                sb.append(">");
                sb.append(format(value));
                sb.append("</a>");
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
     * @param insertContent The insertContent to set.
     */
    public void setInsertContent(String insertContent) {
        this.insertContent = insertContent;
    }

    /**
     * 标签类型,缺省:0,仅输出属性,1 为按钮,2 为链接
     *
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 标签显示值，缺省为下一页
     *
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 从资源包中取key对应的文字,取不到时返回key本身.
     *
     * @param key
     * @return
     */
    private String format(String key) {
        // A missing key, or a null bundle, makes the lookup throw inside the try, and the key
        // itself is returned.
        final LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
        final ResourceBundle bundle = lc.getResourceBundle();
        String valueString = key;
        try {
            valueString = bundle.getString(valueString);
        } catch (Exception e) {
            return key;
        }
        return valueString;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
