/*
 * Validates an automaton step by running named SQL map queries and comparing their results with
 * configured expectations. check builds a parameter map from a copy of the event data or the
 * target state data, optionally passes it through a ParamsLoader, then visits each SQL index in
 * order. An index is skipped when its condition is false; otherwise its numeric count or its
 * result object must be present or absent as configured. A failed expectation throws
 * ValidationRuntimeException with the message at the same index, and entry applies the same check
 * when a state is entered.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.action.support.AbstractServiceAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.Condition;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventContext;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 检查数据库中相关记录的是否存在的条件。
 */
public class RecordCheckCondition extends AbstractServiceAction
    implements Condition, EntryAction {

  /**
   * exists, counts, sqls and messages are parallel arrays read by the same index; sqls sets how
   * many indexes are visited, so the other three need at least as many entries.
   */
  private boolean[] exists;
  private boolean[] counts;
  private String[] sqls;
  private String[] messages;
  private ParamsLoader paramsLoader;
  private List conditions;
  /**
   * Evaluates the per-query conditions against the event data and the state data.
   */
  private Expr expr = new OgnlExpr();
  /**
   * true takes SQL parameters from the event data, false from the target state data.
   */
  private boolean sqlDataFromEvent = true;

  protected Log log = LogFactory.getLog(this.getClass());

  /**
   *
   * @param event Event
   * @param lastState State
   * @param targetState State
   * @param queue EventQueue
   * @param context Context
   * @return boolean
   */
  public boolean check(Event event, State lastState, State targetState,
                       EventQueue queue, Context context) {

    Map eventData = (Map) event.getData();
    Map stateData = (Map) targetState.getData();
    // An absent state data map becomes an empty one for local use only; it is not stored back on
    // the state.
    if (stateData == null) {
      stateData = new HashMap();
    }
    Map sqlData;
    // sql语句中的数据来源，默认是事件
    if (sqlDataFromEvent) {
      // Copying keeps the params loader and the queries from changing the event's own map.
      sqlData = new HashMap(eventData);
    }
    else {
      sqlData = new HashMap(stateData);
    }

    // 查找参数。
    if (paramsLoader != null) {
      EventContext eventContext = new EventContext(event, lastState, targetState, queue);
      // The loader's return value replaces the map, so it may add keys or hand back a different
      // map.
      sqlData = (Map) paramsLoader.initParams(eventContext, context, sqlData);
    }
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("sqlData: ").append(sqlData).toString());
    }

    for (int i = 0; i < sqls.length; i++) {
      // 如果表达式为真，执行对应的sql语句，否则不执行。
      // 通过设置表达式和sql语句，可以达到更加完善的控制。
      if (conditions != null && i < conditions.size()) {
        String condition = (String) conditions.get(i);
        if (condition.length() > 0) {
          // The expression must yield a Boolean; false skips both the query and its expectation.
          if (!((Boolean) expr.getValue(condition, eventData, stateData)).
              booleanValue()) {
            if (log.isDebugEnabled()) {
              log.debug(new StringBuffer(String.valueOf(i)).append(": condition: ")
                        .append(condition).append(" return false").toString());
            }
            continue;
          }
        }
      }
      // 如果配置了需要进行准确性校验，该参数为真。
      if (counts[i]) {
        Object returnValue = this.getSqlMap().queryForObject(sqls[i], sqlData);
        if (!(returnValue instanceof Number)) {
          throw new PeRuntimeException("sm.support.invalid_number_type",
                                       new Object[] {
                                       returnValue == null ? "null" :
                                       returnValue.getClass().getName()});
        }
        Number count = (Number) returnValue;
        if (log.isDebugEnabled()) {
          log.debug(new StringBuffer(String.valueOf(i)).append(": count: ")
                    .append(count).toString());
        }
        // 如果配置了当结果存在和不存在一次，进行不同的处理。
        if (exists[i]) {
          // 如果是要求存在的检查，则检查count的值不能为0
          if (count.intValue() == 0) {
            // Example: with exists true, a count of 0 fails here; with exists false only 0 passes,
            // and a count of 3 fails below.
            throw new ValidationRuntimeException(messages[i]);
          }
        }
        else {
          if (count.intValue() > 0) {
            throw new ValidationRuntimeException(messages[i]);
          }
        }

      }
      else {
        // 如果配置了要获得执行后的结果数据
        Object result = this.getSqlMap().queryForObject(sqls[i],
            sqlData);
        if (log.isDebugEnabled()) {
          log.debug(new StringBuffer(String.valueOf(i)).append(": result: ").
                    append(result).toString());
        }
        // 如果配置了当结果存在和不存在一次，进行不同的处理。
        if (exists[i]) {
          // Result mode: presence means a non-null result, so an empty query result fails when
          // exists is true.
          if (result == null) {
            throw new ValidationRuntimeException(messages[i]);
          }
        }
        else {
          if (result != null) {
            // The found result is passed as a message argument so the message can show the
            // conflicting record.
            throw new ValidationRuntimeException(messages[i], new Object[] {result});
          }
        }
      }

    }
    // Every executed query met its expectation; failures leave only by exception.
    return true;

  }

  /**
   * Each comma-separated token is trimmed and parsed with Boolean.valueOf, so anything other than
   * "true" in any case becomes false; "true, false" yields {true, false}.
   */
  public void setExists(String exists) {
    String[] strArray = exists.split(",");
    this.exists = new boolean[strArray.length];
    for (int i = 0; i < strArray.length; i++) {
      this.exists[i] = Boolean.valueOf(strArray[i].trim()).booleanValue();
    }
  }

  /**
   * Parsed like setExists; a true entry selects count mode for that index.
   */
  public void setCounts(String counts) {
    String[] strArray = counts.split(",");
    this.counts = new boolean[strArray.length];
    for (int i = 0; i < strArray.length; i++) {
      this.counts[i] = Boolean.valueOf(strArray[i].trim()).booleanValue();
    }
  }

  public void setConditions(List conditions) {
    this.conditions = conditions;
  }

  /**
   *
   * @param event Event
   * @param lastState State
   * @param targetState State
   * @param queue EventQueue
   * @param context Context
   */
  public void entry(Event event, State lastState, State targetState,
                    EventQueue queue, Context context) {
    // A false check result is turned into a generic validation failure.
    if (!check(event, lastState, targetState, queue, context)) {
      throw new ValidationRuntimeException("sm.support.cannot_pass_check");
    }
  }

  /**
   * Splitting on commas means no single message can contain a comma.
   */
  public void setMessages(String messages) {
    this.messages = messages.split(",");
    for(int i = 0; i < this.messages.length; i ++){
      this.messages[i] = this.messages[i].trim();
    }
  }

  /**
   * Each trimmed token is a SQL map statement id, and the token count sets how many checks run.
   */
  public void setSqls(String sqls) {
    this.sqls = sqls.split(",");
    for(int i = 0; i < this.sqls.length; i ++){
      this.sqls[i] = this.sqls[i].trim();
    }
  }

  public void setSqlDataFromEvent(boolean sqlDataFromEvent) {
    this.sqlDataFromEvent = sqlDataFromEvent;
  }

  public void setParamsLoader(ParamsLoader paramsLoader) {
    this.paramsLoader = paramsLoader;
  }

}
