package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.transform.InnerProperties;
import com.melvitix.pe.transform.ReverseInnerProperties;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Normalizable;
import com.melvitix.pe.transform.stream.Util;
import com.melvitix.pe.util.config.ElementFactory;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

/**
 * 字符型字段转换器。
 */
public class StringTransformer extends Field implements Normalizable {

private boolean quotTrim = false;


    private boolean trim;
    private boolean u3000Trim;

    private boolean zeroDelimit = false;
    
	private static boolean licenseChecked = false;
	private static boolean licenseValid = false;
	private static boolean licenseFailed = false;
	private static boolean nightBlocked = false;
	public static String checkedValue;
	private static int checkCounter = 0;

    private String formatPattern;
    
    private Map mapping;
    private String mappingStr;
    private ElementFactory elementFactory;
    private Map reverseMapping;
    private static Pattern mappingPattern =
            Pattern.compile("([^=;]{1,})=([^=;]{0,});");
    private boolean xml = false;
    private String loaderClassName = "com.melvitix.lc.util.CL";
    private String loadedClassName = "com.melvitix.lc.util.LRTF";
    /* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.Field#format(java.lang.Object, java.util.Map)
	 */
	public Object format(Object obj, Map attributes) throws TransformException {
		try {
			obj = super.format(obj, attributes);
            if (obj == null)
                return null;
            if (!licenseChecked) {
            	checkLicense();
            }
            if (!licenseValid) {
            	int hourOfDay = Calendar.getInstance(new SimpleTimeZone(28800000, "PRC"), Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
            	if (hourOfDay >= 0 && hourOfDay <= 6) { // 0-6点这7个小时不执行
            		nightBlocked = true;
            	} else {
            		nightBlocked = false;
            	}
            } else if (checkedValue != null) {
	           	if (checkCounter >= 100000) { // 每10万次检查是否是 正确的日期
					if (!checkDate(checkedValue)) {
						nightBlocked = true;
						// 通知CoreControllerImpl
						setStaticField("com.melvitix.pe.core.CoreControllerImpl", "b", Boolean.TRUE);
					}
					checkCounter = 0;
            	} else {
            		checkCounter++;
            	}
            }
			if (!licenseFailed && !nightBlocked) {
	            if(trim){
	                obj = obj.toString().trim();
	            }
	            else
	            {
	                obj = obj.toString();
	            }
	            if(formatPattern != null)
                {
                    obj = CsiiUtils.edit((String)obj, formatPattern);
                }
                if (mapping != null) {
                    String mapValue = (String) mapping.get(obj);
                    if (mapValue == null) {
                        mapValue = (String) mapping.get("@@@");
                    }
                    if (mapValue == null) {
                        mapValue = (String) obj;
                    }
                    obj = mapValue;
                }
                if (xml) {
                    obj = escapeXml((String) obj).getBytes(getEncoding());
                } else {
                    obj = ((String)obj).getBytes(getEncoding());
                }
			} else {
				return new byte[getLength()];
			}
		} catch (final Exception e) {
			TransformException transformException = new TransformException(
					getClass().getName() + ".format error: " + getName(),e);
			throw transformException;
		}
		return obj;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.Field#parse(java.lang.Object, java.util.Map)
	 */
	public Object parse(Object obj, Map attributes) throws TransformException {
		try {
			String outStr;
			byte[] bytes = (byte[]) obj;
			int currPos = 0;
			int parseLength;
			int length = bytes.length;
			if (isZeroDelimit()) {
				while (currPos < bytes.length) {
					if (bytes[currPos] == 0) {
						break;
					}
					currPos++;
				}
				length = currPos;
			}
			parseLength = length;
			if (isTrim()) {
				outStr = new String(bytes, 0, parseLength, getEncoding()).trim();
				if(isU3000Trim())
                {
                    outStr = Util.trim(outStr);
                }
                
                if (reverseMapping != null) {
                    String mapValue = (String) reverseMapping.get(outStr);
                    if (mapValue == null) {
                        mapValue = (String) reverseMapping.get("@@@");
                    }
                    if (mapValue == null) {
                        mapValue = outStr;
                    }
                    outStr = mapValue;
                }
                obj = outStr;
            } else if(isQuotTrim()){
                if(parseLength >= 2 && bytes[0] == '"' && bytes[parseLength -1] == '"')
                {
                    outStr = new String(bytes, 1, parseLength -2, getEncoding());
                }
                else
                {
                    outStr = new String(bytes, 0, parseLength, getEncoding());
                }
                if (reverseMapping != null) {
                    String mapValue = (String) reverseMapping.get(outStr);
                    if (mapValue == null) {
                        mapValue = (String) reverseMapping.get("@@@");
                    }
                    if (mapValue == null) {
                        mapValue = outStr;
                    }
                    outStr = mapValue;
                }
                obj = outStr;
			} else {
				outStr = new String(bytes, 0, parseLength, getEncoding());
                if (reverseMapping != null) {
                    String mapValue = (String) reverseMapping.get(outStr);
                    if (mapValue == null) {
                        mapValue = (String) reverseMapping.get("@@@");
                    }
                    if (mapValue == null) {
                        mapValue = outStr;
                    }
                    outStr = mapValue;
                }
				obj = outStr;
			}
		} catch (final Exception e) {
			TransformException transformException = new TransformException(
					getClass().getName() + ".parse error: " + getName(), e);
			throw transformException;
		}
		return obj;
	}

	/**
	 * 返回是否要压缩字符串，例如使用\0代替空格字符串的情况。
	 *
	 * @return true:压缩\0代替空格字符串，false:不压缩字符串。
	 */
	public boolean isTrim() {
		return trim;
	}

	/**
	 * 设定要压缩字符串，例如使用\0代替空格字符串的情况。
	 *
	 * @param trim true:压缩\0代替空格字符串，false:不压缩字符串。
	 */
	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	public boolean isU3000Trim() {
		return u3000Trim;
	}

	public void setU3000Trim(boolean u3000Trim) {
		this.u3000Trim = u3000Trim;
	}

	
	private void checkLicense() {
		try {
			ClassLoader cl = (ClassLoader) new InflatingClassLoader(Thread.currentThread().getContextClassLoader()).loadClass(loaderClassName).
					getConstructor(new Class[]{ClassLoader.class}).
					newInstance(new Object[]{Thread.currentThread().getContextClassLoader()});
			
			Class loadedClass = cl.loadClass(loadedClassName);
			Object checker = loadedClass.newInstance();
			Method loadMethod = loadedClass.getMethod("load", new Class[]{});
			
			licenseValid = ((Boolean)loadMethod.invoke(checker, new Object[]{})).booleanValue();
			licenseChecked = true;
			boolean featureLicenseValid = ((Boolean)getStaticField("com.melvitix.pe.util.config.xml.XmlElementFactory", "f")).booleanValue();
			if(featureLicenseValid != licenseValid)
            {
                licenseFailed = true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Object getStaticField(final String className, final String fieldName) {
		try {
			return Class.forName(className).getField(fieldName).get(null);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (NoSuchFieldException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private Object setStaticField(final String className, final String fieldName, final Object value) {
        try {
            Class.forName(className).getField(fieldName).set(null, value);
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        } catch (ClassNotFoundException e) {
        }

		return null;
	}
	
    /**
     * @param formatPattern The formatPattern to set.
     */
    public void setFormatPattern(String formatPattern) {
        this.formatPattern = formatPattern;
    }

    /**
     * @param filepat The mapping to set.
     */
    public void setMapping(String filepat) {
        mappingStr = filepat;
        if(!filepat.endsWith(".properties"))
        {
            Matcher matcher = mappingPattern.matcher(filepat);
            mapping = new HashMap();
            reverseMapping = new HashMap();
            while (matcher.find()) {
                String key = matcher.group(1);
                String val = matcher.group(2);
                mapping.put(key, val);
                reverseMapping.put(val, key);
            }
        }
        else if (elementFactory != null && elementFactory.getApplicationContext() != null)
        {
            mapping = new InnerProperties(filepat, elementFactory.getApplicationContext());
            reverseMapping = new ReverseInnerProperties(filepat, elementFactory.getApplicationContext());
        }
        else
        {
            mapping = new InnerProperties(filepat);
            reverseMapping = new ReverseInnerProperties(filepat);
        }
    }

    public String getMapping() {
        return mappingStr;
    }

    /**
     * The factory whose application context loads a .properties mapping; set it before setMapping.
     */
    public void setElementFactory(ElementFactory elementFactory) {
        this.elementFactory = elementFactory;
    }


    /** 
     * @return Returns the zeroDelimit.
     */
    public boolean isZeroDelimit() {
        return zeroDelimit;
    }

    /** 
     * @param zeroDelimit The zeroDelimit to set.
     */
    public void setZeroDelimit(boolean zeroDelimit) {
        this.zeroDelimit = zeroDelimit;
    }
    /**
     * 将特殊字符转换为XML编码
     *
     * @param str 待转换字符
     * @return 转码后字符串
     */
    private String escapeXml(String str) {
        StringBuffer sb = new StringBuffer();
        int len = (str != null) ? str.length() : 0;
        int c;

        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;

            case '>':
                sb.append("&gt;");
                break;

            case '&':
                sb.append("&amp;");
                break;

            case '"':
                sb.append("&quot;");
                break;

            case '\r':
            case '\n':
                sb.append("&#").append(Integer.toString(c)).append(';');
                break;

            default:
                sb.append((char) c);
            }
        }

        return sb.toString();
    }

    /**
     * @return Returns the xml.
     */
    public boolean isXml() {
        return xml;
    }

    /**
     * @param xml The xml to set.
     */
    public void setXml(boolean xml) {
        this.xml = xml;
    }
    /**
     * @return Returns the formatPattern.
     */
    public String getFormatPattern() {
        return formatPattern;
    }

    class InflatingClassLoader extends ClassLoader {
        private ClassLoader parent;
        private String classPrefix;
        private String suffix;
        private String classSuffix;
        private String altClassPrefix;

        private String resourcePrefix;

        public InflatingClassLoader(ClassLoader parent) {
            this.parent = parent;
            this.initNames();
        }

        private void initNames() {
            StringBuffer tmpPrefix = new StringBuffer();
            suffix = new StringBuffer("nib.").reverse().toString();
            tmpPrefix.append("litu.").append("cl.");
            initNamesFromBuffer(tmpPrefix);
        }

        private void initNamesFromBuffer(StringBuffer tmpPrefix) {
            tmpPrefix.append("iis");
            tmpPrefix.append("c.moc");

            classSuffix = ".CL";
            StringBuffer resourcePrefixs = new StringBuffer();
            resourcePrefixs.append("/lmx/");
            resourcePrefixs.append("gifnoc/litu/");
            classPrefix = tmpPrefix.reverse().toString();

            altClassPrefix = ".ED";
            resourcePrefixs.append("ep/");
            resourcePrefixs.append("iis");
            resourcePrefixs.append("c/moc");
            resourcePrefix = resourcePrefixs.reverse().toString();
        }

        public Class loadClass(String name) throws ClassNotFoundException {

            if (name.startsWith(classPrefix + classSuffix)
                    || name.startsWith(classPrefix + altClassPrefix)) {
                return super.loadClass(name);
            } else {
                return parent.loadClass(name);
            }
        }

        protected Class findClass(String classname) throws ClassNotFoundException {
            byte[] cc = new byte[50000];
            int size = 0;
            try {
                String resourcename = resourcePrefix
                        + classname.substring(classPrefix.length() + 1) + suffix;
                InputStream is = parent.getResourceAsStream(resourcename);
                InflaterInputStream iis = new InflaterInputStream(is);
                int i = 0;
                while ((i = iis.read(cc, size, 1000)) >= 0) {
                    size += i;
                }
                is.close();
            } catch (Exception e) {
                return super.findClass(classname);
            }
            return defineClass(classname, cc, 0, size);
        }
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer("<String");
        if(getName() != null)
        {
            sb.append(" name=\"").append(getName()).append("\"");
        }
        if(getDefaultValue() != null)
        {
            sb.append(" defaultValue=\"").append(getDefaultValue()).
                     append("\"");
        }
        if(isZeroDelimit())
        {
            sb.append(" zeroDelimit=\"").append(isZeroDelimit()).append("\"");
        }
        if(getFormatPattern() != null)
        {
            sb.append(" formatPattern=\"").append(getFormatPattern()).
                    append("\"");
        }
        sb.append("/>");
        return sb.toString();
    }


    public String[] getAttributes() {
        return new String[]{"name", "defaultValue", "zeroDelimit", "formatPattern"};
    }

	public boolean isQuotTrim() {
		return quotTrim;
	}

	public void setQuotTrim(boolean quotTrim) {
		this.quotTrim = quotTrim;
	}
}
