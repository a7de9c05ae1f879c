/*
 * Guards against the same request being submitted twice within delayTime seconds. permit resolves
 * an id from the context and keeps a short per-session list of recent ids; it adds the id when it
 * is new or its entry has expired, and rejects a live repeat. saveIfNeccessary stores the first
 * submission's model and view on the entry, and this decides whether a later repeat gets
 * ResubmitException carrying the item or a ValidationException. Both calls must resolve the same
 * id, and saveIfNeccessary expects permit to have created the session list already.
 */
package com.melvitix.pe.accesscontrol.dc;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.accesscontrol.ResourceItem;
import com.melvitix.pe.accesscontrol.UniqueIdResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.SessionUpdatableContext;
import com.melvitix.pe.validation.ValidationException;

import java.util.LinkedList;

/**
 * 该类封装了对重复提交的防护机制，包括存储和访问部分。<br/>
 * 控制项保存在session中，最多保留maxEntryNumber项。在delayTime秒以内，
 * 相同uniqueId的再次提交会被拒绝：若控制项中已保存了模型，则抛出ResubmitException，
 * 否则抛出ValidationException。
 *
 */
public class ResubmitControlPolicy extends AbstractPolicy {

    private int delayTime = 5;

    /**
     * Context key under which a rejected repeat's stored item is put, so the caller can reach the
     * earlier result.
     */
    public static final String RESUBMIT_CONTROL_ITEM = "_resubmitControlItem";

    /**
     * Older entries are dropped when the list grows past this size, so with 3 the fourth distinct
     * id pushes out the first.
     */
    private int maxEntryNumber = 3;
    /**
     * Session attribute name for the list; policies with different names keep separate lists in
     * one session.
     */
    private String controlListName = "_DCLIST";

    private UniqueIdResolver uniqueIdResolver;

    /**
     * 找到相同的uniqueId，并且最近两次在系统中的访问的间隔时间不大于限制时间
     * （delayTime 秒)，则认为该访问为非法访问（重复提交），会抛出ResubmitException或ValidationException.
     *
     * @see com.melvitix.pe.accesscontrol.Policy#permit(Context)
     */
    public void permit(Context context) throws PeException{
        String uniqueId = uniqueIdResolver.resolve(context);
        // Requests with no id are not controlled at all.
        if (uniqueId == null) {
            return;
        }
        // The lock on the policy serializes creating or reading the session list and the
        // check-and-add, so two threads cannot both see the same id as new.
        synchronized (this) {
        ControlItemList itemList =
            (ControlItemList) context.getSessionAttribute(controlListName);
        // The list is created on first use; the context must then be a SessionUpdatableContext, or
        // the cast fails.
        if (itemList == null) {
            itemList = new ControlItemList();
            ((SessionUpdatableContext) context).setSessionAttribute(controlListName,
                itemList);
        }
        // get also expires entries: an entry older than delayTime is removed and the id is treated
        // as new.
        ResubmitControlItem item = (ResubmitControlItem) itemList.get(uniqueId);
        if (item == null) {
            ResubmitControlItem rcItem =
                new ResubmitControlItemImpl(uniqueId, System.currentTimeMillis(), null,
                    null);
            itemList.add(rcItem);
        } else {
            // 已经存在控制项，由其中的模型存在与否决定
            if (item.getModel() != null) {
            	// The item is put in the context before throwing, so the handler can reach the
            	// stored model and view name.
            	context.setData(RESUBMIT_CONTROL_ITEM,item);
                throw new ResubmitException("resubmit");
            } else {
                // TODO: 什么时候删除这个项目
                throw new ValidationException("validation.resubmit_answered_trs");
            }
        }
        }

    }

    /**
     * @param delayTime The delayTime to set.
     */
    public void setDelayTime(int delayTime) {
        // Zero or negative values are logged and the current value is kept.
        if (delayTime <= 0) {
            logger.error("invalid delay time. use default value:"
                    + this.delayTime);
        } else {
            this.delayTime = delayTime;
        }
    }

    /**
     * @param context
     * @param model
     * @param viewName
     * @param isAnswered 为true时不保存模型和视图名
     */
    public void saveIfNeccessary(Context context,
            Object model,
            String viewName,
            boolean isAnswered) {
        String uniqueId = uniqueIdResolver.resolve(context);
        if (uniqueId == null) {
            return;
        }
        ControlItemList itemList =
            (ControlItemList) context.getSessionAttribute(controlListName);
        ResubmitControlItem item = (ResubmitControlItem) itemList.get(uniqueId);
        if (item != null) {
            // An answered request leaves the model null, so a repeat within the delay gets a
            // ValidationException instead of a replay.
            if (!isAnswered) {
                item.setModel(model);
                item.setViewName(viewName);
            }
        }

    }

    /**
     * As an inner class, it reads maxEntryNumber and delayTime from the owning policy at each
     * call.
     */
    private class ControlItemList {
        private LinkedList items = new LinkedList();

        public void add(ResourceItem item) {
        	synchronized(items){
	            items.addLast(item);
	            // Each add trims at most one entry, so after maxEntryNumber is lowered the list
	            // shrinks to the new limit one add at a time.
	            if (items.size() > maxEntryNumber) {
	                items.removeFirst();
	            }
        	}
        }

        public ResourceItem get(String uniqueId) {
        	synchronized(items){
	            for (int i = 0; i < items.size(); i++) {
	                ResubmitControlItem item = (ResubmitControlItem) items.get(i);
	                // Only the first entry with a matching id is checked.
	                if (item.getUniqueId().equals(uniqueId)) {
	                    long delay = System.currentTimeMillis() - item.getAccessDate();
	                    // Example: with delayTime 5, an entry made 6000 ms ago is removed and null
	                    // is returned, while one made 4000 ms ago is returned as a repeat.
	                    if (delay > delayTime * 1000) {
	                        items.remove(i);
	                        return null;
	                    }
	                    return item; // find the repeated one
	                }
	            }
	            return null;
        	}
        }
    }

    /**
     * @param string
     */
    public void setControlListName(String string) {
        controlListName = string;
    }

    /**
     * @param maxEntryNumber The maxEntryNumber to set.
     */
    public void setMaxEntryNumber(int maxEntryNumber) {
        this.maxEntryNumber = maxEntryNumber;
    }

    public void setUniqueIdResolver(UniqueIdResolver string) {
        uniqueIdResolver = string;
    }

}
