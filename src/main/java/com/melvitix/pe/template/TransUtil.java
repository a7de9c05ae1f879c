/*
 * Static helpers that fetch a transaction config bean by id from a Spring application context and
 * read its actions or field definitions. Action lookup merges template-level and transaction-level
 * maps, letting transaction entries replace template entries with the same key. sortMap rebuilds
 * nested request data so its key order follows the field definition, recursing through nested maps
 * and FieldList entries.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.validation.FieldList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class TransUtil {

	private TransUtil() {
		// NOOP
	}

	public static Map getActionsByTransactionId(
			ApplicationContext applicationContext, String transactionId) {
		TransactionConfig transactionConfig = (TransactionConfig) applicationContext
				.getBean(transactionId);

		Map trsLevelActions = transactionConfig.getActions();
		Map tmplLevelActions = transactionConfig.getTemplate().getActions();

		// When one level has no actions the other map is returned as is, which is itself null if
		// both are missing.
		if (tmplLevelActions == null) {
			return trsLevelActions;
		} else if (trsLevelActions == null) {
			return tmplLevelActions;
		}

		// Template entries go in first so keys keep template order; putAll then overwrites
		// matching keys in place and appends new ones, so template {a, b} with transaction {b', c}
		// gives {a, b', c}.
		Map resultMap = new LinkedHashMap(tmplLevelActions.size());
		resultMap.putAll(tmplLevelActions);
		resultMap.putAll(trsLevelActions);

		return resultMap;
	}

	public static Action getActionByType(ApplicationContext applicationContext,
			String transactionId, Class type) {
		Map actions = getActionsByTransactionId(applicationContext,
				transactionId);
		Iterator it = actions.keySet().iterator();
		while (it.hasNext()) {
			Action action = (Action) actions.get(it.next());
			if (type.isInstance(action)) {
				return action;
			}
		}
		return null;
	}

	public static Map getFieldsByTransactionId(
			ApplicationContext applicationContext, String transactionId) {
		TransactionConfig transactionConfig = (TransactionConfig) applicationContext
				.getBean(transactionId);

		return transactionConfig.getFields();
	}

	public static Map sortMapForTransaction(
			ApplicationContext applicationContext, String transactionId,
			Map data) {
		return sortMap(
				getFieldsByTransactionId(applicationContext, transactionId),
				data);
	}

	public static Map sortMap(Map fd, Map data) {
		return (Map) sortObject(fd, data);
	}

	/**
	 * Keys not in the definition are dropped and defined keys absent from the data map to null;
	 * definition {x, y} with data {y: 1, z: 2} gives {x: null, y: 1}.
	 */
	private static Object sortObject(Object fieldDefinition, Object data) {
		if (fieldDefinition instanceof Map) {
			Map fd = (Map) fieldDefinition;
			Map dataMap = (Map) data;

			if (data == null) {
				return data;
			}

			Map resultMap = new LinkedHashMap(dataMap.size());
			Iterator it = fd.keySet().iterator();
			String subFieldName;
			Object subFieldDefinition;
			Object subFieldData;
			while (it.hasNext()) {
				subFieldName = (String) it.next();
				// 当前域定义
				subFieldDefinition = fd.get(subFieldName);
				// 当前域数据
				subFieldData = dataMap.get(subFieldName);
				resultMap.put(subFieldName, sortObject(subFieldDefinition,
						subFieldData));
			}
			return resultMap;
		} else if (fieldDefinition instanceof FieldList) {
			FieldList fieldList = (FieldList) fieldDefinition;
			Map fieldListDefinition = fieldList.getFields();
			List dataList = (List) data;

			if (data == null) {
				return data;
			}

			List resultList = new ArrayList(dataList.size());
			for (int i = 0; i < dataList.size(); i++) {
				resultList.add(sortObject(fieldListDefinition, dataList.get(i)));
			}
			return resultList;
		}
		// A definition that is neither a map nor a FieldList is a leaf, so the data is returned
		// unchanged.
		return data;
	}
}
