/*
 * Writes the previous-page control for key-based paging from the DummyKeyPageBean in page scope.
 * With JavaScript enabled it renders a button or link whose onClick calls pe_prevDummyKeyPage with
 * the previous key, or a disabled control when no previous page exists. With JavaScript disabled
 * it renders a submit button, printed after a hidden _trsmapping field built from the key name and
 * the previous key. Labels go through a resource-bundle lookup that falls back to the given text.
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

public class DummyKeyPrevPageTag extends TagSupport {
    private String var = "_DummyKeyPageBean";
    /**
     * Selects the element: 1 renders an input button and 2 an anchor; the branch without
     * JavaScript accepts only 1.
     */
    private int type = 0; //1: button, 2: link
    /**
     * Raw attribute text copied into the opening tag as it stands.
     */
    private String insertContent = "";
    private String value = "上一页";

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    @Override
    public int doStartTag() throws JspException {
        // The bean has to be in page scope already; otherwise the jsDisabled check throws
        // NullPointerException outside any try block.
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
                sb.append("id='PrevPage' ");
                sb.append("name='PrevPage' ");
                //button label
                sb.append("value='");
                sb.append(format(value));
                sb.append("' ");
            } else if (type == 2) {
                sb.append("<a href=\"####\" ");
                sb.append(this.insertContent);
            }
            sb.append(" ");
            //if the previous page exists, write the onClick event.
            if (pageBean.isPrevPageEnable()) {
                // With no previous key, the handler is still written, passing an empty string, so
                // the control stays clickable whenever prevPageEnable is true.
                if (pageBean.getPrevDummyKey() != null) {
                sb.append("onClick=\"pe_prevDummyKeyPage('");
                sb.append(pageBean.getPrevDummyKey());
                sb.append("');  \"");
                }else {
                    sb.append("onClick=\"pe_prevDummyKeyPage('");
                sb.append("'); \"");
                }
            } else {
                //if there is no previous page do not write the onClick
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
                sb.append("id='PrevPage' ");
                sb.append("name='PrevPage' ");
                //button label
                sb.append("value='");
                sb.append(format(value));
                sb.append("' ");
            	sb.append(" ");
            	//if the previous page exists, write the trsmapping.
            	if (pageBean.isPrevPageEnable()) {
		                 StringBuilder sb2 = new StringBuilder();
		                 // When the previous key is null, nothing is printed here, yet the button
		                 // stays enabled, so submitting it sends no mapping field.
		                 if (pageBean.getPrevDummyKey() != null) {
		                  //Write the hidden trsmapping field inside the form.
		                  sb2.append("<input id=\"").append("_trsmapping").append("\" name=\"").append("_trsmapping");
		                  sb2.append("\" type=\"hidden\" value=\"").append("PrevPage=?(").append(pageBean.getDummyKeyName());
		                  sb2.append(",").append(pageBean.prevDummyKey).append(");\" />");
		                }
	                out = pageContext.getOut();
	                out.print(sb2.toString());
		        }
           else {            	
	            	//if there is no previous page, disable the button.
	            	sb.append("disabled=\"disabled\"");
	            }
            	sb.append(" ");
            	sb.append("/>");
            } else if (type == 2) {
            	// Caught by the handler below and rethrown as a JspException, so a link cannot be
            	// rendered in this mode.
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
    
    public void setType(int type) {
        this.type = type;
    }
	
    public void setInsertContent(String insertContent) {
        this.insertContent = insertContent;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Uses the text as a key in the page's localization bundle; any lookup failure leaves the text
     * itself as the label.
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
