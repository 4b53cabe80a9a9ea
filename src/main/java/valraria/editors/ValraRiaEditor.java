/*
 * Multi-page Eclipse editor for .pte files whose main page is a ValraRia panel. init accepts only
 * workspace file input, opens the file as an IniFile and adds a default ProtocolId section if it
 * is missing. It also creates the Changes object whose events drive the dirty flag. createPages
 * then builds the panel with those changes and the file path. Switching to page 0 reloads the
 * panel from the ini data, and both save paths go through the panel's saveInfo. The editor also
 * tracks tree viewers whose selection events it listens to.
 */
package valraria.editors;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;

public class ValraRiaEditor extends MultiPageEditorPart implements IResourceChangeListener {
	private ValraRia valraRia;
	private StyledText text;

	private IniFile iniPte = null;
	private File fn = null;
	/**
	 * Set by change events of type 1 and cleared by saves; isDirty ORs it with the base class
	 * dirty state.
	 */
	private boolean isPageModified = false;
	/**
	 * Viewers registered through initListener, kept so dispose can detach the shared listener from
	 * each one.
	 */
	private HashSet<TreeViewer> treeViewers = new HashSet<TreeViewer>();
	private Changes changes = null;

	public ValraRiaEditor() {
		super();
		// Paired with the removal in dispose; without that removal the workspace would keep
		// calling a disposed editor.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	void createValraRia() {
		// Relies on init having already set changes and fn, since pages are built after init.
		valraRia = new ValraRia(getContainer(), SWT.NONE);
		valraRia.setChange(changes);
		valraRia.setPath(fn);
		int index = addPage(valraRia);
		setPageText(index, "Packets");
		valraRia.redraw();
	}

	/**
	 * Builds a read-only, scrollable text page labelled src2; createPages does not add it.
	 */
	void createSrc2() {
		Composite composite = new Composite(getContainer(), SWT.NONE);
		FillLayout layout = new FillLayout();
		composite.setLayout(layout);
		text = new StyledText(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		text.setEditable(false);
		int index = addPage(composite);
		setPageText(index, "src2");
	}

	/**
	 * Creates the site pages of the multi-page editor.
	 */
	protected void createPages() {
		createValraRia();
		setHelpContextIDs();
	}

	private void setHelpContextIDs() {
		// Get the workbench help system
		IWorkbenchHelpSystem whs = getSite().getWorkbenchWindow().getWorkbench().getHelpSystem();
		whs.setHelp(this.getContainer(), "valraria.valraria_help");
	}

	public void dispose() {
		// Tears down in this order: the workspace listener, then the selection listener on every
		// tracked viewer, then the base class.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		Iterator<TreeViewer> iter = treeViewers.iterator();

		while (iter.hasNext()) {
			TreeViewer viewer = iter.next();
			viewer.removeSelectionChangedListener(listener);
		}
		treeViewers.clear();
		super.dispose();
	}

	/**
	 * Saves the multi-page editor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		isPageModified = false;
		// Writes through the panel only when it reports changes; either way the flag is cleared
		// and listeners are told.
		if (valraRia.hasChanged()) {
			valraRia.saveInfo(monitor);
		}
		firePropertyChange(PROP_DIRTY);
	}

	/**
	 * Saves the design as another file that the user picks, and goes on editing that file.
	 */
	public void doSaveAs() {
		SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());
		dialog.setOriginalFile(((IFileEditorInput)getEditorInput()).getFile());
		// Cancelling the dialog or getting no path leaves the editor on the old file.
		if (dialog.open() != Window.OK || dialog.getResult() == null)
			return;
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(dialog.getResult());
		// Every holder of the file location is pointed at the new file before saving, so the panel
		// writes there.
		fn = file.getLocation().toFile();
		iniPte.setFileName(fn.getAbsolutePath());
		valraRia.setPath(fn);
		valraRia.saveInfo(new NullProgressMonitor());
		try {
			// Refreshing lets the workspace pick up the file just written.
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
		isPageModified = false;
		// The editor input switches to the new file, so later saves and the title use it.
		setInput(new FileEditorInput(file));
		updateTitle();
		firePropertyChange(PROP_DIRTY);
	}

	void updateTitle() {
		IEditorInput input = getEditorInput();
		// Strips the extension for the tab label, e.g. "proto.pte" becomes "proto". Names
		// without ".pte" are shown unchanged.
		int extIndex = input.getName().lastIndexOf(".pte");

		if (extIndex != -1) {
			setPartName(input.getName().substring(0, extIndex));
		}
		else {
			setPartName(input.getName());	
		}
		setTitleToolTip(input.getToolTipText());
	}

	public void gotoMarker(IMarker marker) {
		setActivePage(0);
		IDE.gotoMarker(getEditor(0), marker);
	}

	/**
	 * Method declared on IEditorPart
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	public boolean isDirty() {
		// Clean only when neither this editor's flag nor the base class reports changes.
		if (isPageModified == false && super.isDirty() == false)
			return false;

		return true;
	}

	protected void handlePropertyChange(int propId) {
		if (propId == IEditorPart.PROP_DIRTY) {
			// Folds the base class dirty state into the flag, so it stays set until the next save.
			isPageModified = isDirty();
		}
		super.handlePropertyChange(propId);
	}

	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");

		super.init(site, editorInput);
		IFile file = ((IFileEditorInput)editorInput).getFile();
		fn = file.getLocation().toFile();
		iniPte = new IniFile(fn.getAbsolutePath());
		// A new or incomplete file gets a ProtocolId section with four default parts, so later
		// reads find them.
		if (!iniPte.sectionExists("ProtocolId") ) {
			iniPte.addSection("ProtocolId", "part1", "84");
			iniPte.addSection("ProtocolId", "part2", "105");
			iniPte.addSection("ProtocolId", "part3", "103");
			iniPte.addSection("ProtocolId", "part4", "114");
		}
		
		changes = new Changes();
		changes.addChangeListener(new ChangeListener() {
			public void changeEventOccurred(ChangeEvent evt) {
				// type 1: content updated, type 2: content saved
				if (evt.type == 1) {
					// Checked before the flag is set, so PROP_DIRTY fires only on the change from
					// clean to dirty, not on every edit.
					boolean wasDirty = isDirty();
					isPageModified = true;
					if (wasDirty == false)
						firePropertyChange(PROP_DIRTY);
				}
				else if (evt.type == 2) {
					// A save event clears the flag and notifies, even when the editor was already
					// clean.
					isPageModified = false;
					firePropertyChange(PROP_DIRTY);
				}
			}
		});
	}

	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);

		if (newPageIndex == 0) {
			// Reloads the panel from the ini data and the file's folder every time page 0 becomes
			// active.
			valraRia.initPanel(iniPte, fn.getParent());
		}
	}

	public void resourceChanged(IResourceChangeEvent event) {
		// Pre-close and pre-delete events of a project carry no delta.
		if (event.getDelta() == null)
			return;
		try {
			// Walks the whole delta tree; the visitor returns true so children are visited as
			// well.
			event.getDelta().accept(
					new IResourceDeltaVisitor() {
						public boolean visit(IResourceDelta delta)
						throws CoreException {
							StringBuffer buf = new StringBuffer(80);
							switch (delta.getKind()) {
							case IResourceDelta.ADDED:
								buf.append("ADD");
								break;
							case IResourceDelta.REMOVED:
								buf.append("REMOVED");
								break;
							case IResourceDelta.CHANGED:
								buf.append("CHANGED");
								if (delta.getResource().getType() == IResource.PROJECT) {
									event.getType();
								}
								break;
							default:
								buf.append("[");
							buf.append(delta.getKind());
							buf.append("]");
							break;
							}
							buf.append(" <");
							buf.append(delta.getResource());
							buf.append(">");
							return true;
						}
					});
		} catch (CoreException ex) {
			ex.printStackTrace();
		}
	}

	public void initListener(TreeViewer treeViewer) {
		treeViewer.addSelectionChangedListener(listener);
		treeViewers.add(treeViewer);

		// handle the current selection later on the UI thread
		final TreeViewer theViewer = treeViewer;
		treeViewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				ISelection selection = theViewer.getSelection();
				handleSelection(theViewer.getContentProvider(), selection);
			}
		});
	}

	/**
	 * One listener object is shared by all viewers and passes the event source, the viewer, to
	 * handleSelection.
	 */
	private ISelectionChangedListener listener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent evt) {
			handleSelection(evt.getSource(), evt.getSelection());
		}
	};

	/**
	 * Accepts either a tree content provider (from initListener) or a TreeViewer (from the
	 * listener) and resolves both to an ITreeContentProvider.
	 */
	protected void handleSelection(Object provider, ISelection selection) {
		ITreeContentProvider treeContent = null;

		if (provider instanceof ITreeContentProvider) {
			treeContent = (ITreeContentProvider)provider;
		}
		else if (provider instanceof TreeViewer) {
			TreeViewer treeViewer = (TreeViewer)provider;
			treeContent = (ITreeContentProvider)treeViewer.getContentProvider();
		}
	}
}
