/*
 * Tests the generate action on a .pte design in a fresh project. Each test writes the design, runs
 * generation through PteAction or a ProtocolGenerateConsole, and checks the console text, the
 * generated files and the build path. It then builds the project for error markers and runs the
 * generated server and client in child JVMs, reading their output. The project, the plug-in
 * preference store and the list of child processes are shared with the teardown, which ends the
 * processes, closes editors and consoles, resets the two preferences and deletes the project.
 */
package valraria.popup.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valraria.Activator;
import valraria.TestProject;

public class PteActionTest {

	/**
	 * Root of the installation, taken from a system property; expected jar paths are built as this
	 * prefix plus a relative path, and the missing-install test appends a folder that is not
	 * there.
	 */
	static final String INSTALL = System.getProperty("valraria.install");

	IProject project;
	IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
	/**
	 * Filled by start; teardown forcibly ends each process and waits for it, so no child JVM
	 * outlives its test.
	 */
	List<Process> processes = new ArrayList<Process>();

	@BeforeEach
	public void createProject() throws Exception {
		project = TestProject.create("gen");
	}

	@AfterEach
	public void deleteProject() throws Exception {
		for (Process p : processes)
			p.destroyForcibly().waitFor();
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		// Every console is removed so the next test's generate, which reads the last console,
		// finds the one its own run added.
		ConsolePlugin.getDefault().getConsoleManager().removeConsoles(ConsolePlugin.getDefault().getConsoleManager().getConsoles());
		// The preference store is shared by all tests, so values a test sets are put back to their
		// defaults here.
		prefs.setToDefault("debugModePref");
		prefs.setToDefault("ptePathPref");
		project.delete(true, true, null);
	}

	/** Right-click the .pte > Generate ValraRia Code, with the file open in its editor; returns the console text. */
	String generate(IFile pte) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IDE.openEditor(page, pte);
		PteAction action = new PteAction();
		// The action gets the active part, then the .pte as its selection, before run, so run
		// works on the file opened in the editor.
		action.setActivePart(new Action() {}, page.getActivePart());
		action.selectionChanged(new Action() {}, new StructuredSelection(pte));
		action.run(new Action() {});
		IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
		// The action's console is taken to be the newest one; the wait ends once "Done." appears.
		return text((ProtocolGenerateConsole) consoles[consoles.length - 1], "Done.");
	}

	/** The console's text once it holds the expected end, or after five seconds. */
	static String text(ProtocolGenerateConsole console, String end) throws Exception {
		// Up to 100 rounds of 50 ms gives the five seconds; each round first drains the UI event
		// queue so console output posted to the display thread reaches the document. On timeout
		// the text is returned as it stands, and callers assert on it.
		for (int i = 0; i < 100 && !console.getDocument().get().contains(end); i++) {
			while (Display.getCurrent().readAndDispatch()) {
			}
			Thread.sleep(50);
		}
		return console.getDocument().get();
	}

	/**
	 * Runs a console directly, without the action or an editor, and waits for the given end text.
	 */
	String run(ProtocolGenerateConsole console, IFile pte, String end) throws Exception {
		console.setFile(pte);
		console.run(new NullProgressMonitor());
		return text(console, end);
	}

	String source(String path) throws Exception {
		return TestProject.read(project.getFile(path));
	}

	List<String> errors() throws Exception {
		// Files written outside the workspace API are seen only after the refresh; the full build
		// then sets the problem markers. Only error-severity markers are kept, as "name: message",
		// so an error-free build prints "[]".
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		return Stream.of(project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
				.filter(m -> m.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR)
				.map(m -> m.getResource().getName() + ": " + m.getAttribute(IMarker.MESSAGE, "")).collect(Collectors.toList());
	}

	String buildPath() throws Exception {
		// The raw classpath as one string, so tests can look for jar paths by substring.
		return Arrays.toString(JavaCore.create(project).getRawClasspath());
	}

	@Test
	public void generatedServerAndClientTalk() throws Exception {
		prefs.setValue("debugModePref", true);
		IFile pte = TestProject.write(project, "design.pte", TestProject.DESIGN);
		TestProject.write(project, "valraria/server/Login_Reply.jvp", "ptServer_2.setStatus((short) 1);\n");
		TestProject.write(project, "valraria/client/Login_Request.jvp", "ptLogin_Request.setFlags(3);\n");

		String out = generate(pte);
		assertTrue(out.contains("ValraRia: " + pte.getLocation().toOSString()), out);
		assertTrue(out.trim().endsWith("Done."), out);
		for (String f : new String[] { "valraria/client/PtLogin_Request.java", "valraria/client/PtGet_Status.java",
				"valraria/server/PtLogin_Reply.java", "valraria/server/PtStatus_Reply.java", "valraria/server/PtServerEncoder.java",
				"valraria/client/PtClientEncoder.java", "valraria/client/PtClientDecoder.java", "valraria/server/PtServerDecoder.java",
				"valraria/PtCodecFactory.java", "valraria/PtPacketListener.java", "valraria/PtPacket.java", "valraria/client/PtClient.java",
				"valraria/server/PtServer.java", "valraria/server/PtServerIoHandler.java", "valraria/client/PtClientApp.java",
				"valraria/client/manifest.mf", "valraria/server/manifest.mf", "valraria_clt.jardesc", "valraria_srv.jardesc" })
			assertTrue(project.getFile(f).exists(), f);
		assertTrue(source("valraria/server/PtServerIoHandler.java").contains("\t\t\tptServer_2.setStatus((short) 1);\n"));
		assertTrue(source("valraria/client/PtClientApp.java").contains("\t\tptLogin_Request.setFlags(3);\n"));
		assertTrue(source("valraria/client/PtLogin_Request.java").contains("private int userId = 7;\t\t// user number"));
		assertTrue(source("valraria/server/PtStatus_Reply.java").contains("\tprivate int load = 0;\n\tprivate int code = 5;\n"));
		assertTrue(source("valraria/client/PtClientApp.java").contains("System.out.println(\"PtClientApp:onPtPacket\");"));
		assertTrue(source("valraria_clt.jardesc").contains("&lt;valraria.client\"/>"));
		assertTrue(source("valraria_srv.jardesc").contains("&lt;valraria.server\"/>"));
		assertFalse(source("valraria/server/PtServer.java").contains("IoServiceMBean"));
		String cp = buildPath();
		for (String jar : new String[] { "/Mina/dist/mina-core-", "/Mina/lib/slf4j-api-", "/Mina/lib/slf4j-simple-" })
			assertTrue(cp.contains(INSTALL + jar), cp);
		assertFalse(cp.contains("mina-integration-jmx"), cp);
		assertEquals("[]", errors().toString());
		talk();
	}

	/** Starts PtServer, then PtClientApp, in child JVMs on the project's build path; both requests are answered. */
	void talk() throws Exception {
		// The class path is the project's bin folder followed by each library entry, joined by the
		// platform separator; the collector's prefix supplies the bin part and its separator, and
		// the suffix is empty.
		String classPath = Stream.of(JavaCore.create(project).getRawClasspath())
				.filter(e -> e.getEntryKind() == IClasspathEntry.CPE_LIBRARY).map(e -> e.getPath().toOSString())
				.collect(Collectors.joining(File.pathSeparator, project.getLocation() + "/bin" + File.pathSeparator, ""));
		int port;
		// Port 0 lets the system pick a free port, which is read and the socket closed so the
		// child server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		BufferedReader server = start(classPath, "valraria.server.PtServer", "" + port);
		// Passes only when the matching line is the last one read, since until trims and returns
		// at the first match.
		assertTrue(until(server, "listenig at port " + port).endsWith("listenig at port " + port));
		BufferedReader client = start(classPath, "valraria.client.PtClientApp", "localhost", "" + port);
		// The client's output must hold both reply lines by the time the status reply is printed.
		assertTrue(until(client, "ptStatus_Reply.getPacketType: 4").contains("ptLogin_Reply.getPacketType: 2"));
		String received = until(server, "ptGet_Status.getPacketType: 3");
		assertTrue(received.contains("ptLogin_Request.getPacketType: 1"), received);

		// A request that arrives in two reads is decoded once all of it is there.
		try (Socket s = new Socket("localhost", port)) {
			// One request is written as 6 bytes and then the other 7, with a pause between, so the
			// server most likely sees two separate reads.
			byte[] getStatus = { 'T', 'i', 'g', 'r', 0, 0, 0, 3, 0, 0, 0, 1, 2 };
			s.getOutputStream().write(getStatus, 0, 6);
			s.getOutputStream().flush();
			Thread.sleep(300);
			s.getOutputStream().write(getStatus, 6, 7);
			received = until(server, "ptGet_Status.getPacketType: 3");
			assertTrue(received.endsWith("ptGet_Status.getPacketType: 3"), received);
		}
	}

	/**
	 * The child runs on the same JVM as the tests, from java.home, with the given class path and
	 * arguments.
	 */
	BufferedReader start(String classPath, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath));
		command.addAll(Arrays.asList(args));
		// Error output is merged into standard output so one reader sees everything the child
		// prints.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(p);
		// A watchdog ends the child after 60 seconds; as a daemon thread it does not keep the test
		// JVM alive.
		Thread limit = new Thread(() -> {
			try {
				if (!p.waitFor(60, TimeUnit.SECONDS))
					p.destroyForcibly();
			} catch (InterruptedException e) {
			}
		});
		limit.setDaemon(true);
		limit.start();
		return new BufferedReader(new InputStreamReader(p.getInputStream()));
	}

	/** The lines read until one contains the text, for 30 seconds at most; a child is ended after 60 seconds. */
	static String until(BufferedReader in, String text) throws Exception {
		StringBuilder lines = new StringBuilder();
		// The deadline is checked only between lines; a blocking readLine on a silent child
		// returns only when the watchdog kills it and the stream ends.
		long end = System.currentTimeMillis() + 30000;
		String line;
		while (System.currentTimeMillis() < end && (line = in.readLine()) != null) {
			lines.append(line).append('\n');
			if (line.contains(text))
				return lines.toString().trim();
		}
		// With no match, all lines read are returned untrimmed, so a contains check against the
		// text fails.
		return lines.toString();
	}

	@Test
	public void jmxServerRunsWithTheMBeanJars() throws Exception {
		// The same design with JMX switched on; the generated server must then create the MBean
		// and the manifest must list the OGNL jars.
		IFile pte = TestProject.write(project, "design.pte", TestProject.DESIGN.replace("jmx=false", "jmx=true"));
		assertTrue(generate(pte).trim().endsWith("Done."));
		String server = source("valraria/server/PtServer.java");
		assertTrue(server.contains("IoServiceMBean acceptorMBean = new IoServiceMBean( acceptor );"), server);
		// Debug mode is still at its default here, so no trace prints are generated.
		assertFalse(server.contains("System.out.println"), server);
		assertTrue(source("valraria/server/manifest.mf").contains(" mina-integration-ognl-2.1.3.jar ognl-3.2.10.jar "));

		// A second run, now with the debug prints, adds no jar twice.
		prefs.setValue("debugModePref", true);
		assertTrue(generate(pte).trim().endsWith("Done."));
		String cp = buildPath();
		for (String jar : new String[] { "/Mina/dist/mina-integration-jmx-", "/Mina/dist/mina-integration-beans-",
				"/Mina/dist/mina-integration-ognl-", "/Mina/lib/ognl-", "/Mina/lib/javassist-" })
			assertTrue(cp.contains(INSTALL + jar) && cp.indexOf(INSTALL + jar) == cp.lastIndexOf(INSTALL + jar), jar + " in " + cp);
		assertEquals("[]", errors().toString());
		talk();
	}

	@Test
	public void missingInstallAndEmptyFileStopWithAMessage() throws Exception {
		// An install path that does not exist must stop generation with an error naming that path.
		prefs.setValue("ptePathPref", INSTALL + "/missing");
		IFile pte = TestProject.write(project, "design.pte", TestProject.DESIGN);
		String out = run(new ProtocolGenerateConsole("ValraRia console", null), pte, "not found");
		assertTrue(out.contains("Error: ValraRia not found at " + INSTALL + "/missing"), out);
		prefs.setToDefault("ptePathPref");

		IFile empty = TestProject.write(project, "empty.pte", "; nothing yet\n");
		// A file holding only a comment line yields the no-data message and no valraria folder.
		out = run(new ProtocolGenerateConsole("ValraRia console", null), empty, "process.");
		assertTrue(out.contains("File has no sections or data to process."), out);
		assertFalse(project.getFolder("valraria").exists());

		// A .pte in a folder gets its code beside it.
		IFile nested = TestProject.write(project, "src/design.pte", TestProject.DESIGN);
		// Generation for src/design.pte puts its output under src, beside the file.
		assertTrue(generate(nested).trim().endsWith("Done."));
		assertTrue(project.getFile("src/valraria/client/PtClientApp.java").exists());
	}
}
