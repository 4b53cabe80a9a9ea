/*
 * Drives the .pte design editor through its own widgets and dialogs inside a running workbench.
 * Each test writes TestProject.DESIGN into a fresh project and opens it. The test then reads the
 * editor's private fields (the panel, packet map, tables, header types, protocol id and code
 * options) with Ui.get and checks them against what a user would see. Any dialog step is queued
 * with Ui.when before the menu choice that opens the dialog, because each dialog runs its own
 * event loop. Message boxes are answered by Ui.answer, which adds their texts to messages, and
 * design flattens the saved state so that a save and reopen can be compared as one string.
 */
package valraria.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valraria.TestProject;
import valraria.Ui;

public class ValraRiaEditorTest {

	IProject project;
	IWorkbenchPage page;
	/**
	 * Texts of the message boxes that Ui.answer responded to, in the order they appeared; several
	 * tests compare the whole list.
	 */
	List<String> messages = new ArrayList<String>();

	@BeforeEach
	public void createProject() throws Exception {
		// Each test gets a new project named design; create removes any project left over with
		// that name.
		project = TestProject.create("design");
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@AfterEach
	public void deleteProject() throws Exception {
		// Any of these dialogs still open, for example after a failed step, are disposed before
		// the editors are closed.
		for (Shell s : Display.getCurrent().getShells())
			if (s instanceof EditPacketData || s instanceof ProtocolHeader || s instanceof RenamePacket)
				s.dispose();
		// Passing false closes the editors without asking to save, so unsaved changes are dropped.
		page.closeAllEditors(false);
		project.delete(true, true, null);
	}

	ValraRiaEditor open(String name, String text) throws Exception {
		ValraRiaEditor editor = (ValraRiaEditor) IDE.openEditor(page, TestProject.write(project, name, text));
		// Runs pending events so the editor has finished building its widgets before the test
		// looks at them.
		Ui.flush();
		return editor;
	}

	/**
	 * Closes without saving and opens the same file again, so the new editor shows only what was
	 * written to disk.
	 */
	ValraRiaEditor reopen(ValraRiaEditor editor) throws Exception {
		IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
		page.closeEditor(editor, false);
		ValraRiaEditor again = (ValraRiaEditor) IDE.openEditor(page, file);
		Ui.flush();
		return again;
	}

	static ValraRia panel(ValraRiaEditor editor) {
		// The editor keeps its design panel in the private field valraRia.
		return Ui.get(editor, "valraRia");
	}

	static Map<Integer, PacketWidget> packets(ValraRiaEditor editor) {
		// Packet widgets are keyed by packet id, for example 1 to 4 for DESIGN.
		return Ui.get(panel(editor), "packets");
	}

	static Table table(ValraRiaEditor editor, String name) {
		// The name is the panel's field name, such as serverTable or clientTable.
		return Ui.get(panel(editor), name);
	}

	static Map<Integer, TypeFieldData> types(ValraRiaEditor editor) {
		return Ui.get(panel(editor), "types");
	}

	static String rows(Table table, int column) {
		// Joins one column of every row with commas, for example "Login Reply,Status Reply".
		return Stream.of(table.getItems()).map(i -> i.getText(column)).collect(Collectors.joining(","));
	}

	/** Everything the editor saves: packets, fields, header types, protocol id and code options. */
	static String design(ValraRiaEditor editor) {
		StringBuilder b = new StringBuilder();
		// Copying into a TreeMap orders packets by id, so the string does not depend on the panel
		// map's order.
		for (PacketWidget pw : new TreeMap<Integer, PacketWidget>(packets(editor)).values())
			b.append(pw.packet.packet_id).append(pw.packet).append(pw.getLocation()).append(pw.packet.fields).append('\n');
		for (TypeFieldData t : types(editor).values())
			b.append(t.bitNum + t.name + t.inPacket + t.inPacketName + t.outPacket + t.outPacketName).append('\n');
		ProtocolId id = Ui.get(panel(editor), "protocolId");
		ValraRiaOptions options = Ui.get(panel(editor), "codeOptions");
		return b.append(id.part1 + "." + id.part2 + "." + id.part3 + "." + id.part4 + " jmx=" + options.jmx).toString();
	}

	static void rightClick(Composite control, int x, int y) {
		Event e = new Event();
		e.button = 3;
		e.x = x;
		e.y = y;
		// Only a right-button MouseDown at x,y is sent; the tests expect a new packet to appear at
		// this point.
		control.notifyListeners(SWT.MouseDown, e);
	}

	static void choose(Combo combo, String text) {
		// select fires no Modify event, so the listener that reacts to the chosen type is called
		// by hand.
		combo.select(combo.indexOf(text));
		combo.notifyListeners(SWT.Modify, new Event());
	}

	@Test
	public void openShowsPacketsFieldsHeaderAndOptions() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		// The design panel sits in a tab folder whose first tab is Packets.
		assertEquals("Packets", ((CTabFolder) panel(editor).getParent()).getItem(0).getText());
		// Packets with isServer=true go to the server table and the others to the client table,
		// each in id order.
		assertEquals("Login Reply,Status Reply", rows(table(editor, "serverTable"), 0));
		assertEquals("Login Request,Get Status", rows(table(editor, "clientTable"), 0));
		PacketWidget login = packets(editor).get(1);
		// Bounds=10,10,150,60 gives location (10,10) and width 150.
		assertEquals(new Point(10, 10), login.getLocation());
		assertEquals(150, login.getSize().x);
		// Column 1 of the widget lists the packet name and then each field name.
		assertEquals("Login Request,userId,flags", rows(login, 1));
		// A redraw after adding a field shows each column and row once.
		PacketWidget redrawn = new PacketWidget(login.getParent(), SWT.NONE);
		redrawn.packet.packetName = "Redrawn";
		redrawn.addField("a", "Byte Field", null);
		redrawn.open();
		redrawn.addField("b", "Byte Field", null);
		redrawn.open();
		assertEquals("Redrawn,a,b", rows(redrawn, 1));
		// Opening twice must not add a second set of columns: two columns remain.
		assertEquals(2, redrawn.getColumnCount());
		redrawn.dispose();
		assertEquals("7", login.packet.fields.get(0).defVal);
		// Type 1 comes from Header1, the Status type whose out packet is 4.
		assertEquals("Status", types(editor).get(1).name);
		assertEquals(4, types(editor).get(1).outPacket);
		assertTrue(design(editor).endsWith("84.105.103.114 jmx=false"), design(editor));
		// Opening a design alone must not mark the editor dirty.
		assertFalse(editor.isDirty());

		ValraRiaEditor empty = open("empty.pte", "");
		assertTrue(packets(empty).isEmpty());
		assertEquals("84.105.103.114 jmx=false", design(empty));
	}

	@Test
	public void newPacketsTakeTheClickedPointAndTheNextId() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		Composite area = Ui.get(panel(editor), "design");
		rightClick(area, 300, 200);
		Ui.choose(area.getMenu(), "New Server Packet");
		// The new packet gets id 5, one past the highest id 4, and the default name Server 5.
		PacketWidget server = packets(editor).get(5);
		assertEquals(new Point(300, 200), server.getLocation());
		assertTrue(server.packet.isServer);
		assertEquals("Login Reply,Status Reply,Server 5", rows(table(editor, "serverTable"), 0));
		assertTrue(editor.isDirty());

		rightClick(area, 40, 250);
		// The next new packet gets id 6 and the name Client 6, at the new click point.
		Ui.choose(area.getMenu(), "New Client Packet");
		assertEquals(new Point(40, 250), packets(editor).get(6).getLocation());
		assertEquals("Login Request,Get Status,Client 6", rows(table(editor, "clientTable"), 0));
	}

	@Test
	public void editPacketDataAddsUpdatesMovesAndDeletesFields() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		PacketWidget login = packets(editor).get(1);
		// The step is queued here and runs once the dialog opens at the Edit Packet Data choice
		// below.
		Ui.when(EditPacketData.class, d -> {
			Text name = Ui.get(d, "fieldName");
			Combo type = Ui.get(d, "typeCombo");
			Spinner length = Ui.get(d, "lengthSpinner");
			Table fields = Ui.get(d, "packetTable");
			// Packet1's fields take 4 + 1 = 5 bytes.
			assertEquals("Packet Size = 5", ((Label) Ui.get(d, "packetSizeLabel")).getText());
			name.setText("userId");
			choose(type, "Data Field");
			// The box is answered before the click that raises it, since the click blocks inside
			// the box's own loop; adding a second userId is refused.
			Ui.answer(SWT.OK, messages);
			Ui.click(Ui.button(d, "Add"));
			assertEquals(2, fields.getItemCount());

			name.setText("extra");
			choose(type, "2 Bytes (short)");
			// Choosing 2 Bytes (short) sets the length to 2 by itself.
			assertEquals(2, length.getSelection());
			((Text) Ui.get(d, "defText")).setText("9");
			((Text) Ui.get(d, "fieldDescription")).setText("added");
			Ui.click(Ui.button(d, "Add"));
			assertEquals("userId,flags,extra", rows(fields, 0));
			// Adding the 2-byte field brings the size from 5 to 7.
			assertEquals("Packet Size = 7", ((Label) Ui.get(d, "packetSizeLabel")).getText());

			fields.setSelection(2);
			// Ctrl+Up moves the selected row up by one and the selection follows it, from row 2 to
			// row 1; Ctrl+Down moves it back.
			Ui.key(fields, SWT.ARROW_UP, SWT.CTRL);
			assertEquals("userId,extra,flags", rows(fields, 0));
			assertEquals(1, fields.getSelectionIndex());
			Ui.key(fields, SWT.ARROW_DOWN, SWT.CTRL);
			assertEquals("userId,flags,extra", rows(fields, 0));
			assertEquals(2, fields.getSelectionIndex());

			fields.setSelection(0);
			// A click on a row loads that field into the name, type, default and description
			// inputs.
			Ui.click(fields);
			assertEquals("userId", name.getText());
			name.setText("user");
			// Update renames the loaded field from userId to user, then Delete removes row 1, the
			// flags field.
			Ui.click(Ui.button(d, "Update"));
			fields.setSelection(1);
			Ui.click(Ui.button(d, "Delete"));
			assertEquals("user,extra", rows(fields, 0));
			// Save closes the dialog and writes the fields back to the packet, so the widget shows
			// them once choose returns.
			Ui.click(Ui.button(d, "Save"));
		});
		Ui.choose(login.getMenu(), "Edit Packet Data");
		// Only the duplicate-name box appeared during the whole session.
		assertEquals("[A field with this name already exists.\nAborting add.]", messages.toString());
		assertEquals("Login Request,user,extra", rows(login, 1));
		assertEquals("9", login.packet.fields.get(1).defVal);
		assertTrue(editor.isDirty());
	}

	@Test
	public void closeWithUnsavedChangesRestoresThePacket() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		String before = design(editor);
		Table clients = table(editor, "clientTable");
		// Edit Packet acts on the selected client row, here row 0, Login Request.
		clients.setSelection(0);
		Ui.when(EditPacketData.class, d -> {
			Table fields = Ui.get(d, "packetTable");
			fields.setSelection(0);
			Ui.click(fields);
			((Text) Ui.get(d, "fieldName")).setText("renamed");
			choose(Ui.get(d, "typeCombo"), "Byte Field");
			((Text) Ui.get(d, "defText")).setText("1");
			((Text) Ui.get(d, "fieldDescription")).setText("changed");
			Ui.click(Ui.button(d, "Update"));
			fields.setSelection(1);
			Ui.click(Ui.button(d, "Delete"));
			assertEquals("renamed", rows(fields, 0));
			// Close with pending changes asks first; YES drops them.
			Ui.answer(SWT.YES, messages);
			Ui.click(Ui.button(d, "Close"));
		});
		Ui.choose(clients.getMenu(), "Edit Packet");
		assertEquals("[You have unsaved changes.\nAbort changes?]", messages.toString());
		// The rename, retype and delete are all undone and the editor stays clean.
		assertEquals(before, design(editor));
		assertFalse(editor.isDirty());

		// Closing the window by its frame keeps nothing either.
		Ui.when(EditPacketData.class, d -> {
			Table fields = Ui.get(d, "packetTable");
			fields.setSelection(0);
			Ui.click(Ui.button(d, "Delete"));
			// close acts like the window frame's close button.
			d.close();
		});
		Ui.choose(clients.getMenu(), "Edit Packet");
		assertEquals(before, design(editor));
	}

	@Test
	public void editPacketCodeSavesTheJvpBesideThePte() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		// A file where the client folder belongs: Save says so and keeps the dialog open.
		TestProject.write(project, "valraria/client", "");
		Ui.when(EditPacketCode.class, d -> {
			// OK answers the box that reports the failed write; the dialog stays open afterward.
			Ui.answer(SWT.OK, messages);
			Ui.click(Ui.button(d, "Save"));
			assertFalse(d.isDisposed());
			d.close();
		});
		Ui.choose(packets(editor).get(1).getMenu(), "Edit Packet Code");
		assertTrue(messages.get(0).startsWith("Could not write "), messages.toString());
		// A failed code save leaves the editor clean.
		assertFalse(editor.isDirty());

		Ui.when(EditPacketCode.class, d -> {
			// The title uses the packet name with its space replaced by an underscore.
			assertEquals("Edit Packet Code - Login_Reply", d.getText());
			((StyledText) Ui.get(d, "styledText")).setText("reply.setStatus((short) 0);\n");
			Ui.click(Ui.button(d, "Save"));
		});
		Ui.choose(packets(editor).get(2).getMenu(), "Edit Packet Code");
		// A server packet's code is written as valraria/server/<name>.jvp under the folder holding
		// the .pte, which is the project root here.
		IFile jvp = project.getFile("valraria/server/Login_Reply.jvp");
		assertEquals("reply.setStatus((short) 0);\n", TestProject.read(jvp));
		assertTrue(editor.isDirty());
	}

	void rename(String name) {
		// Queues a RenamePacket step that types the name and presses Save.
		Ui.when(RenamePacket.class, d -> {
			((Text) Ui.get(d, "packetName")).setText(name);
			Ui.click(Ui.button(d, "Save"));
		});
	}

	@Test
	public void renameFromTablesAndWidgetIsSaved() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		Table servers = table(editor, "serverTable");
		servers.setSelection(0);
		// An empty name changes nothing and leaves the editor clean.
		rename("");
		Ui.choose(servers.getMenu(), "Rename Packet");
		assertEquals("Login Reply,Status Reply", rows(servers, 0));
		assertFalse(editor.isDirty());

		servers.setSelection(1);
		rename("State");
		Ui.choose(servers.getMenu(), "Rename Packet");
		// Server row 1 is Status Reply, id 4. Its widget heading and header type 1's out packet
		// name both follow the rename.
		assertEquals("State", packets(editor).get(4).getItem(0).getText(1));
		assertEquals("State", types(editor).get(1).outPacketName);
		assertTrue(editor.isDirty());
		Table clients = table(editor, "clientTable");
		clients.setSelection(1);
		rename("Query");
		Ui.choose(clients.getMenu(), "Rename Packet");
		assertEquals("Query", types(editor).get(1).inPacketName);
		// Saving and reopening shows that the new names reach the file, including the names in the
		// header types.
		editor.doSave(new NullProgressMonitor());
		editor = reopen(editor);
		assertEquals("Login Reply,State", rows(table(editor, "serverTable"), 0));
		assertEquals("Query", types(editor).get(1).inPacketName);

		rename("Sign In");
		// Renaming from the widget's own menu also updates the client table and header type 0's in
		// packet name.
		Ui.choose(packets(editor).get(1).getMenu(), "Rename Packet");
		assertEquals("Sign In", packets(editor).get(1).getItem(0).getText(1));
		assertEquals("Sign In,Query", rows(table(editor, "clientTable"), 0));
		assertEquals("Sign In", types(editor).get(0).inPacketName);
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		editor = reopen(editor);
		assertEquals("Sign In,Query", rows(table(editor, "clientTable"), 0));
		assertEquals("Sign In", types(editor).get(0).inPacketName);
	}

	@Test
	public void deleteAsksAndIsSaved() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		Table servers = table(editor, "serverTable");
		servers.setSelection(1);
		// The click highlights Status Reply (id 4) before it is deleted.
		Ui.click(servers);
		Ui.answer(SWT.YES, messages);
		Ui.choose(servers.getMenu(), "Delete Packet");
		assertEquals("Login Reply", rows(servers, 0));
		assertTrue(editor.isDirty());
		// The highlighted packet is gone, so another click highlights the next one alone.
		servers.setSelection(0);
		Ui.click(servers);
		// With the deleted packet gone, clicking the remaining row highlights packet 2 as the last
		// one.
		assertEquals(packets(editor).get(2), Ui.get(panel(editor), "lastPw"));
		editor.doSave(new NullProgressMonitor());
		editor = reopen(editor);
		// After saving and reopening, only ids 1 to 3 are left.
		assertEquals("[1, 2, 3]", packets(editor).keySet().toString());

		Ui.answer(SWT.NO, messages);
		// Answering NO keeps packet 3 and leaves the editor clean.
		Ui.choose(packets(editor).get(3).getMenu(), "Delete Packet");
		assertNotNull(packets(editor).get(3));
		assertFalse(editor.isDirty());
		Ui.click(packets(editor).get(3));
		Ui.answer(SWT.YES, messages);
		Ui.choose(packets(editor).get(3).getMenu(), "Delete Packet");
		assertNull(packets(editor).get(3));
		Ui.click(packets(editor).get(1));
		assertEquals("Login Request", rows(table(editor, "clientTable"), 0));
		// One prompt for each Delete Packet choice, in order, naming the packet.
		assertEquals("[Delete packet Status Reply ?, Delete packet Get Status ?, Delete packet Get Status ?]", messages.toString());
		editor.doSave(new NullProgressMonitor());
		// After the second delete is saved, only ids 1 and 2 remain.
		assertEquals("[1, 2]", packets(reopen(editor)).keySet().toString());
	}

	@Test
	public void dragMovesAPacketAndClicksSelectIt() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		PacketWidget reply = packets(editor).get(2);
		Event e = new Event();
		e.button = 1;
		e.x = 5;
		e.y = 5;
		// Press at (5,5), move to (25,35) and release: the packet moves by (20,30), from (200,10)
		// to (220,40).
		reply.notifyListeners(SWT.MouseDown, e);
		e.x = 25;
		e.y = 35;
		reply.notifyListeners(SWT.MouseMove, e);
		reply.notifyListeners(SWT.MouseUp, e);
		assertEquals(new Point(220, 40), reply.getLocation());
		// The drag also selects Login Reply, row 0 of the server table.
		assertEquals(0, table(editor, "serverTable").getSelectionIndex());
		assertTrue(reply.isSelected);
		assertTrue(editor.isDirty());

		Table clients = table(editor, "clientTable");
		clients.setSelection(1);
		// Clicking client row 1 highlights packet 3 and clears the server table's selection.
		Ui.click(clients);
		assertEquals(packets(editor).get(3), Ui.get(panel(editor), "lastPw"));
		assertEquals(-1, table(editor, "serverTable").getSelectionIndex());
	}

	static TypeFieldData addType(ProtocolHeader d, String name, String in, String out) {
		// Queues the TypeNameDialog step, then opens the dialog with Add Type.
		Ui.when(TypeNameDialog.class, t -> {
			((Text) Ui.get(t, "typeName")).setText(name);
			choose(Ui.get(t, "inPacketCombo"), in);
			choose(Ui.get(t, "outPacketCombo"), out);
			Ui.click(Ui.button(t, "Save"));
		});
		Table types = Ui.get(d, "typeTable");
		Ui.choose(types.getMenu(), "Add Type");
		// The new type is read back from the "tfd" data on the table's last row.
		return (TypeFieldData) types.getItem(types.getItemCount() - 1).getData("tfd");
	}

	@Test
	public void protocolHeaderEditsIdAndTypes() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		Composite area = Ui.get(panel(editor), "design");
		List<String> ascii = new ArrayList<String>();
		Ui.when(ProtocolHeader.class, d -> {
			Text part2 = Ui.get(d, "idPart2");
			Event letter = new Event();
			letter.keyCode = 'x';
			// A letter key gets doit set to false, so the id part refuses it; the shifted digit
			// below is refused as well.
			part2.notifyListeners(SWT.KeyDown, letter);
			assertFalse(letter.doit);
			Event shifted = new Event();
			shifted.keyCode = '1';
			shifted.character = '!';
			shifted.stateMask = SWT.SHIFT;
			part2.notifyListeners(SWT.KeyDown, shifted);
			assertFalse(shifted.doit);
			// 300 lies outside 0-255, so Save shows an error instead of closing.
			part2.setText("300");
			Ui.click(Ui.button(d, "Save"));
			assertEquals("Part 2 out of range 0-255", ((CLabel) Ui.get(d, "errMesg")).getText());
			part2.setText("65");
			// The key press makes the combined id text refresh from the four parts.
			Ui.key(part2, '5', 0);
			assertEquals("TAgr", ((Text) Ui.get(d, "idText")).getText());
			// A nested step for the Ascii window records its title and whether any CLabel shows an
			// image, then closes it.
			Ui.when(AsciiTable.class, a -> {
				ascii.add(a.getText() + (Ui.find(a, CLabel.class, l -> l.getImage() != null) != null));
				a.close();
			});
			Ui.click(Ui.button(d, "Ascii"));

			Ui.when(TypeNameDialog.class, t -> {
				((Text) Ui.get(t, "typeName")).setText("Half");
				choose(Ui.get(t, "outPacketCombo"), "Login Reply");
				Ui.click(Ui.button(t, "Save"));
				Ui.key(Ui.get(t, "typeName"), SWT.CR, 0);
				assertNull(Ui.get(t, "tfd"));
				assertFalse(t.isDisposed());
				t.close();
			});
			Ui.choose(((Table) Ui.get(d, "typeTable")).getMenu(), "Add Type");
			TypeFieldData ping = addType(d, "Ping", "Get Status", "Login Reply");
			// The new type gets the next bit number, 2, and Get Status's packet number, 3.
			assertEquals(2, ping.bitNum);
			assertEquals(3, ping.inPacket);
			Table types = Ui.get(d, "typeTable");
			types.setSelection(1);
			// Deleting row 1, Status, leaves Login and Ping; the map keys are renumbered 0 to 2
			// once Pong is added.
			Ui.choose(types.getMenu(), "Delete Type");
			addType(d, "Pong", "Login Request", "Status Reply");
			assertEquals("Login,Ping,Pong", rows(types, 0));
			Map<Integer, TypeFieldData> map = Ui.get(d, "types");
			assertEquals("Login Ping Pong", map.get(0).name + " " + map.get(1).name + " " + map.get(2).name);
			types.setSelection(2);
			// The arrow button without the DOWN style moves the selected row up, so Pong passes
			// Ping.
			Ui.click(Ui.find(d, Button.class, b -> (b.getStyle() & SWT.ARROW) != 0 && (b.getStyle() & SWT.DOWN) == 0));
			assertEquals("Login,Pong,Ping", rows(types, 0));
			types.setSelection(0);
			// The DOWN arrow moves Login from row 0 to row 1.
			Ui.click(Ui.find(d, Button.class, b -> (b.getStyle() & SWT.DOWN) != 0));
			assertEquals("Pong,Login,Ping", rows(types, 0));
			// Save hands the reordered types to the editor, whose bit numbers follow the new
			// order.
			Ui.click(Ui.button(d, "Save"));
		});
		Ui.choose(area.getMenu(), "Protocol Header");
		assertEquals("[ASCII Tabletrue]", ascii.toString());
		assertEquals(65, ((ProtocolId) Ui.get(panel(editor), "protocolId")).part2);
		Map<Integer, TypeFieldData> types = types(editor);
		assertEquals("Pong Login Ping", types.get(0).name + " " + types.get(1).name + " " + types.get(2).name);
		// Login ends at position 1, so its bit number becomes 1.
		assertEquals(1, types.get(1).bitNum);
		assertTrue(editor.isDirty());

		ValraRiaEditor empty = open("empty.pte", "");
		Composite emptyArea = Ui.get(panel(empty), "design");
		Ui.when(ProtocolHeader.class, d -> {
			// With no types defined, Save asks first. NO keeps the dialog open and YES saves, so
			// two boxes are answered.
			Ui.answer(SWT.NO, messages);
			Ui.click(Ui.button(d, "Save"));
			assertFalse(d.isDisposed());
			Ui.answer(SWT.YES, messages);
			Ui.click(Ui.button(d, "Save"));
		});
		Ui.choose(emptyArea.getMenu(), "Protocol Header");
		assertEquals(2, messages.size());
		assertEquals("No Packet types defined.\nContinue with save?", messages.get(1));
		// Saving the header marks the editor dirty even with no types.
		assertTrue(empty.isDirty());
	}

	@Test
	public void codeConfigurationSetsJmx() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		Composite area = Ui.get(panel(editor), "design");
		Ui.when(ValraRiaConfig.class, d -> {
			// The check box field's name is used exactly as the dialog spells it.
			Button jmx = Ui.get(d, "btnJmxIntergration");
			assertFalse(jmx.getSelection());
			jmx.setSelection(true);
			Ui.click(Ui.button(d, "Save"));
		});
		Ui.choose(area.getMenu(), "Code Configuration");
		editor.doSave(new NullProgressMonitor());
		// The option reaches the saved file as jmx=true in CodeOptions.
		assertTrue(TestProject.read(project.getFile("design.pte")).contains("[CodeOptions]\njmx=true\n"));
	}

	@Test
	public void saveAndSaveAsWriteTheDesignThatReopens() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		String before = design(editor);
		// Matches any new shell, the Save As dialog here, and presses whichever of Save or OK it
		// has.
		Ui.when(Shell.class, s -> {
			Text name = Ui.find(s, Text.class, t -> t.getText().equals("design.pte"));
			name.setText("copy.pte");
			Button save = Ui.button(s, "Save");
			(save != null ? save : Ui.button(s, "OK")).notifyListeners(SWT.Selection, new Event());
		});
		editor.doSaveAs();
		IFile copy = project.getFile("copy.pte");
		assertTrue(copy.exists());
		// The editor now points at the copy and takes its name for the tab.
		assertEquals(copy, ((IFileEditorInput) editor.getEditorInput()).getFile());
		assertEquals("copy", editor.getPartName());
		assertEquals(copy.getLocation().toFile(), Ui.get(panel(editor), "prjPath"));
		// Save As leaves the original file byte for byte unchanged.
		assertEquals(TestProject.DESIGN, TestProject.read(project.getFile("design.pte")));
		String text = TestProject.read(copy);
		// The written file opens with the editor's comment header.
		assertTrue(text.startsWith("; Comments start with a semicolon."), text);
		assertEquals(before, design(reopen(editor)));

		ValraRiaEditor again = (ValraRiaEditor) IDE.openEditor(page, copy);
		Composite area = Ui.get(panel(again), "design");
		rightClick(area, 60, 300);
		Ui.choose(area.getMenu(), "New Client Packet");
		String changed = design(again);
		// Changes made in the copy also survive a save and reopen.
		again.doSave(new NullProgressMonitor());
		assertFalse(again.isDirty());
		assertEquals(changed, design(reopen(again)));
	}

	/** The help window's URL and page once the browser has loaded it; then it is closed. */
	static void read(List<String> pages) {
		// Waits up to 200 rounds of 50 ms for the page to load, about ten seconds, while still
		// running the help window's events.
		Ui.when(HelpPanel.class, h -> {
			Browser browser = Ui.get(h, "browser");
			for (int i = 0; i < 200 && !browser.getText().contains("</h1>"); i++) {
				while (h.getDisplay().readAndDispatch()) {
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			// Records the URL, whether the help heading loaded, and whether the window is
			// application modal.
			pages.add(browser.getUrl() + " " + browser.getText().contains("<h1>ValraRia Help</h1>") + " " + ((h.getStyle() & SWT.APPLICATION_MODAL) != 0));
			h.close();
		});
	}

	@Test
	public void helpShowsTheInstallPageAtTheAnchor() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		List<String> pages = new ArrayList<String>();
		// Each help read is queued before the Help action that opens the window, as with the
		// dialogs.
		read(pages);
		Ui.choose(((Composite) Ui.get(panel(editor), "design")).getMenu(), "ValraRia Help");
		Ui.when(EditPacketCode.class, d -> {
			read(pages);
			Ui.click(Ui.button(d, "Help"));
			d.close();
		});
		Ui.choose(packets(editor).get(2).getMenu(), "Edit Packet Code");
		Ui.when(ProtocolHeader.class, d -> {
			read(pages);
			Ui.click(Ui.button(d, "Help"));
			d.close();
		});
		Ui.choose(((Composite) Ui.get(panel(editor), "design")).getMenu(), "Protocol Header");
		String page = new File(System.getProperty("valraria.install"), "help/ValraRiaHelp.html").toURI().getPath();
		assertEquals(3, pages.size(), pages.toString());
		assertTrue(pages.get(0).matches("file:/*" + page + " true false"), pages.get(0));
		assertTrue(pages.get(1).matches("file:/*" + page + "#PacketCode true false"), pages.get(1));
		// Protocol Header is modal, so its help window must be too, or it can't be used until the dialog closes.
		assertTrue(pages.get(2).matches("file:/*" + page + "#ProtocolHeader true true"), pages.get(2));
	}

	@Test
	public void f1ResolvesTheEditorsHelpContext() throws Exception {
		ValraRiaEditor editor = open("design.pte", TestProject.DESIGN);
		// The help context id is read from the widget data key that the workbench help system
		// uses.
		IContext context = HelpSystem.getContext((String) panel(editor).getParent().getData("org.eclipse.ui.help"));
		assertTrue(context.getText().contains("choose ValraRia Help"), context.getText());
	}
}
