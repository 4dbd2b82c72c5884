/*
 * Stand-in for JTwitter's OAuth client (not served by any registry). Twitter sign-in is compiled
 * only: no part of the app reaches it.
 */
package winterwell.jtwitter;

public class OAuthSignpostClient {

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
	}
}
