/*
 * Keeps a state's children sorted by an IdComparator applied to each child's data, and finds,
 * inserts and removes them by binary search. setIdComparator must run before any search, insert or
 * remove, because it builds the two inner comparators those calls use: one compares two children's
 * data, the other compares a child's data with a bare key. Besides the children it carries the
 * same per-state fields as LeafState, and showString prints the whole subtree recursively.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.IdComparator;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 对象列表, 同一组State, 他们之间通过Comparator比较先后
 *
 */
public class ListState implements UpdatableState {
	private String automatonId;
	private String state;
	private Object data;
	private List children;

	private int priority;
	private int recordState = 0;
	private List history;
	private State parent;
	private IdComparator idComparator;
	private MyComparator myComparator;
	private SearchComparator searchComparator;

	public ListState() {
		children = new ArrayList();
	}

	/** 二分查找键key对应的子状态, 找不到时返回插入位置 */
	public Object findChild(Object key) {
		// Returns either the matching child State or an Integer insertion point, so callers must
		// check the type. With child data 10, 20, 30 and key 25, binarySearch gives -3 and the
		// result is Integer 2; key 20 returns the child at index 1.
		int index = Collections.binarySearch(children, key, searchComparator);
		if (index < 0) {
			return new Integer(-index - 1);
		}
		return getChild(index);
	}

	/** 将已有子状态state添加到第index位置 */
	public void addChild(State state, int index) {
		((UpdatableState) state).setParent(this);
		// There is no order check here: the caller must pick an index that keeps children sorted
		// by idComparator, or later binary searches can miss.
		children.add(index, state);
	}

	/** 按idComparator的顺序将子状态state插入到对应位置 */
	public void addChild(State state) {
		// If an equal child already exists, index is non-negative and the new child is inserted
		// at that position, next to the equal one.
		int index = Collections.binarySearch(children, state, myComparator);
		// A miss comes back as -(insertion point) - 1, so -index - 1 recovers the slot. For
		// children with data 10 and 30 and a new child with 20, the search returns -2, giving slot
		// 1.
		if (index < 0) {
			index = -index - 1;
		}
		((UpdatableState) state).setParent(this);
		children.add(index, state);
	}

	public void removeChild(State state) {
		// With several children of equal data this removes whichever one the search lands on,
		// which need not be the instance passed; the removed child's parent is left as it was.
		int index = Collections.binarySearch(children, state, myComparator);
		if (index < 0) {
			throw new PeRuntimeException("cannot_find_remove_child");
		}
		children.remove(index);
	}

	public void removechild(int index) {
		// Index-based removal with no search, so it works even before a comparator is set.
		children.remove(index);
	}

	public void removeChildren() {
		children.clear(); // 删除子状态集合
	}

	/* 直接替换子状态集合 */
	public void setChildren(List children) {
		// The list is stored as given, not copied or sorted. It must already be in idComparator
		// order and must support add and remove for later addChild or removeChild calls.
		this.children = children;
	}

	public List getChildren() {
		// A read-only view of the live list: it reflects later changes, but callers cannot modify
		// it.
		return Collections.unmodifiableList(children);
	}

	/* 找到指定索引位置的子状态 */
	public State getChild(int index) {
		return (State) children.get(index);
	}

	/* 子状态集合中状态个数 */
	public int size() {
		return children.size();
	}

	public void setAutomatonId(String automatonId) {
		this.automatonId = automatonId;
	}

	public String getAutomatonId() {
		return automatonId;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("\r\n");
		showString(0, sb);
		return sb.toString();
	}

	public void showString(int level, StringBuffer sb) {
		char[] space = new char[level];
		Arrays.fill(space, ' ');
		sb.append(space);
		sb.append("ListState(");
		sb.append(" automatonId:").append(automatonId);
		sb.append(" priority:").append(priority);
		if (parent != null) {
			sb.append(" parent:").append(parent.getAutomatonId());
		}
		sb.append(" record state:").append(recordState);
		sb.append(" state:").append(state);
		sb.append("\r\n").append(space);
		sb.append("data:").append(data);
		sb.append("\r\n").append(space);
		// Each child prints itself with two more spaces of indent, so the whole subtree appears in
		// one dump.
		sb.append("children: ").append(children.size());
		for (int i = 0; i < children.size(); i++) {
			sb.append("\r\n").append(space);
			sb.append(i + 1).append(":\r\n");
			((State) children.get(i)).showString(level + 2, sb);
		}
		sb.append("\r\n").append(space).append(")");
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getRecordState() {
		return recordState;
	}

	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}

	public List getHistory() {
		return history;
	}

	public void addHistory(Object history) {
		if (this.history == null) {
			this.history = new ArrayList();
		}
		this.history.add(history);
	}

	public void setHistory(List history) {
		this.history = history;
	}

	public State getParent() {
		return parent;
	}

	public void setParent(State parent) {
		this.parent = parent;
	}

	public IdComparator getIdComparator() {
		return idComparator;
	}

	/* 设置子状态比较器, 并构建子状态查询及子状态集合比较器对象 */
	public void setIdComparator(IdComparator comparator) {
		// Changing the comparator rebuilds both inner comparators but does not re-sort existing
		// children. Set it before adding children, or searches will assume an order the list does
		// not have.
		if (comparator != null) {
			idComparator = comparator;
			myComparator = new MyComparator(); // 子状态对象比较器
			searchComparator = new SearchComparator(); // 子状态查询比较器
		} else {
			throw new PeRuntimeException(
					"no_comparator_defined_for_list_state",
					new Object[] { automatonId });
		}
	}

	private class MyComparator implements Comparator, Serializable {
		public int compare(Object o1, Object o2) {
			State s1 = (State) o1;
			State s2 = (State) o2;
			// Children are ordered by their data alone, not by automaton id or state name.
			return idComparator.compare(s1.getData(), s2.getData());
		}
	}

	private class SearchComparator implements Comparator, Serializable {
		public int compare(Object o1, Object o2) {
			State s1 = (State) o1;
			// The second argument is the bare key passed to findChild, not a State, so the
			// IdComparator must accept child data on the left and a key on the right.
			return idComparator.compare(s1.getData(), o2);
		}
	}
}
