/*
 * Lists four status constants that carry no data or behaviour.
 */
package com.lanvazo.aviv.enumerator;

public enum OtpStatus {
	NR_NU,NR_U,ND_NU,ND_U
}
