/*
 * Stand-in for JTwitter's Twitter client (not served by any registry). Twitter sign-in is compiled
 * only: no part of the app reaches it, and the stand-in refuses to act.
 */
package winterwell.jtwitter;

public class Twitter {

	public static class User {
		public String name;

		public Long getId() {
			throw new UnsupportedOperationException("Twitter stand-in");
		}
	}

	public Twitter(String name, OAuthSignpostClient client) {
	}

	public User getSelf() {
		throw new UnsupportedOperationException("Twitter stand-in");
	}
}
