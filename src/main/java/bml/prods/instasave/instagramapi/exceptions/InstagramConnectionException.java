/*
 * Checked exception that carries a fixed message for failed connections to Instagram.
 */
package bml.prods.instasave.instagramapi.exceptions;

public class InstagramConnectionException extends Exception {

	public InstagramConnectionException() {
		super("Error connecting to Instagram servers.");
	}
	
}
