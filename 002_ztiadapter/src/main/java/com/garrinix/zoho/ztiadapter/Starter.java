/*
 * Command-line entry point that takes the config path and starts the adapter.
 */
package com.garrinix.zoho.ztiadapter;

import java.io.File;

public class Starter {

    public Starter() {
        super();
    }

    public static void main(String[] args) {
        String conf = null;
        try {
            // With no argument, args[0] throws and the default ../conf/zti.properties, relative to
            // the working directory, is used.
            conf = args[0];
        } catch (Exception exp) {
            conf = ".." + File.separator + "conf" + File.separator + "zti.properties";
        }
        System.out.println("Reading conf from --->" + conf);
        ZTIAdapter.initialize(conf);
    }

}
