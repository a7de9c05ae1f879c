/*
 * Rewrites SQL that contains #name# or #name{default}# placeholders into JDBC '?' markers. It
 * records a name and default for each placeholder in one shared list, in left-to-right order.
 * resolveParameters then turns a map of named values into an array that matches that list, running
 * any default that names a registered '$' function. The constructor adds an '$id' function when
 * given an IdFactory, and statements must be resolved before parameters are built.
 */
package com.melvitix.pe.service.jdbc.support;

import com.melvitix.pe.service.id.IdFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.springframework.util.StringUtils;

public class StatementDelegate {

    private String[] sqls;

    /**
     * Items from every resolveSql call are appended here. After resolveSqls on 'a;b', it holds the
     * items of a and then those of b, and resolveParameters returns one array covering both.
     */
    private List items = new ArrayList();
    
    private Functions functions = new Functions();

    public StatementDelegate(IdFactory idFactory, String statement) {
        if (idFactory != null) {
            functions.register("$id", new Id(idFactory));
        }
        this.resolveSqls(statement);
    }

    public StatementDelegate(IdFactory idFactory) {
        if (idFactory != null) {
            functions.register("$id", new Id(idFactory));
        }
    }

    /**
     * Splits on every ';' and keeps the result. Later calls return that first result whatever text
     * they pass, so items are not added twice.
     */
    public synchronized String[] resolveSqls(String sql) {
        if (sql == null) {
            throw new IllegalArgumentException("you must define statement first.");
        }
        if (this.sqls != null) {
            return this.sqls;
        }
        final StringTokenizer st = new StringTokenizer(sql, ";");
        this.sqls = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            this.sqls[i] = this.resolveSql(st.nextToken());
            i++;
        }
        return this.sqls;
    }

    /**
     * Scans right to left, pairing each '#' with the one before it, so replacing a span with '?'
     * never shifts positions still to be read. For example, 'v=(#a{5}#,#b#)' yields 'v=(?,?)' with
     * items a→"5" and b→null after the reversal below. An odd number of '#' throws
     * IllegalArgumentException. Line separators in the result become spaces.
     */
    public String resolveSql(String sql) {
        final StringBuffer sb = new StringBuffer(sql);
        final int first = items.size();
        int end = sql.lastIndexOf('#');
        int begin = -1;
        while (end != -1) {
            if ((begin = sql.lastIndexOf('#', end - 1)) == -1) {
                throw new IllegalArgumentException("statement param must include by #...#.");
            }
            sb.replace(begin, end + 1, "?");
            int begin2 = sql.indexOf('{', begin + 1);
            int end2 = sql.indexOf('}', begin2);
            if (begin2 != -1 && end2 == -1) {
                throw new IllegalArgumentException("statement param's value must include by (...).");
            }
            String name = null;
            Object value = null;
            if (begin2 != -1) {
                name = sql.substring(begin + 1, begin2);
                String value_ = sql.substring(begin2 + 1, end2);
                // A default that matches a registered function name is stored as the Function
                // itself and runs only when parameters are built.
                Function fun = functions.find(value_);
                if (fun != null) {
                    value = fun;
                } else {
                    value = value_;
                }
            } else {
                name = sql.substring(begin + 1, end);
            }

            sql = sb.toString();
            items.add(new Item(name, value));

            end = sql.lastIndexOf('#', begin - 1);
        }
        Collections.reverse(items.subList(first, items.size()));
        return StringUtils.replace(
                sb.toString(),
                System.getProperty("line.separator"),
                " "
        );
    }

    /**
     * Each item takes and removes its name from a copy of the map. A name used twice therefore
     * fills the first placeholder and leaves the second to its default, and a missing or null
     * value also falls back to the default. Functions run in a second pass: those that keep data
     * unchanged get a copy of the full input, and the others get only the entries no placeholder
     * consumed.
     */
    public Object[] resolveParameters(Map parameters) {
        final Map parameters_ = new HashMap(parameters);
        final Object[] values = new Object[this.items.size()];
        int idx = 0;
        for (final Iterator i = items.iterator(); i.hasNext();) {
            Item item = (Item) i.next();
            Object v = parameters_.remove(item.getName());
            if (v == null) {
                v = item.getValue();
            }
            values[idx++] = v;
        }
        for (int i = 0; i < items.size(); i++) {
            if (values[i] instanceof Function) {
                Function fun = (Function) values[i];
                if (fun.keepDataUnchanged()) {
                    values[i] = fun.calc(new HashMap(parameters));
                } else {
                    values[i] = fun.calc(parameters_);
                }
            }
        }

        return values;
    }

    public static void main(String[] argv) {

        StatementDelegate pl = new StatementDelegate(null);
        String sql = pl.resolveSql("insert into table (aaa,bbb,ccc) values (#test1{0}#,#{$xml}#,#test3{$now}#)");

        Map map = new HashMap();
        map.put("test1", "333");

        pl.resolveParameters(map);

        System.err.println(sql);
        System.err.println(new Date());

    }

    class Id implements Function {

        IdFactory idFactory;

        public Id(IdFactory idFactory) {
            this.idFactory = idFactory;
        }

        public Object calc(Map data) {
            return this.idFactory.generate();
        }

        public boolean keepDataUnchanged() {
            return true;
        }

    }

    class Item {

        String name;
        Object value;

        public Item(String name, Object value) {
            super();
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

    }

}
