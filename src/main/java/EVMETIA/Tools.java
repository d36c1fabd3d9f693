/*
 * Response helpers: readline reads single bytes up to a newline or end of stream, getHeader gives
 * Server and Date lines, and getCode gives a status line for 200, 400 or 404 and an empty string
 * otherwise.
 */
package EVMETIA;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class Tools {

	public String readline(InputStream is) {
		int read = 0;
		byte[] buffer = new byte[1];
		String msg = "";
		while (read != -1 && read != 10) {
			try {
				read = is.read();
			} catch (IOException ex) {
				return null;
			}
			// The final byte read, the newline or -1 cast to a byte, is appended as well.
			buffer[0] = (byte) read;
			msg += new String(buffer);
		}
		return msg;
	}

	public String getHeader() {
		String msg = "Server: Cell Http Server 0.1\n";
		msg += "Date: " + new Date() + "\n";
		return msg;
	}

	public String getCode(int code) {
		String msg = "";
		switch (code) {
			case 200:
				msg = "HTTP/1.0 200 OK\n";
				break;
			case 400:
				msg = "HTTP/1.0 400 Bad Request \n";
				break;
			case 404:
				msg = "HTTP/1.0 404 File Not Found\n";
				break;
		}
		return msg;
	}
}
