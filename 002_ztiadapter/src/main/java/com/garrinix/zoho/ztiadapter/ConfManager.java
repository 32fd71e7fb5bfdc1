/*
 * Holds the adapter's configuration in static fields that every other class reads through the
 * getters. The static block fixes file paths under the adapter home. initialize then loads the
 * main and license property files and derives from them the server URLs, proxy settings, retry
 * age, token and scope. Until initialize has run, the getters return null or the field defaults,
 * so it must be called first.
 */
package com.garrinix.zoho.ztiadapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

public class ConfManager {
    private static String adapterhome = null;
    private static Properties licenseConf = null;
    private static String serverConfFile;
    private static String teleConfFile;
    private static String licenseConfFile;
    private static String wmsserver = null;
    private static boolean ssl = true;
    private static String iamserver = null;
    private static String crmserver = null;
    private static boolean useproxy = false;
    private static String proxyusername = null;
    private static String proxypasswd = null;
    private static String proxyhost = null;
    private static String proxyport = null;
    private static String authtoken = null;
    private static String scope = "ZTI";
    /**
     * Milliseconds; 43200000 is 12 hours, the oldest age RetryEngine lets a queued event reach
     * before dropping it.
     */
    private static int retryexpiry = 43200000;

    static {
        // Falls back to "." so every conf path resolves against the working directory, e.g.
        // ./conf/zti.properties.
        adapterhome = System.getProperty("adapter.home");
        if (adapterhome == null) {
            adapterhome = ".";
        }
        // server.home is set to the same directory for code that reads that property.
        System.setProperty("server.home", adapterhome);
        serverConfFile = adapterhome + File.separator + "conf" + File.separator + "zti.properties";
        teleConfFile = adapterhome + File.separator + "conf" + File.separator + "teleadapter.properties";
        licenseConfFile = adapterhome + File.separator + "conf" + File.separator + "license.properties";
    }

    public static boolean initialize(String confpath) {
        // Only the main file path is replaced; the license and tele adapter paths stay under the
        // adapter home.
        serverConfFile = confpath;
        try {
            Properties conf = getProperties(serverConfFile);
            // A null conf is only reported here; the first getProperty call below then throws and
            // the catch returns false.
            if (conf == null) {
                System.out.println("Unable to load properties file. Check the file zti.properties under conf folder");
            }
            // The license file is optional: when it cannot be loaded, licenseConf stays null and
            // no attachments are sent with the license check.
            licenseConf = getProperties(licenseConfFile);
            if (licenseConf != null) {
                System.out.println("License configuration files loaded...");
            }
            // Only the exact text "false" turns SSL off; "FALSE" or a missing key keep https.
            ssl = !conf.getProperty("ssl", "true").equals("false");
            wmsserver = (ssl ? "https://" : "http://") + conf.getProperty("wms").toString();
            crmserver = (ssl ? "https://" : "http://") + conf.getProperty("CR").toString();
            iamserver = (ssl ? "https://" : "http://") + conf.getProperty("iam").toString();
            useproxy = conf.getProperty("proxy", "false").equals("true");
            proxyusername = conf.getProperty("proxy.user");
            proxypasswd = conf.getProperty("proxy.passwd");
            proxyport = conf.getProperty("proxy.port");
            proxyhost = conf.getProperty("proxy.host");
            // A non-numeric value throws NumberFormatException and returns false, though the
            // fields above have already been set by then.
            retryexpiry = Integer.parseInt(conf.getProperty("retryexpiry", retryexpiry + ""));
            authtoken = conf.getProperty("authtoken");
            scope = conf.getProperty("scope", scope);
            return true;

        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null on any failure, such as a missing file or bad content, and discards the
     * exception; try-with-resources closes the stream either way.
     */
    public static Properties getProperties(String propsFile) {
        try (FileInputStream in = new FileInputStream(propsFile)) {
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (Exception exp) {
        }
        return null;
    }

    public static String getTeleAdapterConfFilePath() {
        return teleConfFile;
    }

    public static String getAdapterHome() {
        return adapterhome;
    }

    public static String getWmsServer() {
        return wmsserver;
    }

    public static String getIamServer() {
        return iamserver;
    }

    public static String getCrmServer() {
        return crmserver;
    }

    public static boolean isProxyEnabled() {
        return useproxy;
    }

    public static String getProxyUserName() {
        return proxyusername;
    }

    public static String getProxyPasswd() {
        return proxypasswd;
    }

    public static String getProxyHost() {
        return proxyhost;
    }

    public static String getProxyPort() {
        return proxyport;
    }

    public static boolean isSSLEnabled() {
        return ssl;
    }

    public static int getRetrythreshold() {
        return retryexpiry;
    }

    public static String getAuthToken() {
        return authtoken;
    }

    public static String getScope() {
        return scope;
    }

    /**
     * Properties extends Hashtable, so the loaded license properties are returned as they are, or
     * null when the file was not loaded.
     */
    public static Hashtable getLicenseConfigurations() {
        return licenseConf;
    }


}
