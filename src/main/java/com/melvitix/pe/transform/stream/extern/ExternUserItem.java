/*
 * Externalizes a user registry item as a one-byte marker for how the user is stored, followed by
 * the counter, access date and client info, each encoded by the parent. The static block reads
 * useritem.list once. With "*" the whole user is written. With a comma list the user's class name
 * and a map of only those bean properties are written. With no setting the user is left out. Parse
 * takes the marker from the stream rather than from the setting, and reads the fields back in the
 * same order.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.accesscontrol.lc.UserRegistryItem;
import com.melvitix.pe.accesscontrol.lc.UserRegistryItemImpl;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.transform.StaticTransformerFactory;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class ExternUserItem extends TransformerElement implements Format2Extern{
	private static String[] fieldNames = null;
	private static boolean allFields = false;
	static{
		String fieldList = StaticTransformerFactory.getString("useritem.list");
		if(fieldList != null){
			// A value such as "name,email" yields two property names. Names are not trimmed, so
			// spaces around commas stay part of them.
			if(fieldList.equals("*"))
				allFields = true;
			else
				fieldNames = fieldList.split(",");
		}
	}

	public Object format(Object in, Map context)
			throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object in, OutputStream out)
			throws TransformException {
		UserRegistryItem temp = (UserRegistryItem) in;
		try {
			User user = temp.getUser();
			// allFields is tested before the null check, so a null user still gets the 'U' marker
			// and is passed to the parent unchanged.
			if(allFields){
				out.write('U');
				((Format2Extern) getParent()).format(temp.getUser(), out);
			} else if(user != null && fieldNames != null){
				out.write('Y');
				Map userBeanMap = new HashMap(fieldNames.length);
				Class clz = user.getClass();
				((Format2Extern) getParent()).format(clz.getName(), out);
				
				BeanWrapper wrapper = new BeanWrapperImpl(user);
				for(int i = 0;i < fieldNames.length; i++){
					userBeanMap.put(fieldNames[i],wrapper.getPropertyValue(fieldNames[i]));
				}
				((Format2Extern) getParent()).format(userBeanMap, out);
			} else {
				// Reached when the setting is absent or the user is null. Parse then matches no
				// case and leaves the user unset.
				out.write('N');
			}
			((Format2Extern) getParent()).format(new Integer(temp.getCounter()), out);
			((Format2Extern) getParent()).format(new Long(temp.getAccessDate()), out);
			((Format2Extern) getParent()).format(temp.getClientInfo(), out);
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: ", e);
		}
	}

	public Object parse(Object in, Map context)
			throws TransformException {
		InputStream is;
		if (in instanceof InputStream)
			is = (InputStream) in;
		else
			is = new ByteArrayInputStream((byte[]) in);

		UserRegistryItemImpl result = new UserRegistryItemImpl();
		// Registered before any nested value is parsed, so its id comes ahead of the user and
		// client info it contains.
		AliasProcessor.register(result);

		try {
			switch ((char) is.read()) {
			case 'U':
				result.setUser((User) ((TransformerElement) getParent())
						.parse(is, context));
				break;
			case 'Y':
				String className = (String) ((TransformerElement) getParent())
				.parse(is, context);
				// The named class must be loadable here, and newInstance needs an accessible
				// no-argument constructor. Either failure is wrapped in a TransformException.
				Class clz = Class.forName(className);
				User user = (User) clz.newInstance();
				BeanWrapper wrapper = new BeanWrapperImpl(user);
				Map userBeanMap = (Map) ((TransformerElement) getParent())
				.parse(is, context);
				
				Iterator iter = userBeanMap.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry element = (Map.Entry) iter.next();
					wrapper.setPropertyValue((String)element.getKey(), element.getValue());
				}
				result.setUser(user);
				break;
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".parse error: ", e);
		}
		// These reads sit outside the try, so they run for every marker.
		Integer counter = (Integer) ((TransformerElement) getParent())
				.parse(is, context);
		Long accessDate = (Long) ((TransformerElement) getParent())
		.parse(is, context);
		ClientInfo clientInfo = (ClientInfo) ((TransformerElement) getParent())
		.parse(is, context);
		result.setCounter(counter.intValue());
		result.setAccessDate(accessDate.longValue());
		result.setClientInfo(clientInfo);
		return result;
	}

}
