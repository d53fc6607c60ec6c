/*
 * Exercises Uploader against the live Google Docs service, with credentials from the email and
 * password system properties. Tests needing an account are skipped through Assume when either
 * property is missing, while the wrong-account test always runs and expects the constructor's
 * login to fail. The upload test reads fixture files under testfile, and the refused-chunk test
 * overrides the session lookup so that the first PUT goes to an unknown session.
 */
package eagle.tool.app.google;

import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.IOException;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class UploaderTest {
	static String EMAIL = System.getProperty("email");
	static String PASSWORD = System.getProperty("password");

	@Test public void authWithCorrectAccount() throws HttpResponseException, IOException {
		Assume.assumeTrue(isProvidedAccountInformation());
		Uploader uploader = new Uploader(EMAIL, PASSWORD);
		// A successful login leaves the token in the transport's default authorization header.
		Assert.assertThat(uploader.transport.defaultHeaders.authorization, Matchers.is(Matchers.notNullValue()));
	}

	@Test(expected=HttpResponseException.class) public void authWithIncorrectAccount() throws HttpResponseException, IOException {
		new Uploader("uso800", "uso800");
	}

	@Test public void upload() throws IOException {
		Assume.assumeTrue(isProvidedAccountInformation());
		Uploader uploader = new Uploader(EMAIL, PASSWORD);

		Uploader.ResumableUploaderListener listener = new Uploader.ResumableUploaderListener() {
			@Override public void doProgress(int uploaded, int total, int lastStatusCode) {
				// The percentage is computed in double and truncated, so 256000 of 1,200,000
				// prints 21%.
				System.out.println( String.format("%d:%d%% uploaded=%d/%d", lastStatusCode, (int)(uploaded*1.0/total*100), uploaded, total ) );
			}
		};
		uploader.uploadResumable(new File("testfile/test.jpg"), "image/jpeg", listener);
		uploader.uploadResumable(new File("testfile/test0.zip"), "application/zip", listener);
		uploader.uploadResumable(new File("testfile/testbook.zip"), "application/octet-stream", listener);
	}

	/**
	 * A session the server does not know refuses the chunk, so the upload fails.
	 */
	@Test(expected=IOException.class) public void refusedChunkFailsTheUpload() throws IOException {
		Assume.assumeTrue(isProvidedAccountInformation());
		// Overriding the package-private session lookup skips the session POST, so only the login
		// and the chunk PUT reach the server.
		Uploader uploader = new Uploader(EMAIL, PASSWORD) {
			@Override String getUrlForResumableUpload(File file, String contentType) {
				return "https://docs.google.com/feeds/upload/create-session/default/private/full?upload_id=unknown";
			}
		};
		uploader.uploadResumable(new File("testfile/test.jpg"), "image/jpeg", (uploaded, total, lastStatusCode) -> {});
	}

	/**
	 * Prints usage to standard error when either property is missing.
	 */
	boolean isProvidedAccountInformation(){
		if(EMAIL == null || PASSWORD == null){
			System.err.println("Usage: Please set system property. \"email\" and \"password\" are required.");
			return false;
		}
		return true;
	}
}
