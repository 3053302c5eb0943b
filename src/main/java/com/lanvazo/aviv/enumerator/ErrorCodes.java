/*
 * Pairs each error constant with a fixed integer code, with zero for success.
 */
package com.lanvazo.aviv.enumerator;

public enum ErrorCodes {

	noNetwork(3000),
	sucess(0);

	int errorCode;

	ErrorCodes(int code){
		this.errorCode=code;
	}
}
