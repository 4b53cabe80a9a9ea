/*
 * Carries an integer type code, also used as the event source, plus a packet id.
 */
package valraria.editors;

import java.util.EventObject;

public class ModifyEvent extends EventObject {

	public int type = 0;
	public int packet_id = 0;
	private static final long serialVersionUID = -629438592798797319L;

	public ModifyEvent(Object type, Object packet_id)
	{
		super(type);
		this.type = (Integer)type;
		// Both arguments must be Integers, or the casts throw ClassCastException.
		this.packet_id = (Integer)packet_id;
	}
}
