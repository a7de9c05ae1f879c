/*
 * Supplies Alarm entries from a SQL query through an iBATIS SqlMapClientOperations. load first
 * checks that both the client and the statement name are set. It then runs the statement with the
 * inherited m_lastTimestamp as parameter and streams the result through EntryRowHandler, which
 * passes each row as a Map to addRow along with the alarm and trigger it was built with.
 */
package com.melvitix.pe.service.schedule;

import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Map;

import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * 通过SQL获得AlarmEntry信息来源的<tt>Alarm.Loader</tt>实现。
 * <p>
 * 查询时以本类中的 <tt>m_lastTimestamp</tt> 作为sqlMap的参数。
 * </p>
 * <p>
 * 结果集的每一行作成<tt>Map</tt>对象，再交给<tt>addRow</tt>按照字段名取所需项。
 * </p>
 * 
 */
public class SqlAlarmLoader extends AlarmLoader {
    private String sqlStatement;

    private SqlMapClientOperations sqlMap;

    public void setSqlMap( SqlMapClientOperations sqlClient ) {
        this.sqlMap = sqlClient;
    }

    public void setSql( String sql ) {
        this.sqlStatement = sql;
    }

    public void load( Alarm alarm, Alarm.Trigger runner ) {
        if( sqlMap == null ) {
            throw new IllegalArgumentException( "sqlMap is undefined" );
        }
        if( sqlStatement == null ) {
            throw new IllegalArgumentException( "load sql statement is undefined" );
        }

        // A new handler on each call binds this call's alarm and trigger, so rows from one load
        // cannot go to another alarm.
        RowHandler rowHandler = new EntryRowHandler( alarm, runner );

        //借助RowHandler分行读入结果集
        sqlMap.queryWithRowHandler( sqlStatement, m_lastTimestamp, rowHandler );
    }

    class EntryRowHandler implements RowHandler {
        EntryRowHandler( Alarm alarm, Alarm.Trigger runner ) {
            this.alarm = alarm;
            this.runner = runner;
        }

        Alarm alarm;

        Alarm.Trigger runner;

        /**
         * Each row value must be a Map, since addRow picks its fields from it by column name.
         */
        public void handleRow( Object value ) {
            Map row = (Map) value;
            addRow( alarm, row, runner );
        }
    }
}
