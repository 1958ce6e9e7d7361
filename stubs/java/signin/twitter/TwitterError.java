// Stand-in for a Twitter sign-in client (signin.twitter): the sign-in failed.
package signin.twitter;

public class TwitterError extends Exception {
	public TwitterError(String message) {
		super(message);
	}
}
