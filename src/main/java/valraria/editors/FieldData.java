/*
 * Holds one packet field's name, type, default, position, color and description, ordered by where
 * the field ends.
 */
package valraria.editors;

import org.eclipse.swt.graphics.Color;

/**
 * Contains all the data about a packet field.
 */
public class FieldData implements Comparable<FieldData> {
	public String name = null;
	public String defVal = null;
	public String type = null;
	public int byteOffset = -1;
	public int length = -1;
	public Color fieldColor = null;
	public String description = null;

	@Override
	public int compareTo(FieldData obj) throws ClassCastException {
		if (obj == null) {
			throw new ClassCastException("A FieldData object expected.");
		}

		// Ordering uses the end offset, byteOffset plus length: a field at 4 of length 2 (ends 6)
		// sorts before one at 0 of length 8 (ends 8).
		int x1 = obj.byteOffset + obj.length;
		int x2 = this.byteOffset + this.length;

		return (x2 - x1);
	}
	
	public String toString() {
		return name + "," + type + "," + defVal + "," + byteOffset + "," + length + "," + description;
	}
}
