/*
 * Echoes a task's msg payload back to the Zoho side as a "zoho.notify" event tagged "testopr",
 * with no retry flag or attachments.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.logging.Logger;

public class NotifyTeleInterface extends DefaultZTITask {

  private static Logger logger = Logger.getLogger(NotifyTeleInterface.class.getName());

  /**
   * This handler has no try/catch like the other tele tasks, so an exception from delegate reaches
   * the caller. The same msg object is forwarded as it is.
   */
  @Override public void handle(WmsEvent event) {
    System.out.println(" JR -> NotifyTeleInterface recd-" + event);
    Object msg = event.getData("msg");
    System.out.println(" data received in NotifyTeleInterface " + msg);
    WmsEvent evt = new WmsEvent();
    evt.setOpr("zoho.notify");
    evt.putData("msg", msg);
    evt.putData("ztiopr", "testopr");
    TaskManager.delegate(evt);
  }
}
