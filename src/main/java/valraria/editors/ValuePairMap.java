package valraria.editors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class keeps an ordered map of name/value pairs
 */
public class ValuePairMap {
	/**
	 * LinkedHashMap keeps insertion order. Re-adding a name replaces its value but keeps its
	 * original position.
	 */
	public Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String name, String value) {
		values.put(name, value);
	}

	public void remove(String name) {
		values.remove(name);
	}

	public String get(String key) {
		return values.get(key);
	}
}
