/*
 * Records timestamped entries for input and named events while tracking is on, and sends them to a
 * server when tracking stops. Key codes become names through three lookup tables chosen by the
 * code's range. stop copies the entries and sends them on a new thread, writing a gzip-compressed
 * text body. The server URL comes from the "PowerPlayer" resource bundle, and the URL path carries
 * the tracker ID, client ID and start time.
 */
package com.renverel.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

public class Tracker {

  private static final String VERSION = "1";
  public static final String MPP_TRACKER_ID = "MPP-Tracker-ID";

  public static final String DEMO_OVER_EVENT = "demoOver";
  public static final String GAME_EXIT_EVENT = "gameExit";
  public static final String CATALOG_EVENT = "catalog";
  public static final String PLAYER_EXIT_EVENT = "playerExit";
  public static final String NEW_GAME_STARTED_EVENT = "newGameStarted";
  public static final String MORE_INFO_EVENT = "moreInfo";
  public static final String BUY_EVENT = "buy";
  private static final String KEY_EVENT = "key";
  private static final String BUTTON_EVENT = "button";
  private static final String MOUSE_EVENT = "mouse";
  private static final String COMMAND_EVENT = "command";
  private static final String EXTERNAL_LINK_EVENT = "externalLink";

  private static String[] baseCodes;
  private static String[] numpadCodes;
  private static String[] negativeCodes;

  static {
    // Indexed directly by codes 0 to 20. A code in range without a name gives null, so
    // trackButton(3) records "null button".
    baseCodes = new String[21];
    baseCodes[1] = "up";
    baseCodes[6] = "down";
    baseCodes[2] = "left";
    baseCodes[5] = "right";
    baseCodes[10] = "enter";
    baseCodes[17] = "gameA";
    baseCodes[18] = "gameB";
    baseCodes[16] = "gameC";
    baseCodes[9] = "gameD";
    baseCodes[20] = "enter";

    // Indexed by code minus 35, so the 23 slots cover codes 35 to 57. For example, '#' (35) uses
    // slot 0 and '9' (57) uses slot 22.
    numpadCodes = new String[23];
    numpadCodes['#' - 35] = "numPound";
    numpadCodes['*' - 35] = "numStar";
    numpadCodes['0' - 35] = "num0";
    numpadCodes['1' - 35] = "num1";
    numpadCodes['2' - 35] = "num2";
    numpadCodes['3' - 35] = "num3";
    numpadCodes['4' - 35] = "num4";
    numpadCodes['5' - 35] = "num5";
    numpadCodes['6' - 35] = "num6";
    numpadCodes['7' - 35] = "num7";
    numpadCodes['8' - 35] = "num8";
    numpadCodes['9' - 35] = "num9";

    numpadCodes[37 - 35] = "left";
    numpadCodes[38 - 35] = "up";
    numpadCodes[39 - 35] = "right";
    numpadCodes[40 - 35] = "down";

    // Indexed by the negated code, so -1 gives "up". A code of -12 or lower goes out of bounds,
    // and getMidpKeyType returns "other".
    negativeCodes = new String[12];
    negativeCodes[1] = "up";
    negativeCodes[2] = "down";
    negativeCodes[3] = "left";
    negativeCodes[4] = "right";
    negativeCodes[5] = "middleSoftKey";
    negativeCodes[6] = "leftSoftKey";
    negativeCodes[7] = "rightSoftKey";
    negativeCodes[10] = "send";
    negativeCodes[11] = "end";
  }

  private static final int BASE_END = 20;
  private static final int NUMPAD_START = 35;
  private static final int NUMPAD_END = 57;

  /**
   * Shared instance. _sendEntries formats with a clone of it.
   */
  public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");


  private String trackerID;
  private String midletName;
  private long clientID;

  private boolean tracking;
  private long startTime;
  /**
   * Never cleared, so after a restart the earlier entries stay in the list and are sent again.
   */
  private List entries;

  public Tracker(String trackerID, String midletName, long clientID) {
    this.trackerID = trackerID;
    this.midletName = midletName;
    this.clientID = clientID;

    this.entries = new LinkedList();

    this.tracking = false;
  }

  public String getTrackerID() {
    return trackerID;
  }

  public String getMidletName() {
    return midletName;
  }

  public List getEntries() {
    return entries;
  }

  /**
   * Entry timestamps are measured from this moment.
   */
  public void start() {
    startTime = System.currentTimeMillis();
    tracking = true;
  }

  /**
   * A stop while not tracking does nothing, so each start leads to at most one send.
   */
  public void stop() {
    if (!tracking) {
      return;
    }
    tracking = false;
    sendEntries();
  }

  public void trackButton(int keyCode) {
    addEntry(getMidpKeyType(keyCode) + " " + BUTTON_EVENT);
  }

  public void trackKey(int keyCode) {
    trackKey(keyCode, Integer.MIN_VALUE);
  }

  /**
   * Integer.MIN_VALUE means there is no MIDP code. For example, trackKey(65, 1) records "up key
   * 65", and trackKey(65) records "other key  65" with two spaces.
   */
  public void trackKey(int keyCode, int midpKeyCode) {
    String entry;
    if (midpKeyCode != Integer.MIN_VALUE) {
      entry = getMidpKeyType(midpKeyCode) + " " + KEY_EVENT + " " + keyCode;
    } else {
      entry = "other key  " + keyCode;
    }
    addEntry(entry);
  }

  public void trackMouse(int x, int y) {
    // Negating Integer.MIN_VALUE overflows back to itself, so the lookup index is negative and the
    // type becomes "other". trackMouse(10, 20) therefore records "other mouse 10 20".
    trackMouse(Integer.MIN_VALUE, x, y);
  }

  public void trackMouse(int keyCode, int x, int y) {
    addEntry(getMidpKeyType(keyCode) + " " + MOUSE_EVENT + " " + x + " " + y);
  }

  public void trackCommand(String command) {
    addEntry(COMMAND_EVENT + " " + command);
  }

  public void trackExternalLink(String url) {
    addEntry(EXTERNAL_LINK_EVENT + " " + url);
  }

  public void trackEvent(String event) {
    addEntry(event);
  }

  /**
   * Entries made while tracking is off are dropped. The timestamp is milliseconds since start.
   */
  private void addEntry(String text) {
    if (!tracking) {
      return;
    }
    long diff = System.currentTimeMillis() - startTime;
    entries.add(new Entry(diff, text));
  }

  /**
   * Tries the ranges in order: 0 to 20, then 35 to 57, then any other non-negative code, then
   * negative codes. Any lookup exception turns into "other".
   */
  private String getMidpKeyType(int keyCode) {
    try {
      if (keyCode >= 0 && keyCode <= BASE_END) {
        return baseCodes[keyCode];
      } else if (keyCode >= NUMPAD_START && keyCode <= NUMPAD_END) {
        return numpadCodes[keyCode - NUMPAD_START];
      } else if (keyCode >= 0) {
        return "other";
      } else {
        return negativeCodes[keyCode * -1];
      }
    } catch (Exception exception) {
      return "other";
    }
  }

  /**
   * Copies the fields into finals for the thread, the entries list as a copy, so that entries
   * recorded after a restart do not change the list the thread sends.
   */
  private void sendEntries() {
    final String fTrackerID = trackerID;
    final long fClientID = clientID;
    final String fMidletName = midletName;
    final List fEntries = new LinkedList(entries);

    // The start time becomes a Date, used for both the URL path and the header date.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startTime);
    final Date fStartTime = calendar.getTime();

    new Thread() {
      public void run() {
        _sendEntries(fTrackerID, fClientID, fMidletName, fEntries, fStartTime);
      }
    }.start();
  }

  private static void _sendEntries(String trackerID, long clientID, String midletName, List entries, Date date) {
    try {
      String trackerURL = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault()).getString("trackerURL");
      // For example, clientID 255 adds the path segment "ff" and is followed by the start time in
      // milliseconds. A missing bundle or key throws a runtime exception that the handlers below
      // do not catch.
      String urlString = trackerURL + "/" + trackerID + "/" + Long.toHexString(clientID) + "/" + date.getTime();

      URL url = new URL(urlString);
      URLConnection connection = url.openConnection();

      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);

      // The body is gzip-compressed text: the header lines, then one "timestamp text" line for
      // each entry.
      GZIPOutputStream gzipOutputStream = new GZIPOutputStream(connection.getOutputStream());
      PrintWriter wOut = new PrintWriter(gzipOutputStream);

      // header
      wOut.println(VERSION);
      wOut.println(trackerID);
      wOut.println(midletName);
      // A copy of the shared format: two trackers may send at once.
      wOut.println(((DateFormat) DATE_FORMAT.clone()).format(date));
      wOut.println(Locale.getDefault().toString());

      wOut.println(Long.toHexString(clientID));
      wOut.println(Long.toString(date.getTime())); // start time

      // entries
      Iterator i = entries.iterator();
      while (i.hasNext()) {
        Entry entry = (Entry)i.next();
        wOut.print(Long.toString(entry.getTimestamp()));
        wOut.print(" ");
        wOut.println(entry.getText());
      }

      // Closing the writers finishes the gzip stream, so the whole body is written before the
      // response is read.
      wOut.flush();
      gzipOutputStream.flush();
      wOut.close();
      gzipOutputStream.close();

      // The response is read to its end and then discarded.
      InputStream input = connection.getInputStream();
      ByteArrayOutputStream output = new ByteArrayOutputStream();

      byte[] buffer = new byte[1024];
      int read;
      while ((read = input.read(buffer, 0, buffer.length)) != -1) {
        output.write(buffer, 0, read);
      }

      output.flush();
      output.close();
      input.close();

      new String(output.toByteArray());
      System.err.println("Responded.");

    } catch (MalformedURLException e) {
      System.err.println("Error: Failed to create url to server: " + e.getMessage());
    } catch (IOException e) {
      System.err.println("Error: Failed to communicate with server: " + e.getMessage());
    }
  }


  /**
   * One recorded event, with milliseconds since tracking started and its text.
   */
  public class Entry {

    private long timestamp;
    private String text;

    public Entry(long timestamp, String text) {
      this.timestamp = timestamp;
      this.text = text;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public String getText() {
      return text;
    }
  }

}
