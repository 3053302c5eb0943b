/*
 * Two status constants, ACTIVE and BLOCKED, with no further data.
 */
package com.lanvazo.aviv.enumerator;

public enum Status {

	ACTIVE,BLOCKED
}
