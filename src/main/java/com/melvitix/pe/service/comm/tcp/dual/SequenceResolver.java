/*
 * Maps a message's bytes to the key that pairs request and response.
 */
package com.melvitix.pe.service.comm.tcp.dual;

/**
 * 在数据接收端和请求发起端，所需要额外配置的模块。<br/>
 * 主要负责根据输入的不同，生成该输入的唯一标记，通过标记，请求端和应答端能够进行应答和请求的匹配。<br/>
 */
public interface SequenceResolver {

    public String resolve(byte[] data);
    
}
