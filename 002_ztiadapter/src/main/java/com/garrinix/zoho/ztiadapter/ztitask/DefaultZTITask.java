package com.garrinix.zoho.ztiadapter.ztitask;

import com.adventnet.wms.common.WmsEvent;

/**
 * Base of the tasks that the task engine runs for an opr of conf/taskengine.properties.
 */
public abstract class DefaultZTITask {

    public abstract void handle(WmsEvent event);
}
