/*
 * Looks up custom validation rules by key and combines rule pools.
 */
package com.melvitix.pe.channel.http.tag;

/**
 * 功能：
 * <p>该类是所有的自定义校验规则的容器</p>
 */
public interface RuleCheckPool {
    public RuleCheck getRule(String key);
    
    public void merge(RuleCheckPool pool);
}
