/*
 * Holds one packet's id, name, server flag, fields, code and comment, sorted by name and printed
 * as a short multi-line summary.
 */
package valraria.editors;

import java.util.LinkedList;
import java.util.List;

/**
 * Class used to hold packet data.
 */
public class PacketData implements Comparable<PacketData>{
	public int packet_id = 0;
	public boolean isServer = false;
	public String packetName;
	public List<FieldData> fields;
	public String packetCode;
	public String comment;

	@Override
	public int compareTo(PacketData obj) throws ClassCastException {
		if (obj == null) {
			throw new ClassCastException("A PacketData object expected.");
		}

		// Plain String ordering is case-sensitive, so "Zed" sorts before "alpha".
		return packetName.compareTo(obj.packetName);
	}
	
	public PacketData(String tn) { 
		fields = new LinkedList<FieldData>();
		packetName   = tn;
	}

	public String toString() {
		String str = packetName;
		str += ", " + packet_id;
		
		if (comment != null)
			str += ", " + comment;
		
		str += ", " + isServer + "\n";
		// For example, packet "Login" with id 5, no comment and one field "user" of type "Byte
		// Field" gives "Login, 5, false" then "  user,Byte Field", each ending in a newline.
		for (int i = 0; i < fields.size(); i++) {
			str += "  " + fields.get(i).name + "," + fields.get(i).type + "\n";
		}
		return str;
	}
}
