package valraria.editors;

import java.util.EventListener;

/**
 * Implemented by anything that wants ModifyEvent notifications.
 */
public interface ModifyListener extends EventListener {
	
	/**
	 * Handle the event.
	 * @param e The modify event.
	 */
	public void modifyEventOccurred(ModifyEvent e);
	
}
