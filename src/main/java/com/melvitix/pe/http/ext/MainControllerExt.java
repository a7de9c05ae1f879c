/*
 * Extends the main HTTP controller to pick views per calling channel and to expose the transaction
 * config afterwards. The view name comes from a dynamic referer, or else from channel settings
 * keyed by the context's channel id when present, falling back to the "http" settings. After
 * execution the transaction config is stored as a request attribute.
 */
package com.melvitix.pe.http.ext;

import com.melvitix.pe.channel.http.servlet.MainController;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TransactionConfig;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MainControllerExt extends MainController {
    public static final String CHANNELID = "_ChannelId";
    /**
     * Context data key read to find the caller's channel id; it can be changed via the setter.
     */
    private String channelIdName = CHANNELID;

    @Override
    protected String resolveViewName(Context context) {
        String v = (String) context.getData("_dynamicViewReferer");
        if (v != null) {
            return v;
        }
        int state = context.getState();
        String channelId = context.getString(channelIdName);
        // The http settings are the default; a channel id with no matching entry keeps them.
        Map setting = (Map) context.getTransactionConfig()
                .getChannels().get("http");
        if (channelId != null) {
            // a channel-specific setting overrides the http one
            Map tmp = (Map) context.getTransactionConfig()
                    .getChannels().get(channelId);
            if (tmp != null) {
                setting = tmp;
            }

        }
        // The state picks the key: 0 maps to "success", 99999 to "error", and for example 2 to
        // "success2".
        switch (state) {
        case 0: // successful.
            return (String) setting.get("success");
        case 99999: // errors.
            return (String) setting.get("error");
        default:
            return (String) setting.get(new StringBuilder("success").append(
                    state).toString());
        }
    }

    @Override
    protected void afterExecute(HttpServletRequest request,
            HttpServletResponse response, Context context, Locale locale)
            throws PeException {
        TransactionConfig tc = context.getTransactionConfig();
        if (tc != null) {
            // Later request processing can read the config under ConstantsX.TC_ATTRIBUTE_NAME.
            // When there is no config, nothing is set.
            request.setAttribute(ConstantsX.TC_ATTRIBUTE_NAME, tc);
        }
    }

    public void setChannelIdName(String channelIdName) {
        this.channelIdName = channelIdName;
    }
}
