/*
 * Converts objects to a requested Number subclass for the value transformers, delegating to
 * Spring's NumberUtils.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * 数字工具.
 */
public abstract class NumberUtils {
    private NumberUtils() {
    }
    /**
     * 将对象或字符串转换为数字.
     *
     * @param <T> 返回类型
     * @param obj 对象
     * @param targetClass 目标转换类型
     * @return 转换结果
     */
    @SuppressWarnings("unchecked")
    public static <T extends Number> T toNumber(Object obj, Class<T> targetClass) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            // Numbers are converted by value and overflow throws IllegalArgumentException; 300 to
            // Byte, for example, fails.
            return org.springframework.util.NumberUtils.convertNumberToTargetClass((Number) obj, targetClass);
        } else {
            // Other objects are parsed from String.valueOf, and text that does not parse throws.
            return org.springframework.util.NumberUtils.parseNumber(String.valueOf(obj), targetClass);
        }
    }
}
