package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import valraria.Activator;
import valraria.preferences.PreferenceConstants;

/**
 * Creates a browser and loads one of the ValraRia help pages,
 * optionally at an anchor.
 */
public class HelpPanel extends Shell {

	private Browser browser;
	
	/**
	 * Create the widget.
	 * @param display
	 * @param style
	 */
	public HelpPanel(Display display, int style) {
		super(display, style); 
		createContents();
	}

	/**
	 * Loads the given help page and opens the window.
	 */
	public void open(Display display, String htmlPage, String anchor) {
		// Set our anchor if we have one
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		// Set by Activator at start-up, either from the old install file or from the built-in
		// default path.
		String tabbyHelp = prefs.getString(PreferenceConstants.P_PTEHELPDIR);

		// Without an anchor no "#" is added and the page opens at its top.
		if (anchor != null) {
			// The page's file URL, so that the anchor after "#" is not taken as part of the name.
			browser.setUrl(new File(tabbyHelp, htmlPage).toURI() + "#" + anchor);
		}
		else {
			browser.setUrl(new File(tabbyHelp, htmlPage).toURI().toString());			
		}

		// Open the Window
		open();
		// Setup the main while loop
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the widget.
	 */
	protected void createContents() {
		// Setup this widget
		setText("Help");
		setSize(700, 500);
		setLayout(new FormLayout());
		setImage(SWTResourceManager.getImage(HelpPanel.class, "/valraria/preferences/pte_16.png"));

		Button closeButton = new Button(this, SWT.NONE);
		closeButton.addMouseListener(new MouseAdapter() {
			// Closes on mouse press, not on release as the other dialogs do.
			public void mouseDown(MouseEvent e) {
				close();
			}
		});
		final FormData formData_1 = new FormData();
		formData_1.top = new FormAttachment(100, -28);
		formData_1.bottom = new FormAttachment(100, -5);
		formData_1.left = new FormAttachment(100, -70);
		formData_1.right = new FormAttachment(100, -5);
		closeButton.setLayoutData(formData_1);
		closeButton.setText("Close");

		browser = new Browser(this, SWT.NONE);
		// This is going to be the main portion of the dialog, so fill it
		FormData formData = new FormData();
		// The browser fills everything above the Close button, with a 5 px margin on all sides.
		formData.bottom = new FormAttachment(closeButton, -5, SWT.TOP);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(0, 5);
		browser.setLayoutData(formData);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
