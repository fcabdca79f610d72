/*
 * Names the device attributes a DeviceInfoData map can hold, and marks which of them carry
 * key/value pairs rather than a single plain value.
 */
package com.fenletor.acra;

public enum DeviceInfoField {
    ip, status, detail, androidID, appVersionCode, appVersionName, packageName, build {
        @Override
        public boolean containsKeyValuePairs() {
            return true;
        }
    }, serial, product, display {
        @Override
        public boolean containsKeyValuePairs() {
            return true;
        }
    }, deviceID;

    /**
     * Only build and display override this to return true; every other constant falls back to
     * false.
     */
    public boolean containsKeyValuePairs() {
        return false;
    }
}
