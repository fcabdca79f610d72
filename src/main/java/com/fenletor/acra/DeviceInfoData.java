/*
 * An EnumMap keyed by DeviceInfoField, holding one string value per device attribute.
 */
package com.fenletor.acra;

import java.util.EnumMap;

public class DeviceInfoData extends EnumMap<DeviceInfoField, String> {
    private static final long serialVersionUID = 964846251867366071L;

    public DeviceInfoData() {
        super(DeviceInfoField.class);
    }
}
