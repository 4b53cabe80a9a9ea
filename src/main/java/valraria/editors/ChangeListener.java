package valraria.editors;

import java.util.EventListener;

/**
 * Implemented by anything that wants ChangeEvent notifications.
 */
public interface ChangeListener extends EventListener {

	/**
	 * Handle the event.
	 * @param e The change event.
	 */
	public void changeEventOccurred(ChangeEvent e);
	
}
