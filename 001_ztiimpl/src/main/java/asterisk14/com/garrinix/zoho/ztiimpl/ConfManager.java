/*
 * Loads the Asterisk manager connection settings from a properties file under a given home
 * directory into static fields, and the getters hand these values out. initialize must run first;
 * before that, each getter returns null.
 */
package asterisk14.com.garrinix.zoho.ztiimpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ConfManager 
{
    private static String serverConfFile="";
    private static String servername = null;
    private static String username = null;
    private static String passwd = null;
    private static String outgoingcallcontext = null;
    
    public static boolean initialize(String confpath)
    {
        // With confpath "/opt/zti" on a system whose separator is "/", this builds
        // "/opt/zti/conf/asterisk14.properties".
        serverConfFile = confpath+File.separator+"conf"+File.separator+"asterisk14.properties";
        try
        {
            // If the file can't be read, getProperties returns null and the next line throws, so
            // the catch turns that into false. A key missing from the file only leaves its field
            // null, and the method still returns true.
            Properties serverConf = getProperties(serverConfFile);
            servername = serverConf.getProperty("asterisk.server");
            username = serverConf.getProperty("asterisk.manager.username");
            passwd = serverConf.getProperty("asterisk.manager.password");
            outgoingcallcontext = serverConf.getProperty("outgoingcallcontext");
            return true;
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return false;
    }
    
    public static Properties getProperties(String propsFile)
    {
        // try-with-resources closes the stream whether loading succeeds or throws; on any failure
        // the caller gets null rather than an exception.
        try (FileInputStream in = new FileInputStream(propsFile))
        {
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch(Exception exp)
        {
            System.out.println("Unable to load conf file " + propsFile);
            exp.printStackTrace();
        }
        return null;
    }
    
    public static String getServerName()
    {
        return servername;
    }
    
    public static String getManagerUserName()
    {
        return username;
    }
    
    public static String getManagerPasswd()
    {
        return passwd;
    }
    
    public static String getOutGoingCallContext()
    {
        return outgoingcallcontext;
    }

}
