package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replacement for the WMS client library's task engine. The map from opr to task class is
 * conf/taskengine.properties under the home that the system property server.home names. A task
 * class has a public no-argument constructor and a public handle(WmsEvent); delegate runs it on
 * the engine's own thread, one event after another in the order delegated.
 */
public class TaskManager {
    private static Logger logger = Logger.getLogger(TaskManager.class.getName());
    private static Properties tasks = null;
    private static ExecutorService worker = Executors.newSingleThreadExecutor();

    public static boolean initialize() {
        String file = System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "taskengine.properties";
        try (FileInputStream in = new FileInputStream(file)) {
            Properties map = new Properties();
            map.load(in);
            tasks = map;
            return true;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Unable to load the task map " + file, exp);
            return false;
        }
    }

    public static void delegate(WmsEvent event) {
        String className = tasks == null ? null : tasks.getProperty(event.getOpr());
        if (className == null) {
            logger.log(Level.WARNING, "No task for opr " + event.getOpr() + ", dropped " + event);
            return;
        }
        worker.execute(() -> {
            try {
                Object task = Class.forName(className).getConstructor().newInstance();
                task.getClass().getMethod("handle", WmsEvent.class).invoke(task, event);
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Task " + className + " failed for " + event, exp);
            }
        });
    }
}
