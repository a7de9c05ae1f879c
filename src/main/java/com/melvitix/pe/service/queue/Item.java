package com.melvitix.pe.service.queue;

/**
 * 队列元素接口
 */
public interface Item
{
    /**
     * 获取队列元素的组号。
     * 
     * @return Integer 队列元素的组号
     */
    public Integer getGroupNumber();

    /**
     * 判断队列中该队列元素位于左队列还是右队列。
     * 
     * @return boolean 如果true，则该队列元素位于左队列；如果false，则该队列元素位于右队列。
     */
    public boolean isLeft();

    /**
     * 获取队列元素的id。
     * 
     * @return String 队列元素的id
     */
    public String getId();
}
