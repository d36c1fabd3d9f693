/*
 * Checks the MIME type that ContentType picks from the file named in a request line, with
 * text/plain for unknown or missing extensions.
 */
package EVMETIA;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContentTypeTest {

	@Test
	public void extensionRules() {
		assertEquals("text/html", type("/page.htm"));
		assertEquals("image/jpeg", type("/photo.jpeg"));
		assertEquals("video/mpeg", type("/clip.mpeg"));
		assertEquals("text/plain", type("/data.xyz"));
		assertEquals("text/plain", type("/README"));
	}

	private static String type(String file) {
		// Only the request line varies here.
		return new ContentType(null, "", "GET " + file + " HTTP/1.0").getContentType();
	}
}
