/*
 * Customer profile fields, all strings, with Lombok-generated getters, setters, toString, and
 * equals and hashCode over every field.
 */
package com.lanvazo.aviv.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Setter
@Getter
public class CustomerData {
    String firstName;
    String lastName;
    String emailId;
    String mobileNumber;
    String countryCode;
    String country;
    String image;
    String deviceId;
    String timeZoneId;
    String joyStatus;
}
