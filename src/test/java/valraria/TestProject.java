/*
 * Builds Java projects in the test workspace and moves text between disk and workspace for the
 * editor tests. create gives a fresh project whose own root is its only source folder. write puts
 * a file on disk and refreshes the project so the workspace can find it, and read takes a file's
 * text straight from disk. DESIGN is the .pte text that most editor tests open.
 */
package valraria;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * A Java project in the test workspace whose source folder is the project root, as the README
 * tells a user to make it, and a design with two client and two server packets.
 */
public class TestProject {

	/**
	 * Packet1's fields are userId at offset 0, length 4, and flags at offset 4, length 1, which is
	 * 5 bytes and is the "Packet Size = 5" the editor test expects. Some fields leave out defval.
	 * Each Header entry names its in and out packets both by number and by the packets' Name
	 * values, so those values must stay in step with the packet sections.
	 */
	public static final String DESIGN = "; a design\n"
			+ "[Packet1]\nName=Login Request\nisServer=false\nBounds=10,10,150,60\n"
			+ "Field0.name=userId\nField0.type=4 Bytes (int/long)\nField0.defval=7\nField0.byteOffset=0\nField0.length=4\nField0.description=user number\n"
			+ "Field1.name=flags\nField1.type=Byte Field\nField1.byteOffset=4\nField1.length=1\nField1.description=\n"
			+ "[Packet2]\nName=Login Reply\nisServer=true\nBounds=200,10,150,60\n"
			+ "Field0.name=status\nField0.type=2 Bytes (short)\nField0.defval=3\nField0.byteOffset=0\nField0.length=2\nField0.description=0 is ok\n"
			+ "Field1.name=token\nField1.type=Data Field\nField1.byteOffset=2\nField1.length=8\nField1.description=session\n"
			+ "[Packet3]\nName=Get Status\nisServer=false\nBounds=10,150,150,60\n"
			+ "Field0.name=level\nField0.type=Byte Field\nField0.defval=2\nField0.byteOffset=0\nField0.length=1\nField0.description=detail\n"
			+ "[Packet4]\nName=Status Reply\nisServer=true\nBounds=200,150,150,60\n"
			+ "Field0.name=load\nField0.type=4 Bytes (int/long)\nField0.byteOffset=0\nField0.length=4\nField0.description=\n"
			+ "Field1.name=code\nField1.type=Byte Field\nField1.defval=5\nField1.byteOffset=4\nField1.length=1\nField1.description=\n"
			+ "[ProtocolId]\npart1=84\npart2=105\npart3=103\npart4=114\n"
			+ "[ProtocolHeader]\n"
			+ "Header0.bitNum=0\nHeader0.name=Login\nHeader0.inPacketName=Login Request\nHeader0.inPacket=1\nHeader0.outPacketName=Login Reply\nHeader0.outPacket=2\n"
			+ "Header1.bitNum=1\nHeader1.name=Status\nHeader1.inPacketName=Get Status\nHeader1.inPacket=3\nHeader1.outPacketName=Status Reply\nHeader1.outPacket=4\n"
			+ "[CodeOptions]\njmx=false\n";

	public static IProject create(String name) throws CoreException {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject project = ws.getRoot().getProject(name);
		// An earlier project of the same name is removed along with its files on disk, so every
		// test starts from an empty project.
		if (project.exists())
			project.delete(true, true, null);
		IProjectDescription desc = ws.newProjectDescription(name);
		desc.setNatureIds(new String[] { JavaCore.NATURE_ID });
		// Giving the build spec the Java builder makes the workspace compile the project's
		// sources.
		desc.setBuildSpec(new ICommand[] { command(desc) });
		project.create(desc, null);
		project.open(null);
		// The source entry is the project path itself, and compiled classes go to the project's
		// bin folder.
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath()),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFolder("bin").getFullPath(), null);
		return project;
	}

	private static ICommand command(IProjectDescription desc) {
		ICommand build = desc.newCommand();
		build.setBuilderName(JavaCore.BUILDER_ID);
		return build;
	}

	public static IFile write(IProject project, String path, String text) throws Exception {
		// The file is written with java.io at the project's place on disk, not through the
		// workspace API.
		File file = project.getLocation().append(path).toFile();
		// Creates any missing folders in the path, for example valraria for the path
		// valraria/client.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		// Without this refresh, the workspace would not know the new file and the returned IFile
		// would not exist for it.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project.getFile(path);
	}

	public static String read(IFile file) throws IOException {
		// Reads the bytes from disk with the default charset, the same one write uses, so written
		// text reads back unchanged.
		return new String(Files.readAllBytes(file.getLocation().toFile().toPath()));
	}
}
