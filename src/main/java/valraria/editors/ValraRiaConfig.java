/*
 * Presents the code generation options as a window with a JMX checkbox, a hover help label, and
 * Save and Cancel buttons. initScreen copies the options object's jmx flag into the checkbox and
 * keeps a reference to that object. open(Display) runs the event loop until the shell is disposed.
 * It returns true only after Save, which first writes the checkbox state back into the stored
 * options. Cancel or closing the window returns false and leaves the options untouched, so
 * initScreen must be called before the user can press Save.
 */
package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ValraRiaConfig extends Shell {
	/**
	 * Set only by Save, so it tells open whether the user confirmed.
	 */
	private boolean okFlag = false;
	private Label infoLabel;
	private Button btnJmxIntergration;
	/**
	 * Shared with the caller through initScreen; Save changes its jmx field in place rather than
	 * returning a new object.
	 */
	private ValraRiaOptions options = null;

	/**
	 * Create the shell
	 * @param display
	 */
	public ValraRiaConfig(Display display) {
		super(display, SWT.SHELL_TRIM);
		createContents();
	}

	public boolean open(Display display) {
		open();
		
		while (!isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return okFlag;
	}
	
	protected void createContents() {
		setImage(SWTResourceManager.getImage(ValraRiaConfig.class, "/valraria/preferences/pte_16.png"));
		setText("ValraRia Configuration");
		this.setSize(322, 251);
		setLayout(new FormLayout());
		
		final Group grpCodeGenerationOptions = new Group(this, SWT.NONE);
		grpCodeGenerationOptions.setText("Code Generation Options");
		grpCodeGenerationOptions.setLayout(new FormLayout());
		FormData fd_grpCodeGenerationOptions = new FormData();
		fd_grpCodeGenerationOptions.top = new FormAttachment(0, 5);
		fd_grpCodeGenerationOptions.left = new FormAttachment(0, 5);
		grpCodeGenerationOptions.setLayoutData(fd_grpCodeGenerationOptions);
		
		btnJmxIntergration = new Button(grpCodeGenerationOptions, SWT.CHECK);
		// Hovering the checkbox fills the info label with its description, and nothing in this
		// class clears that text afterwards.
		btnJmxIntergration.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				infoLabel.setText("Adds the MBeans code to your server code, so that you can use jconsole to monitor your server.");
			}
		});
		FormData fd_btnJmxIntergration = new FormData();
		fd_btnJmxIntergration.top = new FormAttachment(0, 5);
		fd_btnJmxIntergration.left = new FormAttachment(0, 5);
		btnJmxIntergration.setLayoutData(fd_btnJmxIntergration);
		btnJmxIntergration.setText("JMX Intergration");
		
		final Button btnSave = new Button(this, SWT.NONE);
		// The group's bottom is tied to 3 pixels above Save, so the group grows and shrinks with
		// the shell height.
		fd_grpCodeGenerationOptions.bottom = new FormAttachment(btnSave, -3);
		btnSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				okFlag = true;
				options.jmx = btnJmxIntergration.getSelection();
				close();
			}
		});
		FormData fd_btnSave = new FormData();
		fd_btnSave.right = new FormAttachment(0, 70);
		fd_btnSave.left = new FormAttachment(0, 5);
		fd_btnSave.bottom = new FormAttachment(100, -5);
		btnSave.setLayoutData(fd_btnSave);
		btnSave.setText("Save");
		
		final Button btnCancel = new Button(this, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		// Lines up the group's right edge with Cancel's right edge, which is 5 pixels in from the
		// shell.
		fd_grpCodeGenerationOptions.right = new FormAttachment(btnCancel, 0, SWT.RIGHT);
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.bottom = new FormAttachment(100, -5);
		fd_btnCancel.right = new FormAttachment(100, -5);
		fd_btnCancel.left = new FormAttachment(100, -70);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		infoLabel = new Label(grpCodeGenerationOptions, SWT.BORDER | SWT.WRAP);
		FormData fd_infoLabel = new FormData();
		// Pins the info label to the group's lower part, from 63 to 5 pixels above its bottom: a
		// fixed 58-pixel band in which long help text wraps.
		fd_infoLabel.top = new FormAttachment(100, -63);
		fd_infoLabel.right = new FormAttachment(100, -5);
		fd_infoLabel.bottom = new FormAttachment(100, -5);
		fd_infoLabel.left = new FormAttachment(btnJmxIntergration, 0, SWT.LEFT);
		infoLabel.setLayoutData(fd_infoLabel);
	}
	
	public void initScreen(ValraRiaOptions options) {
		this.options = options;
		btnJmxIntergration.setSelection(options.jmx);
	}

	/**
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
