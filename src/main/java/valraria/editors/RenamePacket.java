/*
 * Shows a small window that asks for a packet name and hands it back to the caller. open(Display)
 * shows the shell and runs the event loop until the shell is disposed, then returns whatever pName
 * holds. Pressing Enter in the text box or clicking Save stores the typed text and closes the
 * shell. Close, or closing the window, leaves pName null. setPacketName can prefill the box, but
 * only after the constructor has run createContents.
 */
package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RenamePacket extends Shell {
	private Text packetName;
	/**
	 * Stays null unless Enter or Save sets it, and an empty entry is turned back into null, so
	 * callers need only one check.
	 */
	private String pName = null;
	
	/**
	 * Create the shell.
	 * @param display
	 * @param style
	 */
	public RenamePacket(Display display, int style) {
		super(display, style);
		createContents();
	}
	
	public String open(Display display) {
		open();
		
		// Blocks here, dispatching events, until one of the close paths disposes the shell.
		while (!isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return pName;
	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		setText("Rename Packet");
		setSize(368, 95);
		setLayout(new FormLayout());
		
		final Label packetNameLabel = new Label(this, SWT.NONE);
		packetNameLabel.setFont(SWTResourceManager.getFont("", 11, SWT.NONE));
		FormData fd_packetNameLabel = new FormData();
		fd_packetNameLabel.top = new FormAttachment(0, 5);
		fd_packetNameLabel.left = new FormAttachment(0, 5);
		packetNameLabel.setLayoutData(fd_packetNameLabel);
		packetNameLabel.setText("Packet Name:");
		
		packetName = new Text(this, SWT.BORDER);
		packetName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter behaves exactly like Save: blank text becomes null, then the shell closes.
				if (e.keyCode == SWT.CR) {
					pName = packetName.getText();
					if (pName.length() <= 0)
						pName = null;
					close();
				}
			}
		});
		FormData fd_packetName = new FormData();
		fd_packetName.right = new FormAttachment(100, -5);
		// The text box shares the label's top edge, starts 5 pixels right of the label and
		// stretches to 5 pixels from the shell's right edge.
		fd_packetName.top = new FormAttachment(packetNameLabel, 0, SWT.TOP);
		fd_packetName.left = new FormAttachment(packetNameLabel, 5, SWT.RIGHT);
		packetName.setLayoutData(fd_packetName);
		
		final Button closeButton = new Button(this, SWT.NONE);
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_closeButton = new FormData();
		// Close sits in the bottom-right corner, 65 pixels wide (-70 to -5) and 23 pixels tall
		// (-28 to -5).
		fd_closeButton.top = new FormAttachment(100, -28);
		fd_closeButton.bottom = new FormAttachment(100, -5);
		fd_closeButton.left = new FormAttachment(100, -70);
		fd_closeButton.right = new FormAttachment(100, -5);
		closeButton.setLayoutData(fd_closeButton);
		closeButton.setText("Close");
		
		final Button saveButton = new Button(this, SWT.NONE);
		saveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				pName = packetName.getText();
				if (pName.length() <= 0)
					pName = null;
				close();
			}
		});
		FormData fd_saveButton = new FormData();
		fd_saveButton.top = new FormAttachment(100, -28);
		fd_saveButton.bottom = new FormAttachment(100, -5);
		fd_saveButton.right = new FormAttachment(0, 70);
		fd_saveButton.left = new FormAttachment(0, 5);
		saveButton.setLayoutData(fd_saveButton);
		saveButton.setText("Save");
	}
	
	/**
	 * Needs createContents to have built the text box. Selecting 0 to name.length() highlights the
	 * whole name, so typing replaces it.
	 */
	public void setPacketName(String name) {
		packetName.setText(name);
		packetName.setSelection(0, name.length());
	}
	/**
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
