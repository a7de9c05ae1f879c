/*
 * Validation style that merges its configured settings with per-call parameters and runs a map of
 * named validators over a value. Arrays are handled by validating each element recursively. For a
 * single value, a validator runs only when its name appears in the merged parameters. Validators
 * that return values pass each result on to the next one. A breakable validator can stop the
 * chain.
 */
package com.melvitix.pe.validation.style;

import com.melvitix.pe.config.support.ValidatorsAware;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.AbstractStyle;
import com.melvitix.pe.validation.BreakableValidator;
import com.melvitix.pe.validation.ReturnValueValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.pe.validation.Validator;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 数据验证风格的定义类
 */
@SuppressWarnings("unchecked")
public class StyleImpl extends AbstractStyle implements ValidatorsAware{
	/**
	 * Maps a parameter name to its Validator. This map's iteration order decides the order in
	 * which validators run, and it must be set before a non-array value is validated.
	 */
	private Map validators;//数据验证规则
	
	/**
	 * 验证风格的数据验证接口定义
	 * 此方法实际作用就是对传入的数据进行验证。
	 * 如果是数组通过递归进行验证。
	 */
	public Object validate(String c, Object v, Map p, Context ctx) throws ValidationException {
	    Map  setting = getSetting();
	    Map  params;
		// Call parameters override settings with the same key: settings {maxlen=10} and p
		// {maxlen=5} give 5. The settings map is copied first, so it is never modified.
		if(setting!=null) {
			params = new HashMap(setting);
			if(p!=null)
				params.putAll(p);
		}else{
			// Without settings, the caller's map is used as is, and having neither settings nor
			// parameters is a runtime error.
			if(p==null)
				throw new PeRuntimeException("style_with_empty_attributes");
			else
				params = p;
		}
		return applyValidators(c, v, params, ctx);
	}

	/**
	 * 数据验证的具体接口定义，验证风格中包括若干数据验证类的实现类。
	 */
	private Object applyValidators(String cname, Object v, Map p, Context ctx) throws ValidationException {
	    // Primitive arrays work too, because Array.get boxes each element, so an int[] comes back
	    // as an Integer[].
	    if(v!=null&&v.getClass().isArray()){
		    Object[] array = new Object[Array.getLength(v)];
		    for(int i=0;i<Array.getLength(v);i++)
		        array[i] = applyValidators(cname,Array.get(v,i),p,ctx);
			if(array.length>0) {
					try {
					    // The result array takes the first element's class. A null first element,
					    // or a later element of another type (ArrayStoreException), is caught and
					    // the plain Object[] is returned instead. An empty input gives an empty
					    // Object[].
					    Object arr = Array.newInstance(array[0].getClass(),array.length);
					    System.arraycopy(array,0,arr,0,array.length);
						return arr;
					}catch(Exception ex) {
						return array;
					}
			}
		    return array;
		}else{
			Object current = v;
			for(Iterator itr=validators.keySet().iterator();itr.hasNext();){
				String key = (String)itr.next();
				// Parameter values are cast to String, and a validator whose key is missing or
				// maps to null is skipped.
				String test = (String)p.get(key);
				if(test==null)
					continue;
				Validator v1 = (Validator)validators.get(key);
				if(v1==null) continue;
				String msgKey=null;
				// The message key for each validator is looked up under the same name in the
				// style's messages, when such a map exists.
				if(getMessages()!=null)
				    msgKey = (String)getMessages().get(key);
				// The returned value replaces current, so later validators see the converted
				// value. For example, a converter's Short output reaches the validators after it.
				if(v1 instanceof ReturnValueValidator)
					current = ((ReturnValueValidator)v1).validate(cname,current,p,msgKey,ctx);
				else{
					// A breakable validator that returns true ends the loop, and current is
					// returned as it stands. Validators of neither kind never run.
					if(v1 instanceof BreakableValidator)
					if(  ((BreakableValidator)v1).validate(cname,current,p,msgKey,ctx) )
						break;
				}
			}
			return current;
		}	    
	}
	/**
	 * 设置验证风格所使用的数据验证规则
	 * @param validators The validators to set.
	 */
	public void setValidators(Map validators) {
		// The map reference is stored directly, so later changes to it alter which validators run.
		this.validators = validators;
	}
}
