package com.melvitix.pe.adapter;

import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.Parser;

/**
 * 自定义转换器
 *
 */
public interface TransformerAware {

	/**
	 * 在服务执行之前执行解析器,将上下文数据解析为原始的参数数据
	 * 
	 * @param task 解析器
	 */
	void setBeforeExecute(Parser task);

	/**
	 * 在服务执行之后格式化，将返回的结果进行平面化
	 * 
	 * @param task 格式化器
	 */
	void setAfterExecute(Formatter task);
}
