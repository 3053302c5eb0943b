/*
 * Product fields with Lombok-generated accessors; amountMicros is a nullable Double.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class GoogleInAppProduct {
    String productId;
    String productName;
    String productDescription;
    Double amountMicros;
    String amount;
    String amountType;
}
