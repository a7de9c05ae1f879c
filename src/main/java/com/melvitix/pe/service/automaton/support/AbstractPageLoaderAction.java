/*
 * Loads a target state's data into the request context for display. internal runs the steps in
 * order: reject events from sources not in eventSource, publish history, fetch data, then either
 * filter, sort and page a list or pass a map through. ListState children become row maps, each
 * tagged with "_state". Rows are filtered by like-patterns taken from context values and by
 * per-source expressions, sorted by setKeyList keys, and cut to one page. When autoSave is on,
 * values go into the context wrapped in SaveObject or SavedArrayList. Output is written by
 * formatterEx if set, else formatter, else a default.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.SaveObject;
import com.melvitix.pe.core.SavedArrayList;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventContext;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.stategroup.ListState;
import com.melvitix.pe.validation.ValidationRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPageLoaderAction extends AbstractConditionAction {
	private String viewName;
	protected List eventSource;
	private String message;
	private boolean autoSave = true;
	private int pageSize = 10;
	private Formatter formatter;
	private FormatterEx formatterEx;
	private boolean outputHistory = true;
	/**
	 * This private logger shadows the protected one inherited from AbstractConditionAction; code
	 * in this class logs through this one.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Parallel arrays built by setFilterKeyName. Entry i names a context key holding a pattern and
	 * the row column (alias) that pattern is matched against.
	 */
	private String[] filterKeyNames;
	private String[] filterKeyAliases;
	/**
	 * Maps an event source to a condition expression that each row must satisfy.
	 */
	private Map conditions;
	private Expr conditionExpr = new OgnlExpr();
	/**
	 * Parallel arrays built by setKeyList: column names, and signs of 1 (ascending) or -1
	 * (descending).
	 */
	private String[] keyNames;
	private int[] keySigns;
	private SortComparator sortComparator;

	/**
	 * formatterEx takes precedence over formatter. Without either, the page list is stored under
	 * "List", wrapped in SavedArrayList when autoSave is on.
	 */
	protected void formatForListState(Context context, State toState,
			Object data, EventContext evtCtx) {
		if (this.formatterEx != null) {
			this.formatterEx.format(context, toState, data, evtCtx);
		} else if (this.formatter != null) {
			this.formatter.format(context, toState, data);
		} else {
			if (this.autoSave)
				context.setData("List", new SavedArrayList((List) data));
			else
				context.setData("List", data);
		}
	}

	/**
	 * By default the map's entries are copied into the context, and nothing is written when the
	 * data is null.
	 */
	protected void formatForMapState(Context context, State toState,
			Object data, EventContext evtCtx) {
		if (this.formatterEx != null) {
			this.formatterEx.format(context, toState, data, evtCtx);
		} else if (this.formatter != null) {
			this.formatter.format(context, toState, data);
		} else if (data != null)
			context.setDataMap((Map) data);
	}

    //[+Col,-Name] - means sort by Col ascending, sort by Name descending
    public void setKeyList(String keyList)
    {
        // Example: "+Col,-Name,Id" gives keyNames [Col, Name, Id] and keySigns [1, -1, 1]. Spaces
        // are not trimmed, so " -Name" keeps the space and the minus sign as part of the name with
        // sign 1, and an empty item such as in "a,,b" throws at charAt(0).
        String[] items = keyList.split(",");
        keyNames = new String[items.length];
        keySigns = new int[items.length];
        for (int i = 0; i < items.length; i++)
        {
            switch (items[i].charAt(0))
            {
                case '+':
                    keyNames[i] = items[i].substring(1);
                    keySigns[i] = 1;
                    break;
                case '-':
                    keyNames[i] = items[i].substring(1);
                    keySigns[i] = -1;
                    break;
                default:
                    keyNames[i] = items[i];
                    keySigns[i] = 1;
                    break;
            }
        }
        // The comparator exists only after this setter runs. Without it, internal leaves rows in
        // child order.
        sortComparator = new SortComparator();
    }

	protected Object fetchData(State fromState, State toState, Context context) {
		// A ListState target yields a list of row maps; any other state yields a single map.
		if (toState instanceof ListState) {
			return this.fetchList(fromState, toState, context);
		}
		return this.fetchMap(fromState, toState, context);
	}

	protected List fetchList(State fromState, State toState, Context context) {
		List c1 = toState.getChildren();
		List result = new ArrayList(c1.size());
		for (int i = 0; i < c1.size(); i++) {
			State t1 = (State) c1.get(i);
			// Each child's data, which must be a Map, is copied so that adding "_state" does not
			// change the child's own data.
			Map m1 = t1.getData() == null ? (Map) new HashMap()
					: new HashMap((Map) t1.getData());
			// Rows get the raw state string, whereas fetchMap wraps it in SaveObject when autoSave
			// is on.
			m1.put("_state", t1.getState());
			result.add(m1);
		}
		return result;
	}

	protected Map fetchMap(State fromState, State toState, Context context) {
		// The state data is copied, so the "_state" entry never reaches the state itself.
		Map result = toState.getData() == null ? new HashMap()
				: new HashMap((Map) toState.getData());
		if (this.autoSave)
			result.put("_state", new SaveObject(toState.getState()));
		else
			result.put("_state", toState.getState());
		return result;
	}

	protected List filterList(List list, Context context, Object event) {
		Map ptns = null;
		if (this.filterKeyNames != null) {
			// The map is created whenever filter keys are configured, even if every context value
			// turns out blank. In that case the filtering branch still runs and returns a new
			// list.
			ptns = new HashMap(this.filterKeyNames.length);
			for (int i = 0; i < this.filterKeyNames.length; i++) {
				// The context value must be a String. A null or blank value switches that filter
				// off.
				String ptn = (String) context.getData(this.filterKeyNames[i]);
				if ((ptn != null) && (ptn.trim().length() != 0)) {
					if (ptns == null)
						ptns = new HashMap(this.filterKeyNames.length);
					Pattern p = compileLikePattern(ptn.trim());
					// Keyed by alias, so the pattern is tested against the row's alias column
					// rather than the context key.
					ptns.put(this.filterKeyAliases[i], p);
				}
			}
		}
		if ((this.conditions != null) || (ptns != null)) {
			try {
				List result = new ArrayList(list.size());
				for (int i = 0; i < list.size(); i++) {
					Map m = (Map) list.get(i);
					if (ptns != null) {
						boolean hasFailed = false;
						Iterator it = ptns.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							// The row value must be a String. A missing value, or one the whole
							// pattern does not match, drops the row.
							String val = (String) m.get(entry.getKey());
							Pattern p = (Pattern) entry.getValue();
							if ((val == null)
									|| (!p.matcher(val).matches())) {
								hasFailed = true;
								break;
							}
						}
						if (hasFailed)
							continue;
					}
					if (this.conditions == null) {
						result.add(m);
					} else {
						// Conditions are looked up by the event source. A source with no entry
						// keeps every row that passed the patterns.
						String ognl = (String) this.conditions.get(event);
						if (ognl == null) {
							result.add(m);
						} else {
							// Evaluated with no parameter map and the row as the state map, so the
							// expression sees only row fields.
							boolean bl = ((Boolean) this.conditionExpr
									.getValue(ognl, null, m)).booleanValue();
							if (bl)
								result.add(m);
						}
					}
				}
				return result;
			} catch (Exception ex) {
				this.log.error("fail to get children list", ex);
				throw new PeRuntimeException(
						"fail_to_get_children_list", ex);
			}
		}
		return list;
	}

	/**
	 * Turns a like-pattern into a regex in which only % is a wildcard (.*) and all other text is
	 * quoted literally. The -1 limit keeps empty trailing parts. Example: "%ab%" splits into ["",
	 * "ab", ""] and becomes .*\Qab\E.*, matched against the whole value.
	 */
	private static Pattern compileLikePattern(String ptn) {
		String[] parts = ptn.split("%", -1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(".*");
			if (parts[i].length() > 0)
				sb.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(sb.toString());
	}

	void internal(Event evt, State fromState, State toState,
			EventQueue evtQueue, Context context) {
		// Bundles the event, the states and the queue for formatterEx, which receives it for both
		// list and map output.
		EventContext evtCtx = new EventContext(evt, fromState, toState,
				evtQueue);

		Object source = evt.getSource();
		// A null eventSource accepts every source. Otherwise an unlisted source throws with the
		// configured message.
		if ((this.eventSource != null) && (!this.eventSource.contains(source))) {
			throw new ValidationRuntimeException(this.message);
		}
		// History is published only when it is enabled and the state has a history list.
		if ((this.outputHistory) && (toState.getHistory() != null)) {
			List list = toState.getHistory();
			if (list == null) {
				list = new ArrayList(0);
			}
			if (this.autoSave)
				context.setData("_history", new SavedArrayList(list));
			else {
				context.setData("_history", list);
			}
		}
		Object data = fetchData(fromState, toState, context);
		if ((data instanceof List)) {
			// The event source selects which entry of conditions applies.
			List srcList = filterList((List) data, context, source);
			if (null != sortComparator)
            {
                // Sorts in place. This is either the filtered copy or the fresh list from
                // fetchList, so no state data is reordered.
                Collections.sort(srcList, sortComparator);
            }
			if (this.log.isDebugEnabled()) {
				this.log.debug(new StringBuffer("children:").append(srcList).toString());
			}

			int rc = srcList.size();
			Integer totalNum = new Integer(srcList.size());
			int startPos = 0;
			// A missing or negative currentIndex starts at 0.
			Integer tmpStartPos = context.getInteger("currentIndex");
			if (tmpStartPos != null) {
				startPos = tmpStartPos.intValue();
			}
			if (startPos < 0) {
				startPos = 0;
			}

			// A positive pageSize already in the context overrides the configured one. Otherwise
			// the configured size is written back unwrapped. A configured size of 0 would make the
			// modulo below divide by zero once the index is past the end.
			Number ps = context.getInteger("pageSize");
			if (ps == null || ps.intValue() <= 0) {
				ps = new Integer(this.pageSize);
				context.setData("pageSize", ps);
			}
			// past the end: jump to the start of the last page
			if (startPos >= rc) {
				// Worked values: 23 rows with page size 10 give pn 3 and start 20. 20 rows give pn
				// 0, raised to 10, so start is 10. 0 rows give pn 10 > rc, so start is 0.
				int pn = rc % ps.intValue();
				if (pn == 0) {
					pn = ps.intValue();
				}
				if (rc >= pn)
					startPos = rc - pn;
				else {
					startPos = 0;
				}
			}

			// With autoSave on, the count, page size and adjusted index are all stored wrapped.
			// With it off, only recordNumber is stored, and currentIndex keeps whatever value the
			// context already had.
			if (this.autoSave) {
				context.setData("recordNumber", new SaveObject(totalNum));

				context.setData("pageSize", new SaveObject(ps));

				context.setData("currentIndex", new SaveObject(new Integer(
						startPos)));
			} else {
				context.setData("recordNumber", totalNum);
			}
			// The end index is the smaller of the list size and start + page size. For example, 23
			// rows from start 20 with size 10 gives rows 20 to 22. The result is a view of
			// srcList.
			srcList = srcList.subList(startPos, ps.intValue() > srcList.size()
					- startPos ? srcList.size()
					: startPos + ps.intValue());

			if (this.log.isDebugEnabled()) {
				this.log.debug(new StringBuffer("result:").append(srcList).toString());
			}

			formatForListState(context, toState, srcList, evtCtx);
		} else {
			if (this.log.isDebugEnabled()) {
				this.log.debug(new StringBuffer("result data:").append(data).toString());
			}

			formatForMapState(context, toState, data, evtCtx);
		}

		// Set after formatting, so a configured viewName overrides any "_ViewName" a formatter
		// such as ChoosePageFormatter wrote.
		if (this.viewName != null)
			context.setData("_ViewName", this.viewName);
	}

	/**
	 * @param viewName
	 *            the viewName to set
	 */
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * @param eventSource
	 *            the eventSource to set
	 */
	public void setEventSource(List eventSource) {
		this.eventSource = eventSource;
	}

	/**
	 * @param autoSave
	 *            the autoSave to set
	 */
	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param pageSize
	 *            the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @param formatter
	 *            the formatter to set
	 */
	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * @param outputHistory
	 *            the outputHistory to set
	 */
	public void setOutputHistory(boolean outputHistory) {
		this.outputHistory = outputHistory;
	}

	/**
	 * @param filterKeyName
	 *            the filterKeyName to set
	 */
	public void setFilterKeyName(String filterKeyName) {
		// Items are "name:alias" or just "name". For example, "q:title,code" gives names [q, code]
		// and aliases [title, code]. An item with two colons, such as "a:b:c", uses "a" for both.
		String[] ss = filterKeyName.split(",");
		this.filterKeyNames = new String[ss.length];
		this.filterKeyAliases = new String[ss.length];
		for (int i = 0; i < ss.length; i++) {
			String[] ss1 = ss[i].split(":");
			if (ss1.length == 2) {
				this.filterKeyNames[i] = ss1[0];
				this.filterKeyAliases[i] = ss1[1];
			} else {
				this.filterKeyNames[i] = ss1[0];
				this.filterKeyAliases[i] = ss1[0];
			}
		}
	}

	/**
	 * @param conditions
	 *            the conditions to set
	 */
	public void setConditions(Map conditions) {
		this.conditions = conditions;
	}

	/**
	 * @param formatterEx
	 *            the formatterEx to set
	 */
	public void setFormatterEx(FormatterEx formatterEx) {
		this.formatterEx = formatterEx;
	}

    /**
     * An inner class that reads the enclosing instance's keyNames and keySigns on every compare.
     * Rows are compared key by key until one differs.
     */
    public class SortComparator implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            Map m1 = (Map) obj1;
            Map m2 = (Map) obj2;
            for (int i = 0; i < keyNames.length; i++)
            {
                Object val1 = m1.get(keyNames[i]);
                Object val2 = m2.get(keyNames[i]);
                // A null value counts as greater for an ascending key, so nulls sort last.
                // Descending keys put nulls first. When both values are null, the next key
                // decides.
                if (null == val1)
                {
                    if (null != val2)
                    {
                        return 1 * keySigns[i];
                    }
                } else
                {
                    if (null == val2) { return -1 * keySigns[i]; }
                    // The sign reverses the order for descending keys; a zero result moves on to
                    // the next key.
                    int c = keySigns[i] * compare(val1, val2, i, keyNames[i]);
                    if (c != 0) { return c; }
                }
            }
            return 0;
        }

        protected int compare(Object obj1, Object obj2, int keyIdx, String keyName)
        {
            // Compares text, so the order is lexical: "10" sorts before "9".
            return obj1.toString().compareTo(obj2.toString());
        }
    }

}
