package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

/**
 * Lets a ListResolver choose, per request, which fields label options and their resource prefix.
 */
public interface OptionParamsResolver {
	/**
	 * 实现类根据context和inputData返回option的参数信息
	 * @param context
	 * @param inputData
	 * @return 为null时不生效，否则[0]替换tag的optionName，[1]替换tag的constantPrefix
	 */
	public String [] getParams(Context context, Object inputData);
}
