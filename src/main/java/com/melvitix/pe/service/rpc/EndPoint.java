package com.melvitix.pe.service.rpc;

public interface EndPoint  {

    /**
     * 将一个方法调用发送到远程endpoint
     * @param call 代表方法调用的对象
     * @return whether send success
     */
    public boolean call(MethodCall call);
    /**
     * endPoint 收到一个方法调用时调用
     * @param call 代表方法调用的对象
     * @return whether onCall success
     */
    public boolean onCall(MethodCall call);
}
