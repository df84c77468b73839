// Stand-in for a Tapjoy error.
package com.tapjoy;

public class TJError {
	public final String message;

	TJError(String message) {
		this.message = message;
	}
}
