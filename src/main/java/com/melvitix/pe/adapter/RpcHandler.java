package com.melvitix.pe.adapter;

import com.melvitix.pe.core.PeException;

import java.util.Map;

/**
 * RPC服务处理器接口
 * 
 */
public interface RpcHandler {
	/**
	 * 处理RPC服务
	 * @param parameterMap 参数映射数据
	 * @param trsCode 功能号
	 * @param resultType 返回值类型
	 * @param defaultAlias 默认的返回值别名
	 * @return 交易结果
	 * @throws PeException
	 */
	Map<?, ?> handle(Map<?, ?> parameterMap, String trsCode, Class<?> resultType, String defaultAlias) throws PeException;
}
