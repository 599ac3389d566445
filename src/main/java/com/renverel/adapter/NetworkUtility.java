/*
 * Sends fire-and-forget HTTP GET requests from background threads, and only when Controller
 * reports a web-started run. ping resolves a base location once, then a new thread runs _ping,
 * which builds base/type[/subType][/url] and opens a connection. bookmarkContent fills
 * placeholders in a resource-bundle template, and _bookmark reads the whole response. Each request
 * carries USER_AGENT, which is built at class load from JVM properties, the time-zone offset and
 * Controller properties. Connection failures are printed to standard error, not thrown.
 */
package com.renverel.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class NetworkUtility{

  /**
   * String values that _ping puts, after trimming, as the first path segment after the ping
   * location.
   */
  public static final String OPEN_TYPE = "open";
  public static final String STOP_TYPE = "stop";
  public static final String EXTERNAL_LINK_TYPE = "externalLink";
  public static final String INTERNAL_LINK_TYPE = "internalLink";
  public static final String CATALOG_TYPE = "catalog";
  public static final String BUY_TYPE = "buy";
  public static final String AUTO_BUY_TYPE = "buy/auto";
  
  /**
   * Values for the optional second path segment.
   */
  public static final String MORE_INFO_SUBTYPE = "moreInfo";
  public static final String SIDEBAR_DESCRIPTION_SUBTYPE = "sidebarDescription";
  public static final String DEMO_OVER_SUBTYPE = "demoOver";
  public static final String SKIN_SUBTYPE = "skin";
  public static final String CATALOG_SUBTYPE = "catalog";
  public static final String INTERNAL_REFERENCE_SUBTYPE = "internalPageLink";
  
  /**
   * Set on the first ping call and kept for all later calls and threads.
   */
  private static String pingLocation;
  
  /**
   * The raw offset is turned into hours as a float: -18000000 ms gives "GMT-5.0", and 19800000 ms
   * gives "GMT+5.5". The Controller properties must hold both keys, with uniqueIdentifier as a
   * Long, when this class is loaded.
   */
  public static String USER_AGENT = "Java/" + System.getProperty("java.version") + "/" +
    System.getProperty("user.language") + "_" +
    System.getProperty("user.country") + "/" + 
    "GMT" + ((TimeZone.getDefault().getRawOffset() / 3600000f) < 0 ? '-' : '+' ) + Math.abs((TimeZone.getDefault().getRawOffset() / 3600000f)) + "/" +
    System.getProperty("os.arch") + "/" + 
    System.getProperty("os.name") + "/" +
    System.getProperty("os.version") + "/" + 
    "mpowerplayer" + "/" +
    ((Controller.getPowerPlayerProperties().get("implementationVersion")) + "/" +
    Long.toHexString(((Long)(Controller.getPowerPlayerProperties().get("uniqueIdentifier"))).longValue()));
    
  
  /**
   * Returns at once unless web started; lookup order is the system property, then the bundle
   * entry, then a fixed default.
   */
  public static void ping(final String type, final String subType, final String url){
    if (!Controller.isWebStarted()) return;
    if (pingLocation == null){
      pingLocation = System.getProperty("mpp.webstart.url");
      if (pingLocation == null){
        pingLocation = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault()).getString("webstartURL");
        if (pingLocation == null){
          pingLocation = "http://webstart.vendor.example";
        }
      }
    }
    new Thread(new Runnable(){
      public void run (){
        _ping(type, subType, url);
      }
    }).start();
  }
  
  public static void _ping(String type, String subType, String url){
    if (url != null){
	    url = url.trim();
	    // strip the scheme and leading slashes
	    int index = url.indexOf(':');
	    if (index >= 0){
	      url = url.substring(index + 1);
	    }
	    while (true){
	      if (url.length() > 0 && url.charAt(0) == '/'){
	        url = url.substring(1);
	        continue;
	      }
	      break;
	    }
    }
    
    try{
      // Each whitespace character becomes %20, so "demo over" is sent as "demo%20over"; url is
      // appended unencoded.
      if (type != null) type = type.trim().replaceAll("\\s", "%20");
      if (subType != null) subType = subType.trim().replaceAll("\\s", "%20");
    }catch(Exception exception){
      exception.printStackTrace();
    }
    // With type "open" and no subtype, this gives pingLocation + "/open/host.example/app.jad".
    String pingUrl = pingLocation + "/" + type;
    if (subType != null){
      pingUrl = pingUrl + "/" + subType;
    }
    if (url != null){
      pingUrl = pingUrl + "/" + url;
    }
    try{
      URLConnection connection = new URL(pingUrl).openConnection();
      connection.addRequestProperty("User-Agent", USER_AGENT);
      
      // A catalog source takes precedence over a non-empty midlet URL; otherwise no Referer is
      // sent.
      if ("catalog".equals(System.getProperty("mpp.midlet.source"))){
        connection.addRequestProperty("Referer", "http://catalog.vendor.example");
      }else if (System.getProperty("mpp.midlet.url") != null && !System.getProperty("mpp.midlet.url").equals("")){
        connection.addRequestProperty("Referer", System.getProperty("mpp.midlet.url"));
      }
      // Asking for the content type makes the connection send the request; the body is never read.
      connection.getContentType();
    }catch(MalformedURLException exception){
      System.err.println("Error: Could not connect to " + pingLocation + ", exception: " + exception.getMessage());
    }catch(IOException ioException){
      System.err.println("Error: Could not connect to " + pingLocation + ", exception: " + ioException.getMessage());
    }
  
  }
  
  /**
   * Returns at once unless web started; placeholders CLIENT_ID, MIDLET_NAME and MPP_DOWNLOAD_URL
   * are each replaced once.
   */
  public static void bookmarkContent(Properties properties, String downloadUrl){
    if (!Controller.isWebStarted()) return;
    String midletName = properties.getProperty("MIDlet-Name");
    try{
      // If encoding fails, the raw name or URL is used.
      midletName = URLEncoder.encode(midletName, "UTF-8");
      downloadUrl = URLEncoder.encode(downloadUrl, "UTF-8");
    }catch(Exception exception){
      System.err.println("Error: Failed to url encode information for bookmarking content: " + exception.getMessage());
    }
    final String finalURL = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault()).getString("bookmarkContentURL")
      .replaceFirst("CLIENT_ID", Controller.getUserUniqueID())
      .replaceFirst("MIDLET_NAME", midletName)
      .replaceFirst("MPP_DOWNLOAD_URL", downloadUrl);
    new Thread(new Runnable(){
      public void run (){
        _bookmark(finalURL);
      }
    }).start();
  }
  
  /**
   * Reads the full response in 1024-byte chunks until end of stream, then closes it.
   */
  private static void _bookmark(String url){
    try{
      URLConnection connection = new URL(url).openConnection();
      connection.addRequestProperty("User-Agent", USER_AGENT);
      connection.connect();
      connection.getContentType();
      InputStream is = connection.getInputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] b = new byte[1024];
      int bytesRead;
      while ((bytesRead = is.read(b, 0, 1024)) != -1) baos.write(b, 0, bytesRead);
      baos.flush();
      baos.close();
      is.close();
      new String(baos.toByteArray());
    }catch(MalformedURLException exception){
      System.err.println("Error: Could not connect to " + url + ", exception: " + exception.getMessage());
    }catch(IOException ioException){
      System.err.println("Error: Could not connect to " + url + ", exception: " + ioException.getMessage());
    }
  }
  
}
