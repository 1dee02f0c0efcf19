/*
 * Declares the app's custom push-message permission name as a string constant.
 */
package com.talvara.wxpx;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.talvara.wxpx.permission.JPUSH_MESSAGE";
    }
}
