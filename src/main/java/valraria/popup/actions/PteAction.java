package valraria.popup.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

/**
 * This class implements the menu action on the right click context menu.
 */
public class PteAction implements IObjectActionDelegate {

	IFile       iFile = null;
	IWorkbenchPart wPart = null;

	public PteAction() {
		super();
	}
	
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		wPart = targetPart;
	}

	public void run(IAction action) {
		if (iFile == null) {
			return;
		}
		
		// Make sure we have saved our work
		IEditorPart [] dirtyEditors = wPart.getSite().getPage().getDirtyEditors();
		// Saving happens before the .pte check, so it also runs for other files. Passing true asks
		// the user to confirm.
		if (dirtyEditors.length > 0) {
			// Save everything before we start the build
			PlatformUI.getWorkbench().saveAllEditors(true);
		}
		// If the name of the file does not end in pte, go away
		if (!iFile.getName().endsWith(".pte")) {
			return;
		}
		// Get a console
		ProtocolGenerateConsole console = new ProtocolGenerateConsole("ValraRia console", null);
		console.setFile(iFile);
		console.activate();
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{console});
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
		// Run the console
		try {
			IWorkbenchWindow window = wPart.getSite().getWorkbenchWindow();
			// Runs the console in a separate thread with cancel enabled and blocks until it
			// finishes. A cancel interruption is ignored, and cleanup still runs afterwards.
			window.run(true, true, console);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			console.cerr.print("Error: " + e.getCause() + "\n");
		} catch (InterruptedException e) {
		}
		// Send any final text to the
		// console
		console.cleanup();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// The last IFile in the selection wins. A selection with no file leaves the previous iFile
		// in place.
		Iterator<?> iter = ((IStructuredSelection)selection).iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof IFile) {
				iFile = (IFile)obj;
			}
		}
	}
}
