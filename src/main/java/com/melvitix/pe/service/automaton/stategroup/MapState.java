/*
 * Models one node of a state tree: it holds a state name, a data object, priority, record state,
 * an optional history list and a parent link. Children are kept twice, in a HashMap keyed by
 * automaton id for lookup and in a list kept sorted by idComparator for ordered traversal. Every
 * mutator updates both so they stay in step. addChild also makes this node the child's parent and
 * replaces any child with the same id. showString prints the node and then each child recursively,
 * indented two spaces deeper per level.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.service.automaton.PriorityComparator;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapState implements UpdatableState {
	private String automatonId;
	private String state;
	private Object data;
	/**
	 * Must hold the same children as the list; lookups by id go through this map, while iteration
	 * and printing go through the list.
	 */
	private Map childrenById;
	private List children;
	private int priority;
	private int recordState = 0;
	private List history;
	private State parent;
	/**
	 * Replacing the comparator does not re-sort existing children; the new order applies from the
	 * next addChild.
	 */
	private Comparator idComparator = new PriorityComparator();

	public MapState() {
		this.childrenById = new HashMap();
		this.children = new ArrayList();
	}

	public void addChild(State state) {
		((UpdatableState) state).setParent(this);
		// put returns the child previously stored under the same id, so removing it from the list
		// keeps one entry per id. When the id is new, old is null and the list has nothing to
		// remove.
		Object old = this.childrenById.put(state.getAutomatonId(), state);
		this.children.remove(old);
		this.children.add(state);
		// The whole list is re-sorted on every add, so adding n children one at a time sorts n
		// times.
		Collections.sort(this.children, idComparator);
	}

	public void removeChild(State state) {
		Object s = this.childrenById.remove(state.getAutomatonId());
		// Removes the instance that was stored under the id, which may be a different object from
		// the argument. An unknown id gives null, and the list is left unchanged.
		this.children.remove(s);
	}

	public void removechild(String automatonId) {
		Object s = this.childrenById.remove(automatonId);
		this.children.remove(s);
	}

	public void removeChildren() {
		this.childrenById.clear();
		this.children.clear();
	}

	public List getChildren() {
		// A read-only view, not a copy: later addChild or remove calls show through it.
		return Collections.unmodifiableList(children);
	}

	public void setChildren(List children) {
		// The caller's list is adopted as given. It is not sorted, the children's parents are not
		// set, and a later addChild sorts and changes that same list. With duplicate ids, the map
		// keeps the last one but the list keeps all of them.
		this.children = children;
		this.childrenById.clear();
		for (int i = 0; i < children.size(); i++) {
			State state = (State) children.get(i);
			this.childrenById.put(state.getAutomatonId(), state);
		}
	}

	public State getChild(String automatonId) {
		return (State) this.childrenById.get(automatonId);
	}

	/**
	 * @param automatonId
	 *            The automatonId to set.
	 */
	public void setAutomatonId(String automatonId) {
		this.automatonId = automatonId;
	}

	/**
	 * @return Returns the automatonId.
	 */
	public String getAutomatonId() {
		return automatonId;
	}

	/**
	 * @return Returns the data.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data
	 *            The data to set.
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * @return Returns the state.
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state
	 *            The state to set.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("\r\n");
		showString(0, sb);
		return sb.toString();
	}

	public void showString(int indent, StringBuffer sb) {
		// One space per indent level, written at the start of each line of this node.
		char[] chp = new char[indent];
		Arrays.fill(chp, ' ');
		sb.append(chp);
		sb.append("MapState( ");
		sb.append(" automatonId:").append(this.automatonId);
		sb.append(" priority:").append(priority);
		if (parent != null) {
			sb.append(" parent:").append(parent.getAutomatonId());
		}
		sb.append(" record state:").append(recordState);
		sb.append(" state:").append(state);
		sb.append("\r\n").append(chp);
		sb.append("data:").append(this.data);
		sb.append("\r\n").append(chp);
		// Prints the map size, which is smaller than the list length if setChildren was given
		// duplicate ids.
		sb.append("children: ").append(this.childrenById.size());
		for (int i = 0; i < children.size(); i++) {
			sb.append("\r\n").append(chp);
			sb.append(i + 1).append(":\r\n");
			((State) this.children.get(i)).showString(indent + 2, sb);
		}
		sb.append("\r\n").append(chp).append(")");
	}

	/**
	 * @return Returns the priority.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            The priority to set.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return Returns the recordState.
	 */
	public int getRecordState() {
		return recordState;
	}

	/**
	 * @param recordState
	 *            The recordState to set.
	 */
	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}

	/**
	 * @return Returns the history.
	 */
	public List getHistory() {
		return history;
	}

	public void addHistory(Object object) {
		// History starts as null and is created on the first add, so getHistory returns null until
		// addHistory or setHistory is called.
		if (this.history == null)
			this.history = new ArrayList();
		this.history.add(object);
	}

	/**
	 * @param history
	 *            The history to set.
	 */
	public void setHistory(List history) {
		this.history = history;
	}

	public State getParent() {
		return this.parent;
	}

	public void setParent(State parent) {
		this.parent = parent;
	}

	/**
	 * @return Returns the idComparator.
	 */
	public Comparator getIdComparator() {
		return idComparator;
	}

	/**
	 * @param idComparator
	 *            The idComparator to set.
	 */
	public void setIdComparator(Comparator idComparator) {
		this.idComparator = idComparator;
	}

}
