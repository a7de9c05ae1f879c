/*
 * Converts SDO DataObjects to nested java.util.Map trees and back. toData walks the declared
 * properties of the object's type, plus its open-content properties when the type is open:
 * many-valued properties become lists, contained objects become nested maps built by recursion,
 * and simple values pass through SdoTypeUtils. toSdo walks the same structure in reverse, creating
 * child DataObjects as it goes. Every read and write goes through a SdoConverter.Mapping strategy,
 * along with a stack of the enclosing property names. For abstract or open-content properties,
 * toSdo chooses the concrete type from a companion "name:Type" QName entry, or otherwise from the
 * elements known to the object factory. Flags choose whether property defaults fill nulls in each
 * direction and whether nulls are written into the DataObject.
 */
package com.melvitix.pe.channel.ws.extend.databinding.sdo;

import com.melvitix.pe.channel.ws.databinding.sdo.SdoConverter;
import com.melvitix.pe.channel.ws.databinding.sdo.SdoTypeUtils;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;
import commonj.sdo.helper.HelperContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tuscany.sdo.SimpleAnyTypeDataObject;
import org.apache.tuscany.sdo.api.SDOUtil;

public class DefaultExtendSdoConverter implements ExtendSdoConverter {
	private static final Log logger = LogFactory.getLog(DefaultExtendSdoConverter.class);
	private HelperContext context;
	/**
	 * Null until setMapping or setDataFlatting is called; getMapping then falls back to FLATTING.
	 */
	private SdoConverter.Mapping mapping;
	/**
	 * Each flag replaces a null value with the property default, in one direction:
	 * useDataToMapDefault in toData, useMapToDataDefault in toSdo.
	 */
	private boolean useDataToMapDefault;
	private boolean useMapToDataDefault;
	/**
	 * When true, toSdo also writes null simple values and creates empty child objects for missing
	 * contained values.
	 */
	private boolean outputNull;
	private DefaultExtendSdoObjectFactory sdoObjectFactory;

	public DefaultExtendSdoConverter(HelperContext context,
			DefaultExtendSdoObjectFactory extendDataFactory) {
		this.context = context;
		this.sdoObjectFactory = extendDataFactory;
	}

	/**
	 * May only be called while no mapping is set; setMapping, by contrast, overwrites any earlier
	 * choice.
	 */
	public void setDataFlatting(boolean flatting) {
		if(this.mapping !=null){
			throw new IllegalArgumentException("mapping has been setted by setMapping.");
		}
		if(flatting){
			this.mapping = FLATTING;
		}else{
			this.mapping =  CASCADE;
		}
	}

	public void setMapping(SdoConverter.Mapping mapping) {
		this.mapping = mapping;
	}
	private SdoConverter.Mapping getMapping(){
		if(mapping == null){
			return FLATTING;
		}
		return mapping;
	}

	public void setUseToDataDefault(boolean def) {
		this.useDataToMapDefault = def;
	}

	public void setUseToSdoDefault(boolean def) {
		this.useMapToDataDefault = def;
	}

	public void setOutputNull(boolean o) {
		this.outputNull = o;
	}

	/**
	 * A null object yields an empty map. The final setDataMap call on the root, with null name and
	 * stack, lets the mapping adjust the top-level map.
	 */
	public Map toData(DataObject obj) {
		Map map = new HashMap();
		if (obj == null)
			return map;
		// Holds the names of the enclosing properties. A name is pushed before descending and
		// popped after, so for a value b inside a contained property a, the stack reads [a] when b
		// is written.
		Stack stack = new Stack();
		toData(obj, map, stack);
		this.getMapping().setDataMap(null, map, null, null);
		return map;
	}

	private void toData(DataObject obj, Map map, Stack stack) {
		Type type = obj.getType();
		List properties = type.getProperties();
		int size = properties.size();
		for (int i = 0; i < size; ++i) {
			Property property = (Property) properties.get(i);
			String name = property.getName();
			if (property.isMany()) {
				// getList(i) uses the property index, which matches the order of
				// type.getProperties().
				final List values = obj.getList(i);

				// 空列表不输出
				if (values == null || values.size() <= 0)
					continue;
				final List list = new ArrayList();
				// The name is pushed only while the elements are converted, then popped before
				// setDataValue, so the list is stored at the parent's level.
				stack.push(name);
				for (int v = 0, count = values.size(); v < count; ++v) {
					Object value = values.get(v);
					// Non-containment elements are converted one by one, and any that come out
					// null are left out of the list.
					if (!property.isContainment()) {
						value = this.toDataValue(value, property);
						if (value != null)
							list.add(value);
					} else {
						if (value != null) {
							//SimpleAnyTypeDataObject没有type
							if(value instanceof SimpleAnyTypeDataObject) {
								// The wrapped plain value goes into the list directly, not as a
								// nested map.
								value = ((SimpleAnyTypeDataObject)value).getValue();
								list.add(value);
							}else{
								final Map inner = new HashMap();
								list.add(inner);
								this.toData((DataObject) value, inner, stack);
							}
						}
					}
				}
				stack.pop();
				this.getMapping().setDataValue(name, map, list, stack);
			} else {
				// Unset properties are treated as null, so toDataValue can replace them with the
				// default.
				Object value = obj.isSet(i) ? obj.get(i) : null;
				if (!property.isContainment()) {
					value = this.toDataValue(value, property);
					if (value != null) {
						this.getMapping().setDataValue(name, map, value, stack);
					}
				}else {
					if (value != null){
						//SimpleAnyTypeDataObject没有type
						if(value instanceof SimpleAnyTypeDataObject) {
							value = ((SimpleAnyTypeDataObject)value).getValue();
							if(value!=null){
								this.getMapping().setDataValue(name, map, value, stack);
							}
						}else{
							final Map inner = new HashMap();
							stack.push(name);
							this.toData((DataObject) value, inner, stack);
							stack.pop();
							this.getMapping().setDataMap(name, map, inner, stack);
						}
					}

				}
			}
		}
		// Only open types can carry open-content properties, so closed types stop here.
		if (!type.isOpen())
			return;

		List props = SDOUtil.getOpenContentProperties(obj);
		for (Iterator<?> it = props.iterator(); it.hasNext();) {
			Property p = (Property) it.next();

			final String name = p.getName();
			Object value = obj.get(p);
			if(p.isContainment()){
				if (value != null) {
					//SimpleAnyTypeDataObject没有type
					if(value instanceof SimpleAnyTypeDataObject) {
						value = ((SimpleAnyTypeDataObject)value).getValue();
						if(value!=null){
							this.getMapping().setDataValue(name, map, value, stack);
						}
						continue;
					}
					// A contained open-content value may be a List; each element becomes either an
					// unwrapped simple value or a nested map.
					if(value instanceof List){
						List result=new ArrayList();
						stack.push(name);
						for(Iterator it2 = ((List)value).iterator();it2.hasNext();){
							Map inner = new HashMap();
							Object val = it2.next();
							//SimpleAnyTypeDataObject没有type
							if(val instanceof SimpleAnyTypeDataObject) {
								result.add(((SimpleAnyTypeDataObject)val).getValue());
								continue;
							}
							this.toData((DataObject) val,inner,stack);
							result.add(inner);
						}
						stack.pop();
						this.getMapping().setDataValue(name, map, result, stack);
						continue;
					}
					final Map inner = new HashMap();
					stack.push(name);
					this.toData(((DataObject)value),inner,stack);
					stack.pop();
					this.getMapping().setDataMap(name, map, inner, stack);
				}
			}else{
				// Unlike declared many-valued properties, converted elements of open
				// non-containment lists are added even when null.
				if(value instanceof List){
					List result=new ArrayList();
					for(Iterator it2 = ((List)value).iterator();it2.hasNext();){
						Object val = it2.next();
						val = this.toDataValue(val, p);
						result.add(val);
					}
					this.getMapping().setDataValue(name, map, result, stack);
					continue;
				}
				value = this.toDataValue(value, p);
				if (value != null) {
					this.getMapping().setDataValue(name, map, value, stack);
				}
			}
		}
	}

	/**
	 * A null value is replaced by the property default only if useDataToMapDefault is set; a
	 * non-null result is then converted by SdoTypeUtils.toData according to the property type.
	 */
	private Object toDataValue(Object value, Property property) {
		if (value == null && this.useDataToMapDefault)
			value = property.getDefault();
		if (value != null) {
			value = SdoTypeUtils.toData(property.getType(), value);
		}
		return value;
	}

	/**
	 * Returns null if either argument is null; otherwise fills obj in place and returns that same
	 * object. The mapping first reshapes the root map through getSdoMap.
	 */
	public DataObject toSdo(Map map, DataObject obj) {
		if (obj == null || map == null)
			return null;
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append('{').append(obj.getType().getURI()).append('}').append(
					obj.getType().getName()).append(':');
			sb.append(this.type2String(obj.getType()));
			logger.debug(sb.toString());
		}
		Stack stack = new Stack();
		map = this.getMapping().getSdoMap(null, map, null);
		this.toSdo(obj, map, stack);
		return obj;
	}

	private void toSdo(DataObject obj, Map map, Stack stack) {
		Type type = obj.getType();
		List properties = type.getProperties();
		for (Iterator<?> it = properties.iterator(); it.hasNext();) {
			Property property = (Property) it.next();
			String name = property.getName();
			if (property.isMany()) {
				// For a many-valued property, the mapping is expected to return a List, or null.
				final List values = (List) this.getMapping().getSdoValue(name, map, stack);

				if (values == null || values.isEmpty())
					continue;
				final List list = new ArrayList();
				for (int v = 0, count = values.size(); v < count; ++v) {
					Object value = values.get(v);
					if (!property.isContainment()) {
						value = this.toSdoValue(value, property);
						if (value != null || this.outputNull)
							list.add(value);
					} else {
						// The companion key "name:Type" holds a QName naming the concrete type;
						// toContainmentValue uses it for abstract property types.
						final QName q = (QName)this.getMapping().getSdoValue (name+":Type", map, stack);
						final Object obj1 = this.toContainmentValue(obj, property, value, q, stack);
						if (obj1 != null)
							list.add(obj1);
					}
				}
				// setList replaces the whole list on obj with the converted elements.
				obj.setList(property, list);
			} else {
				Object value = this.getMapping().getSdoValue(name, map, stack);
				if (!property.isContainment()) {
					value = this.toSdoValue(value, property);
					if (value == null && !this.outputNull)
						continue;
					obj.set(property, value);
				} else {
					final QName q = (QName)this.getMapping().getSdoValue (name+":Type", map, stack);
					final Object obj1 =  this.toContainmentValue(obj, property, value, q, stack);
					if (obj1 != null)
						obj.set(property, obj1);
				}
			}
		}
		// For an open type, each remaining map entry that is not a declared property, not a
		// ":Type" companion and not null is treated as open content.
		if(type.isOpen()){
			for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String)entry.getKey();
				Object value = entry.getValue();
				if(name.endsWith(":Type")) {
					continue;
				}
				if(type.getProperty(name) != null){
					continue;
				}
				if(value == null){
					continue;
				}

				// Resolves the open property in order: from the explicit ":Type" QName; otherwise
				// by the key under the type's own URI; otherwise under the namespace of the first
				// factory-known element with the same local name. Entries that resolve to no
				// property are skipped.
				QName typeName = (QName)map.get(name+":Type");
				Property p = null;
				if(typeName != null){
					p = context.getTypeHelper().getOpenContentProperty(typeName.getNamespaceURI(), typeName.getLocalPart());
					if(p == null && logger.isDebugEnabled()){
						StringBuilder sb = new StringBuilder();
						sb.append('{').append(typeName.getNamespaceURI()).append('}');
						sb.append(typeName.getLocalPart());
						sb.append(" not found");
						logger.debug(sb.toString());
					}
				}
				else{
					p = context.getTypeHelper().getOpenContentProperty(type.getURI(), name);
					if(p == null){
						// look the property up under the namespaces of known elements with the same local name
						for(QName q : sdoObjectFactory.getElements()){
							if(q.getLocalPart().equals(name)){
								p = context.getTypeHelper().getOpenContentProperty(q.getNamespaceURI(), name);
								if(p != null){
									break;
								}
							}
						}
					}
				}
				if(p!=null){
					if(p.isContainment()){
						final QName q = (QName)this.getMapping().getSdoValue (name+":Type", map, stack);
						if(value instanceof Collection){
							Collection col = (Collection)value;
							List list = new ArrayList();
							for(Iterator it2 = col.iterator();it2.hasNext();){
								Object val = it2.next();
								val = this.toContainmentValue(obj, p, val, q, stack);
								if (val != null)
									list.add(val);
							}
							obj.setList(p, list);
						}else{
							value = this.toContainmentValue(obj, p, value, q, stack);
							if (value != null)
								obj.set(p, value);
						}
					}
					else{
						// Each element of a collection is converted by SdoTypeUtils.toDso, and
						// null results are dropped.
						if(value instanceof Collection){
							Collection col = (Collection)value;
							List list = new ArrayList();
							for(Iterator it2 = col.iterator();it2.hasNext();){
								Object val = it2.next();
								val = SdoTypeUtils.toDso(context, p.getType(), val);
								if(val != null){
									list.add(val);
								}
							}
							obj.setList(p, list);
						}
						else{
							obj.set(p, SdoTypeUtils.toDso(context, p.getType(), value));
						}
					}
				}
			}
		}
	}

	/**
	 * Abstract property types are handed to toAnyTypeValue. Otherwise a non-null value must be a
	 * Map, which fills a new child DataObject through recursion; with outputNull, a null value
	 * still yields an empty child.
	 */
	private Object toContainmentValue(DataObject obj, Property property,
			Object value, QName q, Stack stack) {
		if (property.getType().isAbstract()) {
			return toAnyTypeValue(obj, property, value, q, stack);
		}
		if (value != null) {
			final DataObject obj1 = obj.createDataObject(property);
			stack.push(property.getName());
			this.toSdo(obj1, (Map) value, stack);
			stack.pop();
			return obj1;
		} else if (this.outputNull) {
			final DataObject obj1 = obj.createDataObject(property);
			return obj1;
		}
		return null;
	}
	/**
	 * Picks the value's type from q if given, else from the value's Java class through TypeHelper,
	 * else from a factory-known element named like the property. Data types are wrapped with
	 * createDataTypeWrapper; any other type is created and filled from value, which must then be a
	 * Map. Returns null if no type is found.
	 */
	private Object toAnyTypeValue(DataObject obj, Property property,
			Object value, QName q, Stack stack) {
		if(value==null) return null;
		Type valueType = null;
		if (q != null){
			valueType = context.getTypeHelper().getType(q.getNamespaceURI(), q.getLocalPart());
			if (valueType == null && logger.isInfoEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append('{').append(q.getNamespaceURI()).append('}').append(
						q.getLocalPart());
				sb.append(" not define data type");
				logger.info(sb.toString());
			}
		}
		else{
			valueType = context.getTypeHelper().getType(value.getClass());
			if(valueType == null){
				for(QName qn : sdoObjectFactory.getElements()){
					if(qn.getLocalPart().equals(property.getName())){
						valueType = context.getTypeHelper().getType(qn.getNamespaceURI(),property.getName());
						if(valueType != null) break;
					}
				}
			}
		}
		if (valueType != null) {
			if(valueType.isDataType()){
				DataObject obj1 = SDOUtil.createDataTypeWrapper(valueType,value);
				return obj1;
			}
			final DataObject obj1 = context.getDataFactory().create(valueType);
			stack.push(property.getName());
			this.toSdo(obj1, (Map) value, stack);
			stack.pop();
			return obj1;
		}
		return null;
	}
	/**
	 * Mirror of toDataValue for toSdo: defaults apply only with useMapToDataDefault, and
	 * conversion goes through SdoTypeUtils.toDso.
	 */
	private Object toSdoValue(Object value, Property property) {
		if (value == null && this.useMapToDataDefault) {
			value = property.getDefault();
		}
		if (value != null) {
			value = SdoTypeUtils.toDso(context, property.getType(), value);
		}
		return value;
	}

	public void toSdo(DataObject dataObject, Object value) {
		// The cast throws ClassCastException unless value is a Map.
		this.toSdo((Map)value, dataObject);
	}

	private String type2String(Type type) {
		return this.type2String(type, new HashSet());
	}

	/**
	 * Used only for the debug log in toSdo. For a type with properties id and a many-valued
	 * contained items of a type with name, this gives "Map{id,items=List[Map{name}]}". The
	 * visiting set makes a type that recurses into itself print as "Map{...}", and removing the
	 * type afterwards lets a sibling that reuses it print in full.
	 */
	private String type2String(Type type, Set visiting) {
		if (!visiting.add(type))
			return "Map{...}";
		StringBuilder sb = new StringBuilder();
		sb.append("Map{");
		for (Iterator<?> it = type.getProperties().iterator(); it.hasNext();) {
			Property p = (Property) it.next();
			if (p.isMany()) {
				sb.append(p.getName()).append('=').append("List[");
				if (p.isContainment())
					sb.append(this.type2String(p.getType(), visiting));
				sb.append("],");
			} else if (p.isContainment()) {
				sb.append(p.getName()).append('=').append(
						this.type2String(p.getType(), visiting)).append(',');
			} else {
				sb.append(p.getName()).append(',');
			}
		}
		// Drops the trailing comma left by the last property; a type with no properties gives
		// "Map{}".
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		sb.append("}");
		visiting.remove(type);
		return sb.toString();
	}
}
