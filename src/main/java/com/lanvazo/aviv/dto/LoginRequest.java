/*
 * Carries login credentials and a device id; Lombok @Data generates accessors.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class LoginRequest {
    String login;
    String password;
    String deviceId;
}
