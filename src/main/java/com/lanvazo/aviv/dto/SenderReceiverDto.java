/*
 * Pairs a sender and a receiver string; Lombok @Data generates accessors and equality.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class SenderReceiverDto {
    String sender;
    String receiver;
}
