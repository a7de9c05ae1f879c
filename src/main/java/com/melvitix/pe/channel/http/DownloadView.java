package com.melvitix.pe.channel.http;

import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * 文件下载视图.
 * 
 */
public class DownloadView extends AbstractView {
  
  /**
   * 文件下载类型.
   */
  private String contentType = "application/x-download";
  
  /**
   * 文件名字段名称.
   */
  private String fileNameField = "DownloadFileName";
  
  /**
   * 文件内容字段名称.
   */
  private String fileContentField = "DownloadFileContent";
  
  /**
   * 文件渲染输出到Model中.
   * 
   * @param model
   *          The Model
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   * @throws Exception
   *           Exception happens during the render.
   */
  protected void renderMergedOutputModel(Map model,
    HttpServletRequest request, HttpServletResponse response) throws Exception {
    // The getter is called so that a subclass override of getContentType takes effect.
    response.setContentType(getContentType());
    // The file name value is appended as is; a missing entry produces the text "null".
    response.setHeader("Content-Disposition", new StringBuffer(
      "attachment; filename=").append(model.get(fileNameField)).toString());
    OutputStream out = response.getOutputStream();
    // The content entry must be a byte[]. Another type throws ClassCastException, and a missing
    // entry throws NullPointerException from write.
    out.write((byte[]) model.get(fileContentField));
    // The stream is flushed but not closed; closing is left to the container.
    out.flush();
  }
  
  /**
   * 文件下载类型赋值函数.
   * 
   * @param contentType
   *          要设置的下载文件类型
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
  
  /**
   * 文件下载类型取值函数.
   * 
   * @return 文件下载类型
   */
  public String getContentType() {
    return contentType;
  }
  
  /**
   * 文件内容字段名称取值函数.
   * 
   * @return 文件内容字段名称
   */
  public String getFileContentField() {
    return fileContentField;
  }
  
  /**
   * 文件名字段名称取值函数.
   * 
   * @return 文件名字段名称
   */
  public String getFileNameField() {
    return fileNameField;
  }
  
  /**
   * 文件内容字段名称赋值函数.
   * 
   * @param fileContentField
   *          要设置的文件内容字段名称
   */
  public void setFileContentField(String fileContentField) {
    this.fileContentField = fileContentField;
  }
  
  /**
   * 文件名字段名称赋值函数.
   * 
   * @param fileNameField
   *          要设置的文件名字段名称
   */
  public void setFileNameField(String fileNameField) {
    this.fileNameField = fileNameField;
  }
}
