/*
 * Holds four integer protocol id parts; toString joins them with commas, e.g. 1,2,3,4.
 */
package valraria.editors;

public class ProtocolId {
	public int part1;
	public int part2;
	public int part3;
	public int part4;
	
	public String toString() {
		return part1 + "," + part2 + "," + part3 + "," + part4;
	}
}
