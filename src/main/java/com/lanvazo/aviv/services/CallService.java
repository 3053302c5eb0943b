/*
 * Declares an empty service class with no fields or methods.
 */
package com.lanvazo.aviv.services;

public class CallService {
}
