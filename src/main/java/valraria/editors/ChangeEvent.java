/*
 * Wraps an integer change code, used both as event source and type field.
 */
package valraria.editors;

import java.util.EventObject;

public class ChangeEvent extends EventObject {

	public int type = 0;
	private static final long serialVersionUID = 1L;

	public ChangeEvent(Object type)
	{
		super(type);
		// The source must be an Integer, otherwise this cast throws ClassCastException.
		this.type = (Integer)type;
	}
}
