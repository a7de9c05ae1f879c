package com.melvitix.pe.channel.ws.client;

import java.util.Map;

/**
 * 定制每次一发送时目标 url<br>
 * 使用场景：集群、灾备等的情况，设置 targetURIMapping 后，优先使用
 */
public interface TargetURIMapping {

    /**
     * Returning null falls back to the service location, then to the template's default URI.
     */
    String getTargetURI(String transCode, Map<String, Object> requestData);

}
