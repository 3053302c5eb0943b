/*
 * Device and app build details; Lombok @Data generates accessors, equals, hashCode and toString.
 * id is a nullable Long, while sdkVersion and versionCode default to 0.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class DeviceDetailsDto {
    Long id;
    String deviceName;
    String cpu;
    String brand;
    String board;
    String device;
    String manuFacturer;
    String display;
    String screenResolution;
    String imeiNo;
    String serialNumber;
    String androidVersion;
    int sdkVersion;
    String memory;
    String versionName;
    int versionCode;
    String simNo;
}
