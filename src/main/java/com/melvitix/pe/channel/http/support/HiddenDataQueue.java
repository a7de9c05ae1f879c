/*
 * Keeps a bounded, insertion-ordered cache of HiddenDataElement objects keyed by uniqueId, and
 * expires any entry whose last access is at least holdTime milliseconds old. add first drops
 * expired and superseded entries, then evicts from the head of the LinkedHashMap until there is
 * room, and appends the new element at the tail. get either refreshes an element's access time or
 * discards it as expired, and the two remove overloads delete by id or by element. add, get and
 * both remove methods are synchronized on the queue, so they run one at a time against the shared
 * map.
 */
package com.melvitix.pe.channel.http.support;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本类主要用于数据存取，对隐含域进行数据缓存提供队列管理。
 * 
 * 用一LinkedHashMap保存队列，并保存队列最大数量和缓存时间。
 */
public class HiddenDataQueue implements Serializable 
{
	private static final long serialVersionUID = -7510494831431656181L;
	/**
     * 队列内最大的暂存数量
     */
    private int maxSize;
    /**
     * 超时时间
     */
    private long holdTime;
    /**
     * When true, add keeps existing entries that have no transactionId even while adding an
     * element that also has none; when false, those entries are discarded.
     */
    private boolean oldVersion;
    private static final Log logger = LogFactory.getLog(HiddenDataQueue.class);
    /**
     * 缓存队列
     */
    private LinkedHashMap<String,HiddenDataElement> elements;
    
    /**
     * 构造器
     * 
     * @param maxSize 队列内最大的暂存数量
     * @param holdTime 超时时间
     */
    public HiddenDataQueue(int maxSize,long holdTime,boolean oldVersion )
    {
    	this.maxSize=maxSize;
    	this.holdTime=holdTime;
    	this.oldVersion = oldVersion;
    	// maxSize is only the initial capacity hint here; the size limit itself is enforced in
    	// add, which relies on the map's insertion order to evict the oldest entries first.
    	elements=new LinkedHashMap<String,HiddenDataElement>(this.maxSize);     	
    }
    /**
     * 添加一新的数据
     * 
     * ** 每次往队列添加时，除去超时和旧的一些数据。并且，将队列最前的数据挤出**
     * 
     * @param e 添加的新的数据元素
     * @return 因超出队列大小而被移除的最后一个元素，没有则为null
     */
    public synchronized HiddenDataElement add(HiddenDataElement e)
    {
    	if(logger.isDebugEnabled()){
    		logger.debug("add to queue:" + e);
    	}
        long now = System.currentTimeMillis();
        // A single pass in which each entry meets at most one rule, because each rule ends with
        // continue; timeout is checked first, so an expired entry is logged as a timeout even if
        // another rule would also match.
        Iterator<Map.Entry<String,HiddenDataElement>> iter=elements.entrySet().iterator(); 
        while(iter.hasNext()){
        	Map.Entry<String,HiddenDataElement> ee=iter.next();
        	//remove element which timeout
        	if(now-ee.getValue().getLastAccessTime()>=holdTime){
        		// Expiry uses >=, so an entry last touched exactly holdTime ago already counts as
        		// expired.
        		iter.remove();
        		if(logger.isDebugEnabled()){
        			logger.debug("remove from queue because timeout:"+ee.getValue());
        		}
        		continue;
        	}	 
        	//remove element which has same transactionId of e
        	if(e.getTransactionId()!=null && e.getTransactionId().equals(ee.getValue().getTransactionId())){
        		iter.remove();
        		if(logger.isDebugEnabled()){
        			logger.debug("remove from queue because of old data:"+ee.getValue());
        		}
        		continue;
        	}
        	// When both transactionIds are null, continue skips the uniqueId check, so with
        	// oldVersion true an entry with the same id survives here; the later put then replaces
        	// its value but keeps its original position in the order.
        	if(e.getTransactionId()==null && ee.getValue().getTransactionId()==null)
        	{
        		//旧版本下保留没有事务id的数据
        		if (!oldVersion) {
        			iter.remove();
        			if(logger.isDebugEnabled()){
            			logger.debug("remove from queue because transaction id is null:"+ee.getValue());
            		}	        			
				}
        		continue;
        	}
        	//remove element which uniqueId is same of e
        	if(ee.getKey().equals(e.getUniqueId())){
        		iter.remove();
        		if(logger.isDebugEnabled()){
        			logger.debug("remove from queue because unique id is same:"+ee.getValue());
        		}
        		continue;
        	}
        }
        //remove older data
        HiddenDataElement head=null;
        // Number of head entries to evict so the map holds at most maxSize after the put: with
        // maxSize 3 and 3 entries left, count is 1 and one is removed; with 1 entry, count is -1
        // and nothing is removed; with maxSize 0, every entry is removed.
        int count=elements.size()-maxSize+1;
        Iterator<Map.Entry<String,HiddenDataElement>> it=elements.entrySet().iterator();
        while(count>0 && it.hasNext()){
        	Map.Entry<String,HiddenDataElement> en=it.next();
        	// head ends as the last entry evicted, which add returns; it stays null when nothing
        	// was evicted for size.
        	head=en.getValue();
        	it.remove();
        	if(logger.isDebugEnabled()){
    			logger.debug("remove from queue because of out of size:"+head);
    		}
            count--;
        }
        // A new key goes to the tail, so it becomes the last candidate for size eviction.
        elements.put(e.getUniqueId(), e) ;
        return head;
    }
    /**
     * 根据uniqueID查询数据元素
     * 
     * @param uniqueId 查询的ID
     * @return
     */
    public synchronized HiddenDataElement get(String uniqueId)
    {
        HiddenDataElement ele = elements.get(uniqueId);
        if(ele != null) 
        {
            long now = System.currentTimeMillis();
            // Same >= rule as in add; an expired element is removed on lookup and the caller gets
            // null as if it were absent.
            if(now - ele.getLastAccessTime() >= holdTime )
            {
                HiddenDataElement old=elements.remove(uniqueId);
                if(old!=null && logger.isDebugEnabled()){
                	logger.debug("remove from queue because of timeout:"+old);
                }
                ele = null;
            }
            else
            {
                // Each successful get resets the access time, so the hold time runs from the last
                // use rather than from saveTime.
                ele.setLastAccessTime(now);
            }
        }
        return ele;
    }
    /**
     * 根据<code>key</code>从缓存队列中移除一个元素
     * 
     * @param uniqueId
     * @return
     */
    public synchronized boolean remove(String uniqueId)
    {
    	// Returns true only when the id was present; containsKey keeps a missing id from being
    	// logged as a removal.
    	if (elements.containsKey(uniqueId)) {
			HiddenDataElement ele=elements.remove(uniqueId);
			if(logger.isDebugEnabled()){
				logger.debug("remove from queue:" + ele);
			}
			return true;
		}
        return false;
    }
    /**
     * 根据元素的uniqueId从缓存队列中移除一个元素
     * 
     * @param dataElement
     */
    public synchronized boolean remove(HiddenDataElement dataElement)
    {
    	// Removes whatever element is stored under this element's uniqueId, even if it is a
    	// different object; the debug log is written whether or not anything was removed.
    	if(dataElement==null) return false;
        HiddenDataElement ele=elements.remove(dataElement.getUniqueId());
        if(logger.isDebugEnabled()){
        	logger.debug("remove from queue:" + dataElement);
        }
        return ele!=null;
    }
    /**
     * 重载方法<code>toString</code>
     * 
     * @return
     */
    public String toString()
    {
        // One element per line, each rendered by HiddenDataElement.toString, in insertion order.
        StringBuilder sb=new StringBuilder();
        for(HiddenDataElement e:elements.values()) 
        {
            sb.append(e).append("\n");
        }
        return sb.toString();
    }
}
