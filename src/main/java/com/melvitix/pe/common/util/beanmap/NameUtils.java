/*
 * Produces names. getConvertedName upper-cases the first letter of a field name unless a system
 * property asks to keep names as they are. getClassName writes a class name the way it appears in
 * source: nested-class '$' separators become '.' and each array dimension becomes "[]".
 */
package com.melvitix.pe.common.util.beanmap;

/**
 * 类字段命名处理.
 *
 */
public abstract class NameUtils {
    public static final String PROPERTY_NAME = "com.melvitix.pe.context.key.lowercase";

    /**
     * Read once, when the class loads. Any value other than a case-insensitive "true" leaves
     * capitalisation on.
     */
    private static final boolean LOWERCASE = isLowerCase();

    private NameUtils() {
    }

    //默认情况下beanMap属性填入context时名称第一个字母大写
    //否则，默认名称没有改变。
    //只对java字段修改。
    private static boolean isLowerCase() {
        String lowercase = System.getProperty(PROPERTY_NAME, "false");
        return Boolean.parseBoolean(lowercase);
    }

    public static String getConvertedName(String fieldName) {
        if ((fieldName == null) || (fieldName.length() == 0) || LOWERCASE) {
            return fieldName;
        } else {
            // For example, "userName" becomes "UserName". Null and empty names are returned
            // unchanged.
            return Character.toUpperCase(fieldName.charAt(0))
                    + fieldName.substring(1);
        }
    }

    private static String getQuilifiedClassName(Class<?> clazz) {
        StringBuilder sb = new StringBuilder();
        
        String name = clazz.getName();
        String pkg = null;
        int pos = name.lastIndexOf('.');
        if (pos > -1) {
            pkg = name.substring(0, pos);
        }
        if (pkg != null) {
            sb.append(pkg).append('.');
            // Cuts the package prefix, whose length equals the buffer's length after appending the
            // package and '.'. Only the binary name of the class is left.
            name = name.substring(sb.length());
        }
        String simpleName = clazz.getSimpleName();
        // Trace for com.a.Outer$Inner: name is "Outer$Inner" and simpleName is "Inner". The
        // lengths differ, so the prefix "Outer$" is copied as "Outer.". The result is
        // "com.a.Outer.Inner".
        if (name.length() != simpleName.length()) {
            name = name.substring(0, name.length() - simpleName.length());
            for (char c : name.toCharArray()) {
                if (c == '$') {
                    sb.append('.');
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append(simpleName);
        return sb.toString();
    }
    
    public static String getClassName(Class<?> clazz) {
        // For example, int[][] is unwrapped two levels down to int and rendered as "int[][]".
        if (clazz.isArray()) {
            int level = 0;
            Class<?> componentType = clazz;
            while (componentType.isArray()) {
                level++;
                componentType = componentType.getComponentType();
            }
            StringBuilder sb = new StringBuilder(getQuilifiedClassName(componentType));
            for (int i=0; i<level; i++) {
                sb.append("[]");
            }
            return sb.toString();
        }
        return getQuilifiedClassName(clazz);
    }
}
