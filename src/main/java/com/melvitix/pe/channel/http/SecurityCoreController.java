/*
 * Wraps a delegate CoreController with a check on hidden form data held in a per-session
 * HiddenDataQueue. A request that posts "_dataMapKey" has its stored data map restored into the
 * context before the delegate runs. It fails with PeException when the key is unknown or the
 * stored element belongs to another transaction id. Other requests run the delegate directly, and
 * afterExecute then drops the queued element named by the context's key. setCoreController must be
 * called before either path runs, and logLevel decides how much request detail a rejection logs.
 */
package com.melvitix.pe.channel.http;

import com.melvitix.pe.channel.http.support.HiddenDataElement;
import com.melvitix.pe.channel.http.support.HiddenDataQueue;
import com.melvitix.pe.channel.http.support.HiddenDataQueueManager;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityCoreController  implements CoreController {
	/**
	 * A request that posts a "_dataMapKey" takes the restore path (execute0). Otherwise this
	 * clears the session's "_dataMap", delegates to coreController, then drops the hidden data of
	 * the handled request from the queue.
	 */
	public void execute(Context context) throws PeException {
		// Only the posted request parameter is tested here, while afterExecute later reads the key
		// from the context data, which the delegate may have set.
		if (((LocalServletContext) context).getRequest().getParameter("_dataMapKey") != null) {
			execute0(context);
			return;
		}
		((LocalServletContext)context).setSessionAttribute("_dataMap",null);
		coreController.execute(context);		
		afterExecute(context);
	}
	
	/**
	 * Does nothing when the key, the queue or the element is missing. An element with no
	 * transaction id, or one matching the current id, is removed only when isTransactionFinished
	 * agrees. An element bound to a different id is removed without that check.
	 */
	protected void afterExecute(Context context){
		final String KEY_PARAM= "_dataMapKey";
		String uniqueId = context.getString(KEY_PARAM);		
		if(uniqueId!=null){
			// queryQueue returns null when the servlet context yields no queue, and then nothing
			// is removed.
			HiddenDataQueue queue = HiddenDataQueueManager.getSingleton().queryQueue((LocalServletContext)context);		
			if(queue!=null){
				HiddenDataElement e = queue.get(uniqueId);
				if(e!=null){
					if(e.getTransactionId()!=null){
						if(e.getTransactionId().equals(context.getTransactionId())){			    	
							// Since isTransactionFinished returns true in this class, a matching
							// element is removed on every call unless a subclass overrides it.
							if(isTransactionFinished(context)){
								queue.remove(e);
								if (log.isDebugEnabled())
									log.debug("remove data from queue because of success transaction:"+e);
							}
						}else{
							// data issued for another transaction is discarded
							queue.remove(e);
						}
			      }else{
			    	  if(isTransactionFinished(context)){
				    	  queue.remove(e);
				      	if (log.isDebugEnabled())
				      		log.debug("remove data from queue because of success transaction:"+e);
			    	  }
		
			      }
				}
			}
		}
	}
	
	/**
	 * Whether the transaction counts as finished, so its hidden data may be dropped.
	 * @return always true
	 */
	protected boolean isTransactionFinished(Context context){
		return true;
	}

	/**
	 * Restores the hidden data map named by the "_dataMapKey" request parameter,
	 * rejecting keys unknown to the queue or issued for another transaction.
	 */
	public void execute0(Context context) throws PeException {
		LocalServletContext lscontext = (LocalServletContext)context;
		HiddenDataQueueManager queueManager = HiddenDataQueueManager.getSingleton();
		HiddenDataQueue queue =queueManager.queryQueue(lscontext);		
		
		final String KEY_PARAM= "_dataMapKey";
		// The key comes from the request as posted, not from the context data.
		String uniqueId = lscontext.getRequest().getParameter(KEY_PARAM);	
                		
		HiddenDataElement e = null;
		// With no key or no queue, the check is skipped and the delegate runs with the context
		// data unchanged.
		if(uniqueId!=null&&queue!=null){
			Map _map = null;			
			e = queueManager.queryFromQueue(queue,uniqueId);
			if(e!=null){
				if(e.getTransactionId()!=null){
					// Example: an element stored for transaction id "A", posted on a request
					// resolved as "B", is logged and rejected before the delegate runs, so it
					// stays queued.
					if(!e.getTransactionId().equals(context.getTransactionId())){
						printMessage("请求参数"+KEY_PARAM+" ["+uniqueId+"] 存在窜写安全风险,其实际交易码应为["+e.getTransactionId()+"]",lscontext.getRequest());
						throw new PeException("InnerDatasSecureCheckError",new String[]{KEY_PARAM+" ["+uniqueId+"] is error"});						
					}else{
						_map = e.getDataMap();
						if(_map!=null){
							// These two entries are stripped from the stored map before it
							// replaces the context data, so stored copies of them do not reach the
							// delegate.
							_map.remove("_HostTransactionCode");
							_map.remove("_dynamicViewReferer");
							context.setDataMap(_map);
						}
					}					
				}else{
					_map = e.getDataMap();
					if(_map!=null){
						_map.remove("_HostTransactionCode");
						_map.remove("_dynamicViewReferer");
						context.setDataMap(_map);
					}
				}				
			}else{
				// A key that was posted but matches no queued element is rejected outright.
				throw new PeException("InnerDatasSecureCheckError",new String[]{KEY_PARAM+" ["+uniqueId+"] is not exist"});
			}			
		}
		// The restore path leaves a fresh empty map in the session, whereas execute sets the
		// attribute to null.
		lscontext.setSessionAttribute("_dataMap",new HashMap());
		coreController.execute(context);
		// Removal follows the delegate call, so if the delegate throws, the element remains in the
		// queue.
		if(e!=null){
			queueManager.removeFromQueue(queue,e);
		}		
	}


	
	/**
	 * A logLevel of 0 logs nothing and 1 logs the message and URL. Any other value also appends
	 * the dump from request2String.
	 */
	public void printMessage(String message, HttpServletRequest request) {
		if (logLevel == 0)
			return;
		String requestURL = request.getRequestURL().toString();
		StringBuffer sb = new StringBuffer();
		sb.append(" security filter secure check error: ").append(
				message).append(" request URL[")
				.append(requestURL).append("]");
		if (logLevel == 1) {
			log.error(sb.toString());
		} else {
			sb.append(request2String(request));
			log.error(sb.toString());
		}
	}
	/**
	 * Builds a brace-wrapped block of name=value lines: the remote address, every header, a dashed
	 * separator, then every parameter. getParameter gives only the first value of a multi-valued
	 * parameter.
	 */
	private String request2String(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\r\n");
		sb.append("remote address").append("=").append(request.getRemoteAddr())
				.append("\r\n");

		for (Enumeration enumHeaders = request.getHeaderNames(); enumHeaders
				.hasMoreElements();) {
			String name = (String) enumHeaders.nextElement();
			sb.append(name).append("=").append(request.getHeader(name))
					.append("\r\n");
		}
		sb.append("----------\r\n");
		for (Enumeration enumParams = request.getParameterNames(); enumParams
				.hasMoreElements();) {
			String name = (String) enumParams.nextElement();
			sb.append(name).append("=").append(request.getParameter(name))
					.append("\r\n");
		}
		sb.append("}\r\n");
		return sb.toString();
	}
	/**
	 * The default of 1 logs rejections without the request dump.
	 */
	private int logLevel = 1;
	private CoreController coreController;
	public void setCoreController(CoreController coreController) {
		this.coreController = coreController;
	}
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	private Log log = LogFactory.getLog(getClass());	
}
