/*
 * Declares the JPush message permission name as a compile-time string constant.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.talvara.wxpx.permission.JPUSH_MESSAGE";
  }
}
