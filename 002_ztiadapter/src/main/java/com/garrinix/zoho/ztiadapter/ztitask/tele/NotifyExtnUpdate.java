/*
 * Handles an extension update by giving only the event's attachments to the adapter for its
 * protocol; no msg table is read.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.logging.Logger;

public class NotifyExtnUpdate extends DefaultZTITask {

  private static Logger logger = Logger.getLogger(NotifyExtnUpdate.class.getName());

  /**
   * Exceptions from the lookup or the adapter are printed and swallowed, and the adapter's boolean
   * result is ignored.
   */
  @Override public void handle(WmsEvent event) {
    try {
      System.out.println(" JR -> NotifyExtnUpdate recd-" + event);
      String protocol = event.getDataAsString("protocol");
      Hashtable attachments = (Hashtable) event.getData("attachments");
      TeleAdapterEngine.getAdapter(protocol).handleExtnUpdate(attachments);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
