/*
 * Resolves a transaction id for an HTTP request. The first source is the given map under
 * idParameterName, then the request parameter of the same name, then the first segment of the
 * request's lookup path.
 */
package com.melvitix.pe.channel.http;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.UrlPathHelper;

public class TransactionIdResolver implements IdentityResolver {

	private UrlPathHelper urlPathHelper = new UrlPathHelper();
	protected Log log = LogFactory.getLog(getClass());
    private  String idParameterName = "transactionId";
	public void setIdParameterName(String parameterName){
		idParameterName=parameterName;
	}
	/**
	 * A value in the map wins even over a request parameter of the same name.
	 */
	public String getIdentity(HttpServletRequest request,Map map){
		if(map!=null){
			String id = (String)map.get(idParameterName);
			if(id!=null)
				return id;
		}
		String lookupPath = this.urlPathHelper.getLookupPathForRequest(request);
		String transactionId = resolveTransactionId(lookupPath, request);
		return transactionId;
	}
	
	
	protected String resolveTransactionId(String path, HttpServletRequest request) {
		String transactionId = request.getParameter(this.idParameterName);
		if (transactionId == null) {
			// take the path segment after the leading '/' up to the next '/' or last '.'
			int start = 1;
			int slashIndex = path.indexOf('/', start);
			int dotIndex = path.lastIndexOf('.');
			int end = -1;
			if (slashIndex != -1 && dotIndex != -1) {
				end = (slashIndex > dotIndex ? dotIndex : slashIndex);
			}
			else if (slashIndex != -1) {
				end = slashIndex;
			}
			else if (dotIndex != -1) {
				end = dotIndex;
			}
			if (end == -1) {
				// Example: "/menu" yields "menu". An empty path gives end 0, and substring(1, 0)
				// throws.
				end = path.length();
			}
			transactionId = path.substring(start, end);
            if(log.isDebugEnabled())
            	log.debug("starting TRANS:" + transactionId);
		}
		return transactionId;
	}	
}
