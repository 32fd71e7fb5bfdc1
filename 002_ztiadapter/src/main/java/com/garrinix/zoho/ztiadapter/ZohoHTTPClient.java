package com.garrinix.zoho.ztiadapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;

/**
 * Plain GET client for the CRM and WMS servers. Goes through the proxy of zti.properties when
 * proxy=true. A failed connection or an error status throws; a read that outlasts the timeout
 * throws java.net.SocketTimeoutException.
 */
public class ZohoHTTPClient {
    // longer than the WMS server holds a long poll
    private static final int READ_TIMEOUT = 60000;
    private static final int CONNECT_TIMEOUT = 15000;

    /**
     * Every caller discards cookies, and this client never keeps any: no CookieHandler is set.
     */
    public void setDiscardCookies(boolean discard) {
    }

    public byte[] get(String url) throws Exception {
        Proxy proxy = Proxy.NO_PROXY;
        if (ConfManager.isProxyEnabled()) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ConfManager.getProxyHost(), Integer.parseInt(ConfManager.getProxyPort())));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
        if (ConfManager.isProxyEnabled() && ConfManager.getProxyUserName() != null) {
            String credentials = ConfManager.getProxyUserName() + ":" + (ConfManager.getProxyPasswd() == null ? "" : ConfManager.getProxyPasswd());
            con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        } finally {
            con.disconnect();
        }
    }
}
