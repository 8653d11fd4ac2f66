/*
 * Checked exception that carries only a message string.
 */
package com.pritadex.ifponto;

class HaltNow extends Exception {

	private static final long serialVersionUID = 1L;

	public HaltNow(String message) {
		super(message);
	}

}
