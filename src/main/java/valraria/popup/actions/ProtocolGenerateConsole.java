package valraria.popup.actions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

import valraria.Activator;
import valraria.editors.IniFile;
import valraria.preferences.PreferenceConstants;

/**
 * Console that reads a *.pte file and generates the packet classes, codecs, client and server
 * classes, manifests and jar descriptions for a MINA-based protocol. run does the work. setFile
 * must be called first.
 */
public class ProtocolGenerateConsole extends IOConsole implements IRunnableWithProgress {
	int errCode = 0;				// Error Code.
	IFile iFile = null;				// IFile object for the *.pte file (the file to be processed).
	IniFile iniPte = null;			// IniFile reader instance for reading *.pte files.
	String pathName = null;			// Path name to the *.pte file to be processed.
	PrintStream cout = null;		// Output print stream for the console.
	PrintStream cerr = null;		// Error print stream for the console.
	PrintStream cbug = null;		// Debug print stream for the console.
	/**
	 * Each console stream gets its own colour so that normal, debug, error and input text can be
	 * told apart.
	 */
	static final Color OUTPUT_COLOUR = new Color(null, 0, 0, 0);
	static final Color DEBUG_COLOUR = new Color(null, 0, 0, 255);
	static final Color ERROR_COLOUR = new Color(null, 255, 0, 0);
	static final Color INPUT_COLOUR = new Color(null, 0, 180, 180);	

	/**
	 * Implement the getName() method for the IO console parent class.
	 */
	public String getName() {
		// The title is fixed; it is not the name passed to the constructor.
		return "ValraRia console";
	}

	/**
	 * Set the IFile object that points to the *.pte file we are to process.
	 * 
	 * @param f - IFile object that points to the *.pte file to be processed.
	 */
	public void setFile(IFile f) {
		iFile = f;
	}
	
	/**
	 * Returns 0 unless the ValraRia directory was missing.
	 */
	public int existValue() {
		return errCode;
	}
	
	/**
	 * Constructor for a ProtocolGenerateConsole object.  This is the console window that
	 * appears at the bottom of the displayed window.  Here is where messages from the
	 * processing of the *.pte file are presented (warnings, errors, debugging, informational
	 * messages, etc.).
	 * 
	 * @param name - Name of the ProtocolGenerateConsole object as provided by the call.
	 * @param imageDescriptor - Image for the console.
	 */
	public ProtocolGenerateConsole(String name, ImageDescriptor imageDescriptor) {
		// Call the parent class constructor.
		super(name, imageDescriptor);
		
		// Get the input stream for this window.
		IOConsoleInputStream in = this.getInputStream();
		
		// Create three new output streams for this window.  They indicate where
		// the data came from and what the data is.  Output (regular output), Bug
		// (debugging messages), and Err (error or warning messages).
		IOConsoleOutputStream ioOut = this.newOutputStream();
		// Output, debug and error each need a separate stream so that each can carry its own
		// colour.
		IOConsoleOutputStream bugOut = this.newOutputStream();
		IOConsoleOutputStream ioErr = this.newOutputStream();

		// Create the output colors for each stream.
		in.setColor(INPUT_COLOUR);
		ioOut.setColor(OUTPUT_COLOUR);
		bugOut.setColor(DEBUG_COLOUR);
		ioErr.setColor(ERROR_COLOUR);

		// Now connect print streams to the output streams.
		cout = new PrintStream(ioOut);
		cerr = new PrintStream(ioErr);
		cbug = new PrintStream(bugOut);
	}
	
	/**
	 * Process the *.pte file.  This method does the work.
	 * 
	 * @param monitor - Progress monitor.
	 * @throws InvocationTargetException - Required by IRunnableWithProgress.
	 * @throws InterruptedException - Required by IRunnableWithProgress.
	 */
	public void run(IProgressMonitor monitor)
		throws InvocationTargetException, InterruptedException {
		// Indicate what this thread is doing.
		monitor.beginTask("ValraRia:", 0);

		// setFile must be called before run, because the location of iFile is used straight away.
		this.print("----------");
		
		// Get a File object to point to the valraria file.
		File ptFile = iFile.getLocation().toFile();
		this.print("ValraRia: " + ptFile.getAbsolutePath());
		
		// Get the plugin preferences.  Tell us if we are in debugging mode or not.
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		boolean debug = prefs.getBoolean(PreferenceConstants.P_DEBUGMODE);
		
		// Convert the ValraRia install path from back slashes to forward slashes so we
		// don't have to use double back slashes in the path name.
		String ptePath = prefs.getString(PreferenceConstants.P_PTEPATH);
		// In the regex "\\\\" matches one backslash, so a path such as C:\pt\tool becomes
		// C:/pt/tool.
		ptePath = ptePath.replaceAll("\\\\", "/");
		
		// See if the ValraRia directory exists.  If it does not, return an error.
		File pteDir = new File(ptePath);
		// This is the only path in run that sets errCode. Every other early return leaves it at 0.
		if (pteDir.exists() == false) {
			this.err("Error: ValraRia not found at " + pteDir.getAbsolutePath());
			errCode = 1;
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
		}

    	// Prepare the header that is added to each file we create.
		Calendar cal = new GregorianCalendar();
    	// The timestamp is formatted once per run, so every file generated in one run gets the
    	// same header time.
    	DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		String fileHeading = "/*\n * This file is generated by ValraRia.\n * " + df1.format(cal.getTime()) + "\n */\n\n";
		
		// Open the *.pte file for reading.
		iniPte = new IniFile(ptFile.getAbsolutePath());
		int secCount = iniPte.getSectionCount();
		// A missing or empty .pte file yields no sections. The run stops here, before any folder,
		// classpath or file is changed.
		if (secCount <= 0) {
			this.err("File has no sections or data to process.\n");
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
		} 

		// Get options.
		boolean jmx = iniPte.getBoolean("CodeOptions", "jmx");
		
		// Get the parent folder for the *.pte file.
		String parent = ptFile.getParent();
		
		// Create an output folder for the new files beside the *.pte file (if it does not exist).
		IWorkspaceRoot root = iFile.getWorkspace().getRoot();
		IProject project = root.getProject(iFile.getProject().getName());
		IFolder folder = iFile.getParent().getFolder(new Path("valraria"));
		File folderDir = new File(folder.getLocation().toOSString());
		if (folderDir.exists() == false) {
			try {
				// Folders are created parent first, because a folder can only be created inside
				// one that already exists. The false argument means no forced creation, and true
				// means the folder is created locally.
				folder.create(false, true, null);
			} catch (CoreException e1) {
				e1.printStackTrace();
			
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
		}
		
		// The server and client folders depend on the valraria folder created just above.
		folder = iFile.getParent().getFolder(new Path("valraria/server"));
		folderDir = new File(folder.getLocation().toOSString());
		if (folderDir.exists() == false) {
			try {
				folder.create(false, true, null);
			} catch (CoreException e1) {
				e1.printStackTrace();
			
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
		}

		folder = iFile.getParent().getFolder(new Path("valraria/client"));
		folderDir = new File(folder.getLocation().toOSString());
		if (folderDir.exists() == false) {
			try {
				folder.create(false, true, null);
			} catch (CoreException e1) {
				e1.printStackTrace();
			
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
		}
		
		// We need files from apache-mina.  Find the apache-mina *.jar files from the MINA directory.
		String minaDir = prefs.getString(PreferenceConstants.P_PTEMINADIR) + File.separator + "dist";
		String minaDoc = new File(prefs.getString(PreferenceConstants.P_PTEMINADIR), "docs/apidocs").toURI().toString();
		String slf4jDir = prefs.getString(PreferenceConstants.P_PTEMINADIR) + File.separator + "lib";
		
		// Find the mina-core jar file.
		File libDir = new File(minaDir);
		// A missing MINA dist or lib folder ends the run without printing a message and without
		// generating anything.
		if (libDir.exists() == false) {
			// Indicate that this thread is finished.
			monitor.done();
			return;
		}
		String[] children = libDir.list();
		String minaCoreJar = null;
		// If several file names match, the last one in the listing wins. File.list does not
		// promise any order.
		for (int i=0; i<children.length; i++) {
			if (children[i].startsWith("mina-core"))
				minaCoreJar = children[i];
		}
		
		// Find the mina-jmx jar file.
		String minaJmxJar = null;
		// And the MINA jars that mina-integration-jmx needs at run time.
		String minaBeansJar = null, minaOgnlJar = null;
		for (int i=0; i<children.length; i++) {
			if (children[i].startsWith("mina-integration-jmx"))
				minaJmxJar = children[i];
			else if (children[i].startsWith("mina-integration-beans"))
				minaBeansJar = children[i];
			else if (children[i].startsWith("mina-integration-ognl"))
				minaOgnlJar = children[i];
		}
		
		// Find the slf4j jar files.
		libDir = new File(slf4jDir);
		if (libDir.exists() == false) {
			// Indicate that this thread is finished.
			monitor.done();
			return;
		}
		children = libDir.list();
		String slf4jApiJar = null;
		for (int i=0; i<children.length; i++) {
			if (children[i].startsWith("slf4j-api"))
				slf4jApiJar = children[i];
		}
		String slf4jSimpleJar = null;
		// OGNL and javassist, which mina-integration-ognl needs at run time, lie beside them.
		String ognlJar = null, javassistJar = null;
		for (int i=0; i<children.length; i++) {
			if (children[i].startsWith("slf4j-simple"))
				slf4jSimpleJar = children[i];
			else if (children[i].startsWith("ognl"))
				ognlJar = children[i];
			else if (children[i].startsWith("javassist"))
				javassistJar = children[i];
		}
		
		// Add mina-core (and mina-integration-jmx if requested) to the class path.
		IJavaProject javaProject = JavaCore.create(project);
		try {
			IClasspathEntry[] cp = javaProject.getRawClasspath();
			int minaPos = -1;
			int minaJmxPos = -1;
			String entryName;
			// Existing classpath entries are matched by the prefix of their file name, so a
			// mina-core jar of any version already on the classpath stops another one being added.
			// This keeps repeated runs from piling up entries.
			for (int i=0; i<cp.length; i++) {
				entryName = cp[i].getPath().toFile().getName();
				if (entryName.startsWith("mina-core"))
					minaPos = i;
				else if (entryName.startsWith("mina-integration-jmx"))
					minaJmxPos = i;
			}
			// setRawClasspath replaces the whole classpath, so the old entries are copied into an
			// array one slot longer and the new library goes in the last slot.
			if (minaPos == -1 && minaCoreJar != null) {
				IClasspathEntry[] newcp = new IClasspathEntry[cp.length + 1];
				System.arraycopy(cp, 0, newcp, 0, cp.length);
				IClasspathAttribute[] attributes = new IClasspathAttribute[] { JavaCore.newClasspathAttribute("javadoc_location", minaDoc) };
				newcp[cp.length] = JavaCore.newLibraryEntry(new Path(minaDir + File.separator + minaCoreJar), null, null, null, attributes, false);
				javaProject.setRawClasspath(newcp, null);
				// Keeping the enlarged array means the next check appends to the classpath that
				// now includes mina-core instead of to the old one.
				cp = newcp;
			}
			// The JMX jar is added only when CodeOptions asks for jmx and the jar was found in the
			// dist folder.
			if (minaJmxPos == -1 && minaJmxJar != null && jmx) {
				IClasspathEntry[] newcp = new IClasspathEntry[cp.length + 1];
				System.arraycopy(cp,0,newcp,0,cp.length);
				IClasspathAttribute[] attributes = new IClasspathAttribute[] { JavaCore.newClasspathAttribute("javadoc_location", minaDoc) };
				if (jmx)
					newcp[cp.length] = JavaCore.newLibraryEntry(new Path(minaDir + File.separator + minaJmxJar), null, null, null, attributes, false);
				javaProject.setRawClasspath(newcp,null);
			}
		} catch (CoreException e) {
			e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
		}
		
		// Add the slf4j jar files to the class path.
		try {
			IClasspathEntry[] cp = javaProject.getRawClasspath();
			int slf4jPos = -1;
			int slf4jSimplePos = -1;
			String entryName;
			for (int i=0; i<cp.length; i++) {
				entryName = cp[i].getPath().toFile().getName();
				if (entryName.startsWith("slf4j-api"))
					slf4jPos = i;
				else if (entryName.startsWith("slf4j-simple"))
					slf4jSimplePos = i;
			}
			if (slf4jPos == -1 && slf4jApiJar != null) {
				IClasspathEntry[] newcp = new IClasspathEntry[cp.length + 1];
				System.arraycopy(cp, 0, newcp, 0, cp.length);
				IClasspathAttribute[] attributes = new IClasspathAttribute[] { JavaCore.newClasspathAttribute("javadoc_location", "(None)") };
				newcp[cp.length] = JavaCore.newLibraryEntry(new Path(slf4jDir + File.separator + slf4jApiJar), null, null, null, attributes, false);
				javaProject.setRawClasspath(newcp, null);
				cp = newcp;
			}

			if (slf4jSimplePos == -1 && slf4jSimpleJar != null) {
				IClasspathEntry[] newcp = new IClasspathEntry[cp.length + 1];
				System.arraycopy(cp, 0, newcp, 0, cp.length);
				IClasspathAttribute[] attributes = new IClasspathAttribute[] { JavaCore.newClasspathAttribute("javadoc_location", "(None)") };
				newcp[cp.length] = JavaCore.newLibraryEntry(new Path(slf4jDir + File.separator + slf4jSimpleJar), null, null, null, attributes, false);
				javaProject.setRawClasspath(newcp, null);
				cp = newcp;
			}

			// With JMX, add the jars that IoServiceMBean needs at run time, unless a jar of that name is there.
			String[] jmxJars = { minaBeansJar, minaOgnlJar, ognlJar, javassistJar };
			String[] jmxDirs = { minaDir, minaDir, slf4jDir, slf4jDir };
			for (int j=0; jmx && j<jmxJars.length; j++) {
				boolean onPath = jmxJars[j] == null;
				for (int i=0; i<cp.length; i++)
					onPath |= cp[i].getPath().toFile().getName().equals(jmxJars[j]);
				if (onPath == false) {
					IClasspathEntry[] newcp = new IClasspathEntry[cp.length + 1];
					System.arraycopy(cp, 0, newcp, 0, cp.length);
					newcp[cp.length] = JavaCore.newLibraryEntry(new Path(jmxDirs[j] + File.separator + jmxJars[j]), null, null);
					javaProject.setRawClasspath(newcp, null);
					cp = newcp;
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
		}
		
		// Create the manifest.mf file for the client side jar file.
		File manifestFile = new File(parent + File.separator + "valraria/client" + File.separator + "manifest.mf");
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(manifestFile));
			out.write("Manifest-Version: 1.0\n");
			out.write("Bundle-Vendor: Sample Vendor, vendor@mail.example\n");
			// Class-Path entries are separated by spaces and resolved relative to the jar, so the
			// bare file names found in the MINA folders are used.
			out.write("Class-Path: " + minaCoreJar + " " + slf4jApiJar + " " + slf4jSimpleJar + "\n");
			out.write("Bundle-Version: 1.0.0\n");
			out.write("Bundle-Name: ValraRia_Client\n");
			out.write("Bundle-SymbolicName: ValraRia Client\n");
			out.write("Main-Class: valraria.client.PtClientApp\n");
			// A JAR manifest ignores a last header that is not followed by a line break, so every
			// header here ends with \n.
			out.write("Bundle-RequiredExecutionEnvironment: J2SE-1.5\n");
			out.close();
			
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(manifestFile.getAbsolutePath());
				// Files written through java.io bypass the workspace. Mapping the path back to an
				// IFile and refreshing it at depth zero makes Eclipse see the new content of just
				// this file.
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
		}
		
		// Create the manifest.mf file for the server side jar file.
		manifestFile = new File(parent + File.separator + "valraria/server" + File.separator + "manifest.mf");
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(manifestFile));
			out.write("Manifest-Version: 1.0\n");
			out.write("Bundle-Vendor: Sample Vendor, vendor@mail.example\n");
			if (jmx)
				out.write("Class-Path: " + minaCoreJar + " " + minaJmxJar + " " + minaBeansJar + " " + minaOgnlJar + " " + ognlJar + " "
						+ javassistJar + " " + slf4jApiJar + " " + slf4jSimpleJar + "\n");
			else
				out.write("Class-Path: " + minaCoreJar + " " + slf4jApiJar + " " + slf4jSimpleJar + "\n");
			out.write("Bundle-Version: 1.0.0\n");
			out.write("Bundle-Name: ValraRia_Server\n");
			out.write("Bundle-SymbolicName: ValraRia Server\n");
			out.write("Main-Class: valraria.server.PtServer\n");
			out.write("Bundle-RequiredExecutionEnvironment: J2SE-1.5\n");
			out.close();
			
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(manifestFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
		}

    	// Get all the section names out of the *.pte file.
    	Object[] secs = iniPte.getSectionNames();
    	
    	///////////////////////////////////////////////////////////////////////////////////////
    	// Generate the PtNNN classes (the valraria packets).
    	///////////////////////////////////////////////////////////////////////////////////////
    	
		// Loop through the list of section names.  For each "Packet" section, create a corresponding
		// Pt class named after the packet.
    	for (int i=0; i<secs.length; i++) {
    		String sectionName = (String)secs[i];
    		// Only sections whose names start with "Packet" produce classes. ProtocolId,
    		// ProtocolHeader and CodeOptions are read by name elsewhere.
    		if (sectionName.startsWith("Packet")) {

    			// The rest of the section name after "Packet" is the packet type.
    			// Extract this and convert it to an integer.
    			String secType = sectionName.substring(6);
    			// Section names have the form "Packet" followed by digits. substring(6) drops the
    			// six-letter prefix, so "Packet12" becomes packet type 12. A suffix that is not a
    			// number throws NumberFormatException out of run.
    			int num = Integer.parseInt(secType);
    			
    			// Extract the packet name.
    			String name = iniPte.getSectionValueAsString(sectionName, "Name");
    			name = convertName(name);
    			
    			// Check to see if this is a server side packet or a client side packet.
    			boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");

    			// Create the Pt class source code file.
    			File classFile = null;
    			if (isServer)
					classFile = new File(parent + File.separator + "valraria/server" + File.separator + "Pt" + name + ".java");
				else
					classFile = new File(parent + File.separator + "valraria/client" + File.separator + "Pt" + name + ".java");
    			try
    			{
    				// Create the class source file.
    				BufferedWriter out = new BufferedWriter(new FileWriter(classFile));
    	    		// FileWriter truncates an existing file, so each run replaces every generated
    	    		// class completely. Hand-written code belongs in the .jvp files, which are
    	    		// read but never written.
    	    		out.write(fileHeading);
    	    		if (isServer)
    	    			out.write("package valraria.server;\n\n");
    	    		else
    	    			out.write("package valraria.client;\n\n");
    	    		out.write("import org.apache.mina.core.buffer.IoBuffer;\n\n");
    				
    				out.write("public class Pt" + name + " {\n");
    				
    				// Retrieve the keys for each section.  There is a key for each packet field.
    				Object[] keys = iniPte.getSectionKeys(secs[i]);

    				// These hold the information for each field in the packet.
    				String fieldName = null, fieldType, fieldDefaultValue, fieldDescription;
    				
    				// Add the constructor.
    				int value;
    				String constructor = "\tpublic Pt" + name + "() {\n";
    				// The four id bytes come from the ProtocolId section, not from the packet
    				// section, so every packet class carries the same id.
    				value = iniPte.getSectionValueAsInt("ProtocolId", "part1");
					constructor += "\t\tid[0] = " + value + ";";
					// Only the printable ASCII range 32 to 126 is shown as a character in the
					// generated comment; any other value is shown in hex. For example, 65 is
					// commented as A and 3 as 0x3.
					if (value >= 32 && value <= 126)
						constructor += "\t\t// " + String.format("%c", value) + "\n";
					else
						constructor += "\t\t// " + String.format("0x%x", value) + "\n";
					value = iniPte.getSectionValueAsInt("ProtocolId", "part2");
					constructor += "\t\tid[1] = " + value + ";";
					if (value >= 32 && value <= 126)
						constructor += "\t\t// " + String.format("%c", value) + "\n";
					else
						constructor += "\t\t// " + String.format("0x%x", value) + "\n";
					value = iniPte.getSectionValueAsInt("ProtocolId", "part3");
					constructor += "\t\tid[2] = " + value + ";";
					if (value >= 32 && value <= 126)
						constructor += "\t\t// " + String.format("%c", value) + "\n";
					else
						constructor += "\t\t// " + String.format("0x%x", value) + "\n";
					value = iniPte.getSectionValueAsInt("ProtocolId", "part4");
					constructor += "\t\tid[3] = " + value + ";";
					if (value >= 32 && value <= 126)
						constructor += "\t\t// " + String.format("%c", value) + "\n";
					else
						constructor += "\t\t// " + String.format("0x%x", value) + "\n";
					constructor += "\t\tpacketType = " + num + ";\n";
					constructor += "\t\tdataLength = dataSize;\n";
					constructor += "\t}\n";
					
					// Add the getData() method.
					String getData = "\tpublic byte[] getData() {\n";
					// The false argument asks for a heap buffer, which gives array() a backing
					// array to return. The buffer is exactly dataLength long, so once the fields
					// fill it, array() holds just the packet data.
					getData += "\t\tIoBuffer buf = IoBuffer.allocate(dataLength, false);\n";
					
					// Remember the setter methods and getter methods.  We need generate them.
					String getters = "// Getter methods.\n";
					String setters = "// Setter Methods.\n";
					
					// Add the loadData() method.
					String loader = "// Load data into fields from stream.\n";
					loader += "\tpublic void loadData(IoBuffer in) {\n";
					
					// Add the field declarations.
					String fieldDecls = "\tprivate byte[] id = new byte[4];\n";
					fieldDecls += "\tprivate int packetType;\n";
					fieldDecls += "\tprivate int dataLength;\n\n";
    				
    				// Loop through the list of keys for this section.  Keys starting with "Field"
    				// describe the packet fields; the ".name" key gives the field name and the
    				// ".type" key gives the field type.
    				int dataSize = 0;
    				// Section keys are read in the order the IniFile returns them. Each
    				// FieldN.name key must come before its FieldN.type key, because the type
    				// branch uses whatever field name was read most recently. A .type key with no
    				// earlier .name leaves fieldName null, and the substring call below then
    				// throws.
    				for (int x=0; x<keys.length; x++) {
    					String keyName = (String) keys[x];
    					if (keyName.startsWith("Field")) {
    						// If we find the ".name" at the end of the key, the value of the
    						// key is the field name.  Otherwise, this is a type indicator.
    						if (keyName.endsWith(".name") == true) {
    							fieldName = iniPte.getSectionValueAsString(sectionName, keyName);
    						} else if (keyName.endsWith(".type") == true) {
    							// The key is split on a literal dot; the regex needs the escape
    							// because a bare "." matches any character. keyParts[0] is the
    							// field prefix, so "Field2.type" gives "Field2", which is then
    							// used to look up "Field2.defval", "Field2.length" and
    							// "Field2.description".
    							String[] keyParts = keyName.split("\\.");
    							fieldType = iniPte.getSectionValueAsString(sectionName, keyName);
    							fieldDefaultValue = iniPte.getSectionValueAsString(sectionName, keyParts[0] + ".defval");
    							// The getter and setter names get an upper-cased first letter, so
    							// the field "count" becomes getCount and setCount. An empty field
    							// name makes substring(0, 1) throw.
    							String capName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        						if (fieldType.equals("Byte Field") == true) {
        							dataSize += 1;
        							if (fieldDefaultValue != null)
        								fieldDecls += "\tprivate int " + fieldName + " = " + fieldDefaultValue + ";";
        							else
        								fieldDecls += "\tprivate int " + fieldName + " = 0;";

        							getters += "\tpublic int get" + capName + "() {\n\t\treturn " + fieldName + ";\n\t}\n";
        							setters += "\tpublic void set" + capName + "(int " + fieldName + ") {\n\t\tthis." + fieldName + " = " + fieldName + ";\n\t}\n";

        							getData += "\t\tbuf.put((byte) " + fieldName + ");\n";
        							loader += "\t\t" + fieldName + " = in.get();\n";
        				} else if (fieldType.equals("2 Bytes (short)") == true) {
        					dataSize += 2;
        					if (fieldDefaultValue != null)
        						fieldDecls += "\tprivate short " + fieldName + " = " + fieldDefaultValue + ";";
        					else
        						fieldDecls += "\tprivate short " + fieldName + " = 0;";
        							
        					getters += "\tpublic short get" + capName + "() {\n\t\treturn " + fieldName + ";\n\t}\n";
        					setters += "\tpublic void set" + capName + "(short " + fieldName + ") {\n\t\tthis." + fieldName + " = " + fieldName + ";\n\t}\n";
								
							getData += "\t\tbuf.putShort(" + fieldName + ");\n";
							loader += "\t\t" + fieldName + " = in.getShort();\n";
    				} else if (fieldType.equals("4 Bytes (int/long)") == true) {
    					dataSize += 4;
    					if (fieldDefaultValue != null)
    						fieldDecls += "\tprivate int " + fieldName + " = " + fieldDefaultValue + ";";
    					else
    						fieldDecls += "\tprivate int " + fieldName + " = 0;";
    						
    					getters += "\tpublic int get" + capName + "() {\n\t\treturn " + fieldName + ";\n\t}\n";
    					setters += "\tpublic void set" + capName + "(int " + fieldName + ") {\n\t\tthis." + fieldName + " = " + fieldName + ";\n\t}\n";
								
						getData += "\t\tbuf.putInt(" + fieldName + ");\n";
						loader += "\t\t" + fieldName + " = in.getInt();\n";
						} else if (fieldType.equals("Checksum") == true) {
    					dataSize += 4;
    					if (fieldDefaultValue != null)
    						fieldDecls += "\tprivate int " + fieldName + " = " + fieldDefaultValue + ";";
    					else
    						fieldDecls += "\tprivate int " + fieldName + " = 0;";
    						
    					getters += "\tpublic int get" + capName + "() {\n\t\treturn " + fieldName + ";\n\t}\n";
    					setters += "\tpublic void set" + capName + "(int " + fieldName + ") {\n\t\tthis." + fieldName + " = " + fieldName + ";\n\t}\n";
								
						getData += "\t\tbuf.putInt(" + fieldName + ");\n";
						loader += "\t\t" + fieldName + " = in.getInt();\n";
						} else if (fieldType.equals("Data Field") == true) {
							// A Data Field has a fixed size taken from its FieldN.length key. That
							// number both sizes the generated array and adds to dataSize.
							value = iniPte.getSectionValueAsInt(sectionName, keyParts[0] + ".length");
							dataSize += value;
    					fieldDecls += "\tprivate byte[] " + fieldName + " = new byte[" + value + "];";

    					getters += "\tpublic byte[] get" + capName + "() {\n\t\treturn " + fieldName + ";\n\t}\n";
    					// The generated setter copies at most this.length bytes and zero-fills
    					// whatever the argument does not cover. With an array of length 8, a
    					// 5-byte argument fills bytes 0 to 4 and zeroes bytes 5 to 7, while a
    					// 10-byte argument loses its last 2 bytes.
    					setters += "\tpublic void set" + capName + "(byte[] " + fieldName + ") {\n";
    					setters += "\t\tfor (int i = 0; i < " + fieldName + ".length; i++) {\n";
    					setters += "\t\t\tif (i >= this." + fieldName + ".length)\n";
    					setters += "\t\t\t\tbreak;\n";
    					setters += "\t\t\tthis." + fieldName + "[i] = " + fieldName + "[i];\n";
    					setters += "\t\t}\n\n";
    					setters += "\t\tfor (int i = " + fieldName + ".length; i < this." + fieldName + ".length; i++) {\n";
    					setters += "\t\t\tthis." + fieldName + "[i] = 0;  // zero fill\n";
    					setters += "\t\t}\n";
    					setters += "\t}\n";
								
						getData += "\t\tbuf.put(" + fieldName + ");\n";
						loader += "\t\tin.get(" + fieldName + ");\n";
						}
        						// Each field declaration is written without a line break. When a
        						// description exists, it adds a trailing comment; the line break
        						// follows either way, so each declaration has its own line.
        						fieldDescription = iniPte.getSectionValueAsString(sectionName, keyParts[0] + ".description");
	    						if (fieldDescription != null && fieldDescription.length() > 0) {
	    							fieldDecls += "\t\t// " + fieldDescription;
	    						}
	    						fieldDecls += "\n";
    						}
    					}
    				}
    				
    				// Now, fix the constructor so it knows the size of the data in the packet.
    				String dataSizeText = String.format("%d", dataSize);
    				// The field loop only learns the packet size once it has seen every field, so
    				// the constructor text carries the literal word dataSize as a placeholder
    				// until now. For example, a Byte Field, a 2 Bytes (short) field and a Data
    				// Field of length 10 give 1 + 2 + 10 = 13, and the generated constructor reads
    				// "dataLength = 13;".
    				constructor = constructor.replace("dataSize", dataSizeText);

    				// Add the variable declarations.
    				out.write(fieldDecls + "\n");
    				
    				// Add the getID(), getPacketType(), and getDataLength() methods.
					getters += "\tpublic byte[] getID() {\n\t\treturn id;\n\t}\n";
					getters += "\tpublic int getPacketType() {\n\t\treturn packetType;\n\t}\n";
					getters += "\tpublic int getDataLength() {\n\t\treturn dataLength;\n\t}\n";

					// Finish off the getData() method.
					getData += "\t\tbuf.flip();\n";
					getData += "\t\treturn buf.array();\n";
					getData += "\t}\n";
					
					// Finish off the loadData() method.
					loader += "\t}\n";
					
					// Write the various parts of the class to the source file.
					out.write("\n");				
					out.write(constructor + "\n");
					out.write(getters + "\n");
					out.write(getData + "\n");
					out.write(setters + "\n");
					out.write(loader + "\n");
					out.write("}\n");
					out.close();
					
					// Refresh the project.
					try {
						IWorkspace workspace = ResourcesPlugin.getWorkspace();
						IPath location = Path.fromOSString(classFile.getAbsolutePath());
						IFile iFile = workspace.getRoot().getFileForLocation(location);
						iFile.refreshLocal(IResource.DEPTH_ZERO, null);
					} catch (CoreException ex) {
						ex.printStackTrace();
						
						// Indicate that this thread is finished.
						monitor.done();
						return;
					}
    			} catch (IOException e) {
    				e.printStackTrace();
    				
    				// Indicate that this thread is finished.
    				monitor.done();
    				return;
    			}
      		}
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Now, we need to create the PtServerEncoder class.  This handles all sending
    	// of messages from the server to the client.
    	///////////////////////////////////////////////////////////////////////////////////////
    	File encoderFile = new File(parent + File.separator + "valraria/server" + File.separator + "PtServerEncoder.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(encoderFile));
    		out.write(fileHeading);
    		out.write("package valraria.server;\n\n");
    		out.write("import org.apache.mina.core.buffer.IoBuffer;\n");
        	out.write("import org.apache.mina.core.session.IoSession;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolEncoderAdapter;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolEncoderOutput;\n\n");
    		out.write("public class PtServerEncoder extends ProtocolEncoderAdapter {\n");
        	out.write("\tpublic void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"PtServerEncoder:encode\");\n");

        	// The encoder writes the fields by walking the section keys in the same order the
        	// packet class does in getData and loadData. Both sides therefore agree on the byte
        	// layout as long as the key order stays the same.
        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
        			String name = iniPte.getSectionValueAsString(sectionName, "Name");
        			name = convertName(name);
        			
        			boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
        			if (isServer) {
        				out.write("\t\tif (message instanceof Pt" + name + ") {\n");
        				out.write("\t\t\tPt" + name + " pt" + name + " = (Pt" + name + ")message;\n");
        				if (debug == true)
        					out.write("\t\t\tSystem.out.println(\"PtServerEncoder: \" + pt" + name + ".getPacketType());\n");
        				// Every frame starts with a 12-byte header: 4 id bytes, then the packet
        				// type as an int and the data length as an int. A packet whose dataLength
        				// is 13 therefore gets a 25-byte buffer.
        				out.write("\t\t\tint blen = 12 + pt" + name + ".getDataLength();\n");
            			out.write("\t\t\tIoBuffer buffer = IoBuffer.allocate(blen, false);\n");
            				
            			out.write("\t\t\tbuffer.put(pt" + name + ".getID());\n");
            			out.write("\t\t\tbuffer.putInt(pt" + name + ".getPacketType());\n");
            			out.write("\t\t\tbuffer.putInt(pt" + name + ".getDataLength());\n\n");

        				String fieldName = null;
        				Object[] keys = iniPte.getSectionKeys(secs[i]);
        				for (int x=0; x<keys.length; x++) {
        					String keyName = (String) keys[x];
        					if (keyName.startsWith("Field")) {
        						if (keyName.endsWith(".name") == true) {
        							fieldName = iniPte.getSectionValueAsString(sectionName, keyName);
        						} else if (keyName.endsWith(".type") == true) {
        							String fieldType = iniPte.getSectionValueAsString(sectionName, keyName);
        							String capName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        							if (fieldType.equals("Byte Field") == true) {
        								out.write("\t\t\tbuffer.put((byte) pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("2 Bytes (short)") == true) {
        								out.write("\t\t\tbuffer.putShort(pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("4 Bytes (int/long)") == true) {
        								out.write("\t\t\tbuffer.putInt(pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("Checksum") == true) {
        								out.write("\t\t\tbuffer.putInt(pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("Data Field") == true) {
        								out.write("\t\t\tbuffer.put(pt" + name + ".get" + capName + "());\n");
        							}
        						}
        					}
        				}
        				
        				out.write("\n");
        				out.write("\t\t\tbuffer.flip();\n");
        				out.write("\t\t\tout.write(buffer);\n");
        				out.write("\t\t}\n\n");
        			}
        		}
        	}
        	out.write("\t}\n\n");
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(encoderFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Now, we need to create the PtClientEncoder class.  This handles all sending
    	// of messages from the client to the server.
    	///////////////////////////////////////////////////////////////////////////////////////
    	encoderFile = new File(parent + File.separator + "valraria/client" + File.separator + "PtClientEncoder.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(encoderFile));
    		out.write(fileHeading);
    		out.write("package valraria.client;\n\n");
        	out.write("import org.apache.mina.core.buffer.IoBuffer;\n");
        	out.write("import org.apache.mina.core.session.IoSession;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolEncoder;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolEncoderOutput;\n\n");
    		out.write("public class PtClientEncoder implements ProtocolEncoder {\n");
        	out.write("\tpublic void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {\n");

        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
        			String name = iniPte.getSectionValueAsString(sectionName, "Name");
        			name = convertName(name);
        			
        			boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
        			if (isServer == false) {
        				out.write("\t\tif (message instanceof Pt" + name + ") {\n");
        				out.write("\t\t\tPt" + name + " pt" + name + " = (Pt" + name + ")message;\n");
        				if (debug == true)
        					out.write("\t\t\tSystem.out.println(\"PtClientEncoder: \" + pt" + name + ".getPacketType());\n");
        				out.write("\t\t\tint blen = 12 + pt" + name + ".getDataLength();\n");
            			out.write("\t\t\tIoBuffer buffer = IoBuffer.allocate(blen, false);\n");
            				
            			out.write("\t\t\tbuffer.put(pt" + name + ".getID());\n");
            			out.write("\t\t\tbuffer.putInt(pt" + name + ".getPacketType());\n");
            			out.write("\t\t\tbuffer.putInt(pt" + name + ".getDataLength());\n\n");

        				String fieldName = null;
        				Object[] keys = iniPte.getSectionKeys(secs[i]);
        				for (int x=0; x<keys.length; x++) {
        					String keyName = (String) keys[x];
        					if (keyName.startsWith("Field")) {
        						if (keyName.endsWith(".name") == true) {
        							fieldName = iniPte.getSectionValueAsString(sectionName, keyName);
        						} else if (keyName.endsWith(".type") == true) {
        							String fieldType = iniPte.getSectionValueAsString(sectionName, keyName);
        							String capName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        							if (fieldType.equals("Byte Field") == true) {
        								out.write("\t\t\tbuffer.put((byte) pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("2 Bytes (short)") == true) {
        								out.write("\t\t\tbuffer.putShort(pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("4 Bytes (int/long)") == true) {
        								out.write("\t\t\tbuffer.putInt(pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("Checksum") == true) {
        								out.write("\t\t\tbuffer.putInt(pt" + name + ".get" + capName + "());\n");
        							} else if (fieldType.equals("Data Field") == true) {
        								out.write("\t\t\tbuffer.put(pt" + name + ".get" + capName + "());\n");
        							}
        						}
        					}
        				}
        				
        				out.write("\n");
        				out.write("\t\t\tbuffer.flip();\n");
        				out.write("\t\t\tout.write(buffer);\n");
        				// Returning after the first match stops any later instanceof branch from
        				// encoding the same message again.
        				out.write("\t\t\treturn;\n");
        				out.write("\t\t}\n\n");
        			}
        		}
        	}
        	out.write("\t}\n\n");
        	out.write("\t@Override\n");
        	out.write("\tpublic void dispose(IoSession session) throws Exception {\n");
        	out.write("\t\t// TODO Auto-generated method stub\n");
        	out.write("\t}\n");
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(encoderFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Now, we need to create the PtClientDecoder class.  This handles all receiving
    	// of messages from the server.
    	///////////////////////////////////////////////////////////////////////////////////////
    	File decoderFile = new File(parent + File.separator + "valraria/client" + File.separator + "PtClientDecoder.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(decoderFile));
    		out.write(fileHeading);
    		out.write("package valraria.client;\n\n");
    		out.write("import valraria.PtPacket;\n");

    		// Import each packet class for receiving packets.
        	for (int i=0; i<secs.length; i++) {
        		// The client receives server-side packets, so this decoder imports the classes
        		// from the server package. PtServerDecoder does the reverse.
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
    				boolean isServer = iniPte.getSectionValueAsBoolean(secs[i], "isServer");
    				if (isServer) {
    					String name = iniPte.getSectionValueAsString(sectionName, "Name");
    					name = convertName(name);
    					
    					out.write("import valraria.server.Pt" + name + ";\n");
    				}
        		}
        	}
        	
        	out.write("\n");
    		out.write("import org.apache.mina.core.buffer.IoBuffer;\n");
        	out.write("import org.apache.mina.core.session.IoSession;\n");
        	out.write("import org.apache.mina.filter.codec.CumulativeProtocolDecoder;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolDecoderOutput;\n\n");
    		out.write("public class PtClientDecoder extends CumulativeProtocolDecoder {\n");
        	out.write("\tprotected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"PtClientDecoder:doDecode\");\n");
    		// PtPacket.read consumes the 4 id bytes, and only when they match does it also consume
    		// the type and length ints. loadData then reads the body from the same buffer
    		// position.
    		// A frame that arrives in parts waits for the rest: false keeps the bytes, from the
    		// frame's start, until the 12-byte header and then dataLength bytes are all there.
    		out.write("\t\tif (in.remaining() < 12)\n\t\t\treturn false;\n\t\tin.mark();\n");
    		out.write("\t\tPtPacket ptPacket = new PtPacket();\n");
    		out.write("\t\tptPacket.read(in);\n");
    		out.write("\t\tif (ptPacket.validPacket == true && in.remaining() < ptPacket.dataLength) {\n\t\t\tin.reset();\n\t\t\treturn false;\n\t\t}\n");
    		out.write("\t\tif (ptPacket.validPacket == true) {\n");

        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
				boolean isServer = iniPte.getSectionValueAsBoolean(secs[i], "isServer");
			if (isServer) {
				// The rest of the section name after "Packet" is the packet type.
				// Extract this and convert it to an integer.
				String secType = sectionName.substring(6);
				int num = Integer.parseInt(secType);
			
				// Extract the packet name.
				String name = iniPte.getSectionValueAsString(sectionName, "Name");
				name = convertName(name);
			
        				// Dispatch is by the number taken from the section name. This is the same
        				// number each packet constructor stores in packetType.
        				out.write("\t\t\tif (ptPacket.packetType == " + num + ") {\n");
        				out.write("\t\t\t\tPt" + name + " pt" + name + " = new Pt" + name + "();\n");
        				out.write("\t\t\t\tpt" + name + ".loadData(in);\n\n");
        				out.write("\t\t\t\tout.write(pt" + name + ");\n");
        				out.write("\t\t\t}\n");
        			}
        		}
        	}

    		out.write("\t\t}\n");
        	// CumulativeProtocolDecoder treats true as "a message was decoded" and calls doDecode
        	// again while data remains. It treats false as "wait for more data".
        	out.write("\t\treturn ptPacket.validPacket;\n");
        	out.write("\t}\n");
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(decoderFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}
    	
    	///////////////////////////////////////////////////////////////////////////////////////
    	// Now, we need to create the PtServerDecoder class.  This handles all receiving
    	// of messages from the client.
    	///////////////////////////////////////////////////////////////////////////////////////
    	decoderFile = new File(parent + File.separator + "valraria/server" + File.separator + "PtServerDecoder.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(decoderFile));
    		out.write(fileHeading);
    		out.write("package valraria.server;\n\n");
    		out.write("import org.apache.mina.core.buffer.IoBuffer;\n");
    		out.write("import org.apache.mina.core.session.IoSession;\n");
        	out.write("import org.apache.mina.filter.codec.CumulativeProtocolDecoder;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolDecoderOutput;\n\n");
    		out.write("import valraria.PtPacket;\n");

    		// Import each packet class for receiving packets.
        	for (int i=0; i<secs.length; i++) {
        		// The server receives client-side packets, so this decoder imports the classes
        		// from the client package.
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
    				boolean isServer = iniPte.getSectionValueAsBoolean(secs[i], "isServer");
    				if (isServer == false) {
    					String name = iniPte.getSectionValueAsString(sectionName, "Name");
    					name = convertName(name);
    					
    					out.write("import valraria.client.Pt" + name + ";\n");
    				}
        		}
        	}
        	
        	out.write("\n");
        	out.write("public class PtServerDecoder extends CumulativeProtocolDecoder {\n");
        	out.write("\tprotected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"\\nPtServerDecoder:doDecode\");\n");
    		// A frame that arrives in parts waits for the rest: false keeps the bytes, from the
    		// frame's start, until the 12-byte header and then dataLength bytes are all there.
    		out.write("\t\tif (in.remaining() < 12)\n\t\t\treturn false;\n\t\tin.mark();\n");
    		out.write("\t\tPtPacket ptPacket = new PtPacket();\n");
    		out.write("\t\tptPacket.read(in);\n");
    		out.write("\t\tif (ptPacket.validPacket == true && in.remaining() < ptPacket.dataLength) {\n\t\t\tin.reset();\n\t\t\treturn false;\n\t\t}\n");
    		out.write("\t\tif (ptPacket.validPacket == true) {\n");

	    	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
        			boolean isServer = iniPte.getSectionValueAsBoolean(secs[i], "isServer");
			if (isServer == false) {
				// The rest of the section name after "Packet" is the packet type.
				// Extract this and convert it to an integer.
				String secType = sectionName.substring(6);
				int num = Integer.parseInt(secType);
			
				// Extract the packet name.
				String name = iniPte.getSectionValueAsString(sectionName, "Name");
				name = convertName(name);
			
        				out.write("\t\t\tif (ptPacket.packetType == " + num + ") {\n");
        				out.write("\t\t\t\tPt" + name + " pt" + name + " = new Pt" + name + "();\n");
        				out.write("\t\t\t\tpt" + name + ".loadData(in);\n\n");
        				out.write("\t\t\t\tout.write(pt" + name + ");\n");
        				out.write("\t\t\t}\n");
        			}
        		}
        	}
        	
    		out.write("\t\t}\n");
        	out.write("\t\treturn ptPacket.validPacket;\n");
        	out.write("\t}\n");
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(decoderFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Create the PtCodecFactory class.
    	///////////////////////////////////////////////////////////////////////////////////////
    	File fCodecFactory = new File(parent + File.separator + "valraria" + File.separator + "PtCodecFactory.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(fCodecFactory));
    		out.write(fileHeading);
    		out.write("package valraria;\n\n");
        	out.write("import org.apache.mina.core.session.IoSession;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolCodecFactory;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolDecoder;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolEncoder;\n\n");
        	out.write("import valraria.client.PtClientEncoder;\n");
        	out.write("import valraria.client.PtClientDecoder;\n");
        	out.write("import valraria.server.PtServerEncoder;\n");
        	out.write("import valraria.server.PtServerDecoder;\n\n");
        	out.write("public class PtCodecFactory implements ProtocolCodecFactory {\n");
        	out.write("\tprivate ProtocolEncoder encoder;\n");
        	out.write("\tprivate ProtocolDecoder decoder;\n\n");
        	// The flag selects which encoder and decoder pair is used. The same two instances are
        	// returned for every session.
        	out.write("\tpublic PtCodecFactory(boolean client) {\n");
        	out.write("\t\tif (client) {\n");
        	out.write("\t\t\tencoder = new PtClientEncoder();\n");
        	out.write("\t\t\tdecoder = new PtClientDecoder();\n");
        	out.write("\t\t} else {\n");
        	out.write("\t\t\tencoder = new PtServerEncoder();\n");
        	out.write("\t\t\tdecoder = new PtServerDecoder();\n");
        	out.write("\t\t}\n\t}\n\n");
    		out.write("\tpublic ProtocolEncoder getEncoder(IoSession ioSession) throws Exception {\n");
    		out.write("\t\treturn encoder;\n");
    		out.write("\t}\n\n");
    		out.write("\tpublic ProtocolDecoder getDecoder(IoSession ioSession) throws Exception {\n");
    		out.write("\t\treturn decoder;\n");
    		out.write("\t}\n\n");
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(fCodecFactory.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Create the PtPacketListener interface.
    	///////////////////////////////////////////////////////////////////////////////////////
    	File packetListenerFile = new File(parent + File.separator + "valraria" + File.separator + "PtPacketListener.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(packetListenerFile));
    		out.write(fileHeading);
    		out.write("package valraria;\n\n");
    		out.write("public interface PtPacketListener {\n");
    		out.write("\tvoid onPtPacket(Object data);\n\n");
    		out.write("\tvoid onException(Throwable throwable);\n\n");
    		out.write("\tvoid sessionOpened();\n\n");
    		out.write("\tvoid sessionClosed();\n\n");
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(packetListenerFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Create the PtClient class.
    	///////////////////////////////////////////////////////////////////////////////////////
    	File clientFile = new File(parent + File.separator + "valraria/client" + File.separator + "PtClient.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(clientFile));
    		out.write(fileHeading);
    		out.write("package valraria.client;\n\n");
    		out.write("import java.net.InetSocketAddress;\n\n");
    		out.write("import org.apache.mina.core.RuntimeIoException;\n");
    		out.write("import org.apache.mina.core.future.ConnectFuture;\n");
    		out.write("import org.apache.mina.core.service.IoHandlerAdapter;\n");
        	out.write("import org.apache.mina.core.session.IoSession;\n");
        	out.write("import org.apache.mina.filter.codec.ProtocolCodecFilter;\n");
        	out.write("import org.apache.mina.transport.socket.SocketConnector;\n");
        	out.write("import org.apache.mina.transport.socket.nio.NioSocketConnector;\n");
    		out.write("import valraria.PtCodecFactory;\n");
    		out.write("import valraria.PtPacketListener;\n\n");
        	out.write("public class PtClient  extends IoHandlerAdapter {\n");
        	// awaitUninterruptibly takes milliseconds, so connect waits up to 3 seconds.
        	// disconnect uses the same limit.
        	out.write("	public static final int CONNECT_TIMEOUT = 3000;\n\n");
        	out.write("	private String host;\n");
        	out.write("	private int port;\n");
        	out.write("	private SocketConnector connector;\n");
        	out.write("	private IoSession session;\n");
        	out.write("	private PtPacketListener ptPacketListener;\n\n");

        	out.write("	public PtClient(String host, int port, PtPacketListener ptPacketListener) {\n");
        	out.write("		this.host = host;\n");
        	out.write("		this.port = port;\n");
        	out.write("		this.ptPacketListener = ptPacketListener;\n");
        	out.write("		connector = new NioSocketConnector();\n");
        	// The codec filter turns raw bytes into packet objects before they reach this handler.
        	out.write("		connector.getFilterChain().addLast(\"codec\", new ProtocolCodecFilter(new PtCodecFactory(true)));\n");
        	out.write("		connector.setHandler(this);\n");
        	out.write("	}\n\n");
        	
        	out.write("	public boolean isConnected() {\n");
        	out.write("		return (session != null && session.isConnected());\n");
        	out.write("	}\n\n");

    		out.write("	public void connect() {\n");
    		out.write("		ConnectFuture connectFuture = connector.connect(new InetSocketAddress(host, port));\n");
    		out.write("		connectFuture.awaitUninterruptibly(CONNECT_TIMEOUT);\n");
    		out.write("\ttry {\n");
    		// getSession throws RuntimeIoException when the connection failed. That exception is
    		// handed to the listener and session stays null.
    		out.write("			session = connectFuture.getSession();\n");
    		out.write("\t} catch (RuntimeIoException e) {\n");
    		out.write("			ptPacketListener.onException(e);\n");
    		out.write("\t\t}\n");
    		out.write("	}\n\n");

    		out.write("	public void disconnect() {\n");
    		out.write("		if (session != null) {\n");
    		// close(true) closes the session immediately instead of waiting for queued writes to
    		// be sent.
    		out.write("			session.close(true).awaitUninterruptibly(CONNECT_TIMEOUT);\n");
    		out.write("			session = null;\n");
    		out.write("		}\n");
    		out.write("	}\n\n");
    		
    		out.write("	public void sessionOpened(IoSession session) throws Exception {\n");
    		out.write("		ptPacketListener.sessionOpened();\n");
    		out.write("	}\n\n");
    		
        	out.write("	public void sessionClosed(IoSession session) throws Exception {\n");
        	out.write("		ptPacketListener.sessionClosed();\n");
        	out.write("	}\n\n");

    		out.write("	public void sendRequest(Object request) {\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"PtClient:sendRequest\");\n");
        	
    		// A null session means connect never succeeded or disconnect has already run.
    		out.write("		if (session == null) {\n");
    		out.write("			// noinspection ThrowableInstanceNeverThrown\n");
    		out.write("			ptPacketListener.onException(new Throwable(\"not connected\"));\n");
    		out.write("		} else {\n");
    		out.write("			session.write(request);\n");
    		out.write("		}\n");
    		out.write("	}\n\n");

    		out.write("	public void messageReceived(IoSession session, Object response) throws Exception {\n");
    		out.write("		ptPacketListener.onPtPacket(response);\n");
    		out.write("	}\n\n");

    		out.write("	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {\n");
        	out.write("		ptPacketListener.onException(cause);\n");
        	out.write("	}\n");
        	
        	out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(clientFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Create the PtServer class.
    	///////////////////////////////////////////////////////////////////////////////////////
    	File serverFile = new File(parent + File.separator + "valraria/server" + File.separator + "PtServer.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(serverFile));
    		out.write(fileHeading);
    		out.write("package valraria.server;\n\n");

    		out.write("import java.io.IOException;\n");
        	if (jmx)
        		out.write("import java.lang.management.ManagementFactory;\n");
        	out.write("import java.net.InetSocketAddress;\n");

        	if (jmx) {
            	out.write("\nimport javax.management.InstanceAlreadyExistsException;\n");
            	out.write("import javax.management.MBeanRegistrationException;\n");
            	out.write("import javax.management.MBeanServer;\n");
            	out.write("import javax.management.MalformedObjectNameException;\n");
            	out.write("import javax.management.NotCompliantMBeanException;\n");
            	out.write("import javax.management.ObjectName;\n\n");
        	}
        	
        	out.write("import org.apache.mina.filter.codec.ProtocolCodecFilter;\n");
        	out.write("import org.apache.mina.transport.socket.nio.NioSocketAcceptor;\n");
        	if (jmx)
        		out.write("import org.apache.mina.integration.jmx.IoServiceMBean;\n");
        	else
        		out.write("\n");
        	
        	out.write("import valraria.PtCodecFactory;\n\n");
        	out.write("public class PtServer {\n");
        	// 2000 matches the port that PtClientApp uses by default when it is given fewer than
        	// two arguments.
        	out.write("	public static final int PORT = 2000;\n\n");
       	
        	out.write("	public static void main(String[] args) throws IOException {\n\n");
       	
        	out.write("		int port = PORT;\n\n");
       	
        	out.write("		// Create a class that handles sessions, incoming and outgoing data\n");
        	out.write("		PtServerIoHandler handler = new PtServerIoHandler();\n\n");
       	
        	out.write("		// This socket acceptor will handle incoming connections\n");
        	out.write("		NioSocketAcceptor acceptor = new NioSocketAcceptor();\n\n");
       	
        	if (jmx) {
            	out.write("		// create a JMX MBean Server server instance\n");
            	out.write("		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();\n\n");
            	
            	out.write("		// create a JMX-aware bean that wraps a MINA IoService object.  In this\n");
            	out.write("		// case, a NioSocketAcceptor.\n");
            	out.write("		IoServiceMBean acceptorMBean = new IoServiceMBean( acceptor );\n\n");
            	
            	out.write("		// create a JMX ObjectName.  This has to be in a specific format.\n");
            	out.write("		ObjectName acceptorName;\n");
            	out.write("		try {\n");
            	out.write("			acceptorName = new ObjectName( acceptor.getClass().getPackage().getName() + \n");
            	out.write("					\":type=acceptor,name=\" + acceptor.getClass().getSimpleName());\n\n");
            	
            	out.write("		// register the bean on the MBeanServer.  Without this line, no JMX will happen for\n");
            	out.write("		// this acceptor.\n");
            	out.write("		mBeanServer.registerMBean( acceptorMBean, acceptorName );\n");
            	out.write("		} catch (MalformedObjectNameException e) {\n");
            	out.write("			e.printStackTrace();\n");
            	out.write("		} catch (NullPointerException e) {\n");
            	out.write("			e.printStackTrace();\n");
            	out.write("		} catch (InstanceAlreadyExistsException e) {\n");
            	out.write("			e.printStackTrace();\n");
            	out.write("		} catch (MBeanRegistrationException e) {\n");
            	out.write("			e.printStackTrace();\n");
            	out.write("		} catch (NotCompliantMBeanException e) {\n");
            	out.write("			e.printStackTrace();\n");
            	out.write("		}\n\n");
        	}
        	
        	out.write("		// add an IoFilter .  This class is responsible for converting the incoming and\n");
        	out.write("		// outgoing raw data to ImageRequest and ImageResponse objects\n");
        	out.write("		acceptor.getFilterChain().addLast(\"protocol\", \n");
        	out.write("				new ProtocolCodecFilter(new PtCodecFactory(false)));\n\n");
       	
        	out.write("		// set this NioSocketAcceptor's handler to the ImageServerHandler\n");
        	out.write("		acceptor.setHandler(handler);\n\n");
       	
        	// The first command-line argument overrides the default port.
        	out.write("		if (args.length > 0) {\n");
        	out.write("			port = Integer.parseInt(args[0]);\n");
        	out.write("		}\n\n");
       	
        	out.write("		// Bind to the specified address.  This kicks off the listening for\n");
        	out.write("		// incoming connections\n");
        	out.write("		acceptor.bind(new InetSocketAddress(port));\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"Step 1 server is listenig at port \" + port);\n");
        	
        	out.write("	}\n\n");
        	
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(serverFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Create the PtServerIoHandler class
    	///////////////////////////////////////////////////////////////////////////////////////
    	File ioHandlerFile = new File(parent + File.separator + "valraria/server" + File.separator + "PtServerIoHandler.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(ioHandlerFile));
    		out.write(fileHeading);
    		out.write("package valraria.server;\n\n");
    		out.write("import org.apache.mina.core.service.IoHandler;\n");
    		out.write("import org.apache.mina.core.service.IoHandlerAdapter;\n");
        	out.write("import org.apache.mina.core.session.IoSession;\n");
        	out.write("import org.slf4j.Logger;\n");
        	out.write("import org.slf4j.LoggerFactory;\n\n");
        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
    				boolean isServer = iniPte.getSectionValueAsBoolean(secs[i], "isServer");
    				if (isServer == false) {
    					String name = iniPte.getSectionValueAsString(sectionName, "Name");
    					name = convertName(name);
    					
    					out.write("import valraria.client.Pt" + name + ";\n");
    				}
        		}
        	}
        	
        	out.write("\n");
    		
    		out.write("public class PtServerIoHandler extends IoHandlerAdapter implements IoHandler {\n");
    		out.write("\tpublic static final String INDEX_KEY = PtServerIoHandler.class.getName() + \".INDEX\";\n\n");

    		out.write("	private Logger logger = LoggerFactory.getLogger(this.getClass());\n\n");

    		out.write("	public void sessionOpened(IoSession session) throws Exception {\n");
    		// Every new session starts with its INDEX attribute set to 0.
    		out.write("		session.setAttribute(INDEX_KEY, 0);\n");
    		out.write("	}\n\n");
    		
    		out.write("	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {\n");
    		out.write("		logger.warn(cause.getMessage(), cause);\n");
    		out.write("	}\n\n");
    		
    		out.write("	public void messageReceived(IoSession session, Object message) throws Exception {\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"PtServerIoHandler:messgeReceived\");\n");

    		for (int i=0; i<secs.length; i++) {
    			String sectionName = (String)secs[i];
    			if (sectionName.startsWith("Packet")) {

        			// The rest of the section name after "Packet" is the packet type.
        			// Extract this and convert it to an integer.
        			String secType = sectionName.substring(6);
        			int num = Integer.parseInt(secType);
    			
        			// Extract the packet name.
        			String name = iniPte.getSectionValueAsString(sectionName, "Name");
        			name = convertName(name);
		
    				boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
    				if (isServer == false) {
    					// This is a client packet.
	    				out.write("		if (message instanceof Pt" + name + ") {\n");
        				out.write("			Pt" + name + " pt" + name + " = (Pt" + name + ")message;\n");
        				if (debug == true)
        					out.write("\t\t\tSystem.out.println(\"pt" + name + ".getPacketType: \" + pt" + name + ".getPacketType());\n");
        				out.write("			// TODO: Convert client request to server response here.\n");

    					// ProtocolHeader pairs a request with its response through keys that share
    					// a prefix: X.inPacket holds the client packet type, X.outPacket the
    					// response type, and X.outPacketName the response class name. For example,
    					// "Pair1.inPacket" splits to "Pair1", which leads to "Pair1.outPacket" and
    					// "Pair1.outPacketName".
    					Object[] keys = iniPte.getSectionKeys("ProtocolHeader");
    					for (int x=0; x<keys.length; x++) {
    						String key = (String)keys[x];
    						if (key.endsWith(".inPacket")) {
    							int inPacket = iniPte.getSectionValueAsInt("ProtocolHeader", keys[x]);
    							if (num == inPacket) {
    								String[] keyParts = key.split("\\.");
    								String outName = iniPte.getSectionValueAsString("ProtocolHeader", keyParts[0] + ".outPacketName");
    								int outPacket = iniPte.getSectionValueAsInt("ProtocolHeader", keyParts[0] + ".outPacket");
    		    					// The response variable is named after the response packet
    		    					// number. An outPacket of 4 gives ptServer_4.
    		    					out.write("			Pt" + convertName(outName)+ " ptServer_" + outPacket + " = new Pt" + convertName(outName) + "();\n\n");
	    
    		    					// Inject the source code from the apropriate jvp file.  This is the code that creates
    		    					// and fills the data for the Pt packet.
    		    					File jvp = new File(parent + File.separator + "valraria/server" + File.separator + convertName(outName) + ".jvp");
    		    					// The optional .jvp file sits in the server folder and is
    		    					// named after the converted response packet name. Its lines
    		    					// are copied as they are, indented three tabs, into the
    		    					// generated handler. If the file is missing, nothing is added.
    		    					// A read error is printed and generation carries on.
    		    					if (jvp.exists() == true) {
    		    						try {
    		    							BufferedReader in = new BufferedReader(new FileReader(jvp));
    		    							String str;
    		    							while ((str = in.readLine()) != null) {
    		    								out.write("\t\t\t" + str + "\n");
    		    							}
    		    							in.close();
    		    						} catch (IOException e) {
    		    							e.printStackTrace();
    		    						}
    		    						out.write("\n");
    		    					}
    		    					
    		    					out.write("			session.write(ptServer_" + outPacket + ");	// Send response back to client.\n");
    		    					out.write("			return;\n");
    		    					// Only the first pair whose inPacket matches is used. The
    		    					// generated code returns right after sending, so each request
    		    					// produces at most one response.
    		    					break;
    		    				}
    		    			}
    		    		}
	    				// The closing brace is written for every client packet, even when
	    				// ProtocolHeader has no matching pair, so each instanceof block always
	    				// compiles as a pair of braces.
	    				out.write("		}\n");
        			}
       			}
    		}
    		
    		out.write("	}\n\n");
			out.write("}\n");

    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(ioHandlerFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Create the PtPacket class
    	///////////////////////////////////////////////////////////////////////////////////////
    	File packetFile = new File(parent + File.separator + "valraria" + File.separator + "PtPacket.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(packetFile));
    		out.write(fileHeading);
    		out.write("package valraria;\n\n");
    		out.write("import org.apache.mina.core.buffer.IoBuffer;\n\n");
    		out.write("public class PtPacket {\n");
    		out.write("	public byte[] id = new byte[4];\n");
    		out.write("	public int packetType;\n");
    		out.write("	public int dataLength;\n");
    		out.write("	public boolean validPacket = false;\n");
    		out.write("	public PtPacket() {\n\n");
    		out.write("	}\n\n");
    		out.write("	public PtPacket read(IoBuffer in) {\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"PtPacket:read\");\n");

    		out.write("		in.get(id);\n");
    		// The generated check compares the first four bytes against the ProtocolId part values
    		// exactly as they are written in the .pte file. These must be the same values the
    		// packet constructors put into id, or no frame is accepted. A frame is accepted only
    		// when all four bytes match; only then are the type and length ints read.
    		out.write("		if (id[0] == " + iniPte.getSectionValueAsString("ProtocolId", "part1"));
    		out.write(" && id[1] == " + iniPte.getSectionValueAsString("ProtocolId", "part2"));
    		out.write(" && id[2] == " + iniPte.getSectionValueAsString("ProtocolId", "part3"));
    		out.write(" && id[3] == " + iniPte.getSectionValueAsString("ProtocolId", "part4") + ") {\n");
    		out.write("			validPacket = true;\n");
    		out.write("			packetType = in.getInt();\n");
    		out.write("			dataLength = in.getInt();\n");
    		out.write("		} else {\n");
    		out.write("			validPacket = false;\n");
    		out.write("		}\n");
    		out.write("		return this;\n");
    		out.write("	}\n");
        	
        	out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(packetFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}

    	///////////////////////////////////////////////////////////////////////////////////////
    	// Create the PtClientApp class.  This is the template for the client side application.
    	///////////////////////////////////////////////////////////////////////////////////////
    	File clientApp = new File(parent + File.separator + "valraria/client" + File.separator + "PtClientApp.java");
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(clientApp));
    		out.write(fileHeading);
    		out.write("package valraria.client;\n\n");
    		out.write("import valraria.PtPacketListener;\n");

        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
    				boolean isServer = iniPte.getSectionValueAsBoolean(secs[i], "isServer");
    				if (isServer) {
    					String name = iniPte.getSectionValueAsString(sectionName, "Name");
    					name = convertName(name);
    					
    					out.write("import valraria.server.Pt" + name + ";\n");
    				}
        		}
        	}
        	out.write("\n");

        	out.write("public class PtClientApp implements PtPacketListener {\n");
        	out.write("	private String host = null;\n");
        	out.write("	private int port = 0;\n");
        	out.write("	private PtClient ptClient = null;\n\n");

        	out.write("	public PtClientApp(String argv[]) {\n");
        	// Host and port are taken from the arguments only when both are given; otherwise the
        	// client goes to localhost:2000.
        	out.write("		if (argv.length < 2) {\n");
        	out.write("			host = \"localhost\";\n");
        	out.write("			port = 2000;\n");
        	out.write("		} else {\n");
        	out.write("			host = argv[0];\n");
        	out.write("			port = Integer.parseInt(argv[1]);\n");
        	out.write("		}\n");
        	
        	if (debug == true)
        		out.write("\t\tSystem.out.println(host + \":\" + port);\n");
        	
        	out.write("		ptClient = new PtClient(host, port, this);\n");
        	out.write("		ptClient.connect();\n\n");

        	// Send a test message to the server for each client side packet.
        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
        			boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
        			if (isServer == false) {
        				String name = iniPte.getSectionValueAsString(sectionName, "Name");
        				name = convertName(name);
        				out.write("		Pt" + name + " pt" + name + " = new Pt" + name + "();\n");
        				out.write("		// TODO: fill the Pt" + name + " packet with data.\n");
        				
    					// Inject the source code from the apropriate jvp file.  This is the code
    					// that creates and fills the data for the Pt packet.
    					File jvp = new File(parent + File.separator + "valraria/client" + File.separator + name + ".jvp");
    					// A .jvp file in the client folder, named after the converted packet name,
    					// is inlined after the packet is created so that it can fill the packet's
    					// fields before it is sent.
    					if (jvp.exists() == true) {
    						try {
    							BufferedReader in = new BufferedReader(new FileReader(jvp));
    							String str;
    							while ((str = in.readLine()) != null) {
    								out.write("		" + str + "\n");
    							}
    							in.close();
    						} catch (IOException e) {
    							e.printStackTrace();
    						}
    						out.write("\n");
    					}

    					// The call resolves at compile time to the overload generated further down
    					// for this exact packet class.
    					out.write("		sendRequest(pt" + name + ");	// Send to server.\n\n");
    					
        			}
        		}
        	}
        	out.write("\n	}\n\n");
        	
        	out.write("	public static void main(String argv[]) {\n");
        	out.write("		new PtClientApp(argv);\n");
        	out.write("	}\n\n");

        	// Add a send request method for each client side packet.
        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
        			boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
        			if (isServer == false) {
        				String name = iniPte.getSectionValueAsString(sectionName, "Name");
        				name = convertName(name);
        				// One overload is generated per client packet. Each one simply forwards to
        				// PtClient.sendRequest.
        				out.write("	private void sendRequest(Pt" + name + " pt" + name + ") {\n");
        				out.write("		ptClient.sendRequest(pt" + name + ");\n");
        				out.write("\n	}\n\n");
        			}
        		}
        	}
    		
        	out.write("	public void onException(Throwable throwable) {\n");
        	out.write("\n	}\n\n");

    		out.write("	public void sessionOpened() {\n");
        	out.write("\n	}\n\n");
        	
    		out.write("	public void sessionClosed() {\n");
        	out.write("\n	}\n\n");
        	
    		out.write("	@Override\n");
    		out.write("	public void onPtPacket(Object data) {\n");
        	if (debug == true)
        		out.write("\t\tSystem.out.println(\"PtClientApp:onPtPacket\");\n");

        	// Add an on packet received section for each server side packet.
        	for (int i=0; i<secs.length; i++) {
        		String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
        			boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
        			if (isServer) {
        				String name = iniPte.getSectionValueAsString(sectionName, "Name");
        				name = convertName(name);
        				// Incoming objects are dispatched by their class. A server packet with no
        				// branch here is ignored.
        				out.write("		if (data instanceof Pt" + name + ") {\n");
        				out.write("			// TODO: Process packet from server.\n");
        				out.write("			Pt" + name + " pt" + name + " = (Pt" + name + ")data;\n");
        				if (debug == true)
        					out.write("\t\t\tSystem.out.println(\"pt" + name + ".getPacketType: \" + pt" + name + ".getPacketType());\n");
        				out.write("		}\n\n");
        			}
        		}
        	}
    		out.write("\n	}\n");
        	
    		out.write("}\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(clientApp.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
				
				// Indicate that this thread is finished.
				monitor.done();
				return;
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}
    	
		// Create the jar description files.
		createClientJarDesc(parent, monitor);
		// Both jar description methods swallow their own errors, so "Done." is printed even if one
		// of them fails.
		createServerJarDesc(parent, monitor);
		
		// Done.
		this.print("Done.");
		
		// Indicate that this thread is finished.
		monitor.done();
	}

	/**
	 * Cleanup routine.  Closes the streams used in the console.
	 */
	public void cleanup() {
		cout.close();
		cerr.close();
	}
	
	private void print(String msg) {
		// Every message is printed on its own line.
		cout.print(msg + "\n");
	}
	
	private void err(String msg) {
		cerr.print(msg + "\n");
	}
	
	/**
	 * Only spaces are replaced, so "Get Status" becomes "Get_Status" and the class becomes
	 * PtGet_Status. Every generated class, file and .jvp name goes through this method so that
	 * they all agree.
	 */
	private String convertName(String name) {
		// Substitute an underscore for any space.
		return name.replaceAll(" ", "_");
	}
	
	/**
	 * Create the jar file description file to be used by the
	 * client side of the application.
	 * 
	 * @param parent - Folder that holds the *.pte file.
	 * @param monitor - Progress monitor.
	 */
	private void createClientJarDesc(String parent, IProgressMonitor monitor) {
		// The description is written next to the .pte file and is refreshed into the workspace
		// afterwards.
		File jardescFile = new File(parent + File.separator + "valraria_clt.jardesc");
		
    	// The name of the parent folder is used as the project name in the description.
    	File parentDir = new File(parent);
    	// The project name is taken from the name of the .pte file's folder. This matches the
    	// workspace project only when the .pte file sits at the project root and the folder is
    	// named like the project.
    	String projectName = parentDir.getName();
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(jardescFile));
    		out.write("<?xml version=\"1.0\" encoding=\"WINDOWS-1252\" standalone=\"no\"?>\n");
    		out.write("<jardesc>\n");
    		out.write("	<jar path=\"f:/valraria/valraria_clt-1.0.0.jar\"/>\n");
    		out.write("	<options buildIfNeeded=\"true\" compress=\"true\" descriptionLocation=\"/" + projectName + "/valraria_clt.jardesc\" exportErrors=\"true\" exportWarnings=\"true\" includeDirectoryEntries=\"false\" overwrite=\"false\" saveDescription=\"true\" storeRefactorings=\"false\" useSourceFolders=\"false\"/>\n");
    		out.write("	<storedRefactorings deprecationInfo=\"true\" structuralOnly=\"false\"/>\n");
    		out.write("	<selectedProjects/>\n");
    		out.write("	<manifest generateManifest=\"false\" manifestLocation=\"/" + projectName + "/valraria/client/manifest.mf\" manifestVersion=\"1.0\" reuseManifest=\"false\" saveManifest=\"false\" usesManifest=\"true\">\n");
    		out.write("		<sealing sealJar=\"false\">\n");
    		out.write("		<packagesToSeal/>\n");
    		out.write("		<packagesToUnSeal/>\n");
    		out.write("		</sealing>\n");
    		out.write("	</manifest>\n");
    		out.write("	<selectedElements exportClassFiles=\"true\" exportJavaFiles=\"false\" exportOutputFolder=\"false\">\n");
    		
    		// Get all of the section names.  Loop through them.
    		Object[] secs = iniPte.getSectionNames();
    		for (int i=0; i<secs.length; i++) {
    			String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
    				String name = iniPte.getSectionValueAsString(sectionName, "Name");
    				name = convertName(name);

    				boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
    				if (isServer) {
    					// A handleIdentifier has the form =project/<package{File.java, where &lt;
    					// is the XML escape for <. The client jar includes each server packet
    					// class because the client decodes those packets.
    					out.write("	<javaElement handleIdentifier=\"=" + projectName + "/&lt;valraria.server{Pt" + name + ".java\"/>\n");
    				}
    			}
    		}
    		
    		out.write("		<javaElement handleIdentifier=\"=" + projectName + "/&lt;valraria.client\"/>\n");
    		out.write("		<javaElement handleIdentifier=\"=" + projectName + "/&lt;valraria\"/>\n");
    		out.write("	</selectedElements>\n");
    		out.write("	<fatjar builder=\"org.eclipse.jdt.ui.plain_jar_builder\" launchConfig=\"\"/>\n");
    		out.write("</jardesc>\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(jardescFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}
	}
	
	/**
	 * Create the jar file description file to be used with the
	 * server side of the application.
	 * 
	 * @param parent - Folder that holds the *.pte file.
	 * @param monitor - Progress monitor.
	 */
	private void createServerJarDesc(String parent, IProgressMonitor monitor) {
		// Same layout as the client description, but it uses the server manifest and the server
		// package.
		File jardescFile = new File(parent + File.separator + "valraria_srv.jardesc");
		
    	// The name of the parent folder is used as the project name in the description.
    	File parentDir = new File(parent);
    	String projectName = parentDir.getName();
    	try
    	{
    		BufferedWriter out = new BufferedWriter(new FileWriter(jardescFile));
    		out.write("<?xml version=\"1.0\" encoding=\"WINDOWS-1252\" standalone=\"no\"?>\n");
    		out.write("<jardesc>\n");
    		out.write("	<jar path=\"f:/valraria/valraria_srv-1.0.0.jar\"/>\n");
    		out.write("	<options buildIfNeeded=\"true\" compress=\"true\" descriptionLocation=\"/" + projectName + "/valraria_srv.jardesc\" exportErrors=\"true\" exportWarnings=\"true\" includeDirectoryEntries=\"false\" overwrite=\"false\" saveDescription=\"true\" storeRefactorings=\"false\" useSourceFolders=\"false\"/>\n");
    		out.write("	<storedRefactorings deprecationInfo=\"true\" structuralOnly=\"false\"/>\n");
    		out.write("	<selectedProjects/>\n");
    		out.write("	<manifest generateManifest=\"false\" manifestLocation=\"/" + projectName + "/valraria/server/manifest.mf\" manifestVersion=\"1.0\" reuseManifest=\"false\" saveManifest=\"false\" usesManifest=\"true\">\n");
    		out.write("		<sealing sealJar=\"false\">\n");
    		out.write("		<packagesToSeal/>\n");
    		out.write("		<packagesToUnSeal/>\n");
    		out.write("		</sealing>\n");
    		out.write("	</manifest>\n");
    		out.write("	<selectedElements exportClassFiles=\"true\" exportJavaFiles=\"false\" exportOutputFolder=\"false\">\n");
    		
    		// Get all of the section names.  Loop through them.
    		Object[] secs = iniPte.getSectionNames();
    		for (int i=0; i<secs.length; i++) {
    			String sectionName = (String)secs[i];
        		if (sectionName.startsWith("Packet")) {
    				String name = iniPte.getSectionValueAsString(sectionName, "Name");
    				name = convertName(name);

    				boolean isServer = iniPte.getSectionValueAsBoolean(sectionName, "isServer");
    				if (isServer == false) {
    					// The server jar includes each client packet class because the server
    					// decodes those packets.
    					out.write("	<javaElement handleIdentifier=\"=" + projectName + "/&lt;valraria.client{Pt" + name + ".java\"/>\n");
    				}
    			}
    		}
    		
    		out.write("		<javaElement handleIdentifier=\"=" + projectName + "/&lt;valraria.server\"/>\n");
    		out.write("		<javaElement handleIdentifier=\"=" + projectName + "/&lt;valraria\"/>\n");
    		out.write("	</selectedElements>\n");
    		out.write("	<fatjar builder=\"org.eclipse.jdt.ui.plain_jar_builder\" launchConfig=\"\"/>\n");
    		out.write("</jardesc>\n");
    		out.close();
    		
			// Refresh the project.
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(jardescFile.getAbsolutePath());
				IFile iFile = workspace.getRoot().getFileForLocation(location);
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {
				ex.printStackTrace();
			}
    	} catch (IOException e) {
    		e.printStackTrace();
			
			// Indicate that this thread is finished.
			monitor.done();
			return;
    	}
	}
	
}
