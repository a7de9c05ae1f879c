/*
 * Maps a Locale to a charset name, decided once when the class loads. A static block reads
 * locale2charset.properties; if its charset entry equals UTF-8 ignoring case, the table stays null
 * and getCharset always returns UTF-8. Otherwise a fixed table of Western European, Japanese,
 * Korean and Chinese locales is built and consulted instead.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.common.util.FileProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public  class Locale2Charset {
    
    private static Map<Locale,String > charsetByLocale;
    
    static{
    	FileProperties file=new FileProperties("/locale2charset.properties");
    	String charset=(String)file.get("charset");
        // A null charset value takes the table branch, the same as any value other than UTF-8.
        if (charset != null && charset.equalsIgnoreCase("UTF-8")) {
            charsetByLocale = null;
        } else {
            charsetByLocale = new HashMap();

            charsetByLocale.put(Locale.UK, "8859_1");
            charsetByLocale.put(Locale.US, "8859_1");
            charsetByLocale.put(Locale.ENGLISH, "8859_1");

            charsetByLocale.put(Locale.CANADA_FRENCH, "8859_1");
            charsetByLocale.put(Locale.CANADA, "8859_1");
            charsetByLocale.put(Locale.FRANCE, "8859_1");
            charsetByLocale.put(Locale.FRENCH, "8859_1");

            charsetByLocale.put(Locale.GERMAN, "8859_1");
            charsetByLocale.put(Locale.GERMANY, "8859_1");
            charsetByLocale.put(Locale.ITALIAN, "8859_1");
            charsetByLocale.put(Locale.ITALY, "8859_1");

            charsetByLocale.put(Locale.JAPAN, "Shift_JIS");
            charsetByLocale.put(Locale.JAPANESE, "Shift_JIS");
            charsetByLocale.put(Locale.KOREA, "EUC-KR");
            charsetByLocale.put(Locale.KOREAN, "EUC-KR");
            charsetByLocale.put(Locale.PRC, "GBK");
            charsetByLocale.put(Locale.SIMPLIFIED_CHINESE, "GBK");
            charsetByLocale.put(Locale.TRADITIONAL_CHINESE, "BIG5");
            charsetByLocale.put(Locale.TAIWAN, "BIG5");
            charsetByLocale.put(Locale.CHINESE, "GBK");
            charsetByLocale.put(Locale.CHINA, "GBK");
        }
    }
    public static String getCharset(Locale locale){
         if(charsetByLocale==null){
            return "UTF-8";
         }else{
            String charset=charsetByLocale.get(locale);
            // Lookup needs an exact Locale match, so for example en_AU matches neither en nor
            // en_GB and gets GBK rather than 8859_1.
            return ((charset == null) ? "GBK" : charset);
         }
    }

}
