/*
 * Listens for TCP connections on a configured port and gives each accepted socket its own worker
 * thread along with the root path. start opens the server socket before the listener thread
 * begins, and stop clears the run flag and closes that socket, which ends the accept loop. The end
 * and error flags are shared between the calling thread and the listener.
 */
package EVMETIA;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public class CellHttpServer {

	private int PORT;
	private String PATH;
	private ServerSocketConnection scn;
	private SocketConnection sc;
	/**
	 * Starts true, so isAlive reports false until start has opened the socket.
	 */
	private boolean end = true;
	private boolean error = false;

	public CellHttpServer(int port, String path) {
		this.PORT = port;
		this.PATH = path;
	}

	public void start() throws IOException {
		scn = (ServerSocketConnection) Connector.open("socket://:" + PORT);
		Thread thread = new Thread(new Listener());
		end = false;
		error = false;
		thread.start();
	}

	public void stop() throws IOException {
		end = true;
		scn.close();
	}

	public boolean isAlive() {
		return !end;
	}

	public boolean wasError() {
		return error;
	}

	private class Listener implements Runnable {

		public void run() {
			while (!end) {
				try {
					sc = (SocketConnection) scn.acceptAndOpen();
					try {
						sc.setSocketOption(SocketConnection.DELAY, 0);
						sc.setSocketOption(SocketConnection.LINGER, 0);
						sc.setSocketOption(SocketConnection.RCVBUF, 512);
						sc.setSocketOption(SocketConnection.SNDBUF, 512);
						new Thread(new Customer_service(sc, PATH)).start();
					} catch (Exception e) {
						sc.close();
					}
				} catch (Exception e) {
					// Any accept failure, including the one caused when stop closes the socket,
					// sets error; the loop then tests end again.
					error = true;
				}
			}
		}
	}
}
