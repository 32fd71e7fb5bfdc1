/*
 * Drives the Asterisk adapter end to end without reaching the licence check. A one-time setup
 * starts CrmWmsServer and AmiServer from stubs/standin.properties. It then initialises
 * configuration, the task engine and the login, and runs ZTIAdapter's private steps by reflection
 * in this order: loadUserExtensions, TeleAdapterEngine.initialize, registerWMS. Tests push WMS
 * messages with crm.queue or play calls on AmiServer, then check the lines AmiServer printed and
 * the CRM events, each flattened to one string by nextCrmEvent. Both servers and their queues are
 * static and shared by all tests, so an event one test leaves unread is read by the next.
 */
package asterisk14.com.garrinix.zoho.ztiimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ZTIAdapter;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.beans.PropertyChangeEvent;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.asteriskjava.live.MeetMeUser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AmiServer;
import stubs.CrmWmsServer;

/**
 * The Asterisk adapter as the adapter loads it from conf/teleadapter.properties, behind the
 * licence check: the steps after it are called one by one, with the CRM/WMS and AMI stand-ins.
 */
class AsteriskAdapterTest {
    /**
     * Root folder holding conf and stubs, taken from the system property adapter.home; if that
     * property is unset, every path built below starts with the text null.
     */
    static final String HOME = System.getProperty("adapter.home");
    static CrmWmsServer crm;
    static AmiServer ami;

    @BeforeAll
    static void startBehindTheLicenceCheck() throws Exception {
        Properties settings = new Properties();
        settings.load(new FileInputStream(HOME + "/stubs/standin.properties"));
        crm = new CrmWmsServer(settings);
        crm.start();
        ami = new AmiServer(settings);
        ami.start();
        assertTrue(ConfManager.initialize(HOME + "/conf/zti.properties"));
        assertTrue(TaskManager.initialize());
        assertTrue(AuthUtil.login());
        // Private steps run one by one through call(), so the licence check that stops a normal
        // start-up is never reached.
        call("loadUserExtensions");
        TeleAdapterEngine.initialize();
        call("registerWMS");
    }

    /**
     * Looks up a declared no-argument method by name and runs it with a null target, which works
     * only for a static method; an exception thrown inside it arrives wrapped in
     * InvocationTargetException.
     */
    static void call(String method) throws Exception {
        Method m = ZTIAdapter.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    /** The next event that reached the CRM stand-in: opr, data and attachments. */
    static String nextCrmEvent() throws Exception {
        // Waits up to 30 seconds; poll returns null on timeout, which assertNotNull turns into a
        // test failure.
        Hashtable event = crm.received.poll(30, TimeUnit.SECONDS);
        assertNotNull(event, "The CRM stand-in got nothing");
        Hashtable data = (Hashtable) event.get("data");
        Hashtable attachments = (Hashtable) event.get("attachments");
        // An event whose data has oprnumber (callended) prints oprnumber,othernumber; any other
        // prints fromnumber->tonumber. Example: newcall from 201 to 95551234 with calltype
        // outgoing and zuid 5000001 gives "newcall 201->95551234 outgoing 5000001".
        return event.get("opr") + " " + (data.containsKey("oprnumber") ? data.get("oprnumber") + "," + data.get("othernumber")
            : data.get("fromnumber") + "->" + data.get("tonumber")) + " " + attachments.get("calltype") + " " + attachments.get("zuid");
    }

    /** The next line that the AMI stand-in printed and that matches; others are passed over. */
    static String printed(String regex) throws Exception {
        // Each poll waits at most one second, so the search ends about 30 seconds after the call;
        // lines that don't match are taken off the queue and are gone for later calls.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String line = ami.printed.poll(1, TimeUnit.SECONDS);
            // String.matches must match the whole line, so the patterns end in .* or \\w+ wherever
            // the printed line goes on.
            if (line != null && line.matches(regex)) {
                return line;
            }
        }
        throw new AssertionError("The AMI stand-in printed no " + regex);
    }

    @Test
    void loadedFromTheConfAndLoggedIn() throws Exception {
        assertTrue(TeleAdapterEngine.getAdapter("asterisk") instanceof ZTIAsterisk14Impl);
        // contains only sees lines still queued, so this holds only if no earlier printed() call
        // has passed over the login line.
        assertTrue(ami.printed.contains("Login of zti accepted"));
    }

    @Test
    void clickToCallThenHoldEndAndTransfer() throws Exception {
        // With dialCode 9 the number is expected with the code in front: 5551234 becomes exten
        // 95551234 in the Originate and tonumber 95551234 in the newcall.
        crm.queue("600 tele.makecall asterisk fromnumber=201 tonumber=5551234 @fromuser=201 @dialCode=9");
        printed("Originate SIP/201 context=from-internal exten=95551234 callerid=\"201\" <201>");
        assertEquals("newcall 201->95551234 outgoing 5000001", nextCrmEvent());
        crm.queue("600 tele.holdcall asterisk extn=201");
        // Hold is expected as an AMI Park of the remote party's channel, announced to extension
        // 201's channel; \\w+ matches the hex id that AmiServer appends to each channel name.
        printed("Park SIP/95551234-\\w+ announced to SIP/201-\\w+");
        crm.queue("600 tele.endcall asterisk extn=201");
        printed("Hangup SIP/201-\\w+");
        assertEquals("callended 201,95551234 outgoing 5000001", nextCrmEvent());

        // without a dialCode the number is dialled as it is
        crm.queue("600 tele.makecall asterisk fromnumber=201 tonumber=5550000 @fromuser=201");
        printed("Originate SIP/201 context=from-internal exten=5550000 .*");
        assertEquals("newcall 201->5550000 outgoing 5000001", nextCrmEvent());
        crm.queue("600 tele.transfercall asterisk transferfrom=201 transferto=202");
        // Transfer is expected as a Redirect of the remote channel to 202. AmiServer then hangs up
        // 201's channel and dials 202 from the redirected channel, which gives a callended for the
        // first call and then a newcall from 5550000 to 202, incoming for 202's user 5000002.
        printed("Redirect SIP/5550000-\\w+ to 202 in from-internal");
        assertEquals("callended 201,5550000 outgoing 5000001", nextCrmEvent());
        assertEquals("newcall 5550000->202 incoming 5000002", nextCrmEvent());
    }

    @Test
    void playedCallsAreReportedByTheirKnownSide() throws Exception {
        // between two known extensions: nothing, so the incoming call's newcall comes first
        ami.play("call 201 202");
        // A played call emits its newcall and its callended back to back, so both events of a call
        // are read in turn.
        ami.play("call 5551234 201");
        assertEquals("newcall 5551234->201 incoming 5000001", nextCrmEvent());
        assertEquals("callended 5551234,201 incoming 5000001", nextCrmEvent());
        ami.play("call 202 5551234");
        assertEquals("newcall 202->5551234 outgoing 5000002", nextCrmEvent());
        assertEquals("callended 202,5551234 outgoing 5000002", nextCrmEvent());

        // a MeetMe user is listened to as well; its change is no channel's and is passed over
        MeetMeUser user = (MeetMeUser) Proxy.newProxyInstance(MeetMeUser.class.getClassLoader(), new Class[] { MeetMeUser.class }, (p, m, a) -> null);
        new ZTIAsterisk14Impl.AsteriskEvents().propertyChange(new PropertyChangeEvent(user, "talking", false, true));
    }
}
