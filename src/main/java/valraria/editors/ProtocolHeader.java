/*
 * A modal SWT dialog for editing a four-part protocol ID and an ordered list of packet types. A
 * caller must call initScreen before open, because the menu, Save and Add handlers use the
 * protocolId, packets and types fields, which stay null until then. Add, Delete, Up and Down
 * change the caller's types map in place, and renumberTypes keeps each entry's key and bitNum
 * equal to its table row. Typing in the four part fields refreshes a read-only character preview
 * through convertFields. open blocks in the event loop until the shell is disposed and returns
 * true only when Save completed.
 */
package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ProtocolHeader extends Shell {

	/**
	 * Set to true only by Save after its checks pass; open returns it, so Close, the window close
	 * box and a No on the empty-table question all return false.
	 */
	private boolean okFlag = false;
	private Table typeTable;
	/**
	 * Held only so the Add Type handler can pass it to TypeNameDialog.initScreen.
	 */
	private Map<Integer,PacketWidget> packets = null;
	/**
	 * The caller's own map, edited in place rather than copied; after any renumbering its keys run
	 * 0..n-1 and match each entry's bitNum and table row.
	 */
	private Map<Integer,TypeFieldData> types = null;
	/**
	 * The caller's object; its four parts are overwritten only by a successful Save.
	 */
	private ProtocolId protocolId = null;
	private TableColumn typeNameColumn;
	private Button asciiButton;
	/**
	 * Read-only four-character preview of the ID parts, rewritten by initScreen and after each key
	 * release in a part field.
	 */
	private Text idText;
	private Text idPart1;
	private Text idPart2;
	private Text idPart3;
	private Text idPart4;
	private Group protocolIdGroup;
	private TableColumn inPacketColumn;
	private TableColumn outPacketColumn;
	/**
	 * Shows Save's range errors inside the packet types group; the blue foreground is set when it
	 * is created.
	 */
	private CLabel errMesg;
	
	/**
	 * Blocks the caller while running the SWT read/dispatch/sleep loop until this shell is
	 * disposed, for example by close(). Save sets okFlag before it closes.
	 */
	public boolean open(Display display) {
		open();
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return okFlag;
	}

	/**
	 * Create the shell.
	 * @param display
	 * @param style
	 */
	public ProtocolHeader(Display display, int style) {
		// The widgets are built before the window icon is set; the icon is loaded through
		// SWTResourceManager from the class path.
		super(display, style);
		createContents();
		setImage(SWTResourceManager.getImage(ProtocolHeader.class, "/valraria/preferences/pte_16.png"));
	}

	/**
	 * Create contents of the shell.
	 */
	@SuppressWarnings("unused")
	protected void createContents() {
		setText("Protocol Header");
		setSize(453, 355);
		setLayout(new FormLayout());
		
		// FormData attachments in this method are often filled in after later widgets exist, as at
		// the lines that attach this group's bottom to saveButton and its top to protocolIdGroup.
		// FormLayout reads the attachments only when it lays out, so this order works.
		Group packetTypesGroup = new Group(this, SWT.NONE);
		packetTypesGroup.setText("Packet Types");
		FormData fd_packetTypesGroup = new FormData();
		fd_packetTypesGroup.right = new FormAttachment(100, -5);
		fd_packetTypesGroup.left = new FormAttachment(0, 5);
		packetTypesGroup.setLayoutData(fd_packetTypesGroup);
		packetTypesGroup.setLayout(new FormLayout());
		
		typeTable = new Table(packetTypesGroup, SWT.BORDER | SWT.FULL_SELECTION);
		FormData fd_typeTable = new FormData();
		fd_typeTable.right = new FormAttachment(100, -5);
		fd_typeTable.top = new FormAttachment(0, 5);
		fd_typeTable.left = new FormAttachment(0, 5);
		typeTable.setLayoutData(fd_typeTable);
		typeTable.setLinesVisible(true);
		typeTable.setHeaderVisible(true);
		// Right-click menu on the table; Add Type and Delete Type are the only ways to add or
		// remove packet types.
		Menu menu = new Menu(typeTable);
		typeTable.setMenu(menu);
		
		MenuItem addTypeItem = new MenuItem(menu, SWT.NONE);
		addTypeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog is application-modal, and its open returns null when no type was
				// created, so nothing changes in that case.
				TypeNameDialog tnd = new TypeNameDialog(getDisplay(), SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
				tnd.initScreen(packets);
				TypeFieldData tfd = tnd.open(getDisplay());
				if (tfd != null) {
					TableItem ti = new TableItem(typeTable, SWT.NONE);
					ti.setText(0, tfd.name);
					ti.setText(1,tfd.inPacketName);
					ti.setText(2, tfd.outPacketName);
					// The new entry takes the current map size as its key and bitNum. Example:
					// with entries 0, 1 and 2 present, the new type gets 3, which matches its
					// position as the last row.
					int num = types.size();
					tfd.bitNum = num;
					ti.setText(3, String.format("%d", num));
					types.put(num, tfd);
					ti.setData("tfd", tfd);
				}
			}
		});
		addTypeItem.setText("Add Type");
		
		MenuItem deleteTypeItem = new MenuItem(menu, SWT.NONE);
		deleteTypeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With no row selected, the menu item does nothing.
				if (typeTable.getSelectionCount() > 0) {
					TableItem ti = typeTable.getSelection()[0];
					TypeFieldData tfd = (TypeFieldData)ti.getData("tfd");
					// The selected entry is removed, then the others are renumbered after the rows,
					// as Up and Down do, so the next Add Type takes a free bit.
					types.remove(tfd.bitNum);
					typeTable.remove(typeTable.getSelectionIndex());
					renumberTypes();
				}
			}
		});
		deleteTypeItem.setText("Delete Type");
		
		// Up and Down move a row by inserting a copy of the first three cell texts and the same
		// TypeFieldData at the new index, then disposing of the old item. renumberTypes then
		// rewrites every bitNum and map key to match the new row order.
		Button upButton = new Button(packetTypesGroup, SWT.ARROW);
		upButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				if (typeTable.getSelectionCount() > 0) {
					TableItem ti = typeTable.getSelection()[0];
					TypeFieldData tfd = (TypeFieldData)ti.getData("tfd");
					// The first row cannot move up. Example: selected row 2 gives a copy inserted
					// at index 1, which pushes the old item to index 3; that item is disposed, and
					// the copy ends at row 1.
					if (typeTable.getSelectionIndex() > 0) {
						int x = typeTable.getSelectionIndex();
						TableItem nti = new TableItem(typeTable, SWT.NONE, --x);
						nti.setText(0, ti.getText(0));
						nti.setText(1, ti.getText(1));
						nti.setText(2, ti.getText(2));
						nti.setData("tfd", tfd);
						typeTable.setSelection(nti);
						ti.dispose();
						renumberTypes();
					}
				}
			}
		});
		FormData fd_upButton = new FormData();
		fd_upButton.top = new FormAttachment(100, -22);
		fd_upButton.bottom = new FormAttachment(100, -5);
		fd_upButton.right = new FormAttachment(0, 50);
		fd_upButton.left = new FormAttachment(0, 5);
		upButton.setLayoutData(fd_upButton);
		upButton.setText("Up");
		
		// Built with SWT.ARROW and SWT.DOWN, so it shows a downward arrow.
		Button downButton = new Button(packetTypesGroup, SWT.ARROW | SWT.DOWN);
		downButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				if (typeTable.getSelectionCount() > 0) {
					TableItem ti = typeTable.getSelection()[0];
					TypeFieldData tfd = (TypeFieldData)ti.getData("tfd");
					// The last row cannot move down. The copy goes two places ahead because the
					// old item still occupies its index. Example: selected row 1 gives a copy
					// inserted at index 3, behind row 2; disposing of the old item at row 1 leaves
					// the copy at row 2.
					if (typeTable.getSelectionIndex() < typeTable.getItemCount() - 1) {
						int x = typeTable.getSelectionIndex();
						x += 2;
						TableItem nti = new TableItem(typeTable, SWT.NONE, x);
						nti.setText(0, ti.getText(0));
						nti.setText(1, ti.getText(1));
						nti.setText(2, ti.getText(2));
						nti.setData("tfd", tfd);
						typeTable.setSelection(nti);
						ti.dispose();
						renumberTypes();
					}
				}
			}
		});
	
		typeNameColumn = new TableColumn(typeTable, SWT.NONE);
		typeNameColumn.setWidth(100);
		typeNameColumn.setText("Type Name");
		
		inPacketColumn = new TableColumn(typeTable, SWT.NONE);
		inPacketColumn.setWidth(100);
		inPacketColumn.setText("In Packet");
		
		outPacketColumn = new TableColumn(typeTable, SWT.NONE);
		outPacketColumn.setWidth(100);
		outPacketColumn.setText("Out Packet");
		FormData fd_downButton = new FormData();
		fd_downButton.top = new FormAttachment(upButton, -17, SWT.BOTTOM);
		fd_downButton.bottom = new FormAttachment(upButton, 0, SWT.BOTTOM);
		fd_downButton.right = new FormAttachment(upButton, 50, SWT.RIGHT);
		fd_downButton.left = new FormAttachment(upButton, 5, SWT.RIGHT);
		downButton.setLayoutData(fd_downButton);
		downButton.setText("Down");
		
		// Closes without touching protocolId and leaves okFlag false. Types already added, deleted
		// or moved stay changed in the caller's map.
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
			public void mouseUp(MouseEvent e) {
				// A part field left empty counts as 0, and parseInt reads the digits.
				int id1 = 0;
				int id2 = 0;
				int id3 = 0;
				int id4 = 0;
				String s = idPart1.getText();
				if (s != null && s.length() > 0)
					id1 = Integer.parseInt(s);
				s = idPart2.getText();
				if (s != null && s.length() > 0)
					id2 = Integer.parseInt(s);
				s = idPart3.getText();
				if (s != null && s.length() > 0)
					id3 = Integer.parseInt(s);
				s = idPart4.getText();
				if (s != null && s.length() > 0)
					id4 = Integer.parseInt(s);
				// Only the upper bound is checked, and the parts are checked in order, so only the
				// first failing part is reported. Example: part 2 holding 300 shows "Part 2 out of
				// range 0-255" and returns, leaving the dialog open and protocolId unchanged.
				if (id1 > 255){
					errMesg.setText("Part 1 out of range 0-255");
					return;
				}
				if (id2 > 255){
					errMesg.setText("Part 2 out of range 0-255");
					return;
				}
				if (id3 > 255){
					errMesg.setText("Part 3 out of range 0-255");
					return;
				}
				if (id4 > 255){
					errMesg.setText("Part 4 out of range 0-255");
					return;
				}
				// An empty type table needs a Yes before saving; No returns to the dialog without
				// saving.
				if (typeTable.getItemCount() <= 0) {
					final MessageBox mb= new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					mb.setText("Queston");
					mb.setMessage("No Packet types defined.\nContinue with save?");
					if (mb.open() == SWT.NO)
						return;
				}
				// ProtocolId is written only after all four parts pass the range check and the
				// save goes ahead, so an out-of-range part or a No leaves it unchanged.
				protocolId.part1 = id1;
				protocolId.part2 = id2;
				protocolId.part3 = id3;
				protocolId.part4 = id4;
				okFlag = true;
				close();
			}
		});
		
		fd_packetTypesGroup.bottom = new FormAttachment(saveButton, -5, SWT.TOP);
		
		// The error label sits beside the Down button at the bottom of the group, and the table's
		// bottom is attached above it.
		errMesg = new CLabel(packetTypesGroup, SWT.CENTER);
		fd_typeTable.bottom = new FormAttachment(errMesg, -5, SWT.TOP);
		errMesg.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		FormData fd_errMesg = new FormData();
		fd_errMesg.right = new FormAttachment(100, -5);
		fd_errMesg.top = new FormAttachment(downButton, 0, SWT.TOP);
		fd_errMesg.left = new FormAttachment(downButton, 5, SWT.RIGHT);
		errMesg.setLayoutData(fd_errMesg);
		errMesg.setText("");
		FormData fd_saveButton = new FormData();
		fd_saveButton.top = new FormAttachment(closeButton, -23, SWT.BOTTOM);
		fd_saveButton.bottom = new FormAttachment(closeButton, 0, SWT.BOTTOM);
		fd_saveButton.right = new FormAttachment(0, 70);
		fd_saveButton.left = new FormAttachment(0, 5);
		saveButton.setLayoutData(fd_saveButton);
		saveButton.setText("Save");
		
		Button helpButton = new Button(this, SWT.NONE);
		helpButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				HelpPanel hp = new HelpPanel(getDisplay(), SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
				hp.open(getDisplay(), "ValraRiaHelp.html", "ProtocolHeader");
			}
		});
		FormData fd_helpButton = new FormData();
		fd_helpButton.top = new FormAttachment(closeButton, -23, SWT.BOTTOM);
		fd_helpButton.bottom = new FormAttachment(closeButton, 0, SWT.BOTTOM);
		fd_helpButton.left = new FormAttachment(closeButton, -70, SWT.LEFT);
		fd_helpButton.right = new FormAttachment(closeButton, -5, SWT.LEFT);
		helpButton.setLayoutData(fd_helpButton);
		helpButton.setText("Help");
		
		// Fits the table to the group's client area and shares the usable width among the three
		// columns. Usable width is the client width minus the table's trim, minus the vertical
		// scrollbar's width when the table's preferred height is more than the area height plus
		// the header height. Example: a usable width of 420 gives each column 140. Integer
		// division drops any remainder, such as the extra 2 pixels from 422.
		packetTypesGroup.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle area = packetTypesGroup.getClientArea();
				Point size = typeTable.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				ScrollBar vBar = typeTable.getVerticalBar();
				int width = area.width - typeTable.computeTrim(0,0,0,0).width;
				if (size.y > area.height + typeTable.getHeaderHeight()) {
					Point vBarSize = vBar.getSize();
					width -= vBarSize.x;
				}
				Point oldSize = typeTable.getSize();
				if (oldSize.x > area.width) {
					// table is getting smaller so make the columns
					// smaller first and then resize the table to
					// match the client area width
					typeNameColumn.setWidth(width/3);
					inPacketColumn.setWidth(width/3);
					outPacketColumn.setWidth(width/3);
					typeTable.setSize(area.width, area.height);
				} else {
					// table is getting bigger so make the table 
					// bigger first and then make the columns wider
					// to match the client area width
					typeTable.setSize(area.width, area.height);
					typeNameColumn.setWidth(width/3);
					inPacketColumn.setWidth(width/3);
					outPacketColumn.setWidth(width/3);
				}
			}
		});
		
		// Fixed band at the top of the shell, from 5 to 50 pixels; the packet types group starts 5
		// pixels below it.
		protocolIdGroup = new Group(this, SWT.NONE);
		fd_packetTypesGroup.top = new FormAttachment(protocolIdGroup, 5, SWT.BOTTOM);
		protocolIdGroup.setText("Protocol ID");
		FormData fd_protocolIdGroup = new FormData();
		fd_protocolIdGroup.bottom = new FormAttachment(0, 50);
		fd_protocolIdGroup.right = new FormAttachment(100, -5);
		fd_protocolIdGroup.top = new FormAttachment(0, 5);
		fd_protocolIdGroup.left = new FormAttachment(packetTypesGroup, 0, SWT.LEFT);
		protocolIdGroup.setLayoutData(fd_protocolIdGroup);
		protocolIdGroup.setLayout(new FormLayout());
		
		Label packetIdLabel = new Label(protocolIdGroup, SWT.NONE);
		FormData fd_packetIdLabel = new FormData();
		fd_packetIdLabel.top = new FormAttachment(0, 5);
		fd_packetIdLabel.left = new FormAttachment(0, 5);
		packetIdLabel.setLayoutData(fd_packetIdLabel);
		packetIdLabel.setText("Packet ID:");
		
		// The preview is four characters, one per ID part.
		idText = new Text(protocolIdGroup, SWT.BORDER | SWT.READ_ONLY);
		idText.setTextLimit(4);
		FormData fd_idText = new FormData();
		idText.setLayoutData(fd_idText);
		
		Label equalLabel = new Label(protocolIdGroup, SWT.NONE);
		// The preview is placed right of the "=" label, which in turn is placed right of idPart4;
		// both attachments are finished further down.
		fd_idText.right = new FormAttachment(equalLabel, 54, SWT.RIGHT);
		fd_idText.left = new FormAttachment(equalLabel, 5, SWT.RIGHT);
		FormData fd_label = new FormData();
		fd_label.top = new FormAttachment(0, 10);
		equalLabel.setLayoutData(fd_label);
		equalLabel.setText("=");
		
		// Each part field holds at most three characters, so it can still hold a value above 255,
		// which Save rejects.
		idPart1 = new Text(protocolIdGroup, SWT.BORDER);
		idPart1.setTextLimit(3);
		// keyPressed cancels every key by default and lets through only Backspace, Delete, the
		// left and right arrows, Tab and digit characters. keyReleased then rebuilds the preview
		// from all four fields, so the preview follows each accepted edit.
		idPart1.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = false;
				if (e.keyCode == SWT.BS || 
					e.keyCode == SWT.DEL ||
					e.keyCode == SWT.ARROW_LEFT ||
					e.keyCode == SWT.ARROW_RIGHT ||
					e.keyCode == SWT.TAB)
					e.doit = true;
				else {
					if (Character.isDigit(e.character)) {
						e.doit = true;
					}
				}
			}
			public void keyReleased(KeyEvent e) {
				idText.setText(convertFields());
			}
		});
		
		FormData fd_idPart1 = new FormData();
		fd_idPart1.right = new FormAttachment(0, 105);
		fd_idPart1.top = new FormAttachment(packetIdLabel, 0, SWT.TOP);
		fd_idPart1.left = new FormAttachment(packetIdLabel, 5, SWT.RIGHT);
		idPart1.setLayoutData(fd_idPart1);
		
		idPart2 = new Text(protocolIdGroup, SWT.BORDER);
		// Same key filter and preview refresh as the first part field.
		idPart2.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = false;
				if (e.keyCode == SWT.BS || 
					e.keyCode == SWT.DEL ||
					e.keyCode == SWT.ARROW_LEFT ||
					e.keyCode == SWT.ARROW_RIGHT ||
					e.keyCode == SWT.TAB)
					e.doit = true;
				else {
					if (Character.isDigit(e.character)) {
						e.doit = true;
					}
				}
			}
			public void keyReleased(KeyEvent e) {
				idText.setText(convertFields());
			}
		});
		idPart2.setTextLimit(3);
		FormData fd_idPart2 = new FormData();
		fd_idPart2.top = new FormAttachment(idPart1, 0, SWT.TOP);
		fd_idPart2.right = new FormAttachment(idPart1, 50, SWT.RIGHT);
		fd_idPart2.left = new FormAttachment(idPart1, 5, SWT.RIGHT);
		idPart2.setLayoutData(fd_idPart2);
		
		idPart3 = new Text(protocolIdGroup, SWT.BORDER);
		// Same key filter and preview refresh as the first part field.
		idPart3.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = false;
				if (e.keyCode == SWT.BS || 
					e.keyCode == SWT.DEL ||
					e.keyCode == SWT.ARROW_LEFT ||
					e.keyCode == SWT.ARROW_RIGHT ||
					e.keyCode == SWT.TAB)
					e.doit = true;
				else {
					if (Character.isDigit(e.character)) {
						e.doit = true;
					}
				}
			}
			public void keyReleased(KeyEvent e) {
				idText.setText(convertFields());
			}
		});
		idPart3.setTextLimit(3);
		FormData fd_idPart3 = new FormData();
		fd_idPart3.top = new FormAttachment(idPart2, 0, SWT.TOP);
		fd_idPart3.right = new FormAttachment(idPart2, 50, SWT.RIGHT);
		fd_idPart3.left = new FormAttachment(idPart2, 5, SWT.RIGHT);
		idPart3.setLayoutData(fd_idPart3);
		
		idPart4 = new Text(protocolIdGroup, SWT.BORDER);
		// Same key filter and preview refresh as the first part field.
		idPart4.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = false;
				if (e.keyCode == SWT.BS || 
					e.keyCode == SWT.DEL ||
					e.keyCode == SWT.ARROW_LEFT ||
					e.keyCode == SWT.ARROW_RIGHT ||
					e.keyCode == SWT.TAB)
					e.doit = true;
				else {
					if (Character.isDigit(e.character)) {
						e.doit = true;
					}
				}
			}
			public void keyReleased(KeyEvent e) {
				idText.setText(convertFields());
			}
		});
		idPart4.setTextLimit(3);
		fd_idText.bottom = new FormAttachment(idPart4, 21, SWT.TOP);
		fd_idText.top = new FormAttachment(idPart4, 0, SWT.TOP);
		fd_label.left = new FormAttachment(idPart4, 5, SWT.RIGHT);
		FormData fd_idPart4 = new FormData();
		fd_idPart4.top = new FormAttachment(idPart3, 0, SWT.TOP);
		fd_idPart4.right = new FormAttachment(idPart3, 50, SWT.RIGHT);
		fd_idPart4.left = new FormAttachment(idPart3, 5, SWT.RIGHT);
		idPart4.setLayoutData(fd_idPart4);
		
		asciiButton = new Button(protocolIdGroup, SWT.NONE);
		// Opens the AsciiTable window as an application-modal shell, showing the table but not
		// filling in any field.
		asciiButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				AsciiTable at = new AsciiTable(getDisplay(), SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
				at.open(getDisplay());
			}
		});
		asciiButton.setToolTipText("Ascii Table");
		FormData fd_asciiButton = new FormData();
		fd_asciiButton.top = new FormAttachment(idText, 0, SWT.TOP);
		fd_asciiButton.left = new FormAttachment(idText, 5, SWT.RIGHT);
		asciiButton.setLayoutData(fd_asciiButton);
		asciiButton.setText("Ascii");
		// Tab order goes through the ID group, then the types group, then the Close, Save and Help
		// buttons; inside the ID group it runs through the four parts in order, then the preview
		// and the Ascii button.
		setTabList(new Control[]{protocolIdGroup, packetTypesGroup, closeButton, saveButton, helpButton});
		protocolIdGroup.setTabList(new Control[]{idPart1, idPart2, idPart3, idPart4, idText, asciiButton});

	}
	
	/**
	 * Rebuilds the types map from the row order, so every key and bitNum equals the row index.
	 */
	private void renumberTypes() {
		// Walks the rows in order and clears the map first, so a deleted or moved entry cannot
		// keep a stale key. Example: rows A, B, C with C's bitNum at 2, after B is deleted, become
		// map {0: A, 1: C}, and C's bitNum becomes 1.
		TableItem tis[] = typeTable.getItems();
		types.clear();
		for (int i=0; i<tis.length; i++) {
			TypeFieldData tfd = (TypeFieldData)tis[i].getData("tfd");
			tfd.bitNum = i;
			types.put(i, tfd);
			tis[i].setText(3, String.format("%d", i));
		}
	}

	/**
	 * Must run before open, since it stores the objects that every handler uses. The preview shows
	 * codes 32 to 126 as their character and any other value as '.'. Example: parts 80, 84, 69, 0
	 * give "PTE.".
	 */
	public void initScreen(ProtocolId protocolId, Map<Integer, PacketWidget> packets, Map<Integer, TypeFieldData> types) {
		this.protocolId = protocolId;
		this.packets = packets;
		this.types = types;
		String txt = null;
		if (protocolId.part1 >= 32 && protocolId.part1 <= 126)
			txt = String.format("%c", protocolId.part1);
		else
			txt = ".";
		if (protocolId.part2 >= 32 && protocolId.part2 <= 126)
			txt += String.format("%c", protocolId.part2);
		else
			txt += ".";
		if (protocolId.part3 >= 32 && protocolId.part3 <= 126)
			txt += String.format("%c", protocolId.part3);
		else
			txt += ".";
		if (protocolId.part4 >= 32 && protocolId.part4 <= 126)
			txt += String.format("%c", protocolId.part4);
		else
			txt += ".";
		// The part fields get the stored numbers in decimal, while the preview is set directly
		// rather than through convertFields.
		idPart1.setText(String.format("%d", protocolId.part1));
		idPart2.setText(String.format("%d", protocolId.part2));
		idPart3.setText(String.format("%d", protocolId.part3));
		idPart4.setText(String.format("%d", protocolId.part4));
		idText.setText(txt);
		
		// Rows are added in the order the map's key iterator returns them, and each row shows the
		// stored bitNum, so rows line up with bit numbers only if the caller's map iterates in key
		// order with keys 0..n-1.
		Iterator<Integer> it = types.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			TypeFieldData tfd = types.get(key);
			TableItem ti = new TableItem(typeTable, SWT.NONE);
			ti.setText(0, tfd.name);
			ti.setText(1,tfd.inPacketName);
			ti.setText(2, tfd.outPacketName);
			ti.setText(3, String.format("%d", tfd.bitNum));
			ti.setData("tfd", tfd);
		}
	}
	/**
	 * Builds the preview from the current field text, with the same rule as initScreen: an empty
	 * field counts as 0, and values outside 32 to 126 become '.'. Example: fields 72, empty, 105
	 * and 300 give "H.i.".
	 */
	private String convertFields() {
		byte []txt = new byte[4];
		int id1 = 0;
		int id2 = 0;
		int id3 = 0;
		int id4 = 0;
		String s = idPart1.getText();
		if (s != null && s.length() > 0)
			id1 = Integer.parseInt(s);
		s = idPart2.getText();
		if (s != null && s.length() > 0)
			id2 = Integer.parseInt(s);
		s = idPart3.getText();
		if (s != null && s.length() > 0)
			id3 = Integer.parseInt(s);
		s = idPart4.getText();
		if (s != null && s.length() > 0)
			id4 = Integer.parseInt(s);
		if (id1 >= 32 && id1 <= 126) {
			txt[0] = (byte)id1;
		} else
			txt[0] = (byte)'.';
		if (id2 >= 32 && id2 <= 126) {
			txt[1] = (byte)id2;
		} else
			txt[1] = (byte)'.';
		if (id3 >= 32 && id3 <= 126) {
			txt[2] = (byte)id3;
		} else
			txt[2] = (byte)'.';
		if (id4 >= 32 && id4 <= 126) {
			txt[3] = (byte)id4;
		} else
			txt[3] = (byte)'.';
		
		// Every byte is either in 32 to 126 or '.', so the four bytes decode to exactly four
		// characters.
		return new String(txt);
	}
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
