/*
 * Holds the message a command reply carries, including connection-failure text.
 */
package com.dordador.joey.tools;

public class Result {
	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
