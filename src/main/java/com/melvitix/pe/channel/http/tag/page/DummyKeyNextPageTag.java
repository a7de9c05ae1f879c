/*
 * Writes the next-page control for key-based paging, using the DummyKeyPageBean stored in page
 * scope under var. With JavaScript enabled it renders a button or link whose onClick calls
 * pe_nextDummyKeyPage with the next key, or a disabled control when no next page exists. With
 * JavaScript disabled it renders a submit button, preceded by a hidden _trsmapping field built
 * from the key name and the next key. The label is looked up as a resource-bundle key and falls
 * back to its own text.
 */
package com.melvitix.pe.channel.http.tag.page;

import com.melvitix.pe.channel.http.tag.TagUtil;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

public class DummyKeyNextPageTag extends TagSupport {
    private String var = "_DummyKeyPageBean";
    /**
     * Selects the element: 1 renders an input button and 2 an anchor; without JavaScript only 1 is
     * accepted.
     */
    private int type = 0; //1: button, 2: link
    /**
     * Raw attribute text inserted into the opening tag as it stands.
     */
    private String insertContent = "";
    /**
     * Default label, which format uses as a resource-bundle key.
     */
    private String value = "下一页";

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    @Override
    public int doStartTag() throws JspException {
        // The bean has to be in page scope already; a missing bean makes the jsDisabled check
        // throw NullPointerException, outside any try block.
        DummyKeyPageBean pageBean = (DummyKeyPageBean) pageContext.getAttribute(var, PageContext.PAGE_SCOPE);
        if (pageBean.jsDisabled) {
            return doStartTagWithoutJS(pageBean);
        } else {
            return doStartTagForDefault(pageBean);
        }
    }

    private int doStartTagForDefault(DummyKeyPageBean pageBean) throws JspException {
        JspWriter out = null;
        try {
            StringBuilder sb = new StringBuilder();
            //Write the start of the link or button.
            if (type == 1) {
                sb.append("<input ");
                sb.append(this.insertContent);
                sb.append("type='button' ");
                sb.append("id='NextPage' ");
                sb.append("name='NextPage' ");
                //button label
                sb.append("value='");
                sb.append(format(value));
                sb.append("' ");
            } else if (type == 2) {
                // Placeholder href; navigation happens only through the onClick handler written
                // below.
                sb.append("<a href=\"####\" ");
                sb.append(this.insertContent);
            }
            sb.append(" ");
            //if the next page exists, write the onClick event.
            if (pageBean.isNextPageEnable()) {
                sb.append("onClick=\"pe_nextDummyKeyPage('");
                sb.append(pageBean.getNextDummyKey());
                sb.append("');\"");
            } else {
                //if there are no more results do not write the onClick
                //event and disable the button.
                if (pageBean.xhtml) {
                    sb.append("disabled=\"disabled\"");
                } else {
                    sb.append("disabled");
                }
            }
            sb.append(" ");
            if (type == 1) {
                sb.append("/>");
            } else if (type == 2) {
                sb.append(">");
                //button label
                sb.append(format(value));
                sb.append("</a>");
            }

            out = pageContext.getOut();
            out.print(sb.toString());
        } catch (Exception ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }

        return SKIP_BODY;
    }

    private int doStartTagWithoutJS(DummyKeyPageBean pageBean) throws JspException {
        JspWriter out = null;
        try {
            StringBuilder sb = new StringBuilder();
            //Write the start of the link or button.
            if (type == 1) {
                sb.append("<input ");
                sb.append(this.insertContent);
                sb.append("type='submit' ");
                sb.append("id='NextPage' ");
                sb.append("name='NextPage' ");
                //button label
                sb.append("value='");
                sb.append(format(value));
                sb.append("' ");
            	sb.append(" ");
            	//if there are more results, write the trsmapping.
            	if (pageBean.isNextPageEnable()) {
	                //Write the hidden trsmapping field inside the form.
	                StringBuilder sb2 = new StringBuilder();
	                // This hidden field is printed before the button markup, and its value
	                // combines NextPage, the key name and the next key, so submitting the form
	                // carries the key.
	                sb2.append("<input id=\"").append("_trsmapping").append("\" name=\"").append("_trsmapping");
	                sb2.append("\" type=\"hidden\" value=\"").append("NextPage=?(").append(pageBean.getDummyKeyName());
	                sb2.append(",").append(pageBean.getNextDummyKey()).append(");\" />");
	                out = pageContext.getOut();
	                out.print(sb2.toString());
	            } else {            	
	            	//if there are no more results, disable the button.
	            	sb.append("disabled=\"disabled\"");
	            }
            	sb.append(" ");
            	sb.append("/>");
            } else if (type == 2) {
            	// A link cannot submit the form without script; this exception is caught below and
            	// rethrown as a JspException.
            	throw new PeRuntimeException("unsupported_type");
            }

            out = pageContext.getOut();
            out.print(sb.toString());
        } catch (Exception ex) {
            throw new JspException("pe.http.tag_fail_to_write", ex);
        }

        return SKIP_BODY;
    }

    public void setVar(String varName) {
        this.var = varName;
    }

    public void setInsertContent(String insertContent) {
        this.insertContent = insertContent;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Any failure of the lookup, such as a missing key, leaves the key itself as the label.
     */
    private String format(String key) {
        LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
        ResourceBundle bundle = lc.getResourceBundle();

        String valueString = key;

        try {
            valueString = bundle.getString(valueString);
        } catch (Exception e) {
            //fall back to the key itself
        }

        return valueString;
    }
}
