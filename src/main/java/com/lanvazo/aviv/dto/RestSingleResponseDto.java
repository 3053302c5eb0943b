/*
 * Wraps one result of any type in content; Lombok @Data generates accessors.
 */
package com.lanvazo.aviv.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class RestSingleResponseDto extends BaseDto implements Serializable{
    Object content;
}
