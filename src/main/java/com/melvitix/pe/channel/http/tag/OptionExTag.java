/*
 * Writes HTML option elements for a select list. doStartTag finds a ListResolver by
 * listResolverId, searching the request application context's pool first and then the
 * servlet-context pool. It takes a List from that resolver, and an OptionParamsResolver may
 * replace the label fields and label prefix. Each element passing the optional OGNL condition
 * yields a label, a value and a selection key. Map elements are read by key, String, Number and
 * Boolean are used as they are, and other objects are read through BeanUtil or OGNL. The key is
 * compared with currentValue to mark the option selected, and label and value are HTML-escaped
 * before printing.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;

/**
 * <p>生成下拉菜单 option 的Tag。</p>
 * 
 * <p>数据由 ListResolverPool 中 listResolverId 对应的 ListResolver 返回的 List 提供，
 * 需要在应用上下文中定义 beanId="ListResolverPool"。</p>
 * 
 * <p>condition 为OGNL表达式，对每个集合元素求值，返回true才生成option。</p>
 * 
 * <p>optionName、optionValue 可以是用","分隔的多个属性，多个属性的值分别用 delimeter、valueDelimeter 连接，缺省为/。</p>
 * 
 * <p>constantPrefix、valuePrefix 为对应属性的国际化前缀，多个时用","分隔，按 前缀+"."+值 从资源中取。</p>
 * 
 * <p>optionKeyCount 为 optionValue 中前几个属性连接后的值用于与 currentValue 比较以确定选中状态，缺省为1。</p>
 * 
 * <p>ListResolver 实现 OptionParamsResolver 时，optionName 和 constantPrefix 由其返回的参数决定。</p>
 **/
public class OptionExTag extends TagSupport {
    /**
     * An id found in neither pool leaves the list null, so the tag writes nothing.
     */
    private String listResolverId;
    private Object input;
    private Object extra;
    
    
    /**
     * Passed as the fourth argument to ListResolver.getList.
     */
    private String defaultRuleDef;
	/**
	 * May be a single object, an array or a List; each candidate is compared by toString with an
	 * option's key.
	 */
	protected Object currentValue;
    
    private String optionName;
    private String optionValue; 
    //the count of fields as value
    private int optionKeyCount=1;
    private String constantPrefix;//前缀常量
    private String delimeter="/";//分隔符
    private String valuePrefix;//value需要国际化时的前缀
    private String valueDelimeter="/";//分隔符
    private String condition;
	/**
	 * Splits comma lists with no trimming, so "code, name" yields the field name " name" with a
	 * leading space.
	 */
	private static Pattern pattern=Pattern.compile(",");
    
    
    /**
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public int doStartTag() throws JspException {
    	Object inputData=null;
    	Object extraData=null;	
    	Object fieldValues=null;
		String optionNameInRule;
		String constantPrefixInRule;
		boolean selectedFlag=false;
    	Context context=(Context)pageContext.getRequest().getAttribute("_PEContext");
		// Chooses between lower-case option tags with selected="selected" and upper-case tags with
		// a bare selected.
		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);
		inputData=this.getInput();
		extraData=this.getExtra();
		fieldValues=this.getCurrentValue();
        ApplicationContext wc = (ApplicationContext)pageContext.getServletContext().getAttribute(Constants.SERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
        ListResolverPool sharedPool = null;
        if(wc.containsBean("ListResolverPool")){
        	sharedPool = (ListResolverPool) wc.getBean("ListResolverPool");
        }
		wc = (ApplicationContext)pageContext.getRequest().getAttribute(Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
		// The request-level application context must define the pool even when the shared context
		// also has one.
		if(!wc.containsBean("ListResolverPool")) 
			throw new JspException("pe.pls_define_ListResolverPooll");
		ListResolverPool listResolverPool=(ListResolverPool) wc.getBean("ListResolverPool");
			List list=null;
			ListResolver listResolver = listResolverPool.getListResolver(listResolverId);
			if(listResolver==null && sharedPool!=null) listResolver = sharedPool.getListResolver(listResolverId);
            if(listResolver!=null)
            	list=listResolver.getList(context, inputData, extraData,this.defaultRuleDef);
		    optionNameInRule=this.getOptionName();
            constantPrefixInRule=this.getConstantPrefix();
            //更正optionNameInRule和constantPrefixInRule从ListResolver中取
            if(listResolver instanceof OptionParamsResolver){
            	String [] params=((OptionParamsResolver)listResolver).getParams(context, inputData);
            	if(params!=null){
            		optionNameInRule=params[0];
            		constantPrefixInRule=params[1];
            	}
            }
            if(list==null){
            	return SKIP_BODY;
            }
            try {
            	LocalizationContext lc = TagUtil.getLocalizationContext(pageContext);
  		        ResourceBundle bundle = lc.getResourceBundle();
  		        //默认的list循环处理
  		   	     for (Iterator it = list.iterator(); it.hasNext();) {
  		   	    	// Reset for each element, since the selection test below only ever sets it to
  		   	    	// true.
  		   	    	selectedFlag=false;
  	    	   	    Object obj = it.next();
  	    	   	    String optionName,optionValue;
  	    	   	    String fieldValue = null;
                    if(condition!=null){//表达式
                    	Expr expr = new OgnlExpr();
                        // The condition is evaluated with the element as root and must yield a
                        // Boolean.
                        boolean  b=(Boolean)expr.getValue(condition,null,obj);
                        if(!b) continue;
                    }
                    if(obj instanceof Map){
                    	// optionNameInRule must be non-null here, either set on the tag or
                    	// supplied by the resolver params.
                    	String[] names = pattern.split(optionNameInRule);
		   	    	   	// With a single field the raw value is used with no prefix translation,
		   	    	   	// and a missing key becomes the text "null".
		   	    	   	if(names.length == 1) //如果只是一个属性则直接调用
		   	    		   optionName =String.valueOf(((Map)obj).get(optionNameInRule));
		   	    	   	else{//数组形式进行的处理
		   	    	   		String [] prefix=null;
		   	    	   		if(constantPrefixInRule!=null)
		   	    	   			prefix=pattern.split(constantPrefixInRule);
		   	    	   		StringBuilder sb=new StringBuilder();
			   	    		// Example: optionName "code,desc", constantPrefix "cur" and entry
			   	    		// {code=USD, desc=Dollar} give the label for "cur.USD" + "/" +
			   	    		// "Dollar". The prefix list is shorter than the field list, so the
			   	    		// second field stays untranslated.
			   	    		for(int i=0;i<names.length;i++){
			   	    			if(i!=0) sb.append(delimeter);
			   	    			Object tmpObject= ((Map)obj).get(names[i]);
			   	    			if(tmpObject!=null&&prefix!=null&&i<prefix.length&&prefix[i]!=null&&prefix[i].length()>0){
			   	    				try{
			   	    					tmpObject = bundle.getString(prefix[i]+"."+tmpObject.toString());
			   	    				}catch(Exception e){}
			   	    			}
			   	    			// A null field adds nothing but its delimiter still appears, e.g.
			   	    			// "USD/".
			   	    			sb.append(tmpObject==null?"":tmpObject);
			   	    		}
		   	    			optionName=sb.toString();
		   	    	   	}
		   	    	   	
		   	    	   	String[] values = pattern.split(getOptionValue());
		   	    	   	if(values.length == 1){
		   	    	   		// A missing single value field is written as the text "null".
		   	    	   		optionValue=String.valueOf(((Map)obj).get(getOptionValue()));
		   	    	   		fieldValue=optionValue;
		   	    	   	}
		   	    	   	else {
		   	    	   		String [] prefix=null;
		   	    	   		if(valuePrefix!=null)
		   	    	   			prefix=pattern.split(valuePrefix);
		   	    	   		// The count is validated only for multi-field values; a single field
		   	    	   		// always uses the whole value as key.
		   	    	   		if(optionKeyCount>values.length)
		   	    	   			throw new PeRuntimeException("ibs.http.invalid_optionKeyCount",new Object[]{optionKeyCount,values.length});
		   	    	   		StringBuilder sb=new StringBuilder();
		   	    	   		for(int i=0;i<values.length;i++){
		   	    	   			if(i!=0) sb.append(valueDelimeter);
			   	    			Object tmpObject= ((Map)obj).get(values[i]);
			   	    			if(tmpObject!=null&&prefix!=null&&i<prefix.length&&prefix[i]!=null&&prefix[i].length()>0){
			   	    				try{
			   	    					tmpObject = bundle.getString(prefix[i]+"."+tmpObject.toString());
			   	    				}catch(Exception e){}
			   	    			}			   	    			
			   	    			sb.append(tmpObject==null?"":tmpObject);
			   	    			// Example: optionValue "a,b,c" with optionKeyCount 2 and values A,
			   	    			// B, C gives key "A/B" and value "A/B/C".
			   	    			if(i+1==optionKeyCount) fieldValue=sb.toString();
			   	    		}
		   	    	   		optionValue=sb.toString();
		   	    	   	}
                    } else if(obj instanceof String || obj instanceof Number || obj instanceof Boolean){
                    	// Scalar elements use their text for label, value and key; prefixes below
                    	// translate only label and value, so the key stays the raw text.
                    	optionName=obj.toString();
                    	optionValue=obj.toString();
                    	fieldValue=obj.toString();
                    	try{
                    		// The label prefix may come from OptionParamsResolver, while the value
                    		// prefix is always the tag attribute.
                    		if(constantPrefixInRule!=null)
                    		   optionName=bundle.getString(constantPrefixInRule+"."+optionName);
                    	}catch(Exception e){}
                    	try{
                    		if(valuePrefix!=null)
                    			optionValue = bundle.getString(valuePrefix+"."+optionValue);
	   	    	   		}catch(Exception e){}
                    }else{ 
		   	    	   	// Beans read a single label field through BeanUtil but several through
		   	    	   	// OGNL, so only multi-field names may be expressions.
		   	    	   	String[] names = pattern.split(optionNameInRule);
		   	    	   	if(names.length == 1) //如果只是一个属性则直接调用
		   	    		   optionName =(String)BeanUtil.getBeanProperty(obj, optionNameInRule);
		   	    	   	else{//数组形式进行的处理
		   	    	   		String [] prefix=null;
		   	    	   		if(constantPrefixInRule!=null)
		   	    	   			prefix=pattern.split(constantPrefixInRule);
		   	    	   		StringBuilder sb=new StringBuilder();
			   	    		for(int i=0;i<names.length;i++){
			   	    			if(i!=0) sb.append(delimeter);
			   	    	    	Expr expr = new OgnlExpr();
			   	                Object tmpObject = expr.getValue(names[i],null,obj);
			   	    			if(tmpObject!=null&&prefix!=null&&i<prefix.length&&prefix[i]!=null&&prefix[i].length()>0){
			   	    				try{
			   	    					tmpObject = bundle.getString(prefix[i]+"."+tmpObject.toString());
			   	    				}catch(Exception e){}
			   	    			}
			   	    			sb.append(tmpObject==null?"":tmpObject);
			   	    		}
		   	    			optionName=sb.toString();
		   	    	   	}
		   	    	   	
		   	    	   	String[] values = pattern.split(getOptionValue());
		   	    	   	if(values.length == 1){
		   	    	   		// Unlike the label, the value goes through String.valueOf, so any
		   	    	   		// property type is accepted.
		   	    	   		optionValue=String.valueOf(BeanUtil.getBeanProperty(obj, getOptionValue()));
		   	    	   		fieldValue=optionValue;
		   	    	   	}
		   	    	   	else {
		   	    	   		String [] prefix=null;
		   	    	   		if(valuePrefix!=null)
		   	    	   			prefix=pattern.split(valuePrefix);
		   	    	   		if(optionKeyCount>values.length)
		   	    	   			throw new PeRuntimeException("ibs.http.invalid_optionKeyCount",new Object[]{optionKeyCount,values.length});
		   	    	   		StringBuilder sb=new StringBuilder();
		   	    	   		for(int i=0;i<values.length;i++){
		   	    	   			if(i!=0) sb.append(valueDelimeter);
			   	    			Expr expr = new OgnlExpr();
			   	                Object tmpObject = expr.getValue(values[i],null,obj);
			   	    			
			   	    			if(tmpObject!=null&&prefix!=null&&i<prefix.length&&prefix[i]!=null&&prefix[i].length()>0){
			   	    				try{
			   	    					tmpObject = bundle.getString(prefix[i]+"."+tmpObject.toString());
			   	    				}catch(Exception e){}
			   	    			}			   	    			
			   	    			sb.append(tmpObject==null?"":tmpObject);
			   	    			if(i+1==optionKeyCount) fieldValue=sb.toString();
			   	    		}
		   	    	   		optionValue=sb.toString();
		   	    	   	}
                    }
		   	    	//选定option的状态
                    if(fieldValues==null) selectedFlag=false;
                    else if(fieldValues.getClass().isArray()){
                    	int len=Array.getLength(fieldValues);
                    	for(int i=0;i<len;i++){
                    		Object fieldItem=Array.get(fieldValues,i);
                    		if(fieldItem!=null&&fieldValue.equals(fieldItem.toString())){
                    			selectedFlag=true;
                    			break;
                    		}
                    	}                    	
                    }else if(fieldValues instanceof List){
                    	List list2=(List)fieldValues;
                    	for(Iterator itt=list2.iterator();itt.hasNext();){
                    		Object entry=itt.next();
                    		if(entry!=null&&fieldValue.equals(entry.toString())){
                    			selectedFlag=true;
                    			break;
                    		}
                    	}
                    } else if(fieldValue.equals(fieldValues.toString()))
                    	selectedFlag=true;
		   	    	// Each option is written with a leading space and no line break; both
		   	    	// attribute and text are escaped.
		   	    	if(xhtml){
		   	    		String selected = selectedFlag?"selected=\"selected\"":"";
		   	    		pageContext.getOut().print(" <option value=\""+escapeHtml(optionValue)+"\" "+selected+">"+escapeHtml(optionName)+"</option>");

		   	    	}else{
		   	    		String selected = selectedFlag?"selected":"";
		   	    		pageContext.getOut().print(" <OPTION value=\""+escapeHtml(optionValue)+"\" "+selected+">"+escapeHtml(optionName)+"</OPTION>");
		   	    	}
		   	    }
            	return SKIP_BODY;
            }catch (IOException ex) {
                throw new JspException("pe.http.tag_fail_to_write", ex);
            }
    }
	/**
	 * Escapes the five HTML-special characters, e.g. a<b"c becomes a&lt;b&quot;c. A null value is
	 * written as "null".
	 */
	private static String escapeHtml(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	public String getOptionName() {
		return optionName;
	}
	public String getOptionValue() {
		return optionValue;
	}
	public void setOptionName(String optionName) {
		this.optionName = optionName;
	}
	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}
	public Object getCurrentValue() {
		return currentValue;
	}
	public void setCurrentValue(Object currentValue) {
		this.currentValue = currentValue;
	}
	public String getConstantPrefix() {
		return constantPrefix;
	}
	public void setConstantPrefix(String constantPrefix) {
		this.constantPrefix = constantPrefix;
	}
	public void setDelimeter(String delimeter) {
		this.delimeter = delimeter;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	private boolean getPQ(Class clazz) {
		boolean result = true;
		Field field;
		try {
			for (int i = 0; i < TagUtil.names.length; i++) {
				field = clazz.getDeclaredField(TagUtil.names[i]);
				field.setAccessible(true);
				boolean flag = ((Boolean)field.get(null)).booleanValue();
				result &= flag;
			}
			return result;
		} catch (Exception e) {
			return result;
		}
	}
	public void setListResolverId(String listResolverId) {
		this.listResolverId = listResolverId;
	}
	public void setInput(Object input) {
		this.input = input;
	}
	public Object getInput() {
		return this.input;
	}
	public Object getExtra() {
		return extra;
	}
	public void setExtra(Object extra) {
		this.extra = extra;
	}
	public String getValueDelimeter() {
		return valueDelimeter;
	}
	public void setValueDelimeter(String valueDelimeter) {
		this.valueDelimeter = valueDelimeter;
	}
	public String getValuePrefix() {
		return valuePrefix;
	}
	public void setValuePrefix(String valuePrefix) {
		this.valuePrefix = valuePrefix;
	}
	public void setOptionKeyCount(int optionKeyCount) {
		this.optionKeyCount = optionKeyCount;
	}
	public void setDefaultRuleDef(String defaultRuleDef) {
		this.defaultRuleDef = defaultRuleDef;
	}
}
