/*
 * Turns a model into bytes with the transformer registered under defaultOutputPackage and writes
 * them as the response body. The configured content type and the exact byte length are set on the
 * response. Any failure is logged, and a 500 status is sent if the response is not yet committed.
 * The transformer factory has to be set before render is called.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.transform.TransformerFactoryInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlView implements CsiiView {
	/**
	 * 日志记录器
	 */
	protected Log log = LogFactory.getLog(super.getClass());
	
	/**
	 * 默认的内容类型
	 */
	private static final String DefaultContentType="application/xml";
	
	/**
	 * Transform的创建工厂
	 */
	private TransformerFactoryInterface transformerFactory;
	
	/**
	 * 发送时的解析器
	 */
	private String defaultOutputPackage="OutboundPacket";
	/**
	 * Sent as the response Content-Type; defaults to application/xml.
	 */
	private String contentType=DefaultContentType;
	/**
	 * @param transformerFactory the transformerFactory to set
	 */
	public void setTransformerFactory(TransformerFactoryInterface transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	/**
	 * @param defaultParser the defaultOutputPackage to set
	 */
	public void setDefaultOutputPackage(String defaultParser) {
		this.defaultOutputPackage = defaultParser;
	}

	/**
	 * 将Model对象转化为xml并返回
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) 
	{
		if(null==transformerFactory)
		{
			throw new NullPointerException("transformerFactory is null");
		}
		
		if(null==model)
		{
			// A null model is rendered as an empty map.
			model=new HashMap();
		}
		
		// Set before the output stream is obtained and written so the header takes effect.
		response.setContentType(contentType);
		try{
			//从TransformerFactory获得
			byte[] sendByte = (byte[]) transformerFactory.getTransformer(defaultOutputPackage).format(model, null);
			if(log.isDebugEnabled()){
				// The log always decodes as UTF-8 regardless of the content type.
				log.debug("response xml -> \r\n"+new String(sendByte,"UTF-8"));
			}
			OutputStream out=response.getOutputStream();
			response.setContentLength(sendByte.length);
			out.write(sendByte);
			out.flush();
		}catch(Exception e){
			// Exceptions are logged; an error status is sent to the client when the response is not
			// yet committed.
			log.error("render",e);
			// After commit the status cannot change, so the failure is only logged.
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ioe) {
					log.error("render error status", ioe);
				}
			}
		}
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
