package com.melvitix.pe.channel.http.support;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * 本类主要用于数据存取，对隐含域进行数据缓存支持。
 * 
 * 存有uniqueId、transactionId、保存时刻、最后访问时刻、保存的数据。
 */
public class HiddenDataElement implements Serializable
{
	/**
	 * Fixed serialVersionUID, so that queues holding these elements can still be read back from a
	 * serialized HTTP session.
	 */
	private static final long serialVersionUID = 4913899822316682872L;
	
    /**
     * Shared by all instances. It gives generated ids a running suffix, so two elements built in
     * the same millisecond still get distinct ids.
     */
    private static AtomicLong count=new AtomicLong(0);
    /**
     * 唯一识别ID
     */
    private String uniqueId;
    
    private String transactionId;
    /**
     * 此数据被缓存时刻
     */
    private long saveTime;
    /**
     * 最后访问时刻
     */
    private long lastAccessTime;
    /**
     * 保存的数据
     */
    private Map<?,?> dataMap;
    /**
     * uniqueId Getter
     * 
     * @return
     */
    public String getUniqueId()
    {
        return uniqueId;
    }
    /**
     * uniqueId Setter
     * 
     * @param uniqueId
     */
    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }
 	/**
	 * @return Returns the transactionId.
	 */
	public String getTransactionId() {
		return transactionId;
	}
	/**
	 * @param transactionId The transactionId to set.
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	/**
     * saveTime Getter
     * 
     * @return
     */
    public long getSaveTime()
    {
        return saveTime;
    }
    /**
     * saveTime Setter
     *        
     * @param saveTime
     */
    public void setSaveTime(long saveTime)
    {
        this.saveTime = saveTime;
    }
    /**
     * dataMap Getter
     * 
     * @return
     */
    public Map<?,?> getDataMap()
    {
        return dataMap;
    }
    /**
     * dataMap Setter
     * 
     * @param dataMap
     */
    public void setDataMap(Map<?,?> dataMap)
    {
        this.dataMap = dataMap;
    }
    
    /**
     * 构造器
     * 
     * @param uniqueId unique ID to identify this element
     */
    public HiddenDataElement(String uniqueId)
    {
        if(uniqueId==null){
            // A null id becomes "<current millis>#<counter>". For example, time 1234 and the third
            // generated id give "1234#3".
            uniqueId=new StringBuffer().append(System.currentTimeMillis()).append("#").append(count.incrementAndGet()).toString();
        }
        this.uniqueId = uniqueId;
        saveTime = System.currentTimeMillis();
        // Starting lastAccessTime at saveTime means a new element's hold window runs from its
        // creation until its first read.
        lastAccessTime=saveTime;
    }
    /**
     * 重载方法<code>toString</code>
     * 
     * @return
     */
    public String toString()
    {
        return "DataElement{uniqueId=" + uniqueId + ",transactionId="+transactionId+",_dataMap=" + dataMap + "}";
    }
    /**
     * lastAccessTime Getter
     * 
     * @return
     */
    public long getLastAccessTime()
    {
        return lastAccessTime;
    }
    /**
     * lastAccessTime Setter
     *        
     * @param lastAccesstime
     */
    public void setLastAccessTime(long lastAccesstime)
    {
        // HiddenDataQueue measures expiry from this value, and get() refreshes it on every hit.
        this.lastAccessTime = lastAccesstime;
    }
}
