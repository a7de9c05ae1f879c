/*
 * Reads the body of an XML POST into bytes and optionally passes them through a pre-parser. It can
 * then re-encode the bytes from the charset in the request header to the charset declared in the
 * XML prolog. The bytes go to the transformer registered under parserName, and its result becomes
 * the request map. A non-Map result is wrapped under XML_REQUEST, and a copy of the bytes as
 * received is stored under XML_SOURCE. Callers filter with accept before calling resolve, and the
 * transformer factory has to be set first.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 针对xml格式请求的解析器,将请求解析为Map对象
 * 将解析的source放入__source__中
 * 将request对象放入__request__中
 * 
 */
public class XmlRequestResolver implements ExtendedContextResolver.RequestResolver
{
	/**
	 * 原始数据的标志
	 */
	public static final String XML_SOURCE="__source__";
	/**
	 * 原始请求对象的key
	 */
	public static final String XML_REQUEST="__request__";

	/**
	 * 日志对象
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * 使用的transformer的工厂类
	 */
	private TransformerFactoryInterface transformerFactory;

	/**
	 * 解析前对原始数据进行预处理的解析器
	 */
	private Parser beforeParser;

	/**
	 * 默认情况下的名称
	 * 所以的包解析的Transform需要在该名称下进行注册
	 */
	private String parserName="xmlPacketParser";
	
	/**
	 * 对于指定的交易，需要根据xml中的描述进行编码的转换
	 */
	private boolean checkEncoding = false;
	
	/**
	 * Transaction identities whose payload gets re-encoded; when it is null and checkEncoding is
	 * on, every identity is re-encoded.
	 */
	private Set<String> changeEncodingTrs;

	/**
	 * @return the changeEncodingTrs
	 */
	public Set<String> getChangeEncodingTrs() {
		return changeEncodingTrs;
	}

	/**
	 * @param trs the changeEncodingTrs to set
	 */
	public void setChangeEncodingTrs(String trs) {
		// Replaces the whole set on each call, built from the string by CsiiUtils.string2Set.
		this.changeEncodingTrs = CsiiUtils.string2Set(trs);
	}

	/**
	 * @return the checkEncoding
	 */
	public boolean isCheckEncoding() {
		return checkEncoding;
	}

	/**
	 * @param checkEncoding the checkEncoding to set
	 */
	public void setCheckEncoding(boolean checkEncoding) {
		this.checkEncoding = checkEncoding;
	}

	/**
	 * @return the parserName
	 */
	public String getParserName() {
		return parserName;
	}

	/**
	 * @param parserName the parserName to set
	 */
	public void setParserName(String parserName) {
		this.parserName = parserName;
	}

	/**
	 * @return the transformerFactory
	 */
	public TransformerFactoryInterface getTransformerFactory() {
		return transformerFactory;
	}

	/**
	 * @return the beforeParser
	 */
	public Parser getBeforeParser() {
		return beforeParser;
	}

	/**
	 * @param beforeParser the beforeParser to set
	 */
	public void setBeforeParser(Parser beforeParser) {
		this.beforeParser = beforeParser;
	}

	/**
	 * @param transformerFactory the transformerFactory to set
	 */
	public void setTransformerFactory(TransformerFactoryInterface transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	/** 
	 * 判断request是否为POST且Content-Type为text/xml或application/xml
	 * 
	 */
	public boolean accept(HttpServletRequest request) {
		// Only POST is read as a body; the method name is compared without regard to case.
		if(!"POST".equalsIgnoreCase(request.getMethod())){
			return false;
		}
		String contentType=request.getContentType();
		// A prefix match lets parameters through, so "text/xml; charset=GBK" is accepted, but
		// "TEXT/XML" is not because startsWith is case-sensitive.
		return null!=contentType
		&&(contentType.startsWith("text/xml")
		||contentType.startsWith("application/xml"));
	}

	/**
	 * 解析包
	 */
	public Map<String, Object> resolve(HttpServletRequest request,
			HttpServletResponse reponse, Locale locale, String identity)
			throws PeException {
		try {
			//	读取包
			byte[] data = readData(request.getInputStream(), request.getContentLength());

			if(logger.isDebugEnabled()){
				String debugEncoding = getContentEncoding(request);
				// Decodes with the request charset, or with the platform default when none is
				// found.
				logger.debug("request source : \r\n" + (null == debugEncoding ? new String(data) : new String(data, debugEncoding)));
			}
			// The copy is taken before beforeParser or re-encoding can replace data, so XML_SOURCE
			// holds the body exactly as read.
			byte[] origindata = new byte[data.length];
			System.arraycopy(data, 0, origindata, 0, data.length);
			
			Map context = new HashMap();
			// The same context is passed to beforeParser and to the transformer and carries the
			// transaction identity.
			context.put("_TransactionId_", identity);
			
			//	如果beforeParser不为空，则先用其处理数据
			if(beforeParser!=null){
				// beforeParser must return a byte array; any other type fails here with a
				// ClassCastException.
				data = (byte[]) beforeParser.parse(data, context);
			}
			
			if(checkEncoding && (null == changeEncodingTrs || changeEncodingTrs.contains(identity))){
				String contentEncoding = getContentEncoding(request);
				// The prolog is read from data after beforeParser ran, not from the raw body.
				String xmlEncoding = getXmlEncoding(data);

				// Example: header charset GBK and prolog UTF-8 decodes the bytes as GBK and
				// re-encodes them as UTF-8. Without a header charset nothing changes, and an
				// unknown charset name raises an IOException that becomes a PeException.
				if (null != contentEncoding && !contentEncoding.equalsIgnoreCase(xmlEncoding)) 
				{
					if(logger.isDebugEnabled()) 
					{
						logger.warn("change encoding from " + contentEncoding + " to " + xmlEncoding);
					}

					//	将数据从请求编码转换为xml声明中的编码
					data = new String(data, contentEncoding).getBytes(xmlEncoding);
				}
			}

			//	获得transformer，表示xml的解析
			//	所有包解析 都使用parserName
			Transformer transformer = transformerFactory.getTransformer(parserName);

			//	如果为空
			if (null == transformer)
			{
				throw new PeException("Transformer '" + parserName + "' is null");
			}

			//	使用parser将数据解析成map
			Object obj = transformer.parse(new ByteArrayInputStream(data), context);
			// Non-Map results are kept whole under XML_REQUEST so callers always receive a map.
			Map result=null;
			if(obj instanceof Map){
				result=(Map)obj;
			}else{
				result=new HashMap();
				result.put(XML_REQUEST, obj);
			}
			
			//将源数据缓存
			result.put(XML_SOURCE, origindata);

			if(logger.isDebugEnabled())
			{
				logger.debug("rcv:" + result);
			}

			return result;
		}catch (IOException e) {
			// The cause is kept so the original I/O failure stays visible.
			throw new PeException(e.getMessage(), e);
		}
	}

	/**
	 * 读取数据
	 * @param in
	 * @param length
	 * @return
	 * @throws IOException
	 */
	protected byte[] readData(InputStream in, int length) throws IOException
	{
		// A request without a declared length reports -1 and is rejected here.
		if (length < 0)
		{
			throw new IOException("invalid content length " + length);
		}

		// The initial capacity is capped at 8192, so a large declared length does not preallocate
		// the whole buffer.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int off = 0;
		int len;
		while (off < length)
		{
			// Each read asks only for the remaining bytes, so no more than length bytes are
			// consumed from the stream.
			len = in.read(buf, 0, Math.min(buf.length, length - off));
			if (len == -1)
			{
				break;
			}
			bos.write(buf, 0, len);
			off += len;
		}

		// The stream ended early; the message reports the expected and actual byte counts.
		if (off < length)
		{
			throw new IOException("data not enough,expires " + length + "bytes,but " + off + " bytes at fact");
		}

		return bos.toByteArray();
	}

	/**
	 * 获取内容编码方式
	 * @param request
	 * @return
	 */
	protected String getContentEncoding(HttpServletRequest request)
	{
		String contentType = request.getContentType();
		if (null != contentType)
		{
			// Example: "text/xml; charset=GBK" splits into "text/xml" and " charset=GBK", then "="
			// yields "GBK"; only the first parameter is examined.
			String[] arr = contentType.split(";");
			if (arr.length > 1)
			{
				arr = arr[1].split("=");

				return arr[1].trim();
			}
		}

		// Used when the Content-Type carries no parameter.
		return request.getCharacterEncoding();
	}

	/**
	 * 根据XML包中的描述确定编码
	 * @param xmlData
	 * @return
	 */
	protected String getXmlEncoding(byte[] xmlData)
	{
		// Decoded with the platform default charset, which is enough to locate an ASCII prolog.
		String xml = new String(xmlData);

		int start = xml.indexOf("<?");
		if(start >= 0)
		{
			int end = xml.indexOf("?>", start + 2);
			if (end >= 0)
			{
				String tmp = xml.substring(start + 2, end);
				// Attributes are split on single spaces, e.g. encoding="GBK" gives the pair
				// encoding and "GBK".
				String[] array = tmp.split(" ");
				for (int i = 0; i < array.length; i++)
				{
					String[] pair = array[i].split("=");
					if ((pair.length > 1) && pair[0].equalsIgnoreCase("encoding"))
					{
						String encoding = pair[1].trim();
						if (encoding.length() >= 2)
						{
							// Drops the first and last characters, the surrounding quotes, so
							// "GBK" becomes GBK.
							return encoding.substring(1, encoding.length() - 1);
						}
					}
				}
			}
		}

		// Returned when there is no prolog or it has no encoding attribute.
		return "UTF-8";
	}

}
