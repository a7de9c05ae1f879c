package com.melvitix.pe.channel.http.tag;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Object的bean工具类。
 * 
 *
 */
public class BeanUtil {
    /**
     * 
     * 构造函数。
     */
    protected BeanUtil() {
        super();
    }

    /**
     * 根据指定的属性名称,获取bean中的属性。
     * 
     * @param obj bean类对象
     * @param name  bean中的属性名称
     * @return 属性返回值 
     */
    public static Object getBeanProperty(Object obj, String name) {

        Method readMethod = null;
        BeanInfo beanInfo = null;

        try {
            // get bean information for the specified class.
            beanInfo = Introspector.getBeanInfo(obj.getClass());
            if (beanInfo != null) {
                // get an array of property descriptors
                PropertyDescriptor[] pd = beanInfo.getPropertyDescriptors();
                // search for the specified name
                for (int i = 0; i < pd.length; i++) {
                    PropertyDescriptor one = pd[i];
                    if (one.getName().equals(name)) {
                        readMethod = one.getReadMethod();

                        break;
                    }
                }
            }
            if (readMethod == null) {
                return null;
            }

            Object returnObj = null;
            returnObj = readMethod.invoke(obj);
            return returnObj;
        } catch (Exception e) {
            // fall through
        }

        return null;
    }
}
