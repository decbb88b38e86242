/*
 * Checked exception that carries a fixed message for an unreadable Instagram server response.
 */
package bml.prods.instasave.instagramapi.exceptions;

public class InstagramMalformedResponseException extends Exception {

	public InstagramMalformedResponseException() {
		super("Instagram servers returned a malformed response.");
	}
	
}
