/*
 * Extends the main HTTP controller, overriding only how the view name is chosen after a
 * transaction runs. A view set in the context's dynamic referer data wins outright; otherwise the
 * transaction's http channel settings are consulted, with a configured JSON view name as the
 * fallback.
 */
package com.melvitix.pe.http.ext;

import com.melvitix.pe.channel.http.servlet.MainController;
import com.melvitix.pe.core.Context;

import java.util.Map;

/**
 * 根据交易返回状态选择 http 渠道配置中的视图<br>
 * 0--取 success 配置<br>
 * 99999--取 error 配置<br>
 * 其他状态--取 "success" + 状态 对应的配置<br>
 * 未配置 http 渠道时返回 jsonViewName + ","<br>
 */
public class JsonMainController extends MainController {
	private String jsonViewName = "";

	protected String resolveViewName(Context context) {
		// An explicitly set referer view short-circuits every state-based lookup below.
		String v = (String) context.getData("_dynamicViewReferer");
		if (v != null) {
			return v;
		}
		int state = context.getState();
		Map channels = context.getTransactionConfig().getChannels();
		if (channels != null) {
			Map setting = (Map) channels.get("http");
			if (setting != null) {
				switch (state) {
				case 0: // successful.
					return (String) setting.get("success");
				case 99999: // errors.
					return (String) setting.get("error");
				default:
					// For example, state 3 looks up the key "success3"; a missing key makes this
					// method return null rather than the fallback.
					return (String) setting.get(new StringBuilder().append("success").append(state).toString());
				}
			}
		}

		// A null name set through the setter is treated as empty, so the result is at least ",".
		String view = jsonViewName == null ? "" : jsonViewName;
		return view + ",";
	}
	
	public void setJsonViewName(String jsonViewName) {
		this.jsonViewName = jsonViewName;
	}

}
