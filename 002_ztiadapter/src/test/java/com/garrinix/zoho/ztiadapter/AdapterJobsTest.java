/*
 * Tests the adapter's jobs on one shared setup. Setup starts CrmWmsServer, initialises
 * configuration, the task engine, the retry engine and the login, and loads extensions. It then
 * points ConfManager's private teleConfFile at a temporary file that names RecordingAdapter and a
 * class that does not exist, and only after that starts TeleAdapterEngine. Tests cover extension
 * lookups, adapter loading and health checks, WMS message dispatch and re-registration, call
 * notifications, the on-disk retry queue, relogin and the HTTP proxy. Tests that stop CrmWmsServer
 * or swap the conf restore it in finally, so later tests find the server up and the normal conf
 * loaded.
 */
package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.BufferedQueue;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;
import com.garrinix.zoho.ztiadapter.ztitask.zoho.NotifyZoho;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.CrmWmsServer;

/**
 * The adapter's jobs behind the licence check: the steps that ZTIAdapter.initialize runs, called
 * one by one against the CRM/WMS stand-in, which refuses every licence.
 */
class AdapterJobsTest {
    static final String HOME = System.getProperty("adapter.home");
    static final String CONF = HOME + "/conf/zti.properties";
    /**
     * Loaded once in setup; tests read the expected zuid and authtoken from it.
     */
    static Properties settings = new Properties();
    static CrmWmsServer crm;

    /** An adapter that records the zuid of extension 203 when it is told of an extension update. */
    public static class RecordingAdapter extends ZohoTeleAdapter {
        /**
         * Static because the engine creates the instance; tests read the zuids it saw from here.
         */
        static BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

        public RecordingAdapter(String protocol, Integer interval) {
            super(protocol, interval);
        }

        public boolean handleExtnUpdate(Hashtable attachments) {
            // Looks up 203 at the moment of the update, so the value shows whether extensions were
            // reloaded before the adapter was told; the "" + prefix turns a missing mapping into
            // the text null.
            seen.add("" + ZOHO.getUserforExtension("203"));
            return true;
        }
    }

    @BeforeAll
    static void startBehindTheLicenceCheck() throws Exception {
        settings.load(new FileInputStream(HOME + "/stubs/standin.properties"));
        crm = new CrmWmsServer(settings);
        crm.start();
        assertTrue(ConfManager.initialize(CONF));
        assertTrue(TaskManager.initialize());
        RetryEngine.initialize();
        assertTrue(AuthUtil.login());
        assertTrue((Boolean) call("loadUserExtensions"));
        Path teleConf = Files.createTempFile("teleadapter", ".properties");
        // One loadable adapter named rec and one, named broken, whose class does not exist, so the
        // test can check that a failed load is skipped.
        Files.writeString(teleConf, "rec=" + RecordingAdapter.class.getName() + ",100\nbroken=com.garrinix.zoho.ztiadapter.NoSuchAdapter,100\n");
        // Overwrites ConfManager's private static teleConfFile by reflection; this must happen
        // before TeleAdapterEngine.initialize, which the test expects to read the adapters from
        // it.
        Field teleConfFile = ConfManager.class.getDeclaredField("teleConfFile");
        teleConfFile.setAccessible(true);
        teleConfFile.set(null, teleConf.toString());
        assertTrue(TeleAdapterEngine.initialize());
    }

    static Object call(String method) throws Exception {
        Method m = ZTIAdapter.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** The next event that reached the CRM stand-in with this opr; others are passed over. */
    static Hashtable received(String opr) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Hashtable event = crm.received.poll(1, TimeUnit.SECONDS);
            if (event != null && opr.equals(event.get("opr"))) {
                return event;
            }
        }
        throw new AssertionError("The CRM stand-in got no " + opr);
    }

    @Test
    void extensionsMapToTheirUsers() {
        // Extension 201 belongs to the logged-in user and 202 to user 5000002; an outside number
        // maps to no one and gives null.
        assertEquals(settings.getProperty("crm.zuid"), ZohoTeleAdapter.ZOHO.getUserforExtension("201"));
        assertEquals("5000002", ZohoTeleAdapter.ZOHO.getUserforExtension("202"));
        assertNull(ZohoTeleAdapter.ZOHO.getUserforExtension("5551234"));
    }

    @Test
    void adapterThatDoesNotLoadIsSkippedAndTheRestAreHealthChecked() throws Exception {
        assertNull(TeleAdapterEngine.getAdapter("broken"));
        ZohoTeleAdapter rec = TeleAdapterEngine.getAdapter("rec");
        assertTrue(rec instanceof RecordingAdapter);
        // Waits 400 ms, four times the 100 given in rec's entry, before asking whether the adapter
        // is serviceable.
        Thread.sleep(400);
        assertTrue(rec.isServiceable());
    }

    @Test
    void wmsMessagesRunTheirTasks() throws Exception {
        // registerWMS runs here and not in setup; the end of this test expects exactly one thread
        // named ZohoEvent.
        call("registerWMS");
        // Opr tele.notifyteleinterface addressed to rec with msg=hello; the test expects a CRM
        // event with opr testopr that carries {msg=hello} and the logged-in zuid.
        crm.queue("600 tele.notifyteleinterface rec msg=hello");
        Hashtable event = received("testopr");
        assertEquals("{msg=hello}", "" + event.get("data"));
        assertEquals(settings.getProperty("crm.zuid"), event.get("zuid"));

        // 602: the extensions are reloaded before the adapter hears of the update
        crm.extensions.put("203", "5000003");
        try {
            // The 602 message comes after 203 was added to CrmWmsServer, and handleExtnUpdate must
            // already see 203's zuid, which shows the reload ran before the adapter was told.
            crm.queue("602 rec");
            assertEquals("5000003", RecordingAdapter.seen.poll(30, TimeUnit.SECONDS));
        } finally {
            // Removed in finally so the server's extension list is back as it was for other tests.
            crm.extensions.remove("203");
        }

        // a reconnect whose registration failed: the poller registers again itself and stays the only one
        Field reconnecting = ZTIAdapter.class.getDeclaredField("reconnecting");
        reconnecting.setAccessible(true);
        // Sets the private reconnecting flag as if a reconnect had failed to register. The loop
        // then waits up to 30 seconds for the flag to clear after the next 602.
        reconnecting.set(null, true);
        crm.queue("602 rec");
        for (long end = System.currentTimeMillis() + 30000; (Boolean) reconnecting.get(null) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        crm.queue("600 tele.notifyteleinterface rec msg=registered");
        assertEquals("{msg=registered}", "" + received("testopr").get("data"));
        // Counts live threads named ZohoEvent in the whole JVM; a count of two would mean
        // re-registration started a second poller.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ZohoEvent")).count());
    }

    @Test
    void callNotificationsReachTheCrm() throws Exception {
        Hashtable attachments = new Hashtable();
        attachments.put("calltype", "incoming");
        // callReceived is expected to send newcall with fromnumber and tonumber and the
        // attachments unchanged; callEnded sends callended with oprnumber and no attachments.
        ZohoTeleAdapter.ZOHO.callReceived("5551234", "201", attachments);
        Hashtable event = received("newcall");
        assertEquals("5551234", ((Hashtable) event.get("data")).get("fromnumber"));
        assertEquals("201", ((Hashtable) event.get("data")).get("tonumber"));
        assertEquals(settings.getProperty("crm.zuid"), event.get("zuid"));
        assertEquals(attachments, event.get("attachments"));

        ZohoTeleAdapter.ZOHO.callEnded("5551234", "201");
        event = received("callended");
        assertEquals("5551234", ((Hashtable) event.get("data")).get("oprnumber"));
        assertFalse(event.containsKey("attachments"));
    }

    @Test
    void failedNotificationIsKeptUntilDeliveredOrExpired() throws Exception {
        File retryTemp = new File(HOME, "retry_temp");
        // left by an earlier run, and older than retryexpiry
        Hashtable expired = new Hashtable();
        // retrytime lies 1000 ms beyond the retry threshold: with a threshold of 60000 it is 61000
        // ms ago. The entry is therefore expected to be dropped, not resent.
        expired.put("retrytime", "" + (System.currentTimeMillis() - ConfManager.getRetrythreshold() - 1000));
        expired.put("data", notification("expired"));
        // Written straight into the rty queue in retry_temp, in the form an earlier run would have
        // left it.
        new BufferedQueue(retryTemp.getPath(), "rty", 100).add(expired);
        // While CrmWmsServer is down, delivery fails: the notify task with retry=true is expected
        // to keep its event on disk, and the direct dispatch with retry false is not.
        crm.stop();
        try {
            WmsEvent event = new WmsEvent();
            event.setOpr("zoho.notify");
            event.putData("ztiopr", "kept");
            event.putData("msg", new Hashtable());
            event.putData("retry", "true");
            new NotifyZoho().handle(event);
            ZohoDispatcher.dispatch(notification("dropped"), false);
            Thread.sleep(1000);
            // At least one file, because the kept event must be on disk while the server is down.
            assertTrue(retryTemp.list().length >= 1);
        } finally {
            crm.start();
        }
        // After the restart the kept event is expected to be resent and retry_temp left empty;
        // neither the expired event nor the dropped one may have reached the server.
        received("kept");
        assertEquals(0, retryTemp.list().length);
        // Iterating the queue reads it without removing anything; events already taken by
        // received() are no longer in it.
        for (Hashtable event : crm.received) {
            assertFalse(event.get("opr").equals("expired") || event.get("opr").equals("dropped"), "" + event);
        }
    }

    static Hashtable notification(String opr) {
        Hashtable ht = new Hashtable();
        ht.put("opr", opr);
        ht.put("zuid", AuthUtil.getZUID());
        ht.put("data", new Hashtable());
        return ht;
    }

    @Test
    void reloginRenewsTheLoginOrThrows() throws Exception {
        long before = AuthUtil.getLastLoginTime();
        // 5 ms gap so the new login time can be strictly greater than the old one on a millisecond
        // clock.
        Thread.sleep(5);
        AuthUtil.relogin();
        assertTrue(AuthUtil.getLastLoginTime() > before);
        assertEquals(settings.getProperty("crm.authtoken"), AuthUtil.getTicket());
        assertEquals(settings.getProperty("crm.zuid"), AuthUtil.getZUID());
        crm.stop();
        try {
            // With the server stopped, relogin is expected to throw.
            assertThrows(Exception.class, AuthUtil::relogin);
        } finally {
            crm.start();
        }
    }

    @Test
    void callsGoThroughTheProxyWhenSet() throws Exception {
        // A bare ServerSocket on a free loopback port acts as the HTTP proxy: it captures the
        // request head and answers with a fixed body.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Path conf = Files.createTempFile("zti", ".properties");
            // Proxy settings are appended to a copy of the normal conf.
            Files.writeString(conf, Files.readString(Path.of(CONF)) + "\nproxy=true\nproxy.host=localhost\nproxy.port=" + proxy.getLocalPort()
                + "\nproxy.user=zti\nproxy.passwd=secret\n");
            assertTrue(ConfManager.initialize(conf.toString()));
            // The proxy side runs on another thread because get() blocks until the response
            // arrives.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    StringBuilder head = new StringBuilder();
                    // Reads header lines up to the blank line that ends the head.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        head.append(line).append('\n');
                    }
                    // Content-Length 7 matches the seven characters of the body, and Connection:
                    // close lets the client finish reading.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\n5000001".getBytes());
                    return head.toString();
                } catch (Exception exp) {
                    return "" + exp;
                }
            });
            assertEquals("5000001", new String(new ZohoHTTPClient().get("http://crm.example/wms/getzuid.do?authtoken=t")));
            String head = request.get(30, TimeUnit.SECONDS);
            // Through a proxy, HttpURLConnection puts the absolute URL in the request line, and
            // the credentials go as Basic user:password encoded in Base64.
            assertTrue(head.startsWith("GET http://crm.example/wms/getzuid.do?authtoken=t "), head);
            assertTrue(head.contains("\nProxy-Authorization: Basic " + Base64.getEncoder().encodeToString("zti:secret".getBytes()) + "\n"), head);
        } finally {
            // Restores the normal conf whether or not the assertions passed.
            ConfManager.initialize(CONF);
        }
    }
}
