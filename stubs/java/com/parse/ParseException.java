/*
 * Plain stand-in for the Parse SDK's ParseException (com.parse). No network, no real service.
 */
package com.parse;

/**
 * Carries no error code here, unlike the SDK's ParseException, whose getCode reports one.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;
}
