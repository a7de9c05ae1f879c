/*
 * Holds one automaton state with no children. Automaton id, state name, data, priority, record
 * state, history and parent are plain fields read and set through the UpdatableState methods.
 * Child operations are refused or ignored: adding or removing a child throws, setChildren discards
 * its argument and getChildren returns null. The leaf stream handlers depend on this and write no
 * tail. toString and showString build a multi-line debug dump.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LeafState implements UpdatableState {
	private String automatonId;
	private String state;
	private Object data;
	private int priority;

	/**
	 * Starts at 0 until it is set; the stream form keeps only one byte of it.
	 */
	private int recordState = 0;
	private List history;
	private State parent;

	public Object getData() {
		return data;
	}

	public String getAutomatonId() {
		return automatonId;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setAutomatonId(String automatonId) {
		this.automatonId = automatonId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String toString() {
		// Starts with a line break so the dump begins on its own line when appended to other text.
		StringBuffer sb = new StringBuffer("\r\n");
		showString(0, sb);
		return sb.toString();
	}

	public void showString(int level, StringBuffer sb) {
		// level is the indent in spaces; ListState passes its own level plus 2 for each child, so
		// a leaf under a top-level list is indented by 2.
		char[] space = new char[level];
		Arrays.fill(space, ' ');
		sb.append(space);
		sb.append("LeafState(");
		sb.append(" automatonId:").append(automatonId);
		sb.append(" priority:").append(priority);
		if (parent != null) {
			// Only the parent's automaton id is printed, so the dump never recurses back up the
			// tree.
			sb.append(" parent:").append(parent.getAutomatonId());
		}
		sb.append(" record state:").append(recordState);
		sb.append(" state:").append(state);
		sb.append("\r\n").append(space);
		sb.append("data:").append(data);
		
		sb.append("\r\n").append(space).append(")");
	}

	public void addChild(State state) {
		throw new PeRuntimeException("unsupported_method");
	}

	public void removeChild(State state) {
		throw new PeRuntimeException("unsupported_method");
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Children passed in are dropped, so parsing code can call this on any state without checking
	 * its type.
	 */
	public void setChildren(List children) {
		// do nothing
	}

	public List getChildren() {
		return null;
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
		// The history list is created on the first add; until then getHistory returns null.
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

}
