/*
 * Handles a transfer task by reading the "transferfrom" and "transferto" values from msg and
 * passing them, with any attachments, to the adapter for the event's protocol.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.logging.Logger;

public class TransferCall extends DefaultZTITask {

  private static Logger logger = Logger.getLogger(TransferCall.class.getName());

  /**
   * Casting or lookup errors and adapter exceptions are printed and swallowed, so the task always
   * returns normally; transferCall's result is ignored.
   */
  @Override public void handle(WmsEvent event) {
    try {
      System.out.println(" JR -> TransferCall recd-" + event);
      String protocol = event.getDataAsString("protocol");
      Hashtable msg = (Hashtable) event.getData("msg");
      Hashtable attachments = (Hashtable) event.getData("attachments");
      String fromNumber = (String)msg.get("transferfrom");
      String toNumber = (String)msg.get("transferto");
      TeleAdapterEngine.getAdapter(protocol).transferCall(fromNumber, toNumber, attachments);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
