/*
 * Turns a GET request line into a file path and extension, maps the extension to a MIME type, and
 * streams the file from the root directory after an HTTP header. The constructor takes the text
 * between the first slash and the next space, and falls back to /index.html for "/" or when
 * parsing fails. return_file rejects paths with a ".." segment, then writes a 200 header followed
 * by the file bytes, or a 404 page if anything fails before the header is written.
 */
package EVMETIA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class ContentType {

	private OutputStream os;
	private Tools tools;
	private String ext;
	private String file;
	private String PATH;

	public ContentType(OutputStream out, String path, String file) {
		this.os = out;
		this.file = file;
		PATH = path;
		try {
			int begin = file.indexOf('/');
			// For "GET /a/b.png HTTP/1.0", begin is 4 and file becomes "/a/b.png"; a missing slash
			// or missing trailing space makes substring throw, which the catch below turns into
			// /index.html.
			this.file = file.substring(begin, file.indexOf(' ', begin));
			if (this.file.equals("/")) {
				this.file = "/index.html";
			}
			// With no dot, lastIndexOf gives -1, so ext is the whole path (for example "/readme"),
			// which later maps to text/plain; htm, jpeg and mpeg are folded into one key each.
			ext = this.file.substring(this.file.lastIndexOf('.') + 1, this.file.length());
			if (ext.equals("htm")) {
				ext = "html";
			} else if (ext.equals("jpeg")) {
				ext = "jpg";
			} else if (ext.equals("mpeg")) {
				ext = "mpg";
			}
		} catch (StringIndexOutOfBoundsException e) {
			this.file = "/index.html";
			ext = "html";
		}
		tools = new Tools();
	}

	/**
	 * Compares ext case-sensitively, so "PNG" does not match; any unlisted extension gets
	 * text/plain.
	 */
	protected String getContentType() {
		String code = "";
		if (ext.equals("html")) {
			code = "text/html";
		} //TEXT
		else if (ext.equals("css")) {
			code = "text/css";
		} else if (ext.equals("txt")) {
			code = "text/plain";
		} else if (ext.equals("rtf")) {
			code = "text/richtext";
		} //IMAGES
		else if (ext.equals("jpg")) {
			code = "image/jpeg";
		} else if (ext.equals("gif")) {
			code = "image/gif";
		} else if (ext.equals("png")) {
			code = "image/png";
		} else if (ext.equals("psd")) {
			code = "image/vnd.adobe.photoshop";
		} else if (ext.equals("svg")) {
			code = "image/svg+xml";
		} else if (ext.equals("bmp")) {
			code = "image/bmp";
		} else if (ext.equals("pcx")) {
			code = "image/x-pcx";
		} else if (ext.equals("tiff")) {
			code = "image/tiff";
		} else if (ext.equals("ico")) {
			code = "image/x-icon";
		} //APPLICATIONS
		else if (ext.equals("js")) {
			code = "application/javascript";
		} else if (ext.equals("xml")) {
			code = "application/xml";
		} else if (ext.equals("pdf")) {
			code = "application/pdf";
		} else if (ext.equals("xhtml")) {
			code = "application/xhtml+xml";
		} else if (ext.equals("ps")) {
			code = "application/postscript";
		} else if (ext.equals("swf")) {
			code = "application/x-shockwave-flash";
		} else if (ext.equals("ogg")) {
			code = "application/ogg";
		} //COMPRESSIONS
		else if (ext.equals("zip")) {
			code = "application/zip";
		} else if (ext.equals("bz2")) {
			code = "application/x-bzip2";
		} else if (ext.equals("gz")) {
			code = "application/x-gzip";
		} else if (ext.equals("tar")) {
			code = "application/x-tar";
		} else if (ext.equals("rar")) {
			code = "application/x-rar-compressed";
		} //SYSTEM
		else if (ext.equals("bin") || ext.equals("class")) {
			code = "application/octet-stream";
		} else if (ext.equals("sh")) {
			code = "application/x-sh";
		} else if (ext.equals("exe")) {
			code = "application/x-msdownload";
		} //MUSIC & VIDEO
		else if (ext.equals("mp3")) {
			code = "audio/mpeg";
		} else if (ext.equals("wav")) {
			code = "audio/x-wav";
		} else if (ext.equals("au")) {
			code = "audio/basic";
		} else if (ext.equals("m3u")) {
			code = "audio/x-mpegurl";
		} else if (ext.equals("mp4")) {
			code = "video/mp4";
		} else if (ext.equals("mov")) {
			code = "video/quicktime";
		} else if (ext.equals("3gp")) {
			code = "video/3gpp";
		} else if (ext.equals("mpg")) {
			code = "video/mpeg";
		} else if (ext.equals("avi")) {
			code = "video/x-msvideo";
		} //UNKNOWN
		else {
			code = "text/plain";
		}
		return code;
	}

	/**
	 * Lowercases, decodes only %2e, %2f, %5c and backslash into dot or slash, then rejects the
	 * name if any slash-separated segment is exactly "..". For example "/a/%2E%2e/b" becomes
	 * "/a/../b" and fails, while "/a/..b" passes.
	 */
	private static boolean isInsideRoot(String name) {
		String lower = name.toLowerCase();
		StringBuffer sb = new StringBuffer();
		int n = lower.length();
		for (int i = 0; i < n; i++) {
			char c = lower.charAt(i);
			if (c == '%' && i + 2 < n) {
				String hex = lower.substring(i + 1, i + 3);
				if (hex.equals("2e")) {
					sb.append('.');
					i += 2;
					continue;
				} else if (hex.equals("2f") || hex.equals("5c")) {
					sb.append('/');
					i += 2;
					continue;
				}
			}
			sb.append(c == '\\' ? '/' : c);
		}
		String decoded = sb.toString();
		int start = 0;
		int len = decoded.length();
		// Running i up to len makes the segment after the last slash get checked as well.
		for (int i = 0; i <= len; i++) {
			if (i == len || decoded.charAt(i) == '/') {
				if (decoded.substring(start, i).equals("..")) {
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}

	public void return_file() {
		FileConnection fconn = null;
		InputStream is = null;
		boolean sent = false;
		try {
			if (!isInsideRoot(file)) {
				throw new IOException("Invalid path");
			}
			// file always starts with a slash, so the URL has a slash on each side of that join.
			fconn = (FileConnection) Connector.open("file://localhost/" + PATH + "/" + file);
			is = fconn.openInputStream();
			byte[] buffer = new byte[4096];
			int read = 0;
			// The status and header lines each end in a newline, and the extra newline after
			// Content-Type closes the header; no Content-Length is sent, so the body runs until
			// the connection is closed.
			String msg = tools.getCode(200) +
					tools.getHeader() +
					"Content-Type: " +
					this.getContentType() +
					";\n\n";
			os.write(msg.getBytes());
			// Once the header is out, a later failure cannot become a 404, so the catch just
			// returns and the body is cut short.
			sent = true;
			read = is.read(buffer);
			//file contents
			while (read != -1) {
				os.write(buffer, 0, read);
				read = is.read(buffer);
			}
		} catch (Exception e) {
			if (sent) {
				return;
			}
			String msg = "<HTML><HEAD><TITLE>File not found</TITLE></HEAD><BODY><BIG>File " +
					file + " was not found on this server.<BR>";
			msg += "</BIG></BODY></HTML>\n";
			// Content-Length is taken from the HTML body alone, before the status and header lines
			// are put in front of it.
			msg = tools.getCode(404) +
					tools.getHeader() +
					"Content-Type: text/html; charset=utf-8\nContent-Length: " + msg.length() +
					"\n\n" + msg;
			try {
				os.write(msg.getBytes());
			} catch (IOException ex) {
			}
		} finally {
			// Runs on every path; the stream is closed before its file connection, and close
			// errors are ignored.
			try {
				if (is != null) {
					is.close();
				}
				if (fconn != null) {
					fconn.close();
				}
			} catch (IOException ex) {
			}
		}
	}
}
