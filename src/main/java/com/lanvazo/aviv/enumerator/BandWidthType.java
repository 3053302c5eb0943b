/*
 * Units that go with a numeric bandwidth value, such as KBPS on a call request.
 */
package com.lanvazo.aviv.enumerator;

public enum BandWidthType {
	KBPS, MBPS
}
