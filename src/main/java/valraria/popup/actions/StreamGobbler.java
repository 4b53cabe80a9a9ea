/*
 * A daemon thread reads a process's output line by line and forwards only some lines. Lines
 * starting "Error:", "Compiling: " or "Linking: " go to cout, and "mingw32-make: " lines go
 * through handleMakeError. Other lines containing ": error: " go to cerr, and the rest are
 * dropped. In debugMode, "Debug: " lines go to cbug, or to cout when cbug is null.
 */
package valraria.popup.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * This class takes the output from the stream, inspects the text, and writes
 * the text to the different output streams
 */
public class StreamGobbler extends Thread {
	InputStream is = null;
	PrintStream cout = null;
	PrintStream cerr = null;
	PrintStream cbug = null;
	boolean     debugMode = false;
	boolean     allTextMode = false;

	StreamGobbler(InputStream is, PrintStream cout, PrintStream cerr, PrintStream cbug, boolean debugMode) {
		this.is = is;
		this.cout = cout;
		this.cerr = cerr;
		this.cbug = cbug;
		this.debugMode = debugMode;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line=null;
			String lastLine = null;
			while ((line = br.readLine())!=null) {
				if (allTextMode) {
					cbug.print("line: "+line+"\n");
				}
				// The first matching test wins, so an "Error:" line that also contains ": error: "
				// reaches cout only.
				if (line.startsWith("Error:")) {
					cout.print(line+"\n");
				} else if (line.startsWith("Compiling: ")) {
					cout.print(line+"\n");
				} else if (line.startsWith("Linking: ")) {
					cout.print(line+"\n");
				} else if (line.startsWith("mingw32-make: ")) {
					handleMakeError(line, lastLine);
				} else if (line.indexOf(": error: ") >= 0) {
					cerr.print(line+"\n");
				}
				if (debugMode) {
					if (line.startsWith("Debug: ")) {
						if (cbug != null) {
							cbug.print(line+"\n");
						} else {
							cout.print(line+"\n");
						}
					}
				}
				lastLine = line;
				Thread.sleep(100);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void handleMakeError(String line, String lastLine) {
		if (line.contains("No rule to make target")) {
			// For "mingw32-make: *** No rule to make target `foo.c', needed by x", the text
			// between the backquote and the next quote gives "Error: File missing 'foo.c'".
			int start = line.indexOf("`");
			if (start >= 0) {
				int end = line.indexOf("'", start);
				if (end >= 0) {
					cerr.print("Error: File missing '"+line.substring(start+1, end)+"'\n");
				}
			}
		} else {
			if (lastLine != null) {
				cout.print(lastLine+"\n");
			}
			cout.print(line+"\n");
		}
	}
	
	public void setAllTextMode(boolean flag) {
		this.allTextMode = flag;
	}
}
