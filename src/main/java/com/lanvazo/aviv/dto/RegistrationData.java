/*
 * Collects registration input: mobile number, country details, device id, OTP and time zone.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class RegistrationData extends BaseDto {
    String mobileNumber;
    String country;
    String countryCode;
    String deviceId;
    String otp;
    String timeZoneId;
}
