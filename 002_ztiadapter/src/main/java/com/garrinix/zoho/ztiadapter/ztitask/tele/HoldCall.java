/*
 * Handles a hold task by looking up the adapter for the event's protocol and passing it the "extn"
 * value from the msg table, plus any attachments.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.logging.Logger;

public class HoldCall extends DefaultZTITask {

  private static Logger logger = Logger.getLogger(HoldCall.class.getName());

  /**
   * Any failure, such as a missing or wrongly typed msg entry, is printed and swallowed. The
   * adapter's boolean result is discarded.
   */
  @Override public void handle(WmsEvent event) {
    try {
      System.out.println(" JR -> HoldCall recd-" + event);
      String protocol = event.getDataAsString("protocol");
      Hashtable msg = (Hashtable) event.getData("msg");
      Hashtable attachments = (Hashtable) event.getData("attachments");
      String extn = (String) msg.get("extn");
      TeleAdapterEngine.getAdapter(protocol).holdCall(extn, attachments);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
