/*
 * Runs Starter as a separate java process with the same classpath and adapter.home, against a
 * running CrmWmsServer, and checks the exit code and output of three start-ups. The normal conf is
 * expected to start the retry engine and then stop at the failed licence check. A conf with an
 * unknown authtoken is expected to fail at login, and a conf file that does not exist is expected
 * to fail at initialisation.
 */
package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.CrmWmsServer;

/**
 * Starter in a child JVM, as its users start it, against the CRM/WMS stand-in.
 */
class StartTest {
    static final String HOME = System.getProperty("adapter.home");

    static String start(String conf) throws Exception {
        // Standard error is merged into standard output so all messages are checked together;
        // reading the output fully before waitFor keeps a full pipe from blocking the child.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dadapter.home=" + HOME, Starter.class.getName(), conf).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The exit code goes in front so a single startsWith check covers it.
        return "exit " + p.exitValue() + "\n" + out;
    }

    @Test
    void logsInThenStopsAtTheLicenceCheckOrAtAFailedStep() throws Exception {
        Properties settings = new Properties();
        settings.load(new FileInputStream(HOME + "/stubs/standin.properties"));
        CrmWmsServer crm = new CrmWmsServer(settings);
        crm.start();
        try {
            String conf = HOME + "/conf/zti.properties";
            String out = start(conf);
            assertTrue(out.startsWith("exit 1\n") && out.contains("\nLicense check failed. Contact Zoho Support\n"), out);
            assertTrue(out.contains("RSRetryEngine started sucessfully"), out);

            Path badToken = Files.createTempFile("zti", ".properties");
            // The appended line sets authtoken to a value CrmWmsServer doesn't know.
            Files.writeString(badToken, Files.readString(Path.of(conf)) + "\nauthtoken=unknown\n");
            out = start(badToken.toString());
            assertTrue(out.startsWith("exit 1\n") && out.contains("\n Unable to login, quiting....\n"), out);

            out = start(HOME + File.separator + "no-such.properties");
            assertTrue(out.startsWith("exit 1\n") && out.contains("\nUnable to initialize ZTIAdapter quiting.....\n"), out);
        } finally {
            crm.stop();
        }
    }
}
