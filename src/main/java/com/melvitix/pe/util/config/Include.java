package com.melvitix.pe.util.config;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformRuntimeException;

import java.util.Map;

/**
 * 用来代表对象xml，具体对象由include属性指定如果include为空，可以使用keyName以及defaultInclude属性去lookup相应的对象xml
 */
public class Include extends AbstractElement implements ElementFactoryAware{
	private String include;
	private String keyName;
	private String prefixName;
	private String defaultInclude;
	private ElementFactory elementFactory;
	private String condition;
	
	/**
	 * An include has no children; these methods do nothing or return null.
	 */
	public void addChild(Object child){
	}
	public Object[] getChildren(){
		return null;
	}
	public Object getChild(int index){
		return null;
	}
	public Object getChild( String key){
		return null;
	}
	public void addChild(int index, Object child){
	}
	public void removeChild(int index){
	}
	public void removechild( Object child){
	}

	/**
	 * A set include always wins. Otherwise the name is built from prefix, then the context value
	 * under prefixName if any, then the context value under keyName. For example "tx/" with "A"
	 * and "01" gives "tx/A01".
	 */
	public Element getElement(String prefix,Map context){
		if(getInclude()==null){
			if(getKeyName()!=null){
				Object obj = context.get(getKeyName());
				if(obj!=null){
					StringBuffer sb = new StringBuffer 	();
					sb.append(prefix);
					if(getPrefixName()!=null){
						Object obj2 = context.get(getPrefixName());
						if(obj2!=null)
							sb.append(obj2);
					}	
					
					sb.append(obj);

					try {
						return elementFactory.getElement(sb.toString());
					} catch (PeRuntimeException e) {
						// Only a failed lookup falls back to defaultInclude, which gets the prefix
						// but not the prefixName value.
						if(defaultInclude!=null){
							return elementFactory.getElement(prefix+defaultInclude);
						}
						throw e;
					}
				}
			}
			// Reached when neither include nor keyName is set, or keyName has no value in the
			// context.
			throw new TransformRuntimeException(getClass().getName() +  ": include or keyName attribute should be assigned a value");
		}
		return elementFactory.getElement(prefix+getInclude());
	}

	public String getInclude() {
		return include;
	}
	public String getKeyName() {
		return keyName;
	}
	public void setInclude(String include) {
		this.include = include;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	public void setElementFactory(ElementFactory elementFactory) {
		this.elementFactory = elementFactory;
	}
	public String getDefaultInclude() {
		return defaultInclude;
	}
	public void setDefaultInclude(String defaultInclude) {
		this.defaultInclude = defaultInclude;
	}
	/**
	 * @param prefixName The prefixName to set.
	 */
	public void setPrefixName(String prefixName) {
		this.prefixName = prefixName;
	}
	/**
	 * @return Returns the prefixName.
	 */
	public String getPrefixName() {
		return prefixName;
	}
	/**
	 * @param condition The condition to set.
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}
	/**
	 * @return Returns the condition.
	 */
	public String getCondition() {
		return condition;
	}
}
