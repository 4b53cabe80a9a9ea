/*
 * A window that asks for a type name and for one in packet and one out packet, and hands the
 * result back as a TypeFieldData. initScreen fills the combos before the dialog is shown: server
 * packets go to the out combo and all others to the in combo. Each entry name is tied to its
 * PacketWidget through setData. open then runs an event loop until the shell is disposed. It
 * returns the data only if Save or Enter stored it, after both combos have a selection; Close or
 * closing the window yields null.
 */
package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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
 * This class creates the dialog for entering a type name and its in and out packets.
 */
public class TypeNameDialog extends Shell {
	private Combo outPacketCombo;
	private Combo inPacketCombo;
	private Text typeName;
	/**
	 * Built only when the user saves; okFlag is set in the same step, so open never returns a
	 * half-filled object.
	 */
	private TypeFieldData tfd = null;
	private boolean okFlag = false;

	public TypeNameDialog(Display display, int style) {
		super(display, style);
		createContents();
		setLayout(new FormLayout());
	}

	/**
	 * Blocks the caller in a nested event loop until the shell is disposed. initScreen should be
	 * called before this, or both combos stay empty and saving can never succeed.
	 */
	public TypeFieldData open(Display display) {
		open();
		while (!isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		if (!okFlag) {
			return null;
		}
		return tfd;
	}

	protected void createContents() {
		setText("Type Name");
		setSize(309, 149);

		Label typeNameLabel = new Label(this, SWT.NONE);
		typeNameLabel.setFont(SWTResourceManager.getFont("", 11, SWT.NONE));
		final FormData fd_typeNameLabel = new FormData();
		fd_typeNameLabel.top = new FormAttachment(0, 5);
		fd_typeNameLabel.left = new FormAttachment(0, 5);
		typeNameLabel.setLayoutData(fd_typeNameLabel);
		typeNameLabel.setText("Type Name:");

		typeName = new Text(this, SWT.BORDER);
		typeName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter in the name field does the same as the Save button, and the two handlers
				// must stay in step: both wait until an in and an out packet are chosen.
				if (e.keyCode == SWT.CR && inPacketCombo.getSelectionIndex() >= 0 && outPacketCombo.getSelectionIndex() >= 0) {
					tfd = new TypeFieldData();
					tfd.name = typeName.getText();
					tfd.inPacketName = inPacketCombo.getText();
					// The widget is found by the combo's visible text, the key initScreen stored.
					// If two packets share a name, the combo lists it twice but the later setData
					// overwrote the earlier one, so either entry resolves to the last widget
					// added.
					PacketWidget ptw = (PacketWidget)inPacketCombo.getData(inPacketCombo.getText());
					tfd.inPacket = ptw.packet.packet_id;
					tfd.outPacketName = outPacketCombo.getText();
					ptw = (PacketWidget)outPacketCombo.getData(outPacketCombo.getText());
					tfd.outPacket = ptw.packet.packet_id;
					okFlag = true;
					close();
				}
				// A lowercase letter is replaced by its uppercase form: the uppercase copy is
				// inserted at the caret, over any selection, and doit=false cancels the original
				// keystroke.
				if (Character.isLowerCase(e.character)) {
					char c = Character.toUpperCase(e.character);
					typeName.insert(c+"");
					e.doit = false;
				}
			}
		});
		final FormData fd_typeName = new FormData();
		fd_typeName.right = new FormAttachment(100, -5);
		// The text field's top is level with the label, its left edge sits 5 px right of the
		// label, and its right edge is 5 px inside the shell.
		fd_typeName.top = new FormAttachment(typeNameLabel, 0, SWT.TOP);
		fd_typeName.left = new FormAttachment(typeNameLabel, 5, SWT.RIGHT);
		typeName.setLayoutData(fd_typeName);

		Button closeButton = new Button(this, SWT.NONE);
		closeButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		final FormData fd_closeButton = new FormData();
		// Pins Close to the bottom-right corner: 65 px wide (from -70 to -5) and 23 px tall (from
		// -28 to -5).
		fd_closeButton.top = new FormAttachment(100, -28);
		fd_closeButton.bottom = new FormAttachment(100, -5);
		fd_closeButton.left = new FormAttachment(100, -70);
		fd_closeButton.right = new FormAttachment(100, -5);
		closeButton.setLayoutData(fd_closeButton);
		closeButton.setText("Close");

		Button saveButton = new Button(this, SWT.NONE);
		saveButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// Without both selections the click is ignored and the dialog stays open, so the
				// getData lookups below never see an unselected combo.
				if (inPacketCombo.getSelectionIndex() < 0 || outPacketCombo.getSelectionIndex() < 0)
					return;
				tfd = new TypeFieldData();
				tfd.name = typeName.getText();
				tfd.inPacketName = inPacketCombo.getText();
				PacketWidget ptw = (PacketWidget)inPacketCombo.getData(inPacketCombo.getText());
				tfd.inPacket = ptw.packet.packet_id;
				tfd.outPacketName = outPacketCombo.getText();
				ptw = (PacketWidget)outPacketCombo.getData(outPacketCombo.getText());
				tfd.outPacket = ptw.packet.packet_id;
				okFlag = true;
				close();
			}
		});
		final FormData fd_saveButton = new FormData();
		// Save mirrors Close's 23 px height and shares its bottom edge. It is 65 px wide and lines
		// up with the left edge of the labels.
		fd_saveButton.top = new FormAttachment(closeButton, -23, SWT.BOTTOM);
		fd_saveButton.bottom = new FormAttachment(closeButton, 0, SWT.BOTTOM);
		fd_saveButton.right = new FormAttachment(typeNameLabel, 65, SWT.LEFT);
		fd_saveButton.left = new FormAttachment(typeNameLabel, 0, SWT.LEFT);
		saveButton.setLayoutData(fd_saveButton);
		saveButton.setText("Save");

		Label inPacketLabel = new Label(this, SWT.NONE);
		inPacketLabel.setFont(SWTResourceManager.getFont("", 11, SWT.NONE));
		final FormData fd_inPacketLabel = new FormData();
		fd_inPacketLabel.top = new FormAttachment(typeName, 5, SWT.BOTTOM);
		fd_inPacketLabel.left = new FormAttachment(typeNameLabel, 0, SWT.LEFT);
		inPacketLabel.setLayoutData(fd_inPacketLabel);
		inPacketLabel.setText("In Packet:");

		// READ_ONLY keeps the combo text equal to one of its items, so the getData lookup by text
		// finds a widget whenever an item is selected.
		inPacketCombo = new Combo(this, SWT.READ_ONLY);
		final FormData fd_inPacketCombo = new FormData();
		fd_inPacketCombo.right = new FormAttachment(typeName, 0, SWT.RIGHT);
		fd_inPacketCombo.top = new FormAttachment(typeName, 5, SWT.BOTTOM);
		fd_inPacketCombo.left = new FormAttachment(typeName, 0, SWT.LEFT);
		inPacketCombo.setLayoutData(fd_inPacketCombo);

		Label outPacketLabel = new Label(this, SWT.NONE);
		outPacketLabel.setFont(SWTResourceManager.getFont("", 11, SWT.NONE));
		final FormData fd_outPacketLabel = new FormData();
		fd_outPacketLabel.top = new FormAttachment(inPacketCombo, 5, SWT.BOTTOM);
		fd_outPacketLabel.left = new FormAttachment(inPacketLabel, 0, SWT.LEFT);
		outPacketLabel.setLayoutData(fd_outPacketLabel);
		outPacketLabel.setText("Out Packet:");

		outPacketCombo = new Combo(this, SWT.READ_ONLY);
		final FormData fd_outPacketCombo = new FormData();
		fd_outPacketCombo.left = new FormAttachment(inPacketCombo, 0, SWT.LEFT);
		// Anchored to the shell edge like the name field, so the out combo ends up as wide as the
		// in combo.
		fd_outPacketCombo.right = new FormAttachment(100, -5);
		fd_outPacketCombo.top = new FormAttachment(inPacketCombo, 5, SWT.BOTTOM);
		outPacketCombo.setLayoutData(fd_outPacketCombo);
	}

	/**
	 * Items are appended in the map's key iteration order. Calling this twice adds every name
	 * again.
	 */
	public void initScreen(Map<Integer, PacketWidget> packets) {
		Iterator<Integer> it = packets.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			PacketWidget pw = packets.get(key);
			if (pw.packet.isServer) {
				outPacketCombo.add(pw.packet.packetName);
				outPacketCombo.setData(pw.packet.packetName, pw);
			}
			else {
				inPacketCombo.add(pw.packet.packetName);
				inPacketCombo.setData(pw.packet.packetName, pw);
			}
		}
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
