package com.melvitix.pe.channel.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * Java Object和JSON的转换工具
 */
public class JsonUtils {
   private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
   
   /**
    * 将对象转换为JSON字节数组
    * @param object
    * @param encoding
    * @return byte[]
    * @throws IOException
    */
   public static byte[] encode(Object object, String encoding) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		encode(object, out, encoding) ;
		return out.toByteArray() ;
   }

   /**
    * A new mapper is built per call, so each call gets its own SimpleDateFormat, which is not
    * thread-safe. Dates use DATE_FORMAT in the default time zone.
    */
   private static ObjectMapper getObjectMapper() {
	   ObjectMapper mapper = new ObjectMapper();
	   SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT) ; 
	   mapper.setDateFormat(format) ;
	   return mapper ;
   }
   
   /**
    * 将对象转换为JSON字符串
    * @param object
    * @param out
    * @param encoding
    * @throws IOException
    */
   public static void encode(Object object, OutputStream out, String encoding) throws IOException{
	   ObjectMapper om = getObjectMapper() ;
	   // By default, Jackson closes out after writing, so the caller cannot write more to it.
	   om.writeValue(new OutputStreamWriter(out, encoding), object) ;
   }

   /**
    * 将对象转换为JSON字符串
    * @param object
    * @return String
    */
   public static String encode(Object object ) throws IOException{
		StringWriter out = new StringWriter();
		encode(object, out);
		return out.toString();
   }

   /**
    * 将对象转换为JSON字符串
    * @param object
    * @param out
    * @throws IOException
    */
   public static void encode(Object object, Writer out ) throws IOException{
	   ObjectMapper om = getObjectMapper() ;
	   // By default, Jackson closes the writer after writing.
	   om.writeValue(out, object) ;
   }

   /**
    * 将JSON字符串转换为对象
    * @param json
    * @param klass
    * @return
    * @throws JsonParseException
    * @throws IOException
    */
   public static <T> T decode(Reader json, Class<T> klass) throws JsonParseException, IOException{
	   return getObjectMapper().readValue(json, klass);
   }
   
   /**
    * 将JSON字符串转换为对象
    * @param json
    * @param klass
    * @return
    * @throws JsonParseException
    * @throws IOException
    */
   public static <T> T decode(InputStream json, Class<T> klass) throws JsonParseException, IOException{
	   return getObjectMapper().readValue(json, klass);
   }

   /**
    * 将JSON字符串转换为对象
    * @param json
    * @param klass
    * @return
    * @throws JsonParseException
    * @throws IOException
    */
   public static <T> T decode(String json, Class<T> klass ) throws JsonParseException, IOException{
	   return getObjectMapper().readValue(json, klass);
   }

   /**
    * 将JSON字节数组转换为对象
    * @param json
    * @param klass
    * @return
    * @throws JsonParseException
    * @throws IOException
    */
   public static <T> T decode(byte[] json, Class<T> klass ) throws JsonParseException, IOException{
	   return getObjectMapper().readValue(json, klass);
   }
   
   /**
    * Strings shorter than len come back unchanged. Otherwise the first len characters are kept and
    * " ..." is added, e.g. ("abcdef", 3) gives "abc ...".
    */
   static String abbreviate ( String str, int len ) {
	   if ( str == null || str.length() < len )
		   return str ;
	   return str.substring(0, len) + " ..." ;
   }
   
   /**
    * 判断HttpServletRequest的内容类型是否为JSON
    * @param request
    * @return boolean
    */
   public static boolean isJSON(HttpServletRequest request) {
		// Only POST counts, and the method name is compared case-sensitively.
		if (!"POST".equals(request.getMethod())) {
			return false;
		}
		String contentType = request.getContentType();
		// A prefix match, so "application/json; charset=UTF-8" qualifies. The check is
		// case-sensitive.
		return contentType != null && contentType.startsWith("application/json");
   }
}
