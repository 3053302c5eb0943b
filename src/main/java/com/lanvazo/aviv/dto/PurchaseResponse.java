/*
 * Holds a purchase result; purchaseState and purchaseTime are primitives, so they default to 0.
 */
package com.lanvazo.aviv.dto;

import lombok.Data;

@Data
public class PurchaseResponse  {
String orderId;
String packageName;
String productId;
int purchaseState;
long purchaseTime;
String purchaseToken;
String purchaseId;
}
