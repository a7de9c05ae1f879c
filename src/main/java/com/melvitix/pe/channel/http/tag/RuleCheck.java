package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

/**
 * 功能：
 * <p>该类是把自定义的规则校验。</p>
 */
public interface RuleCheck {
    /**
     * 该方法返回true/false
     * @param context 是系统当前的context,不可为null
     * @param pageContext 是页面的当前pageContext,不可为null
     * @param form 表单ui值,可能为null
     * @param value form的值,可能为null
     * @return true如果校验通过，false是不通过
     */
    public boolean check(Context context, 
            Object pageContext, Object form, String value);
}
