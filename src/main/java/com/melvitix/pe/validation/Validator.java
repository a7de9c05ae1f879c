package com.melvitix.pe.validation;

/**
 * 在对field验证的过程中,经过的validator按<code>priority</code>排序,低的优先
 */
public interface Validator {
    /**
     * 短名称
     * 
     * @return 短名称
     */
    public String getShortName();

    /**
     * 优先级,越小越优先.
     * 
     * @return 优先级
     */
    public int getPriority();
}
