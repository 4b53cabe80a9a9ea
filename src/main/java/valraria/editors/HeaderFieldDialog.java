/*
 * Shell that asks for a header field's name and type and returns them as a HeaderFieldData.
 * open(Display) shows the window and pumps events until it is disposed. The Save button builds hfd
 * from the text box and combo, sets okFlag and closes; Close only closes. open then returns hfd
 * only when okFlag was set, so a caller gets null when the window is dismissed without saving.
 */
package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This is one of the data entry dialogs, the new header wizard. 
 */
public class HeaderFieldDialog extends Shell {

	private Combo typeCombo;
	private Text fieldName;
	private HeaderFieldData hfd = null;
	/**
	 * Set only by Save; it stays false when the window is closed by Close or the title bar, which
	 * makes open return null.
	 */
	private boolean okFlag = false;

	/**
	 * Create the shell.
	 * @param display
	 */
	public HeaderFieldDialog(Display display, int style) {
		super(display, style);
		// createContents also sets the layout and icon, so the shell is ready before open is
		// called.
		createContents();
	}

	/**
	 * Sets up and opens the header data wizard.
	 */
	public HeaderFieldData open(Display display) {
		// Open the Window
		open();
		// Setup the main while loop
		while (!isDisposed()) {
			// Nested event loop: open does not return until the shell is disposed, which the
			// buttons trigger through close().
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		if (!okFlag)
			return null;
		
		return hfd;
	}

	/**
	 * Create contents of the widget.
	 */
	protected void createContents() {
		// Setup this widget
		setText("Type Name");
		setSize(309, 123);
		setLayout(new FormLayout());
		setImage(SWTResourceManager.getImage(HeaderFieldDialog.class, "/valraria/preferences/pte_16.png"));

		Label fieldNameLabel = new Label(this, SWT.NONE);
		fieldNameLabel.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_fieldNameLabel = new FormData();
		fd_fieldNameLabel.top = new FormAttachment(0, 5);
		fd_fieldNameLabel.left = new FormAttachment(0, 5);
		fieldNameLabel.setLayoutData(fd_fieldNameLabel);
		fieldNameLabel.setText("Field Name:");

		fieldName = new Text(this, SWT.BORDER);
		FormData fd_fieldName = new FormData();
		fd_fieldName.right = new FormAttachment(100, -5);
		fd_fieldName.top = new FormAttachment(fieldNameLabel, 0, SWT.TOP);
		fd_fieldName.left = new FormAttachment(fieldNameLabel, 5, SWT.RIGHT);
		fieldName.setLayoutData(fd_fieldName);

		Button closeButton = new Button(this, SWT.NONE);
		closeButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_closeButton = new FormData();
		fd_closeButton.top = new FormAttachment(100, -28);
		fd_closeButton.bottom = new FormAttachment(100, -5);
		fd_closeButton.left = new FormAttachment(100, -70);
		fd_closeButton.right = new FormAttachment(100, -5);
		closeButton.setLayoutData(fd_closeButton);
		closeButton.setText("Close");

		Button saveButton = new Button(this, SWT.NONE);
		saveButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent arg0) {
				// A fresh object is built on each save; the name is taken as typed, so it may be
				// empty.
				hfd = new HeaderFieldData();
				hfd.name = fieldName.getText();
				hfd.type = typeCombo.getText();
				okFlag = true;
				close();
			}
		});
		FormData fd_saveButton = new FormData();
		// Save shares Close's bottom edge and is 23 pixels tall, the same as Close's span from 28
		// to 5 pixels above the bottom, and 65 pixels wide from the label's left edge.
		fd_saveButton.top = new FormAttachment(closeButton, -23, SWT.BOTTOM);
		fd_saveButton.bottom = new FormAttachment(closeButton, 0, SWT.BOTTOM);
		fd_saveButton.right = new FormAttachment(fieldNameLabel, 65, SWT.LEFT);
		fd_saveButton.left = new FormAttachment(fieldNameLabel, 0, SWT.LEFT);
		saveButton.setLayoutData(fd_saveButton);
		saveButton.setText("Save");

		Label fieldTypeLabel = new Label(this, SWT.NONE);
		fieldTypeLabel.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_fieldTypeLabel = new FormData();
		fd_fieldTypeLabel.top = new FormAttachment(fieldName, 5, SWT.BOTTOM);
		fd_fieldTypeLabel.left = new FormAttachment(fieldNameLabel, 0, SWT.LEFT);
		fieldTypeLabel.setLayoutData(fd_fieldTypeLabel);
		fieldTypeLabel.setText("Field Type:");

		// READ_ONLY limits the text to the listed items, so hfd.type is one of them, or the empty
		// string when nothing or the blank first item is selected.
		typeCombo = new Combo(this, SWT.READ_ONLY);
		typeCombo.setItems(new String[] { "", "Bit Field", "Byte Field", "2 Bytes (short)", "4 Bytes (int/long)", "Data Field", "Checksum" });
		FormData fd_typeCombo = new FormData();
		// The combo's left edge lines up with the name box, and its right edge with Close, both 5
		// pixels in from the shell's right side.
		fd_typeCombo.right = new FormAttachment(closeButton, 0, SWT.RIGHT);
		fd_typeCombo.top = new FormAttachment(fieldName, 5, SWT.BOTTOM);
		fd_typeCombo.left = new FormAttachment(fieldName, 0, SWT.LEFT);
		typeCombo.setLayoutData(fd_typeCombo);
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
