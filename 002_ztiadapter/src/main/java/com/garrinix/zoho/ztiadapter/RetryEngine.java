/*
 * Re-sends events whose dispatch failed, using a queue drained by one background thread. add
 * stamps each event with the time it first failed. On each pass the processor takes a snapshot of
 * the queue size, sends each item, drops items older than the configured threshold and re-queues
 * those that fail again. Producers and the processor meet on the rlock monitor: the processor
 * waits on it, and add or startNow notify it. initialize must run before add, because add reads
 * the thread's state.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.BufferedQueue;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.logging.Logger;

public class RetryEngine {

    private static final Logger logger = Logger.getLogger(RetryEngine.class.getName());
    private static RetryQueue retryque;
    private static Thread retrythread;
    /**
     * Used only for wait and notify; queue access itself is guarded by the RetryQueue instance.
     */
    private static Object rlock = new Object();

    public static boolean initialize() {
        retryque = new RetryQueue();
        retrythread = new RetryQueueProcessor(retryque);
        retrythread.start();
        logger.info("RSRetryEngine started sucessfully");
        return true;
    }

    public static void startNow() {
        logger.fine("Notifying retryengine on notification");
        synchronized (rlock) {
            rlock.notify();
        }
    }

    /**
     * The wrapper keeps the first failure time, and addAgain re-queues that same wrapper, so an
     * event's age counts from when it first failed, not from its last attempt.
     */
    public static void add(Hashtable event) {
        Hashtable retryevt = new Hashtable();
        retryevt.put("retrytime", "" + System.currentTimeMillis());
        retryevt.put("data", event);
        retryque.add(retryevt);
    }

    private static void addAgain(Hashtable retryevt) {
        retryque.add(retryevt);
    }

    public static void close() {
        retryque.close();
        logger.fine(" RSRetryEngine closed Successfully ..");
    }

    /**
     * Success means the GET finished without an exception; the response body is not checked.
     */
    private static boolean dispatch(Hashtable event) {
        try {
            ZohoHTTPClient cli = new ZohoHTTPClient();
            cli.setDiscardCookies(true);
            cli.get(ConfManager.getCrmServer() + "/wms/ztilistener.do?event=" + HttpDataWraper.getString(event) +
                "&authtoken=" + URLEncoder.encode(AuthUtil.getTicket()) + "&scope=" + ConfManager.getScope());
            return true;
        } catch (Exception exp) {
            logger.info("Unable to dispatch event " + event);
            exp.printStackTrace();
        }
        return false;
    }

    static class RetryQueue {

        private BufferedQueue bq = new BufferedQueue(ConfManager.getAdapterHome() + File.separator + "retry_temp", "rty", 100);

        public void add(Object obj) {
            synchronized (this) {
                bq.add(obj);
            }
            logger.fine("Message added in the retry que " + obj);
            // checked under rlock, so the processor is either in its wait or yet to see the item
            synchronized (rlock) {
                // Only a processor in the untimed wait() is WAITING; during wait(10000) it is
                // TIMED_WAITING, so a new item does not cut that pause short.
                if (retrythread.getState() == Thread.State.WAITING) {
                    logger.info("Thread under indefnite sleep notifying");
                    rlock.notify();
                }
            }
        }

        public synchronized Object remove() {
            return bq.get();
        }

        public synchronized int size() {
            return bq.size();
        }

        public synchronized boolean isEmpty() {
            return bq.isEmpty();
        }

        public void close() {
            bq.close();
        }

    }

    static class RetryQueueProcessor extends Thread {

        private RetryQueue queue;

        public RetryQueueProcessor(RetryQueue que) {
            super("ZohoRetryEngineProcessor");
            this.queue = que;
        }

        public void run() {
            while (true) {
                try {
                    // The snapshot makes each pass end: with 3 items of which 1 fails, the failed
                    // item goes back on the tail and the loop stops after 3 removals instead of
                    // retrying it at once.
                    int snapsize = queue.size();
                    logger.info("retyr running for snap size " + snapsize);
                    for (int i = 0; i < snapsize; i++) {
                        Hashtable rtyevent = (Hashtable) retryque.remove();
                        long rtytime = Long.parseLong("" + rtyevent.get("retrytime"));
                        Hashtable data = (Hashtable) rtyevent.get("data");
                        // Example: with a threshold of 43200000 (12 h), an event that first failed
                        // 13 h ago has an age of 46800000, which is over the limit, so it is
                        // logged and dropped.
                        if (System.currentTimeMillis() - rtytime > ConfManager.getRetrythreshold()) {
                            logger.severe("event dropped retry failed after retrythreshold :" + data);
                            continue;
                        }
                        boolean status = dispatch(data);
                        if (!status) {
                            addAgain(rtyevent);
                        }
                    }
                    synchronized (rlock) {
                        // If the queue is empty, the thread sleeps until add or startNow notifies
                        // it. If it is not empty, including right after such a wake-up, the thread
                        // pauses up to 10 s before the next pass, so failing events are retried
                        // about every 10 s unless startNow wakes it sooner.
                        if (queue.isEmpty()) {
                            try {
                                rlock.wait();
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                        if (!queue.isEmpty()) {
                            try {
                                rlock.wait(10000);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    }
                } catch (Exception exp) {
                    // Caught inside the loop so that one failing pass does not end the thread.
                    exp.printStackTrace();
                }
            }
        }
    }

}
