/*
 * Converts between a Java bean and a Map through child alias transformers. format reads each
 * child's property from the bean by the child's name, formats it, and stores it in a fresh map
 * under the child's alias, creating nested maps along any alias path. parse goes the other way: it
 * takes each child's input from the map by alias and path, collects the results keyed by child
 * name, and passes them with the resolved class to BeanUtils.map2BeanStrict. The class is loaded
 * once and cached, through the application context class loader when the element factory supplies
 * one.
 */
package com.melvitix.pe.transform.object.alias;

import com.melvitix.pe.common.util.BeanUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.io.ResourceLoader;

/**
 * Bean结构的别名映射跟map同其命名空间，因此不可能仅仅通过key值进行映射，故key会存在带路径情况
 * 
 * 			<PeTransformer name="xxx" type=BEAN beanClassName="xxxxd">
 * 				<BeanAliasTransformer name="xxx" type="STRING" alias="a.b"/>
 * 			</PeTransformer>
 */
public class BeanAliasTransformer extends TransformerListNode implements AliasTransformer, ElementFactoryAware {

	private String beanClassName;
	
	/**
	 * Resolved lazily by parse from beanClassName and then reused, so calling setBeanClassName
	 * after a parse has loaded the class has no effect.
	 */
	private Class cachedBeanClass;
	
	/** alias的实际值，如果在alias中带路径的话，将不其存储到aliasPath之中，此时alias值即为相对于其所在父节点的key值 */
	private String alias;
	
	/** alias路径表，即其为多层Map中的路径 */
	private String[] aliasPath;	
	
	protected ElementFactory elementFactory;	
	
	/**
	 * @return Returns the beanClassName.
	 */
	public String getBeanClassName() {
		return beanClassName;
	}
	/**
	 * @param beanClassName The beanClassName to set.
	 */	
	public void setBeanClassName(String beanClassName) {
		this.beanClassName = beanClassName;
	}

	public Object format(Object data, Map context) throws TransformException {
		if (log.isDebugEnabled()) log.debug("before format:" + data);
		if (data == null) {
			return new HashMap(0);
		}
		Map result = new HashMap();
		// Spring's BeanWrapperImpl treats each child name as a property path, so a name such as
		// "a.b" reads a nested property.
		BeanWrapperImpl bean = new BeanWrapperImpl(data);
		Object[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			TransformerElement element = (TransformerElement) children[i];
			
			Object tmpResult;
			try {
				Object propValue = bean.getPropertyValue(element.getName());	
				tmpResult = element.format(propValue, context);
				
				// Each child must implement AliasTransformer; a child that does not fails this
				// cast, and the failure is reported as a TransformException naming that child.
				AliasTransformer at = (AliasTransformer)element;
//				如果未设置aliasPath，就避免map中的轮询过程				
				if(at.getAliasPath() == null)
				{
					result.put(at.getAlias(), tmpResult);
				}
				else
				{
					// Walks the alias path, creating missing levels and reusing levels made by
					// earlier children, so aliases "x.y.a" and "x.y.b" both land in one map:
					// {x={y={a=..., b=...}}}.
					Map currentResult = result; 
					String[] ap = at.getAliasPath();
					for(int j=0; j<ap.length; j++)
					{
						Map tmpMap = (Map)currentResult.get(ap[j]);
						if(tmpMap == null)
						{
							tmpMap = new HashMap();
							currentResult.put(ap[j], tmpMap);
						}
						currentResult = tmpMap;
					}
					
					currentResult.put(at.getAlias(), tmpResult);
				}
			} catch (Exception e) {
				throw new TransformException(getClass().getName() + ".format error: " + element.getName(),e);
			}
		}
		if (log.isDebugEnabled()) log.debug("after format:" + result);
		return result;
	}
	public Object parse(Object data, Map context) throws TransformException {
		if (log.isDebugEnabled()) log.debug("before parse:" + data);
		if (data == null) {
			return null;
		}
		if (! (data instanceof Map)) {
			throw new TransformException(getClass().getName() + ".parse error: invalid input data" + getName());
		}
		Map result = new HashMap();
		
		Object[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			TransformerElement element = (TransformerElement) children[i];
			Object tmpResult;
			try {
				AliasTransformer at = (AliasTransformer)element;
				// An empty alias hands the child the whole node (the input map, or the map at the
				// alias path) instead of a single value under a key.
				if (at.getAlias() == null || at.getAlias().length() == 0)
				{
					if(at.getAliasPath() != null)
					{
						Map currentMap = (Map)data;
						String[] ap = at.getAliasPath();
						for(int j=0; j<ap.length; j++)
						{
							currentMap = (Map)currentMap.get(ap[j]);
							// A missing level stops the walk and the child is skipped, so its name
							// is absent from the map used to build the bean.
							if(currentMap == null)
								break;
						}
						if(currentMap != null)
						{
							// Children receive the input map as their context, not the context
							// passed to parse.
							tmpResult = element.parse(currentMap, (Map) data);
							result.put(element.getName(), tmpResult);
						}
					}
					else
					{
						tmpResult = element.parse(data, (Map) data);
						result.put(element.getName(), tmpResult);
					}
				}
				else
				{
					if(at.getAliasPath() != null)
					{
						Map currentMap = (Map)data;
						String[] ap = at.getAliasPath();
						for(int j=0; j<ap.length; j++)
						{
							currentMap = (Map)currentMap.get(ap[j]);
							if(currentMap == null)
								break;
						}
						if(currentMap != null)
						{
							tmpResult = element.parse(currentMap.get(at.getAlias()), (Map) data);
							result.put(element.getName(), tmpResult);
						}
					}
					else
					{
						tmpResult = element.parse(((Map) data).get(((AliasTransformer) element).getAlias()), (Map) data);
						result.put(element.getName(), tmpResult);
					}
				}
				
			} catch (Exception e) {
				throw new TransformException(getClass().getName() + ".parse error: " + element.getName(),e);
			}
		}
		
		try {
			// The class is loaded on the first parse that reaches this point; elementFactory must
			// be set by then, and any failure here surfaces as pe.tf.fail_to_create_result_bean.
			if(cachedBeanClass == null)
			{
				ResourceLoader rl = elementFactory.getApplicationContext();
				if(rl == null)
				{
					this.cachedBeanClass = Class.forName(this.beanClassName);
				}
				else
				{
					this.cachedBeanClass = Class.forName(this.beanClassName, true, rl.getClassLoader()); 			
				}
			}
			Object resultBean = BeanUtils.map2BeanStrict(result, cachedBeanClass);
			if (log.isDebugEnabled()) log.debug("after parse:" + resultBean);
			return resultBean;
		} catch (Exception e) {
			throw new TransformException("pe.tf.fail_to_create_result_bean", e);
		}
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		// Splits on literal dots; the last piece becomes the key, and the others, trimmed with
		// empty pieces dropped, become the path. Example: "a. .b.c" gives alias "c" and path [a,
		// b], while ".c" gives alias "c" and leaves the path as it was.
		String[] tmpStr = alias.split("\\.");
		int length = tmpStr.length;
		this.alias = tmpStr[length-1];
//		如果最后一个字符有内容，则将其之前的内容作用路径处理
		if(length > 1)
		{
			List al = new ArrayList(length-1);
			for(int i=0; i<length-1; i++)
			{
				String token = tmpStr[i].trim();
//				过滤掉空字符串，主要用来过滤掉随意的路径写法，容易造成错误的内容
				if(token.length() > 0)
				{
					al.add(token);
				}
			}
			if(al.size() > 0)
			{
				aliasPath = (String[]) al.toArray(new String[0]);
			}
		}
	}
	public String[] getAliasPath() {
		return aliasPath;
	}

	public void setElementFactory(ElementFactory ef) {
		this.elementFactory = ef;	
	}
	
}
