/*
 * Static helpers that read transaction configuration beans from a Spring ApplicationContext by
 * bean id. One merges a transaction's action map over its template's, and another searches that
 * merged map for an action of a class. The rest reorder nested data maps to follow the
 * transaction's field definitions.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.validation.FieldList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.core.CollectionFactory;

public class TransUtil {

	public static Map getActionsByTransactionId(
			ApplicationContext applicationContext, String transactionId) {
		TransactionConfig txCfg = (TransactionConfig) applicationContext
				.getBean(transactionId);
		Map transactionActions = txCfg.getActions();

		Map source = txCfg.getTemplate().getActions();
		// When only one side defines actions, that map itself is returned, not a copy.
		if (source == null) {
			return transactionActions;
		}
		if (transactionActions == null) {
			return source;
		}
		// Both maps exist, so template entries go in first and transaction entries then replace
		// same-named ones; for example, template {a,b} and transaction {b,c} give a, b (the
		// transaction's), c.
		Map result = CollectionFactory
				.createLinkedMapIfPossible(source.size());
		result.putAll(source);
		result.putAll(transactionActions);

		return result;
	}

	public static Action getActionByType(
			ApplicationContext applicationContext, String transCode, Class type) {

		Map actions = getActionsByTransactionId(applicationContext, transCode);
		for (Iterator it = actions.keySet().iterator(); it.hasNext();) {
			Action action = (Action) actions.get(it.next());
			if (type.isInstance(action)) {
				return action;
			}
		}
		return null;
	}

	public static Map getFieldsByTransactionId(
			ApplicationContext applicationContext, String transactionId) {
		TransactionConfig txCfg = (TransactionConfig) applicationContext
				.getBean(transactionId);

		return txCfg.getFields();
	}

	public static Map sortMapForTransaction(
			ApplicationContext applicationContext, String transactionId, Map src) {
		return sortMap(getFieldsByTransactionId(applicationContext,
				transactionId), src);
	}

	public static Map sortMap(Map template, Map src) {
		return (Map) sortValue(template, src);
	}

	/**
	 * Walks the value along the template: a Map template yields a new linked map with exactly the
	 * template's keys in template order, recursing on each. Keys only in the value are dropped,
	 * and missing keys become null.
	 */
	private static Object sortValue(Object template, Object value) {
		if (template instanceof Map) {
			Map m1 = (Map) template;
			Map v = (Map) value;
			if (value == null) {
				return value;
			}
			Map result = CollectionFactory.createLinkedMapIfPossible(v.size());

			for (Iterator it = m1.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				result.put(key, sortValue(m1.get(key), v.get(key)));
			}

			return result;
		}

		// A FieldList template means the value is a list of row maps, each sorted against the
		// FieldList's field map.
		if (template instanceof FieldList) {
			Map result = ((FieldList) template).getFields();
			List v = (List) value;
			if (value == null) {
				return value;
			}
			List rl = new ArrayList(v.size());
			for (int j = 0; j < v.size(); j++) {
				rl.add(sortValue(result, v.get(j)));
			}
			return rl;

		}

		// A template that is neither a Map nor a FieldList is a leaf, so the value is kept as is.
		return value;
	}

}
