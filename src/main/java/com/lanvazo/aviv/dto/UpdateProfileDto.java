/*
 * A Lombok @Data holder that carries four editable profile fields.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class UpdateProfileDto {

    String firstName;
    String lastName;
    String mobileNumber;
    String joyStatus;
}
