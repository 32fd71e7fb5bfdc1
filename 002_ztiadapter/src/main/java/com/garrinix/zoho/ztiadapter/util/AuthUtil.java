/*
 * Keeps the login state as static fields. login() copies the configured auth token into ticket,
 * then fetches the zuid from the CRM server's getzuid endpoint using that token and the configured
 * scope. Any exception along the way is logged and turns into a false return. The getters expose
 * this state to callers.
 */
package com.garrinix.zoho.ztiadapter.util;

import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.ZohoHTTPClient;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtil {

  private static Logger logger = Logger.getLogger(AuthUtil.class.getName());
  private static String ticket = null;
  private static String zuid = null;
  private static long lastlogintime = 0L;

  /**
   * Logs in again with the authtoken of the conf; throws when the zuid lookup fails.
   */
  public static void relogin() throws Exception
  {
    if (!login()) {
      throw new Exception("Relogin failed");
    }
  }

  /**
   * A null response leaves zuid and lastlogintime at their previous values, yet login() still
   * returns true; lastlogintime only advances when a zuid is actually fetched.
   */
  private static void setZUID() throws Exception
  {
    String zuidUrl = ConfManager.getCrmServer() + "/wms/getzuid.do?authtoken=" + ticket + "&scope=" +
            ConfManager.getScope();

    ZohoHTTPClient cli = new ZohoHTTPClient();
    cli.setDiscardCookies(true);
    byte[] response = cli.get(zuidUrl);
    if (response != null)
    {
      zuid = new String(response);
      lastlogintime = System.currentTimeMillis();
    }
  }

  public static String getZUID()
  {
    return zuid;
  }

  public static String getTicket()
  {
    return ticket;
  }

  public static long getLastLoginTime(){
    return lastlogintime;
  }
  public static boolean login()
  {
    try {
      ticket = ConfManager.getAuthToken();
      setZUID();
      return true;
    }
    catch (Exception e) {
      logger.log(Level.INFO,"Error while resolving Zoho Identifier");
      e.printStackTrace();
      return false;
    }
  }
}
