/*
 * Checks IniFile against real files in a temporary directory. One test builds sections in memory,
 * writes them with a comment header and reads them back, so it covers both ordering and replaced
 * values. Another parses hand-written text with comments, blank lines and an equals sign inside a
 * value. The last covers the answers for missing sections and keys.
 */
package valraria.editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IniFileTest {

	/**
	 * JUnit gives each test a new empty directory here and deletes it afterward.
	 */
	@TempDir
	File dir;

	@Test
	public void orderOfSectionsAndKeysSurvivesWriteAndRead() throws Exception {
		File f = new File(dir, "a.pte");
		IniFile ini = new IniFile(f.getPath());
		// The file does not exist yet, so the reader starts with no sections.
		assertEquals(0, ini.getSectionCount());
		ini.addSection("Packet2");
		ini.addValuePair("Packet2", "Field0.name", "zeta");
		ini.addValuePair("Packet2", "Field0.type", "Byte Field");
		// The three-argument addSection adds a key pair and creates the section if needed, so
		// Packet1 comes after Packet2.
		ini.addSection("Packet1", "Name", "Login");
		// Setting an existing key again replaces its value but keeps its place, so Field0.name
		// still comes first and now holds alpha.
		ini.addValuePair("Packet2", "Field0.name", "alpha");
		ini.writeFile("; first\n; second");

		String text = new String(Files.readAllBytes(f.toPath()));
		// The comment is written first with a newline added, then each section header and its
		// lines in insertion order.
		assertTrue(text.startsWith("; first\n; second\n[Packet2]\nField0.name=alpha\nField0.type=Byte Field\n"), text);
		IniFile back = new IniFile(f.getPath());
		assertArrayEquals(new Object[] { "Packet2", "Packet1" }, back.getSectionNames());
		assertArrayEquals(new Object[] { "Field0.name", "Field0.type" }, back.getSectionKeys("Packet2"));
		assertEquals("alpha", back.getSectionValueAsString("Packet2", "Field0.name"));
		assertEquals("Login", back.getSectionValueAsString("Packet1", "Name"));
	}

	@Test
	public void readSkipsCommentsAndBlankLinesAndSplitsAtTheFirstEquals() throws Exception {
		File f = new File(dir, "b.pte");
		// The ";" line inside Install is skipped, and "dir=/opt/v=1" splits only at its first
		// equals sign.
		Files.write(f.toPath(), ("; comment\n\n[Install]\n; dir=wrong\ndir=/opt/v=1\n\n[CodeOptions]\njmx=TRUE\n"
				+ "count=42\n").getBytes());
		IniFile ini = new IniFile(f.getPath());
		assertEquals(2, ini.getSectionCount());
		assertEquals("/opt/v=1", ini.getSectionValueAsString("Install", "dir"));
		// Install has just one key, which shows the commented-out line was never read as a key.
		assertEquals(1, ini.getSectionKeys("Install").length);
		// The value TRUE counts as true because the comparison ignores case.
		assertTrue(ini.getBoolean("CodeOptions", "jmx"));
		assertEquals(42, ini.getSectionValueAsInt("CodeOptions", "count"));
	}

	@Test
	public void missingSectionsAndKeysAnswerEmpty() {
		IniFile ini = new IniFile(new File(dir, "missing.pte").getPath());
		// The value yes is not true, so the boolean read later is false.
		ini.addSection("CodeOptions", "jmx", "yes");
		assertFalse(ini.sectionExists("ProtocolHeader"));
		assertEquals(0, ini.getSectionKeys("ProtocolHeader").length);
		assertNull(ini.getSectionValueAsString("CodeOptions", "description"));
		assertNull(ini.getSectionValueAsString("Packet9", "Name"));
		// A missing section gives 0 rather than an exception.
		assertEquals(0, ini.getSectionValueAsInt("ProtocolId", "part1"));
		assertFalse(ini.getSectionValueAsBoolean("CodeOptions", "jmx"));
		ini.clearAll();
		assertEquals(0, ini.getSectionCount());
	}
}
