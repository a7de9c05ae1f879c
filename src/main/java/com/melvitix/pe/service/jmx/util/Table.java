/*
 * Holds rows under a fixed header of column names, each row an Object[] exactly as long as the
 * header, and renders them as HTML or fixed-width text. Rows can be given as arrays or as maps
 * keyed by column name; map rows are converted to arrays in header order. setHead builds a
 * name-to-index map for reading single cells by name, and must run before any row is added, since
 * the length checks read the header.
 */
package com.melvitix.pe.service.jmx.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table implements Serializable
{
    String[]          head;
    // rows, each stored as Object[]
    List        data;
    // for find column
    Map         _links = new HashMap();

    public Table()
    {
        data = new ArrayList();
    }

    public Table(String[] head)
    {
        data = new ArrayList();
        setHead(head);
    }

    public int getColumns()
    {
        if(head != null)
            return head.length;
        return 0;
    }

    public int getRows()
    {
        if(data != null)
            return data.size();
        return 0;
    }

    public String[] getHead()
    {
        return head;
    }

    /**
     * Rebuilds the name index from scratch, so names from an earlier header stop resolving; rows
     * already stored are not rechecked against the new length.
     */
    public void setHead(String[] head)
    {
        if(head == null || head.length == 0)
            throw new IllegalArgumentException("head is empty.");
        this.head = head;
        _links.clear();
        for(int i = 0; i < head.length; i++)
            _links.put(head[i], Integer.valueOf(i));
    }
    
    /**
     * Keeping every row exactly header length lets later reads index any row by column position.
     */
    private void checkLength(Object row[]) {
    	if(row == null || row.length == 0)
    		throw new IllegalArgumentException("data is empty.");
    	if(row.length != head.length)
    		throw new IllegalArgumentException("data's length is not match with head's length.");
    }

    public void add(Object row[])
    {
    	checkLength(row);
        data.add(row);
    }

    public void add(int i, Object row[])
    {
    	checkLength(row);
        data.add(i, row);
    }
    
    /**
     * Looks up each column name in the map, in header order; absent names give null cells and
     * extra keys are dropped. For header {a,b} and map {b=2,c=3} the row is {null,2}.
     */
    private Object[] fetchRow(Map row) {
        Object r[] = new Object[head.length];
        for(int i = 0; i < head.length; i++)
            r[i] = row.get(head[i]);
    	return r;
    }

    public void add(Map row)
    {
        add(fetchRow(row));
    }

    public void add(int i, Map row)
    {
        add(i, fetchRow(row));
    }

    public void addAll(Object col[][])
    {
        for(int i = 0; i < col.length; i++)
            add(col[i]);
    }

    /**
     * j advances with each array so the block keeps its order: inserting {X,Y} at 1 into {A,B}
     * gives {A,X,Y,B}.
     */
    public void addAll(int j, Object col[][])
    {
        for(int i = 0; i < col.length; j++,i++)
            add(j, col[i]);
    }

    /**
     * An element that is neither an array nor a map throws, leaving the rows before it already
     * added.
     */
    public void addAll(List col)
    {
        int len = col.size();
        for(int i = 0; i < len; i++)
        {
            Object row = col.get(i);
            if(row instanceof Object[])
                add((Object[])row);
            else
            if(row instanceof Map)
                add((Map)row);
            else
                throw new IllegalArgumentException("row must be Object[] and java.util.Map.");
        }

    }

    public void addAll(int j, List col)
    {
        int len = col.size();
        for(int i = 0; i < len; j++,i++)
        {
            Object row = col.get(i);
            if(row instanceof Object[])
                add(j, (Object[])row);
            else
            if(row instanceof Map)
                add(j, (Map)row);
            else
                throw new IllegalArgumentException("row must be Object[] and java.util.Map.");
        }

    }

    public void clear()
    {
        data.clear();
    }

    /**
     * Copies the row into a new map, so editing the map leaves the table unchanged; with repeated
     * names the later column's value is kept.
     */
    public Map get(int i)
    {
        Object val[] = (Object[])data.get(i);
        Map row = new HashMap();
        for(int j = 0; j < head.length; j++)
            row.put(head[j], val[j]);

        return row;
    }

    /**
     * A name not in the header returns null, the same as a null cell.
     */
    public Object get(int i, String key)
    {
        Object row[] = (Object[])data.get(i);
        Object index = _links.get(key);
        if(index == null)
            return null;
        else
            return row[((Integer)index).intValue()];
    }

    public Object[] remove(int i)
    {
        return (Object[])data.remove(i);
    }
    
    public Object[] set(int i, Object[] o) {
    	checkLength(o);
    	return (Object[])data.set(i, o);
    }
    
    public Object[] set(int i, Map m) {
    	return set(i, fetchRow(m));
    }

    /**
     * Null cells and strings that are blank after trimming become a non-breaking space so the cell
     * is still drawn; other values go through toString as they are.
     */
    public String toHtml()
    {
        StringBuffer buffer = new StringBuffer(128);
        buffer.append("<table border='1px' cellpadding='0' cellspacing='0'>\n");
        buffer.append("  <tr>\n");
        for(int i = 0; i < head.length; i++)
            buffer.append("    <td>").append(head[i]).append("</td>\n");

        buffer.append("  </tr>\n");
        int len = data.size();
        for(int j = 0; j < len; j++)
        {
            Object row[] = (Object[])data.get(j);
            buffer.append("  <tr>\n");
            for(int i = 0; i < row.length; i++)
                buffer.append("    <td>").append((row[i] == null) || (row[i] instanceof String) && ((String)row[i]).trim().length() == 0 ? "&nbsp;" : ((Object) (row[i].toString()))).append("</td>\n");

            buffer.append("  </tr>\n");
        }

        buffer.append("</table>");
        return buffer.toString();
    }

    /**
     * colWidth needs one entry of at least 1 per column; header and cells are cut or padded to it,
     * and null cells print as null.
     */
    public String toString(int[] colWidth)
    {
        StringBuffer buffer = new StringBuffer(128);
        for(int i = 0; i < head.length; i++)
            buffer.append(formatStr(head[i], colWidth[i]));

        buffer.append("\n");
        int len = data.size();
        for(int j = 0; j < len; j++)
        {
            Object row[] = (Object[])data.get(j);
            for(int i = 0; i < row.length; i++)
                buffer.append(formatStr(row[i] != null ? row[i].toString() : "null", colWidth[i]));

            buffer.append("\n");
        }

        return buffer.toString();
    }

    /**
     * Returns exactly w characters, at most w-1 of them from the string, so columns stay at least
     * one space apart: "abcdef" with w=4 gives "abc ".
     */
    private char[] formatStr(String str, int w)
    {
        char cs[] = new char[w];
        java.util.Arrays.fill(cs, ' ');
        str.getChars(0, str.length() <= w - 1 ? str.length() : w - 1, cs, 0);
        return cs;
    }

    /**
     * Adds two rows per pass over 3,000,000 passes, 6,000,000 rows in all, between creating the
     * monitor and calling done.
     */
    public static void main(String[] args)
    {
        int length = 3000000;
        MemoryMonitor m = new MemoryMonitor();
        Table t = new Table(new String[] {
            "abc", "ooo", "null", "pk"
        });
        for(int i = 0; i < length; i++)
        {
            t.add(new Object[] {
                "1", "2", "3", "4"
            });
            t.add(new Object[] {
                "5", "6", "7", "8"
            });
        }

        m.done();
        System.err.println();
    }
}
