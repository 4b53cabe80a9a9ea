package valraria.editors;

/**
 * This class is data for a packet header.
 */
public class HeaderFieldData {
	public String name;
	public String type;	
}
