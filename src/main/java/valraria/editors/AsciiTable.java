package valraria.editors;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This is just the ASCII character table view done as a SWT Shell.
 */
public class AsciiTable extends Shell {

	/**
	 * Create the shell.
	 * @param display
	 * @param style
	 */
	public AsciiTable(Display display, int style) {
		super(display, style);
		// Layout data is attached in createContents(); the FormLayout set next reads it only when
		// the shell is laid out, so this order works.
		createContents();
		setLayout(new FormLayout());
		setImage(SWTResourceManager.getImage(ValraRiaConfig.class, "/valraria/preferences/pte_16.png"));
	}

	/**
	 * Opens the ASCII table window.
	 */
	public void open(Display display) {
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
	 * Create contents of the shell.
	 */
	protected void createContents() {
		// Setup this shell
		setText("ASCII Table");
		setSize(739, 553);

		CLabel asciiLabel = new CLabel(this, SWT.CENTER);
		asciiLabel.setImage(ResourceManager.getPluginImage("valraria", "icons/ascii_table.jpg"));
		FormData fd_asciiLabel = new FormData();
		fd_asciiLabel.right = new FormAttachment(100, -5);
		fd_asciiLabel.top = new FormAttachment(0, 5);
		fd_asciiLabel.left = new FormAttachment(0, 5);
		asciiLabel.setLayoutData(fd_asciiLabel);
		// Empty text so only the table image shows in the label.
		asciiLabel.setText("");

		Button button = new Button(this, SWT.NONE);
		button.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		// The image label stretches down to 5 px above the Close button, so it fills all space the
		// button leaves.
		fd_asciiLabel.bottom = new FormAttachment(button, -5, SWT.TOP);
		FormData fd_button = new FormData();
		// Pins the button to the bottom-right corner: 65 px wide (-70 to -5) and 23 px tall (-28
		// to -5).
		fd_button.top = new FormAttachment(100, -28);
		fd_button.bottom = new FormAttachment(100, -5);
		fd_button.left = new FormAttachment(100, -70);
		fd_button.right = new FormAttachment(100, -5);
		button.setLayoutData(fd_button);
		button.setText("Close");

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
