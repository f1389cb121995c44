/*
 * Integer ids for the bindable properties message and relativeTime, with _all as zero.
 */
package com.evnetix.showcase;

public class BR {
  public static final int message = 2;
  public static final int relativeTime = 1;
  public static final int _all = 0;
}
