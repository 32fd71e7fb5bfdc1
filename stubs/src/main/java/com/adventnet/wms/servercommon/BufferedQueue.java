package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replacement for the WMS client library's disk-backed FIFO. Each item is serialized into its own
 * file in the folder, named by the prefix and a sequence number one past the newest file there, so
 * items left by an earlier run are kept and taken first. The size hint that the library takes
 * isn't needed here.
 */
public class BufferedQueue {
    private static Logger logger = Logger.getLogger(BufferedQueue.class.getName());
    private File folder;
    private String prefix;

    public BufferedQueue(String folder, String prefix, int size) {
        this.folder = new File(folder);
        this.prefix = prefix;
        this.folder.mkdirs();
    }

    private String[] files() {
        String[] names = folder.list((dir, name) -> name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d{19}"));
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    public synchronized void add(Object obj) {
        String[] names = files();
        long next = names.length == 0 ? 0 : Long.parseLong(names[names.length - 1].substring(prefix.length())) + 1;
        File file = new File(folder, prefix + String.format("%019d", next));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(obj);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Unable to keep " + obj + " in " + file, exp);
        }
    }

    /**
     * Takes the oldest item off the queue, or returns null when it is empty.
     */
    public synchronized Object get() {
        String[] names = files();
        if (names.length == 0) {
            return null;
        }
        File file = new File(folder, names[0]);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Unable to read " + file, exp);
            return null;
        } finally {
            file.delete();
        }
    }

    public synchronized int size() {
        return files().length;
    }

    public synchronized boolean isEmpty() {
        return size() == 0;
    }

    public synchronized void close() {
    }
}
