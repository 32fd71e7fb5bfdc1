/*
 * Sends one event to the CRM listener URL with the current ticket and scope. With retry set, a
 * failed send is handed to RetryEngine, which must already be initialized.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.net.URLEncoder;
import java.util.Hashtable;

public class ZohoDispatcher {

    public static void dispatch(Hashtable event) {
        dispatch(event, false);
    }

    public static void dispatch(Hashtable event, boolean retry) {
        // A null event is ignored and never queued.
        if (event == null) {
            return;
        }
        try {
            ZohoHTTPClient cli = new ZohoHTTPClient();
            cli.setDiscardCookies(true);
            cli.get(ConfManager.getCrmServer() + "/wms/ztilistener.do?event=" + HttpDataWraper.getString(event) +
                "&authtoken=" + URLEncoder.encode(AuthUtil.getTicket()) + "&scope=" + ConfManager.getScope());
        } catch (Exception e) {
            // Without retry, the failure is dropped silently.
            if (retry) {
                RetryEngine.add(event);
            }
        }
    }
}
