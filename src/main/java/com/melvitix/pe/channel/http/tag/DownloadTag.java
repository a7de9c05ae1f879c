/*
 * Renders a link, input button or button element that, when clicked, resubmits the page's first
 * form to a download action, with the report type and PDF options as query parameters. doEndTag
 * writes the JavaScript helper only once per page. The first tag names it with the current time in
 * milliseconds and stores that time in a page attribute, and later tags in the same page read it
 * back to call the same function. Output goes to the enclosing writer, so the element takes the
 * place of the buffered body, whose text becomes its label.
 */
package com.melvitix.pe.channel.http.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 此标签使某DOM元素(<a>,<input:button>,<button>)可以用来从本组件下载文件
 * 
 * 
 * Tag properties:
 * 
 * <pre>
 * 包含在<body> DOM元素中
 * </pre>
 * 
 */
public class DownloadTag extends BodyTagSupport {
	private static final long serialVersionUID = -5129571101331624558L;
	private static final String BUTTON_LINK = "0";
	private static final String BUTTON_INPUT = "1";
	private static final String BUTTON_BUTTON = "2";
	private static final String DOWNLOAD_SCRIPT_CREATED_FLAG = "_CSII_DOWNLOAD_SCRIPT_CREATED_FLAG";

	/**
	 * Allowed values for setFileType, compared without regard to case.
	 */
	private static final String FILETYPES[] = new String[] { "pdf", "xls", "xlsx", "rtf", "docx", "xml", "pptx",
			"html", "csv", "txt" };
	private String fileType = "xls";

	/**
	 * Compared with the constants above in doEndTag; any value other than "1" or "2" yields an <a>
	 * element.
	 */
	private String button = BUTTON_LINK; // 0:<a> 1:<input:button> 2:button

	private String action;

	private String insertcontent = "";

	private boolean multiReports = false;
	private boolean hidePdfToolBar = false;
	private boolean forbidPdfPrint = false;

	public void setHidePdfToolBar(boolean hidePdfToolBar) {
		this.hidePdfToolBar = hidePdfToolBar;
	}

	public void setForbidPdfPrint(boolean forbidPdfPrint) {
		this.forbidPdfPrint = forbidPdfPrint;
	}

	public void setMultiReports(boolean multiReports) {
		this.multiReports = multiReports;
	}

	public String getInsertcontent() {
		return insertcontent;
	}

	public void setInsertcontent(String insertcontent) {
		this.insertcontent = insertcontent;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getButton() {
		return button;
	}

	public void setButton(String button) {
		this.button = button;
	}

	public String getFileType() {
		return fileType;
	}

	/**
	 * Matching ignores case and the stored value is lower-cased, so PDF becomes pdf; an
	 * unsupported value such as doc throws IllegalArgumentException listing all ten supported
	 * types and leaves fileType unchanged.
	 */
	public void setFileType(String fileType) {
		for (int i = 0; i < FILETYPES.length; i++) {
			if (FILETYPES[i].equalsIgnoreCase(fileType)) {
				this.fileType = fileType.toLowerCase();
				return;
			}
		}
		StringBuilder buf = new StringBuilder();
		buf.append("download tag now supports file type:");
		for (int j = 0; j < FILETYPES.length; j++) {
			if (j != 0) {
				buf.append(",");
			}
			buf.append(FILETYPES[j]);
		}
		throw new IllegalArgumentException(buf.toString() + ",not supports file type:" + fileType);
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			String time = (String) pageContext.getAttribute(DOWNLOAD_SCRIPT_CREATED_FLAG);
			// With buffered body content, writing to its enclosing writer puts the markup in the
			// page rather than back into the buffer.
			JspWriter out = getBodyContent() == null ? pageContext.getOut() : getBodyContent().getEnclosingWriter();
			String function = "__download_report_";
			if (time == null) {
				time = String.valueOf(System.currentTimeMillis());
				function += time;

				out.println("<script language=\"javascript\" DEFER>");
				out.println("function " + function + "(reportType,multiReports,hidePdfToolBar,forbidPdfPrint){");
				// The script saves the form's action, appends the parameters, submits, then
				// restores the action so later submits of that form go to their usual target.
				out.println("var actionurl=document.forms[0].action;");
				out.print("document.forms[0].action=\"" + action);
				// A '?' already in action means a query string exists, so the parameters are
				// joined with '&'.
				out.print((action.indexOf('?') > -1 ? "&" : "?"));
				out.print("_Download=\"+reportType");
				out.print("+\"&_MultiReports=\"+multiReports");
				out.print("+\"&_HidePdfToolBar=\"+hidePdfToolBar");
				out.print("+\"&_ForbidPdfPrint=\"+forbidPdfPrint");
				out.println(";");
				out.println("document.forms[0].submit();");
				out.println("document.forms[0].action=actionurl;");
				out.println("}");
				out.println("</script>");

				pageContext.setAttribute(DOWNLOAD_SCRIPT_CREATED_FLAG, time);
			} else {
				function += time;
			}
			// Builds the call, e.g. __download_report_<millis>('pdf',false,true,false) for
			// fileType pdf with only hidePdfToolBar set.
			function += "('" + fileType + "'," + multiReports + "," + hidePdfToolBar + "," + forbidPdfPrint + ")";

			if (BUTTON_BUTTON.equals(getButton())) {
				out.print("<button name=\"_DownloadButton\" onclick=\"" + function + ";\" " + insertcontent + ">");

				if (getBodyContent() != null) {
					out.print(getBodyContent().getString());
				}
				out.println("</button>");
			} else if (BUTTON_INPUT.equals(getButton())) {
				out.print("<input type=\"button\" name=\"_DownloadButton\" onclick=\"" + function + ";\" "
						+ insertcontent);

				if (getBodyContent() != null) {
					// An input button shows its value attribute as label, so the body text goes
					// there, falling back to the file type.
					out.print(" value=\"" + getBodyContent().getString() + "\"");
				} else {
					out.print(" value=\"" + fileType + "\"");
				}
				out.println("></input>");
			} else { // a
				out.print("<a href=\"#\" onclick=\"" + function + ";\" " + insertcontent + ">");
				if (getBodyContent() != null) {
					out.print(getBodyContent().getString());
				}
				out.println("</a>");
			}
			out.flush();
		} catch (IOException ex) {
			throw new JspException(ex);
		}
		return super.doEndTag();
	}
}
