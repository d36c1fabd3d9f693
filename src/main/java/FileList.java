import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.List;

class FileList extends List {

	private Enumeration e;
	private String PATH = "";
	private FileConnection fc;

	public FileList() {
		super("Select directory", List.IMPLICIT);
		root();
	}

	/** Loads root directories **/
	public void root() {
		e = FileSystemRegistry.listRoots();
		while (e.hasMoreElements()) {
			this.append((String) e.nextElement(), null);
		}
	}

	/** Reads data of selected directory (throws exception if it cannot be opened) **/
	private void check() throws Exception {
		// ".." goes first so the user can always leave a directory, even an empty one.
		this.append("..", null);
		fc = (FileConnection) Connector.open("file://localhost/" + PATH);
		e = fc.list();
		while (e.hasMoreElements()) {
			this.append((String) e.nextElement(), null);
		}
		fc.close();
	}

	/** Gives PATH to file or directory **/
	public String getPath() {
		return PATH;
	}

	/** Enters to selected directory / goes up (updates PATH) **/
	public void go() throws Exception {
		String path = this.getString(this.getSelectedIndex());
		this.deleteAll();
		if (path.equals("..")) {
			// The search starts before PATH's trailing '/', so "E:/a/b/" goes back to "E:/a/".
			// "E:/" has no earlier '/' and returns to the root list.
			int i = PATH.lastIndexOf('/', (PATH.length() - 2));
			if (i != -1) {
				PATH = PATH.substring(0, i + 1);
				this.check();
			} else {
				this.PATH = "";
				this.root();
			}
		} else {
			// Entries not ending in '/' are files. Choosing one adds nothing and relists the
			// current directory.
			char lch = path.charAt(path.length() - 1);
			if (lch != '/') {
				path = "";
			}
			this.PATH += path;
			this.check();
		}
	}
}
