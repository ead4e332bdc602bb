package com.quavavel.live.utils;

import android.os.Build;

import java.util.UUID;

/**
 * 文件描述: 设备唯一码, made from the device's build fields, the same on every call
 */
public class UdidUtils {

    public static String getIdentity() {
        String device = Build.BRAND + Build.MANUFACTURER + Build.MODEL + Build.DEVICE + Build.BOARD + Build.HARDWARE + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }
}
