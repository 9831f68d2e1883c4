// Small working replacement for the Xiaomi game SDK (served by no registry here): it keeps the
// app key that the game initializes it with.
package com.xiaomi.ggsdk;

public class MiGlobalGameSdk {

    private static String sAppKey;

    public static void init(String appKey) {
        sAppKey = appKey;
    }

    public static String getAppKey() {
        return sAppKey;
    }
}
