/*
 * Plain field record: a name, in and out packet names and numbers, and a bit number.
 */
package valraria.editors;

public class TypeFieldData {
	public String name;
	public String inPacketName;
	public int inPacket;
	public String outPacketName;
	public int outPacket;
	public int bitNum;
}
