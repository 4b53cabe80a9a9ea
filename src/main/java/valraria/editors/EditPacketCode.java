package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * When editing a packets .jvp file this window is used
 * to view and edit the file.
 */
public class EditPacketCode extends Shell {
	private StyledText styledText;
	private boolean okFlag = false;
	private File jvpPath = null;
	
	/**
	 * Create the shell.
	 * @param display
	 * @param style
	 */
	public EditPacketCode(Display display, int style) {
		super(display, style);
		createContents();
		setLayout(new FormLayout());
		setImage(SWTResourceManager.getImage(EditPacketCode.class, "/valraria/preferences/pte_16.png"));
	}

	/**
	 * Opens the packet code editor and returns whether it was saved.
	 */
	public boolean open(Display display) {
		// Open the Window
		open();
		// Setup the main while loop
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// True only if Save was pressed before the window closed; Close and the window frame leave
		// it false.
		return okFlag;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		// Setup this shell
		setText("Edit Packet Code");
		setSize(639, 415);
		
		styledText = new StyledText(this, SWT.V_SCROLL | SWT.BORDER);
		FormData fd_styledText = new FormData();
		fd_styledText.right = new FormAttachment(100, -5);
		fd_styledText.top = new FormAttachment(0, 5);
		fd_styledText.left = new FormAttachment(0, 5);
		styledText.setLayoutData(fd_styledText);
		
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
		// The text area stretches down to 5 px above the Save button.
		fd_styledText.bottom = new FormAttachment(saveButton, -5, SWT.TOP);
		saveButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// Precondition: initScreen() must have been called, since jvpPath is null until
				// then.
				if (!jvpPath.getParentFile().exists()) {
					// Creates any missing parent folders so the writer below can create the file.
					jvpPath.getParentFile().mkdirs();
				}
				// Create file 
				// FileWriter replaces any existing file content rather than appending.
				try (BufferedWriter out = new BufferedWriter(new FileWriter(jvpPath))) {
					out.write(styledText.getText());
				} catch (IOException e2) {
					// The dialog stays open with the text, so the user can try again or close it.
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("Save");
					mb.setMessage("Could not write " + jvpPath + ":\n" + e2.getMessage());
					mb.open();
					return;
				}
				okFlag = true;
				close();
			}
		});
		FormData fd_saveButton = new FormData();
		fd_saveButton.top = new FormAttachment(100, -28);
		fd_saveButton.bottom = new FormAttachment(100, -5);
		// Save sits in the bottom-left corner, 65 px wide, mirroring Close on the right.
		fd_saveButton.right = new FormAttachment(0, 70);
		fd_saveButton.left = new FormAttachment(0, 5);
		saveButton.setLayoutData(fd_saveButton);
		saveButton.setText("Save");

		Button helpButton = new Button(this, SWT.NONE);
		helpButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				HelpPanel hp = new HelpPanel(getDisplay(), SWT.SHELL_TRIM);
				// Blocks in the help window's own event loop until it is closed, then returns
				// here.
				hp.open(getDisplay(), "ValraRiaHelp.html", "PacketCode");
			}
		});
		FormData fd_helpButton = new FormData();
		// Help is 65 px wide and ends 5 px left of Close, top-aligned with it.
		fd_helpButton.left = new FormAttachment(closeButton, -70, SWT.LEFT);
		fd_helpButton.right = new FormAttachment(closeButton, -5, SWT.LEFT);
		fd_helpButton.top = new FormAttachment(closeButton, 0, SWT.TOP);
		helpButton.setLayoutData(fd_helpButton);
		helpButton.setText("Help");
	}	
	
	/**
	 * @param jvpPath The absolute path of this packet JVP file.
	 * @param name The packet name to display in the title of this dialog.
	 */
	public void initScreen(File jvpPath, String name) {
		this.jvpPath = jvpPath;
		setText("Edit Packet Code - " + name);

		// With no existing file the editor starts empty, and Save creates the file.
		if (this.jvpPath.exists()) {
	        try (BufferedReader in = new BufferedReader(new FileReader(jvpPath))) {
	        	String str;
	        	while ((str = in.readLine()) != null) {
	        		// Every line gets "\n", so line endings are normalised and a final newline is
	        		// always added, e.g. "a\r\nb" loads as "a\nb\n".
	        		styledText.append(str + "\n");
	        	}
	        }
	        catch(IOException e1) {
	        	e1.printStackTrace();
	        }
		}
	}

	/**
	 * Same value open() returns once the window is closed.
	 */
	public boolean getOkFlag() {
		return okFlag;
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
