/*
 * Handles a make-call task by reading the "fromnumber" and "tonumber" values from msg and passing
 * them, with any attachments, to the adapter for the event's protocol.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.logging.Logger;

public class MakeCall extends DefaultZTITask {

  private static Logger logger = Logger.getLogger(MakeCall.class.getName());

  @Override
  public void handle(WmsEvent event) {
    try {
      System.out.println(" JR -> MakeCall recd-" + event);
      String protocol = event.getDataAsString("protocol");
      Hashtable msg = (Hashtable) event.getData("msg");
      Hashtable attachments = (Hashtable) event.getData("attachments");
      String fromNumber = (String) msg.get("fromnumber");
      String toNumber = (String) msg.get("tonumber");
      TeleAdapterEngine.getAdapter(protocol).makeCall(fromNumber, toNumber, attachments);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
