/*
 * Serves one accepted connection by reading the first request line, choosing a reply, then closing
 * both streams and the socket. The constructor opens both streams, so a failure there reaches the
 * listener, which closes the socket. While the root path is still "check", every request gets the
 * welcome page. Otherwise GET lines go to ContentType, other lines except POST get a 400 page, and
 * POST lines or failed reads get no reply.
 */
package EVMETIA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

class Customer_service implements Runnable {

	private SocketConnection sc;
	private String PATH;
	private InputStream is;
	private OutputStream os;
	private Tools tools = new Tools();

	public Customer_service(SocketConnection sc, String PATH) throws IOException {
		this.sc = sc;
		this.PATH = PATH;
		this.is = this.sc.openInputStream();
		this.os = this.sc.openOutputStream();
	}

	public void run() {
		String str = tools.readline(is);
		if (PATH.equals("check")) {
			String msg = "<HTML><HEAD><TITLE>Welcome to Cell Http Server</TITLE></HEAD><BODY><BIG>Cell Http Server is running.<BR>";
			msg += "</BIG><BR><BR>Now check path to root directory on your phone if you don't want see this page.</BODY></HTML>\n";
			msg = tools.getCode(400) +
					tools.getHeader() +
					"Content-Type: text/html; charset=utf-8\nContent-Length: " + msg.length() +
					"\n\n" + msg;
			try {
				os.write(msg.getBytes());
			} catch (IOException ex) {
			}
		} else if (str != null && str.startsWith("GET")) {
			new ContentType(os, PATH, str).return_file();
		} else if (str != null && !str.startsWith("POST")) {
			String msg = "<HTML><HEAD><TITLE>Bad Request</TITLE></HEAD><BODY><BIG>Your browser sent request which isn't supported by this server.<BR>";
			msg += "</BIG></BODY></HTML>\n";
			msg = tools.getCode(400) +
					tools.getHeader() +
					"Content-Type: text/html; charset=utf-8\nContent-Length: " + msg.length() +
					"\n\n" + msg;
			try {
				os.write(msg.getBytes());
			} catch (IOException ex) {
			}
		}
		// Reached after every branch, so the connection is always closed here; errors are
		// swallowed.
		try {
			is.close();
			os.close();
			sc.close();
		} catch (Exception ex) {
		}
	}
}
