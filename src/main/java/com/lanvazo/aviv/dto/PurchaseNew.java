/*
 * Describes a purchase for a mobile number: product id, price and currency code.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class PurchaseNew {
    String currencyCode;
    String mobileNumber;
    Double price;
    String productId;
}
