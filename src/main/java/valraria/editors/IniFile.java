package valraria.editors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the INI text of *.pte files and the install file.
 * Sections and the keys in each section keep the order they were read or added.
 */
public class IniFile {

	private String fileName;
	private Map<String, ValuePairMap> sections = new LinkedHashMap<String, ValuePairMap>();

	/**
	 * Reads the file when it exists; a missing file gives no sections.
	 */
	public IniFile(String fileName) {
		this.fileName = fileName;
		if (!new File(fileName).exists())
			return;
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String line;
			String section = null;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1);
					addSection(section);
				}
				else if (section != null && line.indexOf('=') > 0) {
					int eq = line.indexOf('=');
					addValuePair(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getSectionCount() {
		return sections.size();
	}

	public Object[] getSectionNames() {
		return sections.keySet().toArray();
	}

	public Object[] getSectionKeys(Object section) {
		ValuePairMap map = sections.get(section.toString());
		return map == null ? new Object[0] : map.values.keySet().toArray();
	}

	public boolean sectionExists(Object section) {
		return sections.containsKey(section.toString());
	}

	/**
	 * @return the value, or null when the section or key is missing.
	 */
	public String getSectionValueAsString(Object section, Object key) {
		ValuePairMap map = sections.get(section.toString());
		return map == null ? null : map.get(key.toString());
	}

	/**
	 * @return the value as a number, 0 when missing.
	 */
	public int getSectionValueAsInt(Object section, Object key) {
		String value = getSectionValueAsString(section, key);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	public boolean getSectionValueAsBoolean(Object section, Object key) {
		return "true".equalsIgnoreCase(getSectionValueAsString(section, key));
	}

	public boolean getBoolean(Object section, Object key) {
		return getSectionValueAsBoolean(section, key);
	}

	public void addSection(String section) {
		if (!sections.containsKey(section))
			sections.put(section, new ValuePairMap());
	}

	public void addSection(String section, String key, String value) {
		addValuePair(section, key, value);
	}

	public void addValuePair(String section, String key, String value) {
		addSection(section);
		sections.get(section).add(key, value);
	}

	/**
	 * Sets the file that writeFile writes to.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void clearAll() {
		sections.clear();
	}

	/**
	 * Writes the comment, then each section and its key=value lines, to the file.
	 */
	public void writeFile(String comment) {
		try {
			FileWriter out = new FileWriter(fileName);
			out.write(comment + "\n");
			for (Map.Entry<String, ValuePairMap> section : sections.entrySet()) {
				out.write("[" + section.getKey() + "]\n");
				for (Map.Entry<String, String> pair : section.getValue().values.entrySet())
					out.write(pair.getKey() + "=" + pair.getValue() + "\n");
				out.write("\n");
			}
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
