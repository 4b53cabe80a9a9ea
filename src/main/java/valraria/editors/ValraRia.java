/*
 * Edits a protocol design of numbered packets, shows each packet as a widget on a drawing canvas,
 * and reads and writes the whole design through an IniFile. The constructor only builds the layout
 * and the context menus. initPanel then creates the ProtocolId, the options and the Modifies
 * dispatcher, and buildPackets fills the packets and types maps from the INI sections. Menu
 * actions, table clicks and packet drags change those maps and widgets, set isModified and fire a
 * change event; several of them route table updates through the Modifies listener. saveInfo clears
 * the INI document and writes every section again from the maps. setChange must be called before
 * any edit, because every edit path uses change without a null check.
 */
package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Top-level editor composite. Its packet widgets, the two tables listing them and the INI-backed
 * maps are all kept in step through the shared fields below.
 */
public class ValraRia extends Composite
{

    private Group clientGroup;
    private Group serverGroup;
    private TableColumn serverColumn;
    private TableColumn clientColumn;
    private Table clientTable;
    private Table serverTable;
    private Composite design;
    /**
     * Last right-click point on the design canvas, used as the location of a newly created packet.
     * It starts at 50,50, so a packet created before any right-click is placed there.
     */
    private int xPos = 50, yPos = 50;
    /**
     * Set by every edit path and cleared only at the end of saveInfo. hasChanged reports it.
     */
    private boolean isModified = false;
    /**
     * Supplied through setChange. It is dereferenced unguarded on every edit, so it must be set
     * before the user can change anything.
     */
    private Changes   change = null;
    /**
     * Created in initPanel. Firing on it runs the listener there, which rebuilds a widget's rows,
     * renames or removes table rows, or selects a row.
     */
    private Modifies  modifies = null;
    /**
     * The loaded INI document. buildPackets reads it, saveInfo clears and rewrites it, and the
     * packet-widget rename patches its ProtocolHeader values in place.
     */
    private IniFile   iniPte = null;
    /**
     * Used only to build the path of a packet's .jvp code file, next to this path's parent
     * directory.
     */
    private File      prjPath = null;
    /**
     * Makes initPanel run its body only once, whatever arguments later calls pass.
     */
    private boolean   doneOnce = false;
    /**
     * True between MouseDown and MouseUp on a packet widget, so MouseMove drags only while the
     * button is held.
     */
    private boolean mouseDownFlag = false;
    /**
     * Set by any drag step and cleared on MouseUp. It lets a plain click select a packet without
     * marking the design modified.
     */
    private boolean mouseMoveFlag = false;
    private ValraRiaOptions  codeOptions = null;

    /**
     * Pointer position inside the packet widget at MouseDown. Each drag step moves the widget by
     * the offset of the current pointer from this point.
     */
    private Point     downPoint = null;
    /**
     * Packet widget currently outlined in red. It is repainted gray when another packet is
     * selected, and cleared when that packet is deleted so no GC is created on a disposed widget.
     */
    private PacketWidget lastPw = null;
    private ProtocolId   protocolId = null;
    /**
     * Packet widgets keyed by packet_id. Each key equals its widget's packet.packet_id, and the
     * matching server or client table row carries the same id under the "packet_id" data key.
     */
    private Map<Integer,PacketWidget> packets = new HashMap<Integer,PacketWidget>();
    /**
     * Protocol header entries keyed by bitNum. A later entry with the same bitNum replaces the
     * earlier one, both when loading and when the header dialog edits the map.
     */
    private Map<Integer,TypeFieldData>   types = new HashMap<Integer,TypeFieldData>();

    // the comments will be added to the top of the INI file when saved.
		
	private String topCompSection = new String(
		"; Comments start with a semicolon.\n"
	  + "; Sections can be repeated but not a good idea.\n"
	  + "; Section name and key name make a unique key, so Section [foo] key1=value1 is\n"
	  + ";   different from Section [bar] key1=value2\n"
	  + "; Rules Sections start with capital letter and no spaces.\n" 
      + "; Optionally each word in a section name is capitalized.  (ex: [WindowParts])\n"
      + "; Value names in a section start with a lower case letter and no spaces.\n" 
      + "; Optionally each word in a value name is capitalized. (ex: langScreen=value)" 
	  );

    /**
     * Lays out a 130-pixel column at the left, with the server group on top and the client group
     * below, and the design canvas filling the rest. It also attaches every context menu. No
     * packets exist until initPanel is called.
     */
    public ValraRia(Composite parent,int style)
    {
       super(parent,style);
       setLayout(new FormLayout());

       serverGroup = new Group(this,SWT.NONE);
       // Makes the single column fill the group. The width is the client area minus the table
       // trim, and minus the vertical scrollbar width when the rows overflow. For example, an area
       // 130 wide with trim 4 gives 126, or 109 if a 17-pixel scrollbar shows.
       serverGroup.addControlListener(new ControlAdapter()
       {
          public void controlResized(ControlEvent e)
          {
             Rectangle area = serverGroup.getClientArea();
             Point size = serverTable.computeSize(SWT.DEFAULT,SWT.DEFAULT);
             ScrollBar vBar = serverTable.getVerticalBar();
             int width = area.width - serverTable.computeTrim(0,0,0,0).width;
             // The preferred height is larger than the visible area plus the header only when not
             // all rows fit, and that is when the vertical scrollbar takes width from the column.
             if (size.y > area.height + serverTable.getHeaderHeight())
             {
                Point vBarSize = vBar.getSize();
                width -= vBarSize.x;
             }
             Point oldSize = serverTable.getSize();
             // When shrinking, the column is narrowed before the table; when growing, the table is
             // enlarged before the column. Either way the column is never wider than the table
             // during the change.
             if (oldSize.x > area.width)
             {
                serverColumn.setWidth(width);
                serverTable.setSize(area.width,area.height);
             }
             else
             {
                serverTable.setSize(area.width,area.height);
                serverColumn.setWidth(width);
             }
          }
       });
       serverGroup.setLayout(new FillLayout());
       serverGroup.setText("Server");
       FormData fd_serverGroup = new FormData();
       // The server group ends at 49 percent of the height. Its top is tied to the canvas host's
       // top further down, and its left and right edges are tied to the client group's left edge
       // plus 130.
       fd_serverGroup.bottom = new FormAttachment(49,0);
       serverGroup.setLayoutData(fd_serverGroup);

       serverTable = new Table(serverGroup,SWT.BORDER);
       // Selecting a server row outlines the matching packet widget in red. The previous outline
       // is redrawn gray, and any selection in the client table is cleared so only one row is
       // selected across both tables.
       serverTable.addMouseListener(new MouseAdapter()
       {
          public void mouseUp(MouseEvent e)
          {
             if (serverTable.getSelectionCount() > 0)
             {
                // Only the left button moves the highlight. A right-click that opens the row menu
                // leaves the current outline as it is.
                if (e.button != 1)
                   return;

                clientTable.deselectAll();
                TableItem ti = serverTable.getSelection()[0];
                if (lastPw != null)
                {
                   // Draws directly on the widget with a 3-pixel gray line, over the red outline
                   // drawn by an earlier selection.
                   GC gc = new GC(lastPw);
                   gc.setLineWidth(3);
                   gc.setForeground(SWTResourceManager.getColor(200,200,200));
                   Rectangle r = lastPw.getBounds();
                   // The rectangle is converted to the widget's own coordinates: the origin
                   // becomes 0,0 and the width and height drop by one so the right and bottom
                   // edges stay inside. A 120x80 widget gets an outline from 0,0 to 119,79.
                   r.x = 0;
                   r.y = 0;
                   --r.width;
                   --r.height;
                   gc.drawRectangle(r);
                   gc.dispose();
                   lastPw.isSelected = false;
                }
                // Every row created in this class stores its packet id as an Integer under
                // "packet_id". The id is unboxed here and matched against each widget's packet id
                // below.
                int packet_id = (Integer)ti.getData("packet_id");
                Iterator<Integer> it = packets.keySet().iterator();
                while (it.hasNext())
                {
                   Object key = it.next();
                   PacketWidget pw = packets.get(key);
                   // The first widget whose packet id matches is outlined, remembered in lastPw,
                   // and the scan stops.
                   if (pw.packet.packet_id == packet_id)
                   {
                      Rectangle r = pw.getBounds();
                      r.x = 0;
                      r.y = 0;
                      --r.width;
                      --r.height;
                      GC gc = new GC(pw);
                      gc.setLineWidth(3);
                      gc.setForeground(SWTResourceManager.getColor(245,0,0));
                      gc.drawRectangle(r);
                      gc.dispose();
                      lastPw = pw;
                      break;
                   }
                }
             }
          }
       });
       serverTable.setLinesVisible(true);

       serverColumn = new TableColumn(serverTable,SWT.NONE);
       serverColumn.setWidth(100);
       serverColumn.setText("Server Column");

       Menu serverMenu = new Menu(serverTable);
       serverTable.setMenu(serverMenu);

       MenuItem editServerPacketItem = new MenuItem(serverMenu,SWT.NONE);
       // Opens the packet data dialog on the selected row's packet. Only when the dialog reports
       // OK does it mark the design modified and fire MODIFIED, which rebuilds the widget's field
       // rows and height.
       editServerPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             if (serverTable.getSelectionCount() > 0)
             {
                TableItem ti = serverTable.getSelection()[0];
                int packet_id = (Integer)ti.getData("packet_id");
                PacketWidget pt = packets.get(packet_id);
                EditPacketData pet = new EditPacketData(getDisplay(), SWT.SHELL_TRIM);
                pet.setTable(pt.packet);
                pet.initScreen();
                pet.open(getDisplay());
                if (pet.getOkFlag())
                {
                   isModified = true;
                   change.fireChange(new ChangeEvent(1));
                   modifies.fireModify(new ModifyEvent(Modifies.MODIFIED, pt.packet.packet_id));
                }
             }
          }
       });
       editServerPacketItem.setText("Edit Packet");

       MenuItem renameServerPacketItem = new MenuItem(serverMenu,SWT.NONE);
       // Renames the selected packet. renameLinks runs before the new name is stored, because it
       // matches header entries on the old name. The new name is then written to the table row and
       // to the widget's first row.
       renameServerPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             if (serverTable.getSelectionCount() > 0)
             {
                TableItem ti = serverTable.getSelection()[0];
                int packet_id = (Integer)ti.getData("packet_id");
                PacketWidget pt = packets.get(packet_id);
                RenamePacket rp = new RenamePacket(getDisplay(), SWT.APPLICATION_MODAL|SWT.SHELL_TRIM);
                rp.setPacketName(pt.packet.packetName);
                String pName = rp.open(getDisplay());
                if (pName != null)
                {
                   renameLinks(pt.packet.packetName, pName);
                   pt.packet.packetName = pName;
                   ti.setText(pName);
                   // Row 0 of a packet widget is its header row and shows the packet name in
                   // column 1. Field rows start at row 1, as the MODIFIED branch in initPanel
                   // shows.
                   TableItem pti = pt.getItem(0);
                   pti.setText(1,pName);
                   isModified = true;
                   change.fireChange(new ChangeEvent(1));
                }
             }
          }
       });
       renameServerPacketItem.setText("Rename Packet");

       new MenuItem(serverMenu,SWT.SEPARATOR);

       MenuItem deleteServerPacketItem = new MenuItem(serverMenu,SWT.NONE);
       // After a Yes answer, deletes the selected packet. It drops the map entry, clears lastPw if
       // it points at this widget, then disposes the widget and the row.
       deleteServerPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             if (serverTable.getSelectionCount() > 0)
             {
                TableItem ti = serverTable.getSelection()[0];
                int packet_id = (Integer)ti.getData("packet_id");
                PacketWidget pt = packets.get(packet_id);
                MessageBox mb = new MessageBox(getShell(),SWT.YES|SWT.NO|SWT.ICON_QUESTION);
                mb.setText("Delete Packet");
                mb.setMessage("Delete packet "+ pt.packet.packetName + " ?");
                if (mb.open() != SWT.YES)
                   return;

                isModified = true;
                change.fireChange(new ChangeEvent(1));
                packets.remove(pt.packet.packet_id);
                // Without this reset, the next selection would create a GC on the disposed widget
                // to repaint its outline.
                if (lastPw == pt)
                   lastPw = null;
                pt.dispose();
                ti.dispose();
             }
          }
       });
       deleteServerPacketItem.setText("Delete Packet");

       // Host for the design canvas. It fills the parent with 5-pixel margins, and its left edge
       // sits 5 pixels right of the server group.
       Composite composite = new Composite(this,SWT.NONE);
       // The server group's top follows the canvas host's top, so both start 5 pixels from the
       // top.
       fd_serverGroup.top = new FormAttachment(composite,0,SWT.TOP);
       composite.setLayout(new FillLayout());
       FormData fd_composite = new FormData();
       fd_composite.top = new FormAttachment(0,5);
       fd_composite.bottom = new FormAttachment(100,-5);
       fd_composite.right = new FormAttachment(100,-5);
       fd_composite.left = new FormAttachment(serverGroup,5,SWT.RIGHT);
       composite.setLayoutData(fd_composite);

       // The canvas's context menu opens on right-click, so a button 3 press stores where the
       // click happened. The New packet items then place the new widget at that point.
       design = new Composite(composite,SWT.NONE);
       design.addMouseListener(new MouseAdapter()
       {
          public void mouseDown(MouseEvent e)
          {
             if (e.button == 3)
             {
                xPos = e.x;
                yPos = e.y;
             }
          }
       });
       design.setLocation(0, 0);
       design.setBackground(SWTResourceManager.getColor(245,245,245));
       Menu menu = new Menu(design);
       design.setMenu(menu);

       MenuItem newServerPacketItem = new MenuItem(menu,SWT.NONE);
       // Creates a server packet at the last right-click point. Its id is one more than the
       // largest id in use, so ids stay unique: existing ids 1 and 4 give 5, and an empty map
       // gives 1. It is named "Server 5" in that example.
       newServerPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             PacketWidget ptw = new PacketWidget(design,SWT.NONE);
             ptw.setPostion(xPos,yPos);
             int num = 0;
             // Server and client packets share one id space, because this scan covers every
             // packet.
             Iterator<Integer> it = packets.keySet().iterator();
             // get the next number for the server packet
             while (it.hasNext())
             {
                Object key = it.next();
                PacketWidget pw = packets.get(key);
                if (pw.packet.packet_id > num)
                   num = pw.packet.packet_id;
             }
             ptw.packet.packet_id = ++num;
             ptw.packet.isServer = true;
             ptw.packet.packetName = "Server "+num;
             // Opened with null instead of saved bounds, unlike buildPackets, which passes the
             // rectangle read from the INI file.
             ptw.open(null);
             // Registered in the map, given a server table row carrying the same id, then given
             // the drag listener and the context menu, in the same way buildPackets prepares
             // loaded packets.
             packets.put(num,ptw);
             TableItem ti = new TableItem(serverTable,SWT.NONE);
             ti.setText(0,ptw.packet.packetName);
             ti.setData("packet_id", num);

             setMouseListener(ptw);
             setMenus(ptw);
             isModified = true;
             change.fireChange(new ChangeEvent(1));
          }
       });
       newServerPacketItem.setText("New Server Packet");

       MenuItem newClientPacketItem = new MenuItem(menu,SWT.NONE);
       // Client counterpart of New Server Packet. It uses the same max-plus-one id rule over all
       // packets and adds the row to the client table.
       newClientPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             PacketWidget ptw = new PacketWidget(design,SWT.NONE);
             ptw.setPostion(xPos,yPos);
             int num = 0;
             Iterator<Integer> it = packets.keySet().iterator();
             while (it.hasNext())
             {
                Object key = it.next();
                PacketWidget pw = packets.get(key);
                if (pw.packet.packet_id > num)
                   num = pw.packet.packet_id;
             }
             ptw.packet.packet_id = ++num;
             ptw.packet.isServer = false;
             ptw.packet.packetName = "Client "+num;
             ptw.open(null);
             packets.put(num,ptw);
             TableItem ti = new TableItem(clientTable,SWT.NONE);
             ti.setText(0,ptw.packet.packetName);
             ti.setData("packet_id", num);
             setMouseListener(ptw);
             setMenus(ptw);
             isModified = true;
             change.fireChange(new ChangeEvent(1));
          }
       });
       newClientPacketItem.setText("New Client Packet");

       new MenuItem(menu,SWT.SEPARATOR);

       MenuItem protocolHeaderItem = new MenuItem(menu,SWT.NONE);
       // Opens the protocol header dialog on the protocolId, packets and types fields themselves.
       // The design is marked modified only when the dialog's open returns true.
       protocolHeaderItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             ProtocolHeader ph = new ProtocolHeader(getDisplay(), SWT.APPLICATION_MODAL|SWT.SHELL_TRIM);
             ph.initScreen(protocolId, packets, types);
             if (ph.open(getDisplay()))
             {
                isModified = true;
                change.fireChange(new ChangeEvent(1));
             }
          }
       });
       protocolHeaderItem.setText("Protocol Header");

       MenuItem mntmCodeConfig = new MenuItem(menu,SWT.NONE);
       // Opens the code configuration dialog on codeOptions. saveInfo stores its jmx flag in the
       // CodeOptions section.
       mntmCodeConfig.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             ValraRiaConfig ptc = new ValraRiaConfig(getDisplay());
             ptc.initScreen(codeOptions);
             if (ptc.open(getDisplay()))
             {
                isModified = true;
                change.fireChange(new ChangeEvent(1));
             }
          }
       });
       mntmCodeConfig.setText("Code Configuration");

       new MenuItem(menu,SWT.SEPARATOR);

       MenuItem helpItem = new MenuItem(menu,SWT.NONE);
       // Opens the HTML help page in a separate shell. Nothing in the design changes.
       helpItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
            HelpPanel hp = new HelpPanel(getDisplay(),SWT.SHELL_TRIM);
            hp.open(getDisplay(),"ValraRiaHelp.html",null);
          }
       });
       helpItem.setText("ValraRia Help");

       clientGroup = new Group(this,SWT.NONE);
       // Tying the server group's left edge to the client group's left edge, and its right edge to
       // that edge plus 130, keeps both groups in the same 130-pixel column.
       fd_serverGroup.right = new FormAttachment(clientGroup,130,SWT.LEFT);
       fd_serverGroup.left = new FormAttachment(clientGroup,0,SWT.LEFT);
       // Same column-fitting logic as the server group's resize listener, applied to the client
       // table.
       clientGroup.addControlListener(new ControlAdapter()
       {
          public void controlResized(ControlEvent e)
          {
             Rectangle area = clientGroup.getClientArea();
             Point size = clientTable.computeSize(SWT.DEFAULT,SWT.DEFAULT);
             ScrollBar vBar = clientTable.getVerticalBar();
             int width = area.width - clientTable.computeTrim(0,0,0,0).width;
             if (size.y > area.height + clientTable.getHeaderHeight())
             {
                Point vBarSize = vBar.getSize();
                width -= vBarSize.x;
             }
             Point oldSize = clientTable.getSize();
             if (oldSize.x > area.width)
             {
                clientColumn.setWidth(width);
                clientTable.setSize(area.width,area.height);
             }
             else
             {
                clientTable.setSize(area.width,area.height);
                clientColumn.setWidth(width);
             }
          }
       });
       clientGroup.setLayout(new FillLayout());
       clientGroup.setText("Client");
       FormData fd_clientGroup = new FormData();
       // The client group starts 3 pixels below the server group, ends level with the canvas
       // host's bottom, and is fixed at 130 pixels wide from the left edge.
       fd_clientGroup.top = new FormAttachment(serverGroup,3,SWT.DEFAULT);
       fd_clientGroup.right = new FormAttachment(0,130);
       fd_clientGroup.left = new FormAttachment(0,0);
       fd_clientGroup.bottom = new FormAttachment(composite,0,SWT.BOTTOM);
       clientGroup.setLayoutData(fd_clientGroup);

       clientTable = new Table(clientGroup,SWT.BORDER);
       // Mirrors the server table's selection highlighting, but it does not check the mouse
       // button, so any button moves the red outline.
       clientTable.addMouseListener(new MouseAdapter()
       {
          public void mouseUp(MouseEvent e)
          {
             if (clientTable.getSelectionCount() > 0)
             {
                serverTable.deselectAll();
                TableItem ti = clientTable.getSelection()[0];
                if (lastPw != null)
                {
                   GC gc = new GC(lastPw);
                   gc.setLineWidth(3);
                   gc.setForeground(SWTResourceManager.getColor(200,200,200));
                   Rectangle r = lastPw.getBounds();
                   r.x = 0;
                   r.y = 0;
                   --r.width;
                   --r.height;
                   gc.drawRectangle(r);
                   gc.dispose();
                }
                int packet_id = (Integer)ti.getData("packet_id");
                Iterator<Integer> it = packets.keySet().iterator();
                while (it.hasNext())
                {
                   Object key = it.next();
                   PacketWidget pw = packets.get(key);
                   if (pw.packet.packet_id == packet_id)
                   {
                     Rectangle r = pw.getBounds();
                     r.x = 0;
                     r.y = 0;
                     --r.width;
                     --r.height;
                     GC gc = new GC(pw);
                     gc.setLineWidth(3);
                     gc.setForeground(SWTResourceManager.getColor(245,0,0));
                     gc.drawRectangle(r);
                     gc.dispose();
                     lastPw = pw;
                      break;
                   }
                }
             }
          }
       });
       clientTable.setLinesVisible(true);

       clientColumn = new TableColumn(clientTable,SWT.NONE);
       clientColumn.setWidth(100);
       clientColumn.setText("Client Column");

       Menu clientMenu = new Menu(clientTable);
       clientTable.setMenu(clientMenu);

       MenuItem editClientPacketItem = new MenuItem(clientMenu,SWT.NONE);
       // Same edit flow as the server row menu: the dialog's OK leads to the modified flag, a
       // change event and a MODIFIED event for the selected client packet.
       editClientPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             if (clientTable.getSelectionCount() > 0)
             {
                TableItem ti = clientTable.getSelection()[0];
                int packet_id = (Integer)ti.getData("packet_id");
                PacketWidget pt = packets.get(packet_id);
                EditPacketData pet = new EditPacketData(getDisplay(), SWT.SHELL_TRIM);
                pet.setTable(pt.packet);
                pet.initScreen();
                pet.open(getDisplay());
                if (pet.getOkFlag())
                {
                   isModified = true;
                   change.fireChange(new ChangeEvent(1));
                   modifies.fireModify(new ModifyEvent(Modifies.MODIFIED, pt.packet.packet_id));
                }
             }
          }
       });
       editClientPacketItem.setText("Edit Packet");

       MenuItem renameClientPacketItem = new MenuItem(clientMenu,SWT.NONE);
       // Same rename flow as the server row menu. Header links are renamed first, then the row
       // text and the widget's header row.
       renameClientPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             if (clientTable.getSelectionCount() > 0)
             {
                TableItem ti = clientTable.getSelection()[0];
                int packet_id = (Integer)ti.getData("packet_id");
                PacketWidget pt = packets.get(packet_id);
                RenamePacket rp = new RenamePacket(getDisplay(), SWT.APPLICATION_MODAL|SWT.SHELL_TRIM);
                rp.setPacketName(pt.packet.packetName);
                String pName = rp.open(getDisplay());
                if (pName != null)
                {
                   renameLinks(pt.packet.packetName, pName);
                   pt.packet.packetName = pName;
                   ti.setText(pName);
                   TableItem pti = pt.getItem(0);
                   pti.setText(1,pName);
                   isModified = true;
                   change.fireChange(new ChangeEvent(1));
                }
             }
          }
       });
       renameClientPacketItem.setText("Rename Packet");

       new MenuItem(clientMenu,SWT.SEPARATOR);

       MenuItem deleteClientPacketItem = new MenuItem(clientMenu,SWT.NONE);
       // Same confirmed delete as the server row menu, applied to the selected client packet.
       deleteClientPacketItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             if (clientTable.getSelectionCount() > 0)
             {
                TableItem ti = clientTable.getSelection()[0];
                int packet_id = (Integer)ti.getData("packet_id");
                PacketWidget pt = packets.get(packet_id);
                MessageBox mb = new MessageBox(getShell(),SWT.YES|SWT.NO|SWT.ICON_QUESTION);
                mb.setText("Delete Packet");
                mb.setMessage("Delete packet "+ pt.packet.packetName + " ?");
                if (mb.open() != SWT.YES)
                   return;

                isModified = true;
                change.fireChange(new ChangeEvent(1));
                packets.remove(pt.packet.packet_id);
                if (lastPw == pt)
                   lastPw = null;
                pt.dispose();
                ti.dispose();
             }
          }
       });
       deleteClientPacketItem.setText("Delete Packet");

    }

    // parses the INI file
    public void initPanel(IniFile iPte,String prjPath)
    {
       if (doneOnce)
          return;

       doneOnce = true;
       protocolId = new ProtocolId();
       codeOptions = new ValraRiaOptions();
       if (iPte != null)
          iniPte = iPte;

       modifies = new Modifies();
       // Handles the four event kinds. Each branch first finds the packet widget by the event's
       // packet id in packets.
       modifies.addModifyListener(new ModifyListener()
       {
          public void modifyEventOccurred(ModifyEvent evt)
          {
             if (evt.type == Modifies.MODIFIED)
             {
                PacketWidget pw = packets.get(evt.packet_id);
                // Keeps header row 0, drops the old field rows, and adds one row per field with
                // its name in column 1. The height becomes rows times row height; three fields at
                // 20 pixels give 4 × 20 = 80, with the width unchanged.
                pw.remove(1,pw.getItemCount()-1);
                for (int i = 0; i < pw.packet.fields.size(); ++i)
                {
                   FieldData fd = pw.packet.fields.get(i);
                   TableItem ti = new TableItem(pw,SWT.NONE);
                   ti.setText(1,fd.name);
                }
                Point p = pw.getSize();
                int h = pw.getItemCount() * pw.getItemHeight();
                pw.setPacketSize(p.x,h);
             }
             else if (evt.type == Modifies.RENAMED)
             {
                // Looks for the packet's row in the server table first, then in the client table,
                // and copies the new name into column 0 of the first match.
                PacketWidget pw = packets.get(evt.packet_id);
                boolean found = false;
                TableItem [] tis = serverTable.getItems();
                for (int i = 0; i < tis.length; ++i)
                {
                   int packet_id = (Integer)tis[i].getData("packet_id");
                   if (packet_id == pw.packet.packet_id)
                   {
                      found = true;
                      tis[i].setText(0,pw.packet.packetName);
                      break;
                   }
                }
                if (! found)
                {
                   tis = clientTable.getItems();
                   for (int i = 0; i < tis.length; ++i)
                   {
                      int packet_id = (Integer)tis[i].getData("packet_id");
                      if (packet_id == pw.packet.packet_id)
                      {
                         found = true;
                         tis[i].setText(0,pw.packet.packetName);
                         break;
                      }
                   }
                }
             }
             else if (evt.type == Modifies.DELETED)
             {
                // The widget and its row are disposed and the map entry removed only inside the
                // branch that finds the row, with the server table searched before the client
                // table.
                PacketWidget pw = packets.get(evt.packet_id);
                boolean found = false;
                TableItem [] tis = serverTable.getItems();
                for (int i = 0; i < tis.length; ++i)
                {
                   int packet_id = (Integer)tis[i].getData("packet_id");
                   if (packet_id == pw.packet.packet_id)
                   {
                      found = true;
                      pw.dispose();
                      tis[i].dispose();
                      packets.remove(evt.packet_id);
                      break;
                   }
                }
                if (! found)
                {
                   tis = clientTable.getItems();
                   for (int i = 0; i < tis.length; ++i)
                   {
                      int packet_id = (Integer)tis[i].getData("packet_id");
                      if (packet_id == pw.packet.packet_id)
                      {
                         found = true;
                         pw.dispose();
                         tis[i].dispose();
                         packets.remove(evt.packet_id);
                         break;
                      }
                   }
                }
             }
             else if (evt.type == Modifies.SELECTED)
             {
                // Selects the table row of the given packet, again searching the server table
                // first and then the client table.
                PacketWidget pw = packets.get(evt.packet_id);
                boolean found = false;
                TableItem [] tis = serverTable.getItems();
                for (int i = 0; i < tis.length; ++i)
                {
                   int packet_id = (Integer)tis[i].getData("packet_id");
                   if (packet_id == pw.packet.packet_id)
                   {
                      found = true;
                      serverTable.setSelection(tis[i]);
                      break;
                   }
                }
                if (! found)
                {
                   tis = clientTable.getItems();
                   for (int i = 0; i < tis.length; ++i)
                   {
                      int packet_id = (Integer)tis[i].getData("packet_id");
                      if (packet_id == pw.packet.packet_id)
                      {
                         found = true;
                         clientTable.setSelection(tis[i]);
                         break;
                      }
                   }
                }
                   
             }
          }
       });
       
       // Runs last, because parsing writes into protocolId and codeOptions, which are created
       // above.
       buildPackets();
    }

    // builds the packets found in the INI file
    private void buildPackets()
    {
       // Sections are sorted as strings, which fixes the table row order. Packet1, Packet10 and
       // Packet2 load in that order, not numerically.
       Object [] secs = iniPte.getSectionNames();
       Arrays.sort(secs);
       for (int i = 0; i < secs.length; ++i)
       {
          String packetName = (String)secs[i];
          // Settings is skipped. Any section that matches none of the prefixes below is ignored.
          if (packetName.equals("Settings"))
             continue;
          else if (packetName.startsWith("Packet"))
          {
              // section is a packet area
              int num = Integer.parseInt(packetName.substring(6));
              PacketWidget ptw = new PacketWidget(design,SWT.NONE);
              ptw.packet.packet_id = num;
              ptw.packet.packetName = iniPte.getSectionValueAsString(packetName,"Name");
              ptw.packet.isServer = iniPte.getSectionValueAsBoolean(packetName,"isServer");
              // Bounds holds "x,y,width,height" as written by saveInfo. Spaces around the numbers
              // are trimmed in buildRectangle.
              String [] parts = iniPte.getSectionValueAsString(packetName,"Bounds").trim().split(",");
              Rectangle r = buildRectangle(parts);
              ptw.open(r);
              setMouseListener(ptw);
              setMenus(ptw);
              FieldData fd = null;
              // Keys are read in the order getSectionKeys returns them. A field starts at its
              // .name key and is added to the packet only at its .description key, so name must
              // come first and description last, which is the order saveInfo writes. A .type or
              // similar key before any .name would find fd null.
              Object [] keys = iniPte.getSectionKeys(packetName);
              for (int x = 0; x < keys.length; ++x)
              {
                 String s = (String)keys[x];
                 if (s.endsWith(".name"))
                 {
                    // starting a new field info
                    fd = new FieldData();
                    fd.name = iniPte.getSectionValueAsString(packetName,s);
                 }
                 else if (s.endsWith(".type"))
                    fd.type = iniPte.getSectionValueAsString(packetName,s);
                 else if (s.endsWith(".defval"))
                    fd.defVal = iniPte.getSectionValueAsString(packetName,s);
                 else if (s.endsWith(".byteOffset"))
                    fd.byteOffset = iniPte.getSectionValueAsInt(packetName,s);
                 else if (s.endsWith(".length"))
                    fd.length = iniPte.getSectionValueAsInt(packetName,s);
                 else if (s.endsWith(".description"))
                 {
                    fd.description = iniPte.getSectionValueAsString(packetName,s);
                    ptw.packet.fields.add(fd);
                 }
              }
              // The packet is added to the map under the id from the section name, and the table
              // row's data key carries that same id.
              packets.put(num,ptw);
              // add the packet to the table widgets
              if (ptw.packet.isServer)
              {
                 TableItem ti = new TableItem(serverTable,SWT.NONE);
                 ti.setText(0,ptw.packet.packetName);
                 ti.setData("packet_id",num);
              }
              else
              {
                 TableItem ti = new TableItem(clientTable,SWT.NONE);
                 ti.setText(0,ptw.packet.packetName);
                 ti.setData("packet_id",num);
              }
              // add fields to packet
              for (int y = 0; y < ptw.packet.fields.size(); ++y)
              {
                 fd = ptw.packet.fields.get(y);
                 TableItem ti = new TableItem(ptw,SWT.NONE);
                 ti.setText(1,fd.name);
              }
              Point p = ptw.getSize();
              int h = ptw.getItemCount() * ptw.getItemHeight();
              ptw.setPacketSize(p.x,h);
          }
          else if (packetName.startsWith("ProtocolHeader"))
          {
             // Each header entry starts at its .bitNum key and is stored in types, keyed by
             // bitNum, at its .outPacket key. This matches the key order saveInfo writes for each
             // Header entry.
             TypeFieldData tfd = null;
             Object [] keys = iniPte.getSectionKeys(packetName);
             for (int x = 0; x < keys.length; ++x)
             {
                String s = (String)keys[x];
                if (s.endsWith(".bitNum"))
                {
                   tfd = new TypeFieldData();
                   tfd.bitNum = iniPte.getSectionValueAsInt(packetName,s);
                }
                else if (s.endsWith(".name"))
                   tfd.name = iniPte.getSectionValueAsString(packetName,s);
                else if (s.endsWith(".inPacketName"))
                   tfd.inPacketName = iniPte.getSectionValueAsString(packetName,s);
                else if (s.endsWith(".inPacket"))
                   tfd.inPacket = iniPte.getSectionValueAsInt(packetName,s);
                else if (s.endsWith(".outPacketName"))
                   tfd.outPacketName = iniPte.getSectionValueAsString(packetName,s);
                else if (s.endsWith(".outPacket"))
                {
                   tfd.outPacket = iniPte.getSectionValueAsInt(packetName,s);
                   types.put(tfd.bitNum,tfd);
                }
             }
          }
          else if (packetName.startsWith("ProtocolId"))
          {
             // Keys are matched by prefix, so any key starting with part1 through part4 fills the
             // matching ProtocolId part.
             Object [] keys = iniPte.getSectionKeys(packetName);
             for (int x = 0; x < keys.length; ++x)
             {
                String s = (String)keys[x];
                if (s.startsWith("part1"))
                   protocolId.part1 = iniPte.getSectionValueAsInt(packetName,s);
                else if (s.startsWith("part2"))
                   protocolId.part2 = iniPte.getSectionValueAsInt(packetName,s);
                else if (s.startsWith("part3"))
                   protocolId.part3 = iniPte.getSectionValueAsInt(packetName,s);
                else if (s.startsWith("part4"))
                   protocolId.part4 = iniPte.getSectionValueAsInt(packetName,s);
             }
          }
          else if (packetName.startsWith("CodeOptions"))
          {
             // Only the jmx flag is read from the CodeOptions section.
             codeOptions.jmx = iniPte.getBoolean(packetName,"jmx");
          }
       }
    }

    // build a rectangle, given the parts from the given array.
    private Rectangle buildRectangle(String [] parts)
    {
       // Expects at least four comma-separated integers in x, y, width, height order. "10,
       // 20,120,80" gives a rectangle at 10,20 sized 120x80. Fewer parts throw
       // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
       return new Rectangle(Integer.parseInt(parts[0].trim()),
                            Integer.parseInt(parts[1].trim()),
                            Integer.parseInt(parts[2].trim()),
                            Integer.parseInt(parts[3].trim()));
    }

    // saves the changes to the INI file
    public void saveInfo(IProgressMonitor monitor)
    {
       // Clearing first means a packet or header entry deleted in the editor leaves no section
       // behind, because everything is written again from the maps.
       iniPte.clearAll();

       // do the packets first
       Iterator<Integer> it = packets.keySet().iterator();
       while (it.hasNext())
       {
          Object key = it.next();
          PacketWidget pw = packets.get(key);
          // The section name matches what buildPackets parses: packet id 7 is written as Packet7.
          String packetName = "Packet" + pw.packet.packet_id;
          if (! iniPte.sectionExists(packetName))
             iniPte.addSection(packetName);

          iniPte.addValuePair(packetName,"Name",pw.packet.packetName);
          if (pw.packet.isServer)
             iniPte.addValuePair(packetName,"isServer","true");
          else
             iniPte.addValuePair(packetName,"isServer","false");
          Rectangle r = pw.getBounds();
          // getBounds is in canvas coordinates, so the written position and size are what
          // buildRectangle and open restore on the next load.
          iniPte.addValuePair(packetName,"Bounds",String.format("%d,%d,%d,%d",r.x,r.y,r.width,r.height));
          for (int x = 0; x < pw.packet.fields.size(); ++x)
          {
             FieldData fd = pw.packet.fields.get(x);
             // Fields are numbered from 0 in list order, for example Field0.name. On load the list
             // is rebuilt in key order, not from these numbers.
             iniPte.addValuePair(packetName,"Field"+x+".name",fd.name);
             iniPte.addValuePair(packetName,"Field"+x+".type",fd.type);
             // An empty or null default value is not written, so on reload defVal keeps whatever
             // value a new FieldData starts with.
             if (fd.defVal != null && fd.defVal.length() > 0)
                iniPte.addValuePair(packetName,"Field"+x+".defval",fd.defVal);

             iniPte.addValuePair(packetName,"Field"+x+".byteOffset",String.format("%d",fd.byteOffset));
             iniPte.addValuePair(packetName,"Field"+x+".length",    String.format("%d",fd.length));
             // Description is written last because the loader adds a field to the packet only when
             // it reads the .description key.
             iniPte.addValuePair(packetName,"Field"+x+".description", fd.description);
          }
       }

       // The three-argument addSection form writes a key and value into the named section, for
       // ProtocolId here and for ProtocolHeader below.
       iniPte.addSection("ProtocolId","part1",String.format("%d",protocolId.part1));
       iniPte.addSection("ProtocolId","part2",String.format("%d",protocolId.part2));
       iniPte.addSection("ProtocolId","part3",String.format("%d",protocolId.part3));
       iniPte.addSection("ProtocolId","part4",String.format("%d",protocolId.part4));

       Iterator<Integer> typeIt = types.keySet().iterator();
       while (typeIt.hasNext())
       {
          Object key = typeIt.next();
          TypeFieldData fd = types.get(key);

          // Each header entry is written from .bitNum to .outPacket, the start and end keys that
          // buildPackets relies on.
          iniPte.addSection("ProtocolHeader","Header"+fd.bitNum+".bitNum",String.format("%d",fd.bitNum));
          iniPte.addSection("ProtocolHeader","Header"+fd.bitNum+".name",fd.name);
          iniPte.addSection("ProtocolHeader","Header"+fd.bitNum+".inPacketName",fd.inPacketName);
          iniPte.addSection("ProtocolHeader","Header"+fd.bitNum+".inPacket",String.format("%d",fd.inPacket));
          iniPte.addSection("ProtocolHeader","Header"+fd.bitNum+".outPacketName",fd.outPacketName);
          iniPte.addSection("ProtocolHeader","Header"+fd.bitNum+".outPacket",String.format("%d",fd.outPacket));
       }
       if (! iniPte.sectionExists("CodeOptions"))
          iniPte.addSection("CodeOptions");

       iniPte.addValuePair("CodeOptions","jmx",Boolean.toString(codeOptions.jmx));

       // The file is written with topCompSection as the leading comment block.
       iniPte.writeFile(topCompSection);
       // monitor must not be null, since done is called on it unguarded.
       monitor.done();
       // Reset only after the file has been written, so hasChanged stays true if an earlier step
       // throws.
       isModified = false;
    }

    // has the INI data changed?
    public boolean hasChanged()
    {
       return isModified;
    }

    // set the change listener
    public void setChange(Changes c)
    {
       // Must be called before any user edit, because each edit calls fireChange on this object.
       change = c;
    }

    // set the project's path
    public void setPath(File prjPath)
    {
       // Must be set before Edit Packet Code is used, since the code file path is built from this
       // path's parent.
       this.prjPath = prjPath;
    }

    // sets the listener for the packets
    private void setMouseListener(PacketWidget pw)
    {
       // One listener for down, up and move implements both selection and dragging. Every case
       // casts the event widget to PacketWidget.
       Listener mListener = new Listener()
       {
          public void handleEvent(Event event)
          {
             switch (event.type)
             {
                case SWT.MouseDown:
                    PacketWidget pt = (PacketWidget)event.widget;
                    mouseDownFlag = true;
                    // Event coordinates are relative to the pressed widget, so this is the grab
                    // point inside the packet.
                    downPoint = new Point(event.x,event.y);
                    // moveAbove(null) lifts the pressed packet above its siblings so it stays on
                    // top while dragged.
                    pt.moveAbove(null);
                    // Clears the previous highlight at press time. The red outline is drawn again
                    // on MouseUp.
                    if (lastPw != null)
                    {
                       GC gc = new GC(lastPw);
                       gc.setLineWidth(3);
                       gc.setForeground(SWTResourceManager.getColor(200,200,200));
                       Rectangle r = lastPw.getBounds();
                       r.x = 0;
                       r.y = 0;
                       --r.width;
                       --r.height;
                       gc.drawRectangle(r);
                       gc.dispose();
                       lastPw.isSelected = false;
                    }
                    break;

                case SWT.MouseUp:
                    pt = (PacketWidget)event.widget;
                    mouseDownFlag = false;
                    boolean found = false;
                    // Both tables are cleared first, so after the search only the pressed packet's
                    // row is selected.
                    serverTable.deselectAll();
                    clientTable.deselectAll();
                    TableItem [] tis = serverTable.getItems();
                    for (int i = 0; i < tis.length; ++i)
                    {
                       int packet_id = (Integer)tis[i].getData("packet_id");
                       if (packet_id == pt.packet.packet_id)
                       {
                          found = true;
                          serverTable.setSelection(tis[i]);
                          break;
                       }
                    }
                    if (! found)
                    {
                       tis = clientTable.getItems();
                       for (int i = 0; i < tis.length; ++i)
                       {
                          int packet_id = (Integer)tis[i].getData("packet_id");
                          if (packet_id == pt.packet.packet_id)
                          {
                             found = true;
                             clientTable.setSelection(tis[i]);
                             break;
                          }
                       }
                    }
                    // Outlines the released packet in red, using the same inset rectangle as the
                    // table handlers, and makes it lastPw.
                    Rectangle r = pt.getBounds();
                    r.x = 0;
                    r.y = 0;
                    --r.width;
                    --r.height;
                    GC gc = new GC(pt);
                    gc.setLineWidth(3);
                    gc.setForeground(SWTResourceManager.getColor(245,0,0));
                    gc.drawRectangle(r);
                    gc.dispose();
                    pt.isSelected = true;
                    lastPw = pt;
                    // Only a release that followed at least one drag step marks the design
                    // modified and fires a change event.
                    if (mouseMoveFlag)
                    {
                       isModified = true;
                       change.fireChange(new ChangeEvent(1));
                    }
                    mouseMoveFlag = false;
                    // Clears the row selection inside the packet widget itself, which the press
                    // may have created.
                    pt.deselectAll();
                    break;

                case SWT.MouseMove:
                    if (mouseDownFlag)
                    {
                       pt = (PacketWidget)event.widget;
                       Point p = pt.getLocation();
                       Point s = pt.getSize();
                       Point cp = pt.getParent().getSize();
                       int b = pt.getBorderWidth() * 2;

                       // The offset from the grab point moves the widget. At location 100,60,
                       // grabbed at 10,5, with the pointer now at 25,12, the new location is
                       // 115,67. The grab point stays the same because the widget moves along with
                       // the pointer.
                       p.x += event.x - downPoint.x;
                       p.y += event.y - downPoint.y;
                       if (p.x < 0)
                          p.x = 0;

                       if (p.y < 0)
                          p.y = 0;

                       // Keeps the widget inside the canvas, with both borders included. On a
                       // 400x300 canvas, a 120x80 widget with border 1 (b = 2) is limited to x ≤
                       // 278 and y ≤ 218.
                       if (p.x + s.x + b > cp.x)
                          p.x = cp.x - s.x - b;

                       if (p.y + s.y + b > cp.y)
                          p.y = cp.y - s.y - b;

                       pt.setLocation(p);
                       mouseMoveFlag = true;
                    }
                    break;
             }
          }
       };

       // Registered for all three event types, so one listener instance handles a whole press,
       // drag and release on this widget.
       pw.addListener(SWT.MouseDown, mListener);
       pw.addListener(SWT.MouseUp, mListener);
       pw.addListener(SWT.MouseMove, mListener);
    }

    // points the protocol header types that name the renamed packet at its new name
    private void renameLinks(String oldName, String pName)
    {
       // Compares whole names exactly, and updates the inbound and outbound name of an entry
       // separately, so an entry can name the packet on either side or both.
       for (TypeFieldData tfd : types.values())
       {
          if (oldName.equals(tfd.inPacketName))
             tfd.inPacketName = pName;
          if (oldName.equals(tfd.outPacketName))
             tfd.outPacketName = pName;
       }
    }

    // creates the editor menu for the packets
    private void setMenus(PacketWidget pw)
    {
       // Gives each packet widget its own menu. Every item stores the widget under "ptw", and its
       // listener reads it back from the event widget.
       Menu menu = new Menu(pw);
       pw.setMenu(menu);

       MenuItem editTableMenuItem = new MenuItem(menu, SWT.NONE);
       editTableMenuItem.setData("ptw", pw);
       editTableMenuItem.addSelectionListener(new SelectionAdapter()
       {
           public void widgetSelected(SelectionEvent e)
           {
               MenuItem mi = (MenuItem)e.widget;
               PacketWidget pw = (PacketWidget)mi.getData("ptw");
               // Unlike the table menu's edit, this dialog is opened with APPLICATION_MODAL. Its
               // OK result triggers the same modified flag, change event and MODIFIED rebuild.
               EditPacketData ept = new EditPacketData(Display.getCurrent(), SWT.APPLICATION_MODAL|SWT.SHELL_TRIM);
               ept.setTable(pw.packet);
               ept.initScreen();
               ept.open(Display.getCurrent());
               if (ept.getOkFlag())
               {
                   isModified = true;
                   change.fireChange(new ChangeEvent(1));
                   modifies.fireModify(new ModifyEvent(Modifies.MODIFIED, pw.packet.packet_id));
               }
           }
       });
       editTableMenuItem.setText("Edit Packet Data");
       
       MenuItem packetCodeMenuItem = new MenuItem(menu,SWT.NONE);
       packetCodeMenuItem.setData("ptw",pw);
       packetCodeMenuItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent evt)
          {
             MenuItem mi = (MenuItem)evt.widget;
             PacketWidget pw = (PacketWidget)mi.getData("ptw");
             EditPacketCode epc = new EditPacketCode(Display.getCurrent(), SWT.SHELL_TRIM);
             // The code file name is the packet name with spaces turned into underscores. For
             // example, "Login Reply" becomes "Login_Reply.jvp", placed under valraria/server or
             // valraria/client next to the project path. prjPath must have been set through
             // setPath first.
             String name = pw.packet.packetName.replaceAll(" ","_");
             File jvpPath = null;
             if (pw.packet.isServer)
                jvpPath = new File(prjPath.getParent() + File.separator + "valraria/server" + File.separator + name + ".jvp");
             else
                jvpPath = new File(prjPath.getParent() + File.separator + "valraria/client" + File.separator + name + ".jvp");

             // An OK from the code dialog also marks the design modified and fires MODIFIED for
             // the packet.
             epc.initScreen(jvpPath,name);
             epc.open(Display.getCurrent());
             if (epc.getOkFlag())
             {
                isModified = true;
                change.fireChange(new ChangeEvent(1));
                modifies.fireModify(new ModifyEvent(Modifies.MODIFIED, pw.packet.packet_id));
             }
          }
       });
       packetCodeMenuItem.setText("Edit Packet Code");
       
       MenuItem renameMenuItem = new MenuItem(menu,SWT.NONE);
       renameMenuItem.setData("ptw",pw);
       renameMenuItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent evt)
          {
             MenuItem mi = (MenuItem)evt.widget;
             PacketWidget pw = (PacketWidget)mi.getData("ptw");
             RenamePacket rp = new RenamePacket(getDisplay(),SWT.APPLICATION_MODAL|SWT.SHELL_TRIM);
             rp.setPacketName(pw.packet.packetName);
             // The old name is captured before the new name is stored, because both the INI patch
             // and renameLinks match on it.
             String oldName = pw.packet.packetName;
             String pName = rp.open(getDisplay());
             if (pName == null)
                 return;
             
             pw.packet.packetName = pName;
             // Rewrites in the loaded INI document every ProtocolHeader value equal to the old
             // name. The types map is updated separately by renameLinks below.
             Object[] keys = iniPte.getSectionKeys("ProtocolHeader");
             for (int i = 0; i < keys.length; ++i)
             {
                String s = iniPte.getSectionValueAsString("ProtocolHeader",(String)keys[i]);
                if (s.equals(oldName))
                   iniPte.addValuePair("ProtocolHeader",(String)keys[i],pName);
             }
             renameLinks(oldName, pName);
             // The header row of the widget is updated here. The table row's text is updated by
             // the RENAMED branch of the Modifies listener.
             TableItem ti = pw.getItem(0);
             ti.setText(1,pw.packet.packetName);
             isModified = true;
             change.fireChange(new ChangeEvent(1));
             modifies.fireModify(new ModifyEvent(Modifies.RENAMED, pw.packet.packet_id));
          }
       });
       renameMenuItem.setText("Rename Packet");

       new MenuItem(menu,SWT.SEPARATOR);
           
       MenuItem deleteMenuItem = new MenuItem(menu,SWT.NONE);
       deleteMenuItem.setData("ptw",pw);
       // After a Yes answer, marks the design modified and fires DELETED; lastPw is cleared
       // afterwards if it pointed at the deleted widget.
       deleteMenuItem.addSelectionListener(new SelectionAdapter()
       {
          public void widgetSelected(SelectionEvent e)
          {
             MenuItem mi = (MenuItem)e.widget;
             PacketWidget pw = (PacketWidget)mi.getData("ptw");
             MessageBox mb = new MessageBox(getShell(),SWT.YES|SWT.NO|SWT.ICON_QUESTION);
             mb.setText("Delete Packet");
             mb.setMessage("Delete packet "+ pw.packet.packetName + " ?");
             if (mb.open() != SWT.YES)
                return;

             isModified = true;
             change.fireChange(new ChangeEvent(1));
             // The actual removal happens in the modify listener's DELETED branch, which disposes
             // the widget and its table row and drops the id from packets.
             modifies.fireModify(new ModifyEvent(Modifies.DELETED, pw.packet.packet_id));
             if (lastPw == pw)
                lastPw = null;
          }
       });
       deleteMenuItem.setText("Delete Packet");

    }

	@Override
	protected void checkSubclass() {
		// allows this widget to be subclassed
	}
}
