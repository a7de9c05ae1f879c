/*
 * Externalizes a ClientInfo as three strings in a fixed order: channel id, remote address and
 * client type, each written and read through the parent transformer. parse creates the
 * ClientInfoImpl and registers it with AliasProcessor before reading any field. It then reads the
 * three values in the order format wrote them and sets them on the object. Changing the order in
 * one method but not the other would shift every field.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.ClientInfoImpl;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternClientInfo extends TransformerElement 
implements Format2Extern {
	
	public Object format(Object in, Map mode) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object value, OutputStream out) 
	throws TransformException {		

		ClientInfo clientInfo = (ClientInfo)value;

		try {
			
			((Format2Extern)getParent()).format(clientInfo.getChannelId(), out);
			((Format2Extern)getParent()).format(clientInfo.getRemoteAddr(), out);
			((Format2Extern)getParent()).format(clientInfo.getClientType(), out);
			
		} catch(Exception e) {
			throw new TransformException(
				getClass().getName() + ".format error: ", e
			);
		}
				
	}

	public Object parse(Object in, Map mode) throws TransformException {
		
		InputStream inputStream = null;		
		if(in instanceof InputStream)
			inputStream = (InputStream)in;
		else
			inputStream = new ByteArrayInputStream((byte[])in);

		ClientInfoImpl clientInfo = new ClientInfoImpl();
		// Registering before the nested parses gives this object an alias slot ahead of any slot
		// taken while its fields are read.
		AliasProcessor.register(clientInfo);
		String channelId = (String)((TransformerElement)getParent()).parse(inputStream, mode);
		String remoteAddr = (String)((TransformerElement)getParent()).parse(inputStream, mode);
		String clientType = (String)((TransformerElement)getParent()).parse(inputStream, mode);
		clientInfo.setChannelId(channelId);
		clientInfo.setRemoteAddr(remoteAddr);
		clientInfo.setClientType(clientType);
		
		return clientInfo;

	}
	
}
