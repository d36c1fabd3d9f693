/*
 * MIDlet screen with the server status, a port field and the root path, plus commands to start and
 * stop the server, pick a root directory through FileList, show information and exit. Start and
 * stop each run on a new thread that replaces or stops the shared CellHttpServer, updates the
 * status text and shows an alert over the panel. Until a directory is selected the path stays
 * "check", which makes the server answer every request with a welcome page.
 */
import EVMETIA.CellHttpServer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class evmetia extends MIDlet implements CommandListener {

	private Form panel;
	private TextField port = new TextField("PORT", "9876", 5, TextField.NUMERIC);
	private StringItem path = new StringItem("Path to root directory\n", "check");

	private Command start_server = new Command("Start server", Command.ITEM, 0);
	private Command stop_server = new Command("Stop server", Command.ITEM, 1);
	private Command set_path = new Command("Set root directory path", Command.ITEM, 2);
	private Command exit = new Command("Exit", Command.EXIT, 3);
	private Command about = new Command("About", Command.ITEM, 4);

	private StringItem status = new StringItem("Server status:", "STOPPED");

	private Display display;
	private Alert alert;
	private Command enter = new Command("Enter", Command.OK, 0);
	private Command back = new Command("Back", Command.BACK, 0);
	private Command select = new Command("Select this directory", Command.ITEM, 0);
	private FileList fl = new FileList();

	/**
	 * Never started, so isAlive returns false until the start command replaces it, letting
	 * destroyApp and the start check call it before any server exists.
	 */
	private CellHttpServer chs = new CellHttpServer(0, "");

	public evmetia() {
		panel = new Form("Cell Http Server 0.1");
		panel.append(status);
		panel.append(" \n\n");
		panel.append(port);
		panel.append(" \n\n");
		panel.append(path);
		panel.addCommand(start_server);
		panel.addCommand(stop_server);
		panel.addCommand(set_path);
		panel.addCommand(about);
		panel.addCommand(exit);
		fl.addCommand(enter);
		fl.addCommand(select);
		fl.addCommand(back);
		fl.setCommandListener(this);
		panel.setCommandListener(this);
		display = Display.getDisplay(this);
	}

	public void startApp() {
		display.setCurrent(panel);
	}

	public void pauseApp() {
	}

	/**
	 * Goes through commandAction, so stopping runs on a separate thread rather than in this
	 * callback.
	 */
	public void destroyApp(boolean unconditional) {
		if (chs.isAlive()) {
			commandAction(stop_server, null);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// There is no return here, so the later checks still run, but none of them match exit.
		if (command == exit) {
			destroyApp(true);
			notifyDestroyed();
		}
		// Ignored while a server is alive; port and path are read when the thread runs, and an
		// empty port makes parseInt throw, which leads to the error alert.
		if (command == start_server && !chs.isAlive()) {
			class run_server implements Runnable {

				public void run() {
					try {
						chs = new CellHttpServer(
								Integer.parseInt(port.getString()),
								path.getText());
						chs.start();
						status.setText("RUNNING");
						alert = new Alert("Done", "Server started.", null, AlertType.INFO);
					} catch (Exception e) {
						alert = new Alert("Error", "Cannot run server.", null, AlertType.ERROR);
					}
					display.setCurrent(alert, panel);
				}
			}
			new Thread(new run_server()).start();
		} else if (command == stop_server) {
			class halt_server implements Runnable {

				public void run() {
					try {
						chs.stop();
						status.setText("STOPPED");
						alert = new Alert("Done", "Server stopped", null, AlertType.INFO);
					} catch (Exception e) {
						alert = new Alert("Error", "Cannot stop server.", null, AlertType.ERROR);
					}
					display.setCurrent(alert);
				}
			}
			new Thread(new halt_server()).start();
		}
		if (command == set_path) {
			display.setCurrent(fl);
		}
		if (command == about) {
			alert = new Alert("CellHttpServer 0.1", "(C) 2009 by sample_author\nsample-author.example", null, AlertType.INFO);
			display.setCurrent(alert);
		}
		// FileList.SELECT_COMMAND is what the implicit list sends when an item is picked, so it is
		// handled like Enter; go runs on its own thread because it opens file connections, and on
		// failure the panel is shown again.
		if (displayable == fl) {
			if (command == select) {
				// At the root listing FileList's path is empty, so selecting there sets an empty
				// root path.
				path.setText(fl.getPath());
				display.setCurrent(panel);
			}
			if (command == enter || command == FileList.SELECT_COMMAND) {
				class check_file implements Runnable {

					public void run() {
						try {
							fl.go();
						} catch (Exception ex) {
							alert = new Alert("ERROR", "Cannot enter to directory", null, AlertType.ERROR);
							display.setCurrent(alert, panel);
						}
					}
				}
				new Thread(new check_file()).start();
			}
			if (command == back) {
				display.setCurrent(panel);
			}
		}
	}
}
