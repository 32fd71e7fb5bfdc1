/*
 * Starts the adapter and keeps its session with the WMS server alive. initialize runs the boot
 * steps in order: configuration, task manager, retry engine, login, license check, user
 * extensions, tele adapters, then registration. The register response and every later poll
 * response pass through handleWmsEvent. That method stores session details, starts the poller
 * thread once, re-registers, forwards events to TaskManager or exits the process. The session
 * fields and the reconnecting flag are static state shared by the registering thread and the
 * poller.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class ZTIAdapter {
    private static Logger logger = Logger.getLogger(ZTIAdapter.class.getName());
    private static String prdcode = "ZT";
    private static String uid = null;
    private static String zuid = null;
    private static String dname = null;
    private static String sid = null;
    private static String xa = null;
    private static String ticket = "dummyvalue";
    /**
     * Set by mtype -1 and cleared when an mtype 0 arrives; while it is set, the poller
     * re-registers every 5 s instead of polling.
     */
    private static boolean reconnecting = false;
    /**
     * Maps an extension to a user; loadUserExtensions replaces the whole table.
     */
    private static Hashtable<String, String> userExtensions = new Hashtable<String, String>();

    public ZTIAdapter() {

    }
    /**
     * Each failed step exits with status 1. ConfManager runs first because every URL comes from
     * it. Login runs before the license and extension calls because they send the ZUID and ticket
     * from the login. An exception, such as the one registerWMS rethrows, is only printed and the
     * method returns.
     */
    public static void initialize(String confPath) {
        try {
            if (ConfManager.initialize(confPath)) {
                if (!TaskManager.initialize()) {
                    System.out.println("Unable to start the ZTIAdapter->TaskManager initialization fails");
                    System.exit(1);
                }
                // Started before any event can be dispatched with retry, since RetryEngine.add
                // needs its thread.
                RetryEngine.initialize();

                if (AuthUtil.login()) {
                    if(!verifyLicense()){
                        System.out.println("License check failed. Contact Zoho Support");
                        System.exit(1);
                    }
                    if (!loadUserExtensions()) {
                        System.out.println("Unable to start the ZTIAdapter->loadUserExtensions fails");
                        System.exit(1);
                    }
                    // Its result is not checked; a protocol whose adapter fails to load is simply
                    // absent from the engine.
                    TeleAdapterEngine.initialize();
                    // Runs last, because the mtype 0 it receives starts the poller, which needs
                    // the configuration and login above.
                    registerWMS();
                } else {
                    System.out.println(" Unable to login, quiting....");
                    System.exit(1);
                }

            } else {
                System.out.println("Unable to initialize ZTIAdapter quiting.....");
                System.exit(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the mapped user, or null for an unknown extension.
     */
    static String getUserforExtension(String extn) {
        if (userExtensions.get(extn) != null) {
            return userExtensions.get(extn);
        } else {
            return null;
        }
    }

    private static boolean verifyLicense(){
        ZohoHTTPClient cli = new ZohoHTTPClient();
        cli.setDiscardCookies(true);
        try {
            // Null when the license file was not loaded; in that case no attachments key is sent.
            Hashtable attachments = ConfManager.getLicenseConfigurations();
            Hashtable event = new Hashtable();
            event.put("zuid", AuthUtil.getZUID());
            event.put("opr", "verifylicense");
            if(attachments != null){
                event.put("attachments",attachments);
            }
            byte[] response = cli.get(ConfManager.getCrmServer() + "/wms/ztilistener.do?event=" + HttpDataWraper.getString(event) +
                        "&authtoken=" + URLEncoder.encode(AuthUtil.getTicket()) + "&scope=" + ConfManager.getScope());
            // parseBoolean is true only for "true" in any case; any other body, such as "ok" or an
            // empty one, fails the check.
            return Boolean.parseBoolean( new String(response));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private static boolean loadUserExtensions() {
        ZohoHTTPClient cli = new ZohoHTTPClient();
        cli.setDiscardCookies(true);
        try {
            Hashtable event = new Hashtable();
            event.put("zuid", AuthUtil.getZUID());
            event.put("opr", "getextensions");
            byte[] response = cli.get(ConfManager.getCrmServer() + "/wms/ztilistener.do?event=" + HttpDataWraper.getString(event) +
                "&authtoken=" + URLEncoder.encode(AuthUtil.getTicket()) + "&scope=" + ConfManager.getScope());
            // On a cast or parse failure the catch returns false and the previous table stays in
            // place.
            userExtensions = (Hashtable) HttpDataWraper.getObject(new String(response));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    static Hashtable getUserExtensions() {
        return userExtensions;
    }

    private static void registerWMS() throws Exception {
        ZohoHTTPClient cli = new ZohoHTTPClient();
        cli.setDiscardCookies(true);
        try {
            byte[] response = cli.get(ConfManager.getWmsServer() + "/register?prd=" + prdcode + "&zuid=" + AuthUtil.getZUID() + "&ticket=" + URLEncoder.encode(AuthUtil.getTicket()) +
                "&config=16&iscscope=" + ConfManager.getScope() + "&authtype=1");

            ArrayList resarr = (ArrayList) HttpDataWraper.getObject(new String(response));
            handleWmsEvent(resarr);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown so the caller decides: initialize prints it, while in the poller it leads
            // to the 30 s back-off and, if reconnecting is set, another registration.
            throw ex;
        }
    }

    /**
     * Message types: 0 stores session details and starts the poller, unless the poller itself
     * registered again; -2, -5 and 603 exit; -1
     * re-registers; 600 delegates an event; 602 reloads extensions and notifies adapters. Any
     * other mtype is ignored.
     */
    private static void handleWmsEvent(ArrayList msgarr) throws Exception {
        Iterator it = msgarr.iterator();
        while (it.hasNext()) {
            try {
                Hashtable msg = (Hashtable) it.next();
                // Parsed from the string form, so an Integer or a String mtype both work.
                int mtype = Integer.parseInt("" + msg.get("mtype"));
                if (mtype == 0) {
                    Hashtable<String, String> details = (Hashtable<String, String>) msg.get("msg");
                    uid = details.get("uid");
                    zuid = details.get("zuid");
                    dname = details.get("nname");
                    sid = details.get("sid");
                    xa = details.get("xa");
                    reconnecting = false;
                    // Registration can run on the poller itself after -1 or a reconnect; this
                    // check keeps that case from starting a second poller.
                    if (!(Thread.currentThread() instanceof ZohoEvent)) {
                        StartEvent();
                    }
                } else if (mtype == -2) {
                    System.out.println("Wms Authentication failure.....Please check the username password");
                    System.exit(1);
                } else if (mtype == -5) {
                    System.out.println("Unauthorized user....Please Check the username password");
                    System.exit(1);
                }else if(mtype == -1) {
                    reconnecting = true;
                    if(!verifyLicense()){
                            System.out.println("License check failed. Contact Zoho Support");
                            System.exit(1);
                        }
                    if (!loadUserExtensions()) {
                        System.out.println("Unable to reinit the ZTIAdapter->loadUserExtensions fails");
                        System.exit(1);
                    }
                    // Comes back into this method through the register response. If registration
                    // fails, the exception reaches the poller with reconnecting still true, so the
                    // poller keeps re-registering.
                    registerWMS();
                } else if (mtype == 600) {
                    WmsEvent evt = new WmsEvent();
                    Hashtable details = (Hashtable) msg.get("msg");
                    evt.putData("msg", details.get("data"));
                    evt.putData("protocol", "" + details.get("protocol"));
                    evt.putData("attachments", details.get("attachments"));
                    // The task's operation name comes from the ztievent entry of the message.
                    evt.setOpr("" + details.get("ztievent"));
                    TaskManager.delegate(evt);
                }else if (mtype == 602) {
                    // Its result is ignored: on failure the old table stays, and the adapters are
                    // still notified.
                    loadUserExtensions();
                    WmsEvent evt = new WmsEvent();
                    Hashtable details = (Hashtable) msg.get("msg");
                    evt.putData("protocol", "" + details.get("protocol"));
                    if(details.get("attachments") != null) {
                        evt.putData("attachments", details.get("attachments"));
                    }
                    evt.setOpr("tele.notifyextnupdate");
                    TaskManager.delegate(evt);
                }else if (mtype == 603) {
                    Hashtable details = (Hashtable) msg.get("msg");
                    String reason = (String)details.get("reason");
                    if(reason != null) {
                        System.out.println(reason);
                    }
                    else {
                        System.out.println("License check failed quiting... Contact Zoho Support");
                    }
                    System.exit(1);
                }
            } catch (Exception exp) {
                // Rethrowing stops the loop, so later messages in the same batch are not handled.
                throw exp;
            }
        }
    }

    private static boolean StartEvent() {
        new ZohoEvent().start();
        return true;
    }

    static class ZohoEvent extends Thread {
        /**
         * Back-off in milliseconds after a failed poll or relogin: 30 s.
         */
        int timeout = 30000;

        public ZohoEvent() {
            super("ZohoEvent");
        }

        public void run() {
            while (true) {
                // A SocketTimeoutException is swallowed and the loop polls again at once; any
                // other exception makes the thread sleep for timeout first.
                try {
                    if (!reconnecting) {
                        ZohoHTTPClient cli = new ZohoHTTPClient();
                        cli.setDiscardCookies(true);
                        // The a parameter is the current time, so each request URL differs.
                        byte[] res = cli.get(ConfManager.getWmsServer() + "/wmsevent?c=" + prdcode + ":" + uid + "&i=" + URLEncoder.encode(sid) + "&xa=" + URLEncoder.encode(xa) + "&ticket=" + URLEncoder.encode(AuthUtil.getTicket()) + "&a=" + System.currentTimeMillis());
                        if (res != null) {
                            ArrayList response = (ArrayList) HttpDataWraper.getObject(new String(res));
                            handleWmsEvent(response);
                        }
                    } else {
                        // a re-registration after -1 failed: register again instead of polling
                        try {
                            sleep(5000);
                        } catch (Exception e) {
                        }
                        registerWMS();
                    }
                } catch (SocketTimeoutException se) {
                } catch (Exception ex) {
                    try {
                        sleep(timeout);
                    } catch (Exception e) {
                    }
                    ex.printStackTrace();
                }
                try {
                    // Checked after every iteration: once 86400000 ms (24 h) have passed since the
                    // last login, relogin renews the ticket.
                    if ((System.currentTimeMillis() - AuthUtil.getLastLoginTime()) > 86400000L) {
                        System.out.println("Relogin...." + System.currentTimeMillis());
                        AuthUtil.relogin();
                    }
                } catch (Exception e) {
                    // A failed relogin waits 30 s, and the check runs again after the next poll.
                    try {
                        sleep(timeout);
                    } catch (Exception ee) {
                    }
                    e.printStackTrace();
                    System.out.println("Sleeping for 30 Seconds........");
                }
            }
        }
    }
}
