/*
 * Base for automaton actions that sync a database relation to a list held in the state's Map data.
 * listUpdate() reads the old and new lists, computes the deleted and added elements by equals(),
 * then runs deleteSql for each removed element and insertSql for each added one. The deletes
 * always run before any insert. Each statement receives a copy of the remaining data merged with
 * one element. Failures and, when checkResult is on, delete counts other than count become
 * ValidationRuntimeExceptions.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 某状态的数据为Map，其中包含了两个List（oldKey, newKey），经动作执行后，数据库新增并删除相应记录
 */
public abstract class AbstractActionForListUpdate extends
        AbstractConditionAction {

    private String insertSql;

    private String deleteSql;
    
    private String oldKeyName;
    
    private String newKeyName;

    /**
     * Checked only for deletes; inserts have no count check.
     */
    private boolean checkResult = false;

    private int count = 1;
    
    private String deleteMessage = "sm.support.invalid_delete_count";
    
    private String insertMessage = "sm.support.invalid_insert";

    private String keyName;

    protected void listUpdate(Event event, State root, State state,
            EventQueue queue, Context context) {

        if (!check(event, state))
            return;

        // The map is the state's own object, so removing the two lists below also removes them
        // from the state's data.
        Map data = (Map)state.getData();        
        List oldList = (List)data.get(oldKeyName);
        List newList = (List)data.get(newKeyName);
        // Removing the lists before copying keeps them out of every per-element parameter map.
        data.remove(oldKeyName);
        data.remove(newKeyName);
        // Example: old [1,2,3] and new [2,3,4] give delList [1] and insertList [4]; the shared 2
        // and 3 are left untouched.
        List delList = new ArrayList(oldList);
        delList.removeAll(newList);
        List insertList = new ArrayList(newList);
        insertList.removeAll(oldList);
        
        for (int i = 0; i < delList.size(); i++) {
            Object newdata = delList.get(i);
            // A fresh copy per element stops one element's fields from leaking into the next
            // statement.
            Map localdata = new HashMap(data);
            // A Map element supplies several columns; any other value is stored under newKeyName
            // for both deletes and inserts.
            if (newdata instanceof Map)
                localdata.putAll((Map)newdata);
            else
                localdata.put(newKeyName, newdata);
            
            Object key = "";
            // keyName is read from the merged map, so it can name a field from the element itself.
            if (keyName != null)
                key = localdata.get(keyName);

            int result = 0;
            try {
                result = this.getSqlMap().delete(deleteSql, localdata);
            } catch (Exception e) {
                log.error(deleteMessage, e);
                throw new ValidationRuntimeException(deleteMessage, new Object[] {
                        "automaton." + state.getAutomatonId(), key});
            }
            // With checkResult, each single delete must affect exactly count rows, e.g. 1 by
            // default.
            if (checkResult && result != count)
                throw new ValidationRuntimeException(deleteMessage, new Object[] {
                        "automaton." + state.getAutomatonId(), key, new Integer(result) });            
        }
        
        for (int i = 0; i < insertList.size(); i++) {
            Object newdata = insertList.get(i);
            // Same merge as for deletes: shared fields plus this element's values.
            Map localdata = new HashMap(data);
            if (newdata instanceof Map)
                localdata.putAll((Map)newdata);
            else
                localdata.put(newKeyName, newdata);
            
            Object key = "";
            if (keyName != null)
                key = localdata.get(keyName);

            try {
                this.getSqlMap().insert(insertSql, localdata);
            } catch (Exception e) {
                log.error(insertMessage, e);
                throw new ValidationRuntimeException(insertMessage, new Object[] {
                        "automaton." + state.getAutomatonId(), key});
            }
        }
    }
    
    public void setCheckResult(boolean checkResult) {
        this.checkResult = checkResult;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDeleteMessage(String deleteMessage) {
        this.deleteMessage = deleteMessage;
    }

    public void setDeleteSql(String deleteSql) {
        this.deleteSql = deleteSql;
    }

    public void setInsertMessage(String insertMessage) {
        this.insertMessage = insertMessage;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
    
    public void setNewKeyName(String newKeyName) {
        this.newKeyName = newKeyName;
    }
    
    public void setOldKeyName(String oldKeyName) {
        this.oldKeyName = oldKeyName;
    }
    
}
