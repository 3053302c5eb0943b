/*
 * Describes a call between two numbers with a bandwidth amount and type; Lombok's equals ignores
 * BaseDto fields.
 */
package com.lanvazo.aviv.dto;

import com.lanvazo.aviv.enumerator.BandWidthType;

import lombok.Data;

@Data
public class OnCallRequestDto extends BaseDto {
    String callerNumber;
    String receiverNumber;
    Double bandWidth;
    BandWidthType bandWidthType;
}
