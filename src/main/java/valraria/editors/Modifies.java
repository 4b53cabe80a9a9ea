/*
 * Keeps a Swing EventListenerList of ModifyListeners; fireModify, which only this package can
 * call, delivers one ModifyEvent to each registered listener in turn.
 */
package valraria.editors;

import javax.swing.event.EventListenerList;

public class Modifies {
	
    protected EventListenerList listenerList = new EventListenerList();
    
    final static int MODIFIED = 1;
	final static int RENAMED  = 2;
	final static int DELETED  = 3;
	final static int SELECTED = 4;

    public void addModifyListener(ModifyListener listener) {
        listenerList.add(ModifyListener.class, listener);
    }

    public void removeModifyListener(ModifyListener listener) {
        listenerList.remove(ModifyListener.class, listener);
    }
    
    void fireModify(ModifyEvent evt) {
         Object[] listeners = listenerList.getListenerList();
         // getListenerList returns class and listener pairs flattened into one array, so step by
         // two and check the class slot before casting the next entry.
         for (int i = 0; i < listeners.length; i+=2) {
             if (listeners[i] == ModifyListener.class) {
                 ((ModifyListener)listeners[i + 1]).modifyEventOccurred(evt);
             }
         }
    }		
}
