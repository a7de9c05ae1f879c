/*
 * Lets the caller hand an RpcHandler to an implementer.
 */
package com.melvitix.pe.adapter;

/**
 * 持有rpc服务处理器的接口
 */
public interface RpcHandlerAware {
	void setRpcHandler(RpcHandler rpcHandler);
}
