package com.melvitix.pe.service.event.support;

/**
 * 用于在rpc配置时，没有事件发布的实现，则将object设置为Mock实例，用于配置说明
 *
 */
public class Mock {

}
