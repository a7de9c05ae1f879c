/*
 * Supplies Alarm entries from AlarmRecord objects. Once Spring has injected the entries list and
 * the application context, afterPropertiesSet appends every AlarmRecord bean in the context to
 * that list. load then hands each list element to the inherited addRow together with the given
 * alarm and trigger.
 */
package com.melvitix.pe.service.schedule;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 由Bean (<tt>AlarmRecord</tt>) 提供AlarmEntry信息来源的<tt>Alarm.Loader</tt>实现。
 * <p>
 * 容器中所有<tt>AlarmRecord</tt>类型的Bean在装配时由本类自身加入entries列表,参见<tt>setEntries</tt>说明。
 * </P>
 * 
 */
public class BeanAlarmLoader extends AlarmLoader implements InitializingBean, ApplicationContextAware {
    private ApplicationContext appContext;

    private List entries;

    public BeanAlarmLoader() {}

    /**
     * 装配完成后，容器中所有<tt>AlarmRecord</tt>类型的Bean会被追加到这里注入的列表中。
     * 
     * @param props
     */
    public void setEntries( List props ) {
        this.entries = props;
    }

    public void setApplicationContext( ApplicationContext applicationContext ) throws BeansException {
        this.appContext = applicationContext;
    }

    public void afterPropertiesSet() throws Exception {
        // Requires setEntries to have been given a list that accepts add before this runs. Records
        // already in the injected list are kept, and the beans are appended after them.
        Map records = appContext.getBeansOfType( AlarmRecord.class );
        for( Iterator it = records.values().iterator(); it.hasNext(); ) {
            AlarmRecord rec = (AlarmRecord) it.next();
            entries.add( rec );
        }
    }

    public void load( Alarm alarm, Alarm.Trigger runner ) {
        // With no list set, load adds nothing; every element is cast to AlarmRecord.
        if( entries != null ) {
            for( Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
                AlarmRecord rec = (AlarmRecord) iterator.next();
                addRow( alarm, rec, runner );
            }
        }
    }

}
