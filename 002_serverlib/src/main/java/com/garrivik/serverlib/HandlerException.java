package com.garrivik.serverlib;

/**
 * Occurs when you don't send the handler inside Server.setserver(context,
 * handler) Also Occours if there is no handler config...
 */
public class HandlerException extends Exception {

	/**
	 * Thrown by Server.setServer when the handler passed in is null.
	 */
	public HandlerException(String message) {
		super(message);
	}

}
