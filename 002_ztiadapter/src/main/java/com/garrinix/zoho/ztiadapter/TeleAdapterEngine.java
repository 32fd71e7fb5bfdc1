/*
 * Builds one adapter per protocol from the tele adapter properties file and keeps them in a map
 * keyed by protocol, which getAdapter reads. Each entry is loaded by reflection, initialized, and
 * registered only if init returns true. A failing entry is reported and skipped, and initialize
 * returns true regardless.
 */
package com.garrinix.zoho.ztiadapter;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class TeleAdapterEngine {
    private static HashMap<String, ZohoTeleAdapter> protocolMap = new HashMap<String, ZohoTeleAdapter>();

    public static boolean initialize() {
        Properties classMap = ConfManager.getProperties(ConfManager.getTeleAdapterConfFilePath());
        Enumeration e = classMap.propertyNames();
        while(e.hasMoreElements()){
            String protocol = (String)e.nextElement();
            String pvalue = (String)classMap.get(protocol);
            // Each value has the form className,interval: "Foo,30" gives class Foo and interval
            // 30. A malformed interval throws here, outside the try.
            int checkInterval = Integer.parseInt(pvalue.split(",")[1]);
            String className = pvalue.split(",")[0];
            try {
                Class adptclass = Class.forName(className);
                Constructor cons = adptclass.getConstructor(new Class[] { String.class,Integer.class});
                // checkInterval is boxed to Integer to match the (String, Integer) constructor
                // looked up above.
                Object argObj[] = {protocol, checkInterval};
                ZohoTeleAdapter padapter = (ZohoTeleAdapter)cons.newInstance(argObj);
                if(!padapter.init()){
                    throw new Exception("Unable to initialize");
                }
                protocolMap.put(protocol, padapter);
            }catch(Exception exp) {
                System.out.println("Unable to load protocol "+protocol);
            }
        }
        return true;
    }

    public static ZohoTeleAdapter getAdapter(String protocol) {
        return protocolMap.get(protocol);
    }
}
