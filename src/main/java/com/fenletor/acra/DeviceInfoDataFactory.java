/*
 * Builds a DeviceInfoData snapshot of the running device and app: Android ID, package name, build
 * product and serial, a display description, app version, ACRA device ID and local IP address.
 * Each createDeviceInfoData call reads these sources again and returns a new map, so the context
 * given here must stay usable for as long as the factory is called.
 */
package com.fenletor.acra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.fenletor.gokds.common.Utils;

import org.acra.util.PackageManagerWrapper;
import org.acra.util.ReportUtils;

public class DeviceInfoDataFactory {

    private final Context context;

    public DeviceInfoDataFactory(Context context) {
        this.context = context;
    }

    public DeviceInfoData createDeviceInfoData() {
        final DeviceInfoData detailData = new DeviceInfoData();
        detailData.put(DeviceInfoField.androidID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        detailData.put(DeviceInfoField.packageName, context.getPackageName());
        detailData.put(DeviceInfoField.product, Build.PRODUCT);
        detailData.put(DeviceInfoField.display, DisplayManagerCollector.collectDisplays(context));
        detailData.put(DeviceInfoField.serial, Build.SERIAL);

        final PackageManagerWrapper pm = new PackageManagerWrapper(context);
        final PackageInfo pi = pm.getPackageInfo();
        if (pi != null) {
            detailData.put(DeviceInfoField.appVersionCode, Integer.toString(pi.versionCode));
            // A null versionName is stored as "not set" so the field is never left null when
            // package info exists.
            detailData.put(DeviceInfoField.appVersionName, pi.versionName != null ? pi.versionName : "not set");
        } else {
            // Without package info no version code is stored, and the version name carries this
            // marker instead.
            detailData.put(DeviceInfoField.appVersionName, "Package info unavailable");
        }
        final String deviceId = ReportUtils.getDeviceId(context);
        // When no device ID is available, the deviceID key is left out of the map rather than
        // mapped to null.
        if (deviceId != null) {
            detailData.put(DeviceInfoField.deviceID, deviceId);
        }
        detailData.put(DeviceInfoField.ip, Utils.getLocalIpAddress());

        return detailData;
    }

}
