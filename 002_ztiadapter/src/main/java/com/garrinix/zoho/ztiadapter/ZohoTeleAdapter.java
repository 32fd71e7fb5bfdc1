/*
 * Connects a telephony protocol and the Zoho side in both directions. The instance methods receive
 * call commands: make, end, transfer, hold and extension update. The shared static ZOHO helper
 * turns telephony events into "zoho.notify" WmsEvents and hands them to TaskManager.delegate. The
 * base command methods only return true, so real behaviour comes from overriding them. The
 * two-argument constructor starts a monitor thread that repeatedly calls isLive() and stores the
 * result as the serviceable flag, which isServiceable() then reports.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;

import java.io.File;
import java.util.Hashtable;

public class ZohoTeleAdapter {

	/**
	 * Shared, stateless notifier reached statically, so code that reports call events needs no
	 * adapter instance.
	 */
	public static final Zoho ZOHO = new Zoho();
	/**
	 * Milliseconds the monitor sleeps between liveness checks, passed straight to Thread.sleep.
	 */
	private int checkInterval;
	/**
	 * Last liveness result written by the monitor thread; false until the first check completes.
	 */
	private boolean active;
	private String protocol;
	/**
	 * Built during field initialisation, before either constructor body runs, so getProtocol() is
	 * still null and the thread is first named "null-HealthCheckMonitor" until the two-argument
	 * constructor renames it.
	 */
	private HealthCheckMonitor hcmonitor = new HealthCheckMonitor();

	/**
	 * Leaves protocol and interval unset and never starts the monitor, so isServiceable() stays
	 * false unless setServiceable is called.
	 */
	public ZohoTeleAdapter()
	{

	}

	/**
	 * A null interval throws NullPointerException on unboxing before the monitor starts. The
	 * thread is renamed and started only after both fields are set, so its first sleep uses the
	 * given interval.
	 */
	public ZohoTeleAdapter(String protocol, Integer interval) {
		this.protocol = protocol;
		this.checkInterval = interval;
		hcmonitor.setName(protocol + "-HealthCheckMonitor");
		hcmonitor.start();
	}

	public String getProtocol() {
		return this.protocol;
	}

	/**
	 * Example: protocol "sip" gives <adapter home>/teleadapters/sip, joined with the platform
	 * separator.
	 */
	protected String getHome() {
		return ConfManager.getAdapterHome() + File.separator + "teleadapters" + File.separator + protocol;
	}

	private int getHealthCheckInterval() {
		return this.checkInterval;
	}

	public boolean init() {
		return true;
	}

	public boolean isServiceable() {
		return this.active;
	}

	protected void setServiceable(boolean active) {
		this.active = active;
	}

	/**
	 * The default probe always reports live, so with the base class the adapter becomes
	 * serviceable after the first interval.
	 */
	protected boolean isLive() {
		return true;
	}

	public boolean restart() {
		return true;
	}

	/**
	 * Command entry point called by the MakeCall task; the base version ignores its arguments and
	 * returns true, as do the other command methods below.
	 */
	public boolean makeCall(String fromNumber, String toNumber, Hashtable attachments) {
		return true;
	}

	public boolean endCall(String extn, Hashtable attachments) {
		return true;
	}

	public boolean transferCall(String transferFrom, String transferTo, Hashtable attachments) {
		return true;
	}

	public boolean holdCall(String extn, Hashtable attachments) {
		return true;
	}

	public boolean handleExtnUpdate(Hashtable attachments) {
		return true;
	}

	class HealthCheckMonitor extends Thread {
		public HealthCheckMonitor() {
			super(getProtocol() + "-HealthCheckMonitor");
		}

		/**
		 * Sleep, then refresh the flag. Any exception, including an interruption or a failing
		 * isLive(), is printed and the loop continues, so the thread never ends on its own.
		 */
		public void run() {
			while (true) {
				try {
					sleep(getHealthCheckInterval());
					setServiceable(isLive());
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}
	}

	public static class Zoho {
		public boolean callReceived(String fromNumber, String toNumber) {
			return callReceived(fromNumber, toNumber, null, false);
		}

		public boolean callReceived(String fromNumber, String toNumber, boolean retry) {
			return callReceived(fromNumber, toNumber, null, retry);
		}

		public boolean callReceived(String fromNumber, String toNumber, Hashtable attachments) {
			return callReceived(fromNumber, toNumber, attachments, false);
		}

		/**
		 * Full form behind the three shorter overloads, which pass null attachments and/or retry
		 * false. Hashtable rejects null values, so a null number throws NullPointerException
		 * before anything is delegated. Retry is sent as the string "true" or "false", and
		 * attachments are added only when present.
		 */
		public boolean callReceived(String fromNumber, String toNumber, Hashtable attachments, boolean retry) {
			Hashtable ht = new Hashtable();
			ht.put("fromnumber", fromNumber);
			ht.put("tonumber", toNumber);
			WmsEvent event = new WmsEvent();
			event.setOpr("zoho.notify");
			event.putData("ztiopr", "newcall");
			event.putData("msg", ht);
			event.putData("retry", "" + retry);
			if (attachments != null) {
				event.putData("attachments", attachments);
			}
			TaskManager.delegate(event);
			return true;
		}

		public boolean callEnded(String oprNumber, String otherNumber) {
			return callEnded(oprNumber, otherNumber, null, false);
		}

		public boolean callEnded(String oprNumber, String otherNumber, boolean retry) {
			return callEnded(oprNumber, otherNumber, null, retry);
		}

		public boolean callEnded(String oprNumber, String otherNumber, Hashtable attachments) {
			return callEnded(oprNumber, otherNumber, attachments, false);
		}

		public boolean callEnded(String oprNumber, String otherNumber, Hashtable attachments, boolean retry) {
			Hashtable ht = new Hashtable();
			ht.put("oprnumber", oprNumber);
			// The operator number is stored twice, under "oprnumber" and under "extn", the key
			// that EndCall and HoldCall read from msg.
			ht.put("extn", oprNumber);
			ht.put("othernumber", otherNumber);
			WmsEvent event = new WmsEvent();
			event.setOpr("zoho.notify");
			event.putData("ztiopr", "callended");
			event.putData("msg", ht);
			event.putData("retry", "" + retry);
			if (attachments != null) {
				event.putData("attachments", attachments);
			}
			TaskManager.delegate(event);
			return true;
		}

		public boolean callConnected(String fromNumber, String toNumber) {
			return callConnected(fromNumber, toNumber, null, false);
		}

		public boolean callConnected(String fromNumber, String toNumber, boolean retry) {
			return callConnected(fromNumber, toNumber, null, retry);
		}

		public boolean callConnected(String fromNumber, String toNumber, Hashtable attachments) {
			return callConnected(fromNumber, toNumber, attachments, false);
		}

		public boolean callConnected(String fromNumber, String toNumber, Hashtable attachments, boolean retry) {
			Hashtable ht = new Hashtable();
			ht.put("fromnumber", fromNumber);
			ht.put("tonumber", toNumber);
			WmsEvent event = new WmsEvent();
			event.setOpr("zoho.notify");
			event.putData("ztiopr", "callconnected");
			event.putData("msg", ht);
			event.putData("retry", "" + retry);
			if (attachments != null) {
				event.putData("attachments", attachments);
			}
			TaskManager.delegate(event);
			return true;
		}

		public boolean callInitiated(String fromNumber, String toNumber) {
			return callInitiated(fromNumber, toNumber, null, false);
		}

		public boolean callInitiated(String fromNumber, String toNumber, boolean retry) {
			return callInitiated(fromNumber, toNumber, null, retry);
		}

		public boolean callInitiated(String fromNumber, String toNumber, Hashtable attachments) {
			return callInitiated(fromNumber, toNumber, attachments, false);
		}

		public boolean callInitiated(String fromNumber, String toNumber, Hashtable attachments, boolean retry) {
			Hashtable ht = new Hashtable();
			ht.put("fromnumber", fromNumber);
			ht.put("tonumber", toNumber);
			WmsEvent event = new WmsEvent();
			event.setOpr("zoho.notify");
			// callReceived tags its event "newcall", while an initiated call is tagged
			// "handlenewcall"; the message layout is otherwise the same.
			event.putData("ztiopr", "handlenewcall");
			event.putData("msg", ht);
			event.putData("retry", "" + retry);
			if (attachments != null) {
				event.putData("attachments", attachments);
			}
			TaskManager.delegate(event);
			return true;
		}

		/**
		 * Pass-throughs to ZTIAdapter's static user and extension lookups.
		 */
		public String getUserforExtension(String extn) {
			return ZTIAdapter.getUserforExtension(extn);
		}

		public Hashtable getUserExtensions() {
			return ZTIAdapter.getUserExtensions();
		}
	}
}
