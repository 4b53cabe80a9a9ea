/*
 * Dialog shell that edits, in place, the ordered field list of one caller-owned PacketData. The
 * caller constructs it, calls setTable and then initScreen, and then calls open(display), which
 * runs the event loop until the shell is closed and returns whether Save was pressed. Each table
 * row keeps its FieldData under the key "fd". Selecting a row copies it into the edit controls,
 * and Add, Update, Delete and Ctrl+arrow reordering change packetData.fields directly. Two flags
 * are shared across the handlers: changeFlag records committed edits, and wasModified records
 * typed but uncommitted edits; when Save was not used, open restores the fields from the copy
 * taken in setTable.
 */
package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Edit Packet Data dialog
 */
public class EditPacketData extends Shell {

	// Controls
	private Text fieldDescription;
	private Combo typeCombo;
	private Text defText;
	/**
	 * Row order always mirrors packetData.fields, and each row's "fd" data is the very FieldData
	 * object in that list, which Update and Delete rely on.
	 */
	private Table packetTable;
	private TableColumn nameColumn;
	private TableColumn typeColumn;
	private TableColumn lengthColumn;
	private TableColumn descriptionColumn;
	private Group packetFieldsGroup;
	private Text fieldName;
	private Spinner lengthSpinner;
	private Label packetSizeLabel;
	private Text packetName;

	// Local variables
	private PacketData packetData = null;
	/**
	 * Copy of the packet taken in setTable; its FieldData objects are separate instances, so
	 * in-place edits made by Update do not reach it.
	 */
	private PacketData savePd = null;
	/**
	 * Set by Add, Update, Delete and reordering and never cleared; it only decides whether Close
	 * asks before discarding.
	 */
	private boolean changeFlag = false;
	/**
	 * Becomes true only through Save; open reads it to decide whether to restore the fields.
	 */
	private boolean okFlag = false;
	/**
	 * Set by any key release in the name, description or default text, and cleared after Add,
	 * Update or Delete; changing the type combo or the length spinner does not set it. While it is
	 * true, Save does nothing.
	 */
	private boolean wasModified = false;
	
	/**
	 * Create the dialog
	 * @param display - The display
	 * @param style - Shell style
	 */
	public EditPacketData(Display display, int style) {
		super(display, style);
		// Only builds the widgets; the table stays empty until setTable and initScreen supply
		// data.
		createContents();
	}

	/**
	 * Open the dialog
	 * @param display - Display
	 * @return OK flag
	 */
	public boolean open(Display display) {
		// setTable must have run first, because the restore below dereferences both packetData and
		// savePd.
		open();
		while (!isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Closed by the window's frame, or by Close, without Save: the fields go back to the
		// snapshot taken in setTable, into the caller's own PacketData.
		if(!okFlag) {
			// After the restore, the caller's list holds the copy objects from savePd rather than
			// the FieldData instances it started with.
			packetData.fields.clear();
			packetData.fields.addAll(savePd.fields);
		}
		return okFlag;
	}
	
	/**
	 * Creates the contents of the dialog
	 */
	protected void createContents() {
		this.setText("Edit Protocol");
		this.setSize(613, 462);
		this.setLayout(new FormLayout());
		this.setImage(SWTResourceManager.getImage(EditPacketData.class, "/valraria/preferences/pte_16.png"));
		
		Label packetNameLabel = new Label(this, SWT.NONE);
		packetNameLabel.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_packetNameLabel = new FormData();
		fd_packetNameLabel.left = new FormAttachment(0, 5);
		fd_packetNameLabel.top = new FormAttachment(0, 5);
		packetNameLabel.setLayoutData(fd_packetNameLabel);
		packetNameLabel.setText("Packet Name:");
		
		packetName = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		FormData fd_packetName = new FormData();
		// The right edge is fixed at 370 pixels from the dialog's left, so this field does not
		// stretch when the dialog is resized.
		fd_packetName.right = new FormAttachment(0, 370);
		fd_packetName.top = new FormAttachment(packetNameLabel, 0, SWT.TOP);
		fd_packetName.left = new FormAttachment(packetNameLabel, 5, SWT.RIGHT);
		packetName.setLayoutData(fd_packetName);
		
		Button closeButton = new Button(this, SWT.NONE);
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Only committed changes trigger the prompt; text typed but not yet applied is
				// dropped silently. Answering No leaves the dialog open.
				if(changeFlag) {
					MessageBox mb = new MessageBox(EditPacketData.this.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					mb.setText("Changes");
					mb.setMessage("You have unsaved changes.\nAbort changes?");
					if(mb.open() == SWT.YES) {
						// Abort changes: with okFlag false, open() puts the fields back from the
						// snapshot taken in setTable.
						okFlag = false;
						close();
					}
				} else
					close();
			}
		});
		FormData fd_closeButton = new FormData();
		fd_closeButton.bottom = new FormAttachment(100, -5);
		fd_closeButton.left = new FormAttachment(100, -69);
		fd_closeButton.right = new FormAttachment(100, -5);
		closeButton.setLayoutData(fd_closeButton);
		closeButton.setText("Close");
		
		packetFieldsGroup = new Group(this, SWT.NONE);
		packetFieldsGroup.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Gives the description column whatever width is left over: the client width,
				// minus the table trim, minus the other three columns (125+100+60=285), minus the
				// scrollbar when the rows are taller than the area. Example: a width of 590 with a
				// trim of 4 leaves 301, or 284 with a 17-pixel scrollbar.
				Rectangle area = packetFieldsGroup.getClientArea();
				Point size = packetTable.computeSize(SWT.DEFAULT,
						SWT.DEFAULT);
				ScrollBar vBar = packetTable.getVerticalBar();
				int width = area.width
						- packetTable.computeTrim(0, 0, 0, 0).width;
				width -= nameColumn.getWidth();
				width -= typeColumn.getWidth();
				width -= lengthColumn.getWidth();
				if (size.y > area.height + packetTable.getHeaderHeight()) {
					Point vBarSize = vBar.getSize();
					width -= vBarSize.x;
				}
				Point oldSize = packetTable.getSize();
				// When shrinking, the column is narrowed before the table is; when growing, the
				// table is widened first. Either way, the columns never exceed the table width in
				// between.
				if (oldSize.x > area.width) {
					descriptionColumn.setWidth(width);
					packetTable.setSize(area.width, area.height);
				} else {
					packetTable.setSize(area.width, area.height);
					descriptionColumn.setWidth(width);
				}
			}
		});
		FormData fd_packetFieldsGroup = new FormData();
		fd_packetFieldsGroup.right = new FormAttachment(100, -5);
		// The bottom is pinned 253 pixels below the name field, so the group keeps a fixed height
		// and only its width follows the dialog.
		fd_packetFieldsGroup.bottom = new FormAttachment(packetName, 253, SWT.BOTTOM);
		fd_packetFieldsGroup.top = new FormAttachment(packetName, 5, SWT.BOTTOM);
		fd_packetFieldsGroup.left = new FormAttachment(packetNameLabel, 0, SWT.LEFT);
		packetFieldsGroup.setLayoutData(fd_packetFieldsGroup);
		packetFieldsGroup.setLayout(new FormLayout());
		packetFieldsGroup.setText("Packet Fields");
		
		packetTable = new Table(packetFieldsGroup, SWT.BORDER | SWT.FULL_SELECTION);
		packetTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(packetTable.getSelectionCount() <= 0)
					return;
				
				// Ctrl+Up and Ctrl+Down move the selected row by inserting a copy and disposing
				// the original, then make the same move in packetData.fields so the two orders
				// stay equal.
				if(((e.stateMask & SWT.CTRL) == SWT.CTRL) &&
					((e.keyCode == SWT.ARROW_UP) || (e.keyCode == SWT.ARROW_DOWN))) {
					TableItem ti = packetTable.getSelection()[0];
					int idx = packetTable.getSelectionIndex();
					
					if(e.keyCode == SWT.ARROW_UP) {
						// Move up
						if(idx > 0) {
							// Inserting at idx-1 pushes the original down to idx. Example: rows
							// A,B,C with B at index 1 become B',A,B,C, and disposing B leaves
							// B',A,C.
							TableItem nti = new TableItem(packetTable, SWT.NONE, idx-1);
							nti.setText(0, ti.getText(0));
							nti.setText(1, ti.getText(1));
							nti.setText(2, ti.getText(2));
							nti.setText(3, ti.getText(3));
							nti.setData("fd", ti.getData("fd"));
							ti.dispose();
							
							// Change order in fields array
							FieldData fd = packetData.fields.get(idx);
							packetData.fields.remove(idx);
							packetData.fields.add(idx-1, fd);
							packetTable.setSelection(idx-1);
							changeFlag = true;
						}
					} else {
						// Move down
						if(idx<packetTable.getItemCount()-1) {
							// The insert index is idx+2 because the original is still in place.
							// Example: A,B,C with B at index 1 become A,B,C,B', and disposing B
							// leaves A,C,B', with B' at index 2 (idx+1).
							TableItem nti = new TableItem(packetTable, SWT.NONE, idx+2);
							nti.setText(0, ti.getText(0));
							nti.setText(1, ti.getText(1));
							nti.setText(2, ti.getText(2));
							nti.setText(3, ti.getText(3));
							nti.setData("fd", ti.getData("fd"));
							ti.dispose();
							
							// Change order in fields array
							FieldData fd = packetData.fields.get(idx);
							packetData.fields.remove(idx);
							packetData.fields.add(idx+1, fd);
							packetTable.setSelection(idx+1);
							changeFlag = true;
						}
					}
				}
			}
			@Override
			public void keyReleased(KeyEvent e) {
				// Reacts only to an arrow with no modifier, so a Ctrl move leaves the edit
				// controls unchanged. A plain arrow copies the newly selected row into them.
				if((e.stateMask == 0) &&
					((e.keyCode == SWT.ARROW_UP) || (e.keyCode == SWT.ARROW_DOWN)) &&
					(packetTable.getSelectionCount()>0)) {
					// Copy data to edit fields
					TableItem ti = packetTable.getSelection()[0];
					fieldName.setText(ti.getText(0));
					FieldData fd = (FieldData)ti.getData("fd");
					fieldName.setData("fd", fd);
					// The combo is set before the spinner because its modify listener forces the
					// length for fixed types; the explicit setSelection afterwards makes the row's
					// stored length win.
					typeCombo.setText(ti.getText(1));
					// The length text always comes from String.format("%d") in buildPacketTable,
					// so it parses as an integer.
					lengthSpinner.setSelection(Integer.parseInt(ti.getText(2)));
					fieldDescription.setText("");
					fieldDescription.setText(ti.getText(3));
					defText.setText("");
					// The default text is cleared first, so a field with a null defVal shows an
					// empty box instead of the previous row's value.
					if(fd.defVal!=null)
						defText.setText(fd.defVal);
				}
			}
		});
		packetTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A mouse-up copies the row into the edit controls in the same way as plain arrow
				// navigation.
				if(packetTable.getSelectionCount()>0) {
					// Copy data to edit fields
					TableItem ti = packetTable.getSelection()[0];
					fieldName.setText(ti.getText(0));
					FieldData fd = (FieldData)ti.getData("fd");
					fieldName.setData("fd", fd);
					typeCombo.setText(ti.getText(1));
					lengthSpinner.setSelection(Integer.parseInt(ti.getText(2)));
					fieldDescription.setText("");
					fieldDescription.setText(ti.getText(3));
					defText.setText("");
					if(fd.defVal!=null)
						defText.setText(fd.defVal);
				}
			}
		});
		FormData fd_packetTable = new FormData();
		fd_packetTable.bottom = new FormAttachment(100, -5);
		fd_packetTable.top = new FormAttachment(0, 5);
		fd_packetTable.right = new FormAttachment(100, -5);
		fd_packetTable.left = new FormAttachment(0, 5);
		packetTable.setLayoutData(fd_packetTable);
		packetTable.setLinesVisible(true);
		packetTable.setHeaderVisible(true);
		
		nameColumn = new TableColumn(packetTable, SWT.NONE);
		nameColumn.setWidth(125);
		nameColumn.setText("Name");
		
		typeColumn = new TableColumn(packetTable, SWT.NONE);
		typeColumn.setWidth(100);
		typeColumn.setText("Type");
		
		lengthColumn = new TableColumn(packetTable, SWT.NONE);
		lengthColumn.setWidth(60);
		lengthColumn.setText("Length");
		
		descriptionColumn = new TableColumn(packetTable, SWT.NONE);
		descriptionColumn.setWidth(100);
		descriptionColumn.setText("Description");
		
		Group fieldEditGroup = new Group(this, SWT.NONE);
		FormData fd_fieldEditGroup = new FormData();
		fd_fieldEditGroup.bottom = new FormAttachment(closeButton, -5, SWT.TOP);
		fd_fieldEditGroup.right = new FormAttachment(closeButton, 0, SWT.RIGHT);
		fd_fieldEditGroup.top = new FormAttachment(packetFieldsGroup, 5, SWT.BOTTOM);
		fd_fieldEditGroup.left = new FormAttachment(packetFieldsGroup, 0, SWT.LEFT);
		fieldEditGroup.setLayoutData(fd_fieldEditGroup);
		fieldEditGroup.setLayout(new FormLayout());
		fieldEditGroup.setText("Field Edit");
		
		Label nameLabel = new Label(fieldEditGroup, SWT.NONE);
		FormData fd_nameLabel = new FormData();
		fd_nameLabel.top = new FormAttachment(0, 5);
		fd_nameLabel.left = new FormAttachment(0, 5);
		nameLabel.setLayoutData(fd_nameLabel);
		nameLabel.setText("Name:");
		
		fieldName = new Text(fieldEditGroup, SWT.BORDER);
		fieldName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				wasModified = true;
			}
		});
		FormData fd_fieldName = new FormData();
		fd_fieldName.top = new FormAttachment(nameLabel, 0, SWT.TOP);
		fieldName.setLayoutData(fd_fieldName);
		
		Label descriptionLabel = new Label(fieldEditGroup, SWT.NONE);
		FormData fd_descriptionLabel = new FormData();
		descriptionLabel.setLayoutData(fd_descriptionLabel);
		descriptionLabel.setText("Description:");
		
		fieldDescription = new Text(fieldEditGroup, SWT.WRAP | SWT.MULTI | SWT.BORDER);
		fieldDescription.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				wasModified = true;
			}
		});
		FormData fd_fieldDescription = new FormData();
		fd_fieldDescription.left = new FormAttachment(descriptionLabel, 5, SWT.RIGHT);
		fieldDescription.setLayoutData(fd_fieldDescription);
		
		Label typeLabel = new Label(fieldEditGroup, SWT.NONE);
		fd_descriptionLabel.left = new FormAttachment(typeLabel, 0, SWT.LEFT);
		FormData fd_typeLabel = new FormData();
		fd_typeLabel.bottom = new FormAttachment(fieldName, 18, SWT.BOTTOM);
		fd_typeLabel.top = new FormAttachment(fieldName, 5, SWT.BOTTOM);
		fd_typeLabel.left = new FormAttachment(nameLabel, 0, SWT.LEFT);
		typeLabel.setLayoutData(fd_typeLabel);
		typeLabel.setText("Field Type:");
		
		typeCombo = new Combo(fieldEditGroup, SWT.READ_ONLY);
		// Picking a fixed-size type sets the length to 1, 2 or 4. "Data Field" resets it to 0 so
		// that the user can enter a length, and the empty entry leaves the spinner as it is.
		typeCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if(typeCombo.getText().equals("Byte Field"))
					lengthSpinner.setSelection(1);
				else if(typeCombo.getText().equals("2 Bytes (short)"))
					lengthSpinner.setSelection(2);
				else if(typeCombo.getText().equals("4 Bytes (int/long)"))
					lengthSpinner.setSelection(4);
				else if(typeCombo.getText().equals("Data Field"))
					lengthSpinner.setSelection(0);
			}
		});
		// The leading empty entry is what clearPacketFields selects when it resets the form.
		typeCombo.setItems(new String[] {"", "Byte Field", "2 Bytes (short)", "4 Bytes (int/long)", "Data Field"});
		fd_fieldName.left = new FormAttachment(typeCombo, 0, SWT.LEFT);
		fd_fieldDescription.bottom = new FormAttachment(typeCombo, 38, SWT.BOTTOM);
		fd_fieldDescription.top = new FormAttachment(typeCombo, 5, SWT.BOTTOM);
		fd_descriptionLabel.top = new FormAttachment(typeCombo, 5, SWT.BOTTOM);
		FormData fd_typeCombo = new FormData();
		fd_typeCombo.left = new FormAttachment(descriptionLabel, 5, SWT.RIGHT);
		fd_typeCombo.top = new FormAttachment(fieldName, 5, SWT.BOTTOM);
		fd_typeCombo.right = new FormAttachment(0, 185);
		typeCombo.setLayoutData(fd_typeCombo);
		
		Button addButton = new Button(fieldEditGroup, SWT.NONE);
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				TableItem[] tis = packetTable.getItems();
				boolean flag = false;
				for(int i = 0; i < tis.length; i++) {
					// The duplicate check compares the typed name exactly, including case, against
					// each row's name column, so an empty name is refused only when another field
					// already has an empty name.
					if(fieldName.getText().equals(tis[i].getText(0))) {
						flag = true;
						break;
					}
				}
				
				if(flag==true) {
					MessageBox mb = new MessageBox(EditPacketData.this.getShell(), SWT.OK);
					mb.setText("Dup Field");
					mb.setMessage("A field with this name already exists.\nAborting add.");
					mb.open();
				} else {
					changeFlag = true;					
					// The new field is appended at the end of the list. Its default value is
					// stored as the text box contents, which gives an empty string rather than
					// null when nothing was typed; byteOffset and fieldColor are left unset.
					FieldData fd = new FieldData();
					fd.name = fieldName.getText();
					fd.type = typeCombo.getText();
					fd.defVal = defText.getText();
					fd.length = lengthSpinner.getSelection();
					fd.description = fieldDescription.getText();
					packetData.fields.add(fd);
					clearPacketFields();
					// The rebuild also recomputes the packet size label.
					buildPacketTable();
					wasModified = false;
				}
			}
		});
		FormData fd_addButton = new FormData();
		fd_addButton.left = new FormAttachment(100, -70);
		fd_addButton.right = new FormAttachment(100, -5);
		fd_addButton.bottom = new FormAttachment(0, 28);
		fd_addButton.top = new FormAttachment(0, 5);
		addButton.setLayoutData(fd_addButton);
		addButton.setText("Add");
		
		Button deleteButton = new Button(fieldEditGroup, SWT.NONE);
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if(packetTable.getSelectionCount()>0) {
					// Find matching field
					TableItem ti = packetTable.getSelection()[0];
					
					// Deletes the field that the selected row holds and removes it by identity. The
					// table is rebuilt afterwards, so disposing the row first only affects the
					// interval between.
					for(int i = 0; i < packetData.fields.size(); i++) {
						FieldData fd = packetData.fields.get(i);
						// Fields are matched by object identity with the row's data, not by name,
						// so fields with equal names cannot be confused.
						if(fd == ti.getData("fd")) {
							packetData.fields.remove(fd);
							ti.dispose();
							buildPacketTable();
							changeFlag = true;
							wasModified = false;
							break;
						}
					}
				}
			}
		});
		fd_fieldDescription.right = new FormAttachment(deleteButton, -5, SWT.LEFT);
		FormData fd_deleteButton = new FormData();
		deleteButton.setLayoutData(fd_deleteButton);
		deleteButton.setText("Delete");
		
		Button updateButton = new Button(fieldEditGroup, SWT.NONE);
		updateButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Does nothing without a selection. The values go into the selected row's
				// FieldData itself, so the list keeps its order and size.
				if(packetTable.getSelectionCount()<=0)
					return;
				TableItem ti = packetTable.getSelection()[0];
				
				if(ti.getData("fd")==null) {
					MessageBox mb = new MessageBox(EditPacketData.this.getShell(), SWT.OK);
					mb.setText("User Error");
					mb.setMessage("No matching field.\nAborting update.");
					mb.open();
				} else {
					FieldData fd = (FieldData)ti.getData("fd");
					// Unlike Add, this does not check for a duplicate name.
					fd.name = fieldName.getText();
					fd.type = typeCombo.getText();
					fd.defVal = defText.getText();
					fd.length = lengthSpinner.getSelection();
					fd.description = fieldDescription.getText();
					changeFlag = true;
					clearPacketFields();
					buildPacketTable();
					wasModified = false;
				}
			}
		});
		// The Delete button sits directly below Update, 65 pixels wide and about 23 pixels high.
		fd_deleteButton.left = new FormAttachment(updateButton, -65, SWT.RIGHT);
		fd_deleteButton.right = new FormAttachment(updateButton, 0, SWT.RIGHT);
		fd_deleteButton.bottom = new FormAttachment(updateButton, 28, SWT.BOTTOM);
		fd_deleteButton.top = new FormAttachment(updateButton, 5, SWT.BOTTOM);
		FormData fd_updateButton = new FormData();
		fd_updateButton.left = new FormAttachment(100, -70);
		// The right edge is fixed at 584 pixels, while the left edge follows the group's right
		// edge.
		fd_updateButton.right = new FormAttachment(0, 584);
		fd_updateButton.top = new FormAttachment(addButton, 5, SWT.BOTTOM);
		updateButton.setLayoutData(fd_updateButton);
		updateButton.setText("Update");
		
		Label lengthLabel = new Label(fieldEditGroup, SWT.NONE);
		fd_fieldName.right = new FormAttachment(lengthLabel, -5, SWT.LEFT);
		FormData fd_lengthLabel = new FormData();
		fd_lengthLabel.top = new FormAttachment(typeCombo, 0, SWT.TOP);	
		fd_lengthLabel.right = new FormAttachment(0, 287);
		fd_lengthLabel.left = new FormAttachment(0, 250);		
		lengthLabel.setLayoutData(fd_lengthLabel);
		lengthLabel.setText("Length:");
		
		lengthSpinner = new Spinner(fieldEditGroup, SWT.BORDER);
		FormData fd_lengthSpinner = new FormData();
		fd_lengthSpinner.top = new FormAttachment(lengthLabel, 0, SWT.TOP);
		lengthSpinner.setLayoutData(fd_lengthSpinner);
		
		packetSizeLabel = new Label(fieldEditGroup, SWT.NONE);
		FormData fd_packetSizeLabel = new FormData();
		fd_packetSizeLabel.left = new FormAttachment(0, 370);
		fd_packetSizeLabel.right = new FormAttachment(fieldDescription, 0, SWT.RIGHT);
		fd_packetSizeLabel.top = new FormAttachment(lengthSpinner, 0, SWT.TOP);
		packetSizeLabel.setLayoutData(fd_packetSizeLabel);
		packetSizeLabel.setText("Packet Size =");
		
		Label defLabel = new Label(fieldEditGroup, SWT.NONE);
		fd_lengthSpinner.right = new FormAttachment(defLabel, 65, SWT.RIGHT);
		fd_lengthSpinner.left = new FormAttachment(defLabel, 5, SWT.RIGHT);
		FormData fd_defLabel = new FormData();
		fd_defLabel.top = new FormAttachment(fieldName, 0, SWT.TOP);
		fd_defLabel.left = new FormAttachment(fieldName, 5, SWT.RIGHT);
		defLabel.setLayoutData(fd_defLabel);
		defLabel.setText("Default:");
		
		defText = new Text(fieldEditGroup, SWT.BORDER);
		defText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				wasModified = true;
			}
		});
		FormData fd_defText = new FormData();
		fd_defText.right = new FormAttachment(addButton, -5, SWT.LEFT);
		fd_defText.top = new FormAttachment(defLabel, 0, SWT.TOP);
		fd_defText.left = new FormAttachment(defLabel, 5, SWT.RIGHT);
		defText.setLayoutData(fd_defText);
		
		Button saveButton = new Button(this, SWT.NONE);
		saveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Save is silently ignored while typed edits are pending; pressing Add, Update or
				// Delete clears the flag and lets Save close with okFlag set.
				if(wasModified) {
					return;
				} else {
					okFlag = true;
					close();
				}
			}
		});
		FormData fd_saveButton = new FormData();
		// Save is 23 pixels high and aligned with the bottom of the Close button.
		fd_saveButton.top = new FormAttachment(closeButton, -23, SWT.BOTTOM);
		fd_saveButton.bottom = new FormAttachment(closeButton, 0, SWT.BOTTOM);
		fd_saveButton.right = new FormAttachment(0, 69);
		fd_saveButton.left = new FormAttachment(0, 5);
		saveButton.setLayoutData(fd_saveButton);
		saveButton.setText("Save");		
	}
	
	/**
	 * Aux function for clearing controls 
	 */
	private void clearPacketFields() {
		fieldName.setText("");
		fieldName.setData("fd", null);
		// Setting an empty type matches no case in the combo's modify listener, so the explicit
		// reset to 0 below decides the length.
		typeCombo.setText("");
		defText.setText("");
		lengthSpinner.setSelection(0);
		fieldDescription.setText("");
	}
	
	/**
	 * Aux function for building packet table
	 */
	private void buildPacketTable() {
		// Clear all table rows and figure out packet size
		int offset = 0;
		// The table is always emptied first. With no packet or field list, the method returns
		// there and the size label keeps its old text.
		packetTable.removeAll();
		if(packetData==null ||
			packetData.fields==null)
			return;
		
		for(int i = 0; i < packetData.fields.size(); i++) {
			FieldData fd = packetData.fields.get(i);
			TableItem ti = new TableItem(packetTable, SWT.NONE);
			ti.setText(0, fd.name);			
			ti.setText(1, fd.type);
			ti.setText(2, String.format("%d", fd.length));
			// The packet size is the sum of all field lengths. Example: fields of 1, 2, 4 and 0
			// give "Packet Size = 7".
			offset += fd.length;
			ti.setText(3, fd.description);
			// Attaching the list's own object is what lets Update edit it in place and Delete find
			// it by identity.
			ti.setData("fd", fd);
		}
		
		packetSizeLabel.setText("Packet Size = " + offset);		
	}
	
	/**
	 * Set table data
	 * @param pt - Reference to packet data
	 */
	public void setTable(PacketData pt) {
		// Copy data
		this.packetData = pt;
		// Keeps a reference to the caller's object, not a copy, so every edit made in the dialog
		// reaches the caller immediately.
		this.packetName.setText(pt.packetName);
		
		// Save off table in case we have to restore
		savePd = new PacketData(pt.packetName);
		// The restore in open only copies fields back, so these header values from the snapshot
		// are not used there.
		savePd.packet_id = pt.packet_id;
		savePd.isServer = pt.isServer;
		savePd.comment = pt.comment;
		// Copies, so that what Update changes in the fields can be undone.
		for(int i = 0; i < pt.fields.size(); i++) {
			// Each field is copied attribute by attribute, which is why the later restore can undo
			// Update edits that changed the live objects.
			FieldData fd = pt.fields.get(i);
			FieldData copy = new FieldData();
			copy.name = fd.name;
			copy.defVal = fd.defVal;
			copy.type = fd.type;
			copy.byteOffset = fd.byteOffset;
			copy.length = fd.length;
			copy.fieldColor = fd.fieldColor;
			copy.description = fd.description;
			savePd.fields.add(copy);
		}
	}
	
	/**
	 * Call after setting table data
	 */
	public void initScreen() {
		// Must follow setTable, since buildPacketTable returns early while packetData is null.
		buildPacketTable();
	}
	
	/**
	 * Getter for OK flag
	 * @return OK flag
	 */
	public boolean getOkFlag() {
		// Holds the same value that open returns.
		return okFlag;
	}
	
	/**
	 * SWT widgets reject subclasses at construction unless this check is overridden; the empty
	 * body lets this class extend Shell.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
