/*
 * Base for time zones whose raw offset cannot be changed: setRawOffset ignores its argument.
 * inDaylightTime answers with a calendar in the default time zone, returning true when that
 * calendar's DST offset at the date is nonzero.
 */
package com.renverel.adapter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class TimeZoneAdapter extends TimeZone {

  public TimeZoneAdapter() {
    super();
  }

  public boolean inDaylightTime(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    return (calendar.get(Calendar.DST_OFFSET) != 0);
  }

  public void setRawOffset(int offset) {
  }

}
