/*
 * Holds a status flag, numeric code and text; Lombok generates accessors.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BaseDto {
    Boolean status;
    int code;
    String response;

}
