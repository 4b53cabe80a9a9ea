/*
 * Keeps a list of ChangeListener objects and hands each ChangeEvent to every one of them in turn.
 */
package valraria.editors;

import javax.swing.event.EventListenerList;

public class Changes {
	
    protected EventListenerList listenerList = new EventListenerList();

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }
    
    void fireChange(ChangeEvent evt) {
         // EventListenerList stores the type and the listener in alternate slots of this array, so
         // i steps by two and slot i + 1 holds the listener.
         Object[] listeners = listenerList.getListenerList();
         for (int i = 0; i < listeners.length; i+=2) {
             if (listeners[i] == ChangeListener.class) {
                 ((ChangeListener)listeners[i + 1]).changeEventOccurred(evt);
             }
         }
    }		
}
