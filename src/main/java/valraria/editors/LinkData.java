package valraria.editors;

/**
 * Holds a link to another packet by its packet_id.
 */
public class LinkData {
	/**
	 * Refers to another packet by the same id as PacketData.packet_id.
	 */
	public int packet_id;
}
