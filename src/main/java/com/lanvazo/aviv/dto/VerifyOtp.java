/*
 * A Lombok @Data holder for an OTP, a mobile number and a device id.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class VerifyOtp {

	String otp;
	String mobileNumber;
	String deviceId;
}
