/*
 * Defines negative error codes for failures on the client side; isClientError counts any negative
 * number as one, for example -5 for a timeout.
 */
package com.jalvotra.expenser.frame;

public abstract class ErrorDef {
	public final static int ERR_EMPTYREQUEST = -1;
	public final static int ERR_FILE_IO = -2;
	public final static int ERR_HTTP_OUTPUT = -3;
	public final static int ERR_HTTP_EXCEPTION = -4;
	public final static int ERR_HTTP_TIMEOUT = -5;	
	public final static int ERR_EXCEPTION = -6;
	
	
	public static boolean isClientError(int errno) {
		return errno < 0;
	}
	
	
}
