/*
 * Externalizes a Context as five values in a fixed order: transaction id, data map, client info,
 * user and timestamp, each delegated to the parent transformer. parse creates and registers an
 * empty ContextImpl first, then reads the values back in the same order and casts each one to the
 * type format wrote. All values come from one shared stream, so the order in format and parse must
 * match exactly, or every later value is read from the wrong bytes.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Map;

public class ExternContext 
extends TransformerElement 
implements Format2Extern {

	public Object format(Object value, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		

		Context context = (Context)value;
		try {
			((Format2Extern)getParent()).format(context.getTransactionId(), out);
			((Format2Extern)getParent()).format(context.getDataMap(), out);
			((Format2Extern)getParent()).format(context.getClientInfo(), out);
			((Format2Extern)getParent()).format(context.getUser(), out);
			((Format2Extern)getParent()).format(context.getTimestamp(), out);
		} catch(Exception e) {
			throw new TransformException(getClass().getName() + ".format error: ", e);
		}
	}
	
	public Object parse(Object in, Map mode) throws TransformException {
		
		InputStream inputStream = null;		
		if(in instanceof InputStream)
			inputStream = (InputStream)in;
		else
			inputStream = new ByteArrayInputStream((byte[])in);
		
		ContextImpl context = new ContextImpl();
		// Registering the empty context first gives it an alias slot ahead of any slot taken by
		// the nested values.
		AliasProcessor.register(context);
		String transactionId = (String)((TransformerElement)getParent()).parse(inputStream, mode);
		Map dataMap = (Map)((TransformerElement)getParent()).parse(inputStream, mode);
		ClientInfo clientInfo = (ClientInfo)((TransformerElement)getParent()).parse(inputStream, mode); 
		User user = (User)((TransformerElement)getParent()).parse(inputStream, mode);
		Timestamp stamp = (Timestamp)((TransformerElement)getParent()).parse(inputStream, mode);
		// The setters run in a different order from the reads; only the read order has to match
		// what format wrote.
		context.setTransactionId(transactionId);
		context.setClientInfo(clientInfo);
		context.setUser(user);
		context.setDataMap(dataMap);
		context.setTimestamp(stamp);
		
		return context;
		
	}
}
