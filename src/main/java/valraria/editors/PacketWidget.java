package valraria.editors;

import com.swtdesigner.SWTResourceManager;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This is a subclass of Table that adds a paint listener to draw
 * our "packets" with a border. All the layout is done by hand.
 */
public class PacketWidget extends Table {
	/**
	 * Holds the placeholder name "none" until replaced; the name is used as the column header and
	 * the first row.
	 */
	public PacketData packet = new PacketData("none");
	private int xpos = 0;
	private int ypos = 0;
	public int width = 0;
	public int height = 0;
	public boolean isSelected = false;
	private List<FieldData> cols;

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void open() {
		open(null);
	}
	
	/**
	 * With rec the widget takes its position and size as given; without it, it uses setPostion()
	 * and sizes itself to the field rows.
	 */
	public void open(Rectangle rec) {
		// Draw the fields, be it on the original draw or a redraw
		Color widget_bg = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		// A redraw starts from an empty table, so rows and columns are not added twice.
		removeAll();
		for (TableColumn c : getColumns())
			c.dispose();
		// A 5 px spacer column, then a 110 px text column that holds every row.
		TableColumn tc = new TableColumn(this, SWT.LEFT);
		tc.setWidth(5);
		tc = new TableColumn(this, SWT.LEFT);
		tc.setWidth(110);
		tc.setText(packet.packetName);
		
		TableItem ti = new TableItem(this, SWT.NONE);
		ti.setText(1, packet.packetName);
		ti.setBackground(widget_bg);
				
		for (int i = 0; i < cols.size(); i++) {
			ti = new TableItem(this, SWT.NONE);
			ti.setText(1, cols.get(i).name);
		}		

		Rectangle r = null;
		
		// Only the last row's bounds are used, for its height.
		if (rec == null)
			r = ti.getBounds();
		else
			r = rec;				
		
		int g = this.getGridLineWidth() + r.height;
		// One row per field plus two; e.g. 3 fields, 18 px rows, 1 px grid: (5 * 19) + 5 = 100 px
		// tall.
		int sz = cols.size() + 2;

		// Use the given bounds if we have them, otherwise size to the fields
		if (rec == null) {
			// 130 px leaves room beyond the 115 px of the two columns.
			width = 130;
			height = (sz*g) + 5;
		}
		else {
			width  = r.width;
			height = r.height;
		}

		// Raise the packet widgets above the linked widgets
		moveAbove(null);

		setSize(width, height);
		
		if (rec == null)
			setLocation(xpos, ypos);
		else
			setLocation(r.x, r.y);
	}
	
	public PacketWidget(Composite parent, int style) {
		super(parent, style);
		cols = new LinkedList<FieldData>();
		
		// Draw the border using the current width and height, so a call to
		// setPacketSize(width,height) is enough to update it
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				gc.setLineWidth(3);

				if (isSelected)
					gc.setForeground(SWTResourceManager.getColor(255, 0, 0));
				else
					gc.setForeground(SWTResourceManager.getColor(200, 200, 200));

				// The -1 keeps the 3 px border inside the control's bounds.
				gc.drawRectangle(0, 0, width - 1, height - 1);
			}
		});
		setLinesVisible(true);
		setHeaderVisible(false);
	}

	public void setPacketSize(int w, int h) {
		// Erase the old border before resizing and redrawing the control
		GC gc = new GC(this);
		gc.setLineWidth(3);
		gc.setForeground(SWTResourceManager.getColor(255, 255, 255));
		gc.drawRectangle(0, 0, (width-1), (height-1));
		gc.dispose();		
		width = w;
		height = h;
		setSize(w, h);
		redraw();
	}
	
	/**
	 * Appends to the current fields rather than replacing them, and must come before open(), which
	 * builds rows from them.
	 */
	public void setFields(List<FieldData> fieldList) {
		for (int i = 0; i < fieldList.size(); i++) {
			cols.add(fieldList.get(i));
		}
	}
	
	/**
	 * Only name, type and default are set; byteOffset and length stay at -1.
	 */
	public void addField(String name, String type, String def) {
		// Create new field data
		FieldData field = new FieldData();
		field.name = name;
		field.type = type;
		field.defVal = def;
		cols.add(field);
	}

	public void setPostion(int x, int y) {
		xpos = x;
		ypos = y;
	}
	
}
