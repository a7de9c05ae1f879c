/*
 * Sends a JavaScript resource to the client as the response body. render picks a location from the
 * view name, or from the js parameter when the name is empty, through the optional mapping. If the
 * mapping gives nothing it falls back to one of two built-in classpath locations, optionally adds
 * a locale suffix, and loads the bytes once into a concurrent cache keyed by the final location.
 * Each response then re-encodes the cached bytes from fileEncoding to encoding when the two differ
 * and writes them with an explicit content length.
 */
package com.melvitix.pe.channel.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * 
 * 直接发送javascript客户端脚本。
 */
public class ScriptView implements CsiiView {
	/**
	 * 日志对象
	 */
	protected Log log = LogFactory.getLog(this.getClass());
	/**
	 * 缺省发送给HTTP客户端的内容类型，application/x-javascript
	 */
	private String contentType = "application/x-javascript";
	/**
	 * 缺省的javascript脚本资源
	 */
	private static String defaultLocation = "classpath:/com/melvitix/pe/channel/http/servlet/ajax.bin";
	/**
	 * Used instead of defaultLocation when compatiableFlag is set and the mapping gives no
	 * location.
	 */
	private static String defaultCompatiableLocation = "classpath:/com/melvitix/pe/channel/http/servlet/ajax.js";

	/**
	 * 资源定位器
	 */
	private ResourceLoader resourceLoader = new DefaultResourceLoader();
	/**
	 * Javascript脚本资源的默认字符编码，GBK
	 */
	private String fileEncoding = "GBK";
	/**
	 * 发送给HTTP客户端脚本的字符编码，UTF-8
	 */
	private String encoding = "UTF-8";
	/**
	 * 是否使用兼容版本的脚本资源
	 */
	private boolean compatiableFlag = false;
	/**
	 * 是否使用本地化的脚本资源
	 */
	private boolean localeFlag = false;
	/**
	 * 映射的javascript脚本资源
	 */
	private Map mapping;
	/**
	 * 缓存的资源
	 */
	private Map<String, byte[]> cachedResources = new ConcurrentHashMap<String, byte[]>();

	/**
	 * <p>
	 * 读取指定的脚本资源内容到字节数组，并输出到HTTP客户端。
	 * </p>
	 * 
	 * @param viewName
	 *            ScriptView一般无视图名称，此处可以作为映射的名称（必须是字符串类型）
	 * @param model
	 *            ScriptView不需要特定数据，此处可以忽略其值
	 * @param request
	 *            HTTP请求，视图名称为空时从参数js中取映射名称
	 * @param response
	 *            HTTP应答
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {
		// 设置HTTP内容类型
		response.setContentType(contentType);
		try {
			// 缓冲区域，用于内容传输
			byte[] block = new byte[512];

			// viewName must not be null here; only an empty name falls back to the js parameter,
			// and if that is absent the empty name goes to the mapping lookup.
			if (viewName.length() == 0) {
				String tmpViewName = request.getParameter("js");
				if (tmpViewName != null) {
					viewName = tmpViewName;
				}
			}

			// 脚本资源位置
			String location = null;

			// 如果映射已设定，在其中查找
			if (mapping != null) {
				location = (String) mapping.get(viewName);
			}

			// 如果在映射中未找到指定的视图，使用默认的脚本资源
			if (location == null) {
				if (compatiableFlag) {
					location = defaultCompatiableLocation;
				} else {
					location = defaultLocation;
				}

			}
			String oldLocation = location;

			// With localeFlag the locale string is appended, e.g. locale zh_CN turns X into
			// X_zh_CN and offers the download as peajax_zh_CN.js; the header is set even if the
			// localized resource turns out to be missing.
			if (localeFlag) {
				location += "_" + locale.toString();

				StringBuilder sb = new StringBuilder();
				sb.append("attachment; filename=");
				sb.append("peajax_" + locale.toString() + ".js");
				response.setHeader("Content-Disposition", sb.toString());
			}

			// The cache key is the final, possibly localized, location; a hit skips all resource
			// access.
			byte[] buffer = cachedResources.get(location);
			if (buffer == null) {
				// 字节数组输出流，用于内容输出
				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				// 查找检测指定的脚本资源
				Resource res = resourceLoader.getResource(location);
				// 如果未找到，使用默认的脚本资源
				if ((res == null || !res.exists()) && localeFlag) {
					res = resourceLoader.getResource(oldLocation);
				}

				// 找到脚本资源
				if (res != null) {
					// 得到输入流
					InputStream in = res.getInputStream();
					try {
						if (in == null && localeFlag) {
							res = resourceLoader.getResource(oldLocation);
							in = res.getInputStream();
						}

						if (in != null) {
							// 逐块读取资源内容
							for (;;) {
								// Copies in 512-byte blocks until read returns -1, e.g. a
								// 1300-byte file takes reads of 512, 512 and 276.
								int length = in.read(block);

								// 已读完，缓存内容并跳出循环
								if (length < 0) {
									// Bytes are cached under the localized key even when the
									// unlocalized fallback was read, so later requests for that
									// locale hit the cache directly.
									buffer = bout.toByteArray();
									cachedResources.put(location, buffer);
									break;
								}

								bout.write(block, 0, length);
							}

						}
					} finally {
						// 关闭输入流
						if (in != null) {
							in.close();
						}
					}
				}
			}

			// 获取HTTP客户端的输出流
			OutputStream out = response.getOutputStream();
			// Conversion runs on every response, so the cache holds raw bytes in fileEncoding;
			// with the defaults, GBK text is decoded and re-encoded as UTF-8.
			if (!fileEncoding.equals(encoding)) {
				buffer = new String(buffer, fileEncoding).getBytes(encoding);
			}
			if (buffer == null) {
				buffer = new byte[0];
			}
			// The length is taken after conversion, since changing the encoding can change the
			// byte count.
			response.setContentLength(buffer.length);

			out.write(buffer);
			out.flush();
		} catch (Exception e) {
			// Any failure is logged and not rethrown to the caller.
			log.error("render", e);
		}
	}

	/**
	 * 设置发送给HTTP客户端脚本的内容类型，缺省为application/x-javascript
	 * 
	 * @param contentType
	 *            内容类型字符串
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * 设置发送给HTTP客户端脚本的字符编码，缺省为UTF-8
	 * 
	 * @param string
	 *            字符编码
	 */
	public void setEncoding(String string) {
		encoding = string;
	}

	/**
	 * 设置Javascript脚本资源的实际字符编码，缺省为GBK
	 * 
	 * @param string
	 *            字符编码
	 */
	public void setFileEncoding(String string) {
		fileEncoding = string;
	}

	/**
	 * 设置映射的javascript脚本资源
	 * 
	 * @param map
	 *            Javascript脚本资源映射
	 */
	public void setMapping(Map map) {
		mapping = map;
	}

	/**
	 * 设置兼容性标志
	 * 
	 * @param compatiableFlag
	 */
	public void setCompatiableFlag(boolean compatiableFlag) {
		this.compatiableFlag = compatiableFlag;
	}

	/**
	 * 设置本地化标志
	 * 
	 * @param localeFlag
	 */
	public void setLocaleFlag(boolean localeFlag) {
		this.localeFlag = localeFlag;
	}
}
