/*
 * Evaluates OGNL expressions for validation rules. Parsed expression trees are kept in a static
 * cache keyed by the expression text, and getExpress serves execute, getValue and setValue. Each
 * evaluation builds a fresh default OGNL context, so variables never carry over between calls. All
 * OgnlException failures are wrapped in the unchecked ExprException.
 */
package com.melvitix.pe.validation.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * 对ognl表达式求值的实现
 */
@SuppressWarnings("unchecked")
public class OgnlExpr implements Expr {
    
    /**
     * Shared by every instance and never evicted, so each distinct expression string stays parsed
     * for the life of the class.
     */
    private static Map cache = new HashMap();

	/**
	 * 获取Expression对象
	 * @return ognl.Expression
	 */
	public Object getExpress(String s){
		Object e = null;
		// The lookup, the parse and the insert run under one lock on the cache, so concurrent
		// callers parse a given string at most once.
		synchronized(cache){
			try {
				e = cache.get(s);
				if(e==null){
					e = Ognl.parseExpression(s);
					cache.put(s,e);
				}
			} catch (OgnlException e1) {
				// A syntax error is reported with the offending text in the message, and nothing
				// is cached for that string.
				throw new ExprException("invalid ognl expression:"+s,e1);
			}
		}
		return e;
	}
	/**
	 * 对一个表达式求值
	 * @param s 表达式
	 * @param root 求值数据源
	 * @return Object 返回的数据
	 */
	public Object execute(String s,Object root) {
	    // The root passed to createDefaultContext is null because evaluation receives the root
	    // directly on the next call.
	    Map context = Ognl.createDefaultContext(null);
	    try {
			return Ognl.getValue(getExpress(s),context,root);
		} catch (OgnlException e) {
			throw new ExprException("express calculate error.",e);
		}
	}

	/**
	 * Stand-alone demonstration that prints sample evaluations to standard error.
	 */
	public static void main(String[] args) {
	 	Map map = new HashMap();
	 	map.put("a",new Integer(1));
	 	map.put("b",new Integer(3));
	 	map.put("cc","cx");
	 	map.put("AcNo","2222");
	 	
	 	List list = new ArrayList(3);
	 	Map acc1 = new HashMap();
	 	acc1.put("AcNo","1111");
	 	acc1.put("AcName","sample acno 1111");
	 	list.add(acc1);
	 	acc1 = new HashMap();
	 	acc1.put("AcNo","2222");
	 	acc1.put("AcName","sample acno 1111");
	 	list.add(acc1);
		acc1 = new HashMap();
		acc1.put("AcNo","3333");
		acc1.put("AcName","sample acno 1111");
		list.add(acc1);
	 	String[] accs = new String[]{"1111","2122","3333"};
		map.put("AcList",list);
		OgnlExpr expr = new OgnlExpr();
		class Bean{
	        int valueA=5;
	        int valueB=3;
	        int valueC=4;
			Map map;
	        public int getA(){return valueA;}
	        public int getB(){return valueB;}
	        public int getC(){return valueC;}
	        public void setA(int a){this.valueA=a;}
	        public void setB(int a){this.valueB=a;}
	        public void setC(int a){this.valueC=a;}
	        public Map getMap(){return map;}
	        public void setMap(Map m){this.map=m;}
	        public Object getData(String key){
		        return this.map.get(key);
	        }
	    }
	   Bean bean = new Bean();
	   bean.setMap(map);
	   // The projection {AcNo} collects AcNo from each map in AcList, and "2222" is one of them,
	   // so this prints true.
	   System.err.println(expr.execute("map.AcNo in map.AcList.{AcNo}",bean));
	   // String concatenation with the bean's map entry prints "The acno is:2222".
	   System.err.println(expr.execute("'The acno is:'+map.AcNo",bean));
	   Map m2 = new HashMap();
	   m2.put("A","323.3");
	   m2.put("B",new BigDecimal("100"));
	   // #A and #B are context variables, which getValue copies from m2 into its own context
	   // before evaluating.
	   Object obj =expr.getValue("new java.math.BigDecimal(#A).multiply(new java.math.BigDecimal(#B))",m2,m2);
	   System.err.println("result:"+obj);
	}
    /**
     * 设置源对象
     */
    public void setValue(String s, Object root, Object value) {
        Map context = Ognl.createDefaultContext(null);
        try {
			// Assigns value at the property path that the expression names on root, for example
			// "map.AcNo" on the demo bean.
			Ognl.setValue(getExpress(s),context,root,value);
		} catch (OgnlException e) {
			throw new ExprException("express calculate error.",e);
		}
    }
    /** 
     * 执行计算，会提供上下文数据
     */
    public Object getValue(String s,Map context, Object bean) {
        // The caller's map is copied into a fresh context, so variables written during evaluation
        // land in c rather than in the caller's map. A null map simply adds no variables.
        Map c = Ognl.createDefaultContext(null);
        if(context!=null) c.putAll(context);
	    try {
			return Ognl.getValue(getExpress(s),c,bean);
		} catch (OgnlException e) {
			throw new ExprException("express calculate error.",e);
		}
    }
}
