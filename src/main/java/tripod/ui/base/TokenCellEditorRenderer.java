/*
 * Shows an entity's values for one field in a table cell, as a set of rounded labels when
 * rendering and as a scrollable list when editing. Both paths read the values through getValues,
 * which for the cross-reference field expands each stored key into its external ids. The renderer
 * reuses one flow-layout panel, packing labels into rows that fit the cell and ending with "..."
 * when some values do not fit. Each call stores the table, row and column in shared fields, and
 * showEntity reads them, so it must run after they are set. Editing changes nothing: the editor
 * value is the entity itself.
 */
package tripod.ui.base;

import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.border.DropShadowBorder;

import tripod.core.Entity;
import tripod.ui.util.ColorUtil;

public class TokenCellEditorRenderer
	extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener
{
	/**
	 * Entity last loaded into the editor, or null when the edited value was not an entity.
	 */
	private Entity entity;
	private JTable table;
	private int row;
	private int column;
	/**
	 * Bordered panel holding the scrollable list; returned for every edit.
	 */
	private JComponent editorComponent;
	/**
	 * Flow-layout panel refilled on every render call.
	 */
	private JComponent renderComponent;
	/**
	 * Shared "..." label, created on first use with the table's font.
	 */
	private RoundLabel ellipsis = null;
	private String field;
	
	private JList list;
	private SimpleScrollPane ssp;
	
	public TokenCellEditorRenderer () { this (null); }
	public TokenCellEditorRenderer (String field) { this (field, ColorUtil.Default); }

	public TokenCellEditorRenderer (String field, Color fg)
	{
		this.field = field;

		JPanel renderPanel = new JPanel (new FlowLayout(FlowLayout.LEFT, 2, 1));
		renderPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		renderPanel.setOpaque(false);
		renderPanel.setFont(UIManager.getFont("Table.font").deriveFont(11f));
		renderComponent = renderPanel;

		JPanel p = new JPanel(new BorderLayout());
		list = new JList (new DefaultListModel())
			{
				public String getToolTipText (MouseEvent event) {
					// locationToIndex gives the nearest item, and -1 only when the list is empty,
					// so the tooltip shows that item's text.
					JList list = (JList)event.getSource();
				
					// show tooltip for token under cursor
					int i = list.locationToIndex(event.getPoint());
					if (i >= 0) {
						Object tok = TokenCellEditorRenderer.this.list
							.getModel().getElementAt(i);
						if (tok != null)
							return tok.toString();
					}
					return null;
				}
			};
		ssp = new SimpleScrollPane (list);
		ssp.setBackground(Color.white);
		ssp.setHorizontalScrollBarPolicy
			(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		p.add(ssp);
		// With no colour only the drop shadow is used; otherwise a line border in that colour sits
		// inside it.
		if (fg != null)
			p.setBorder(BorderFactory.createCompoundBorder
						(new DropShadowBorder(), BorderFactory.createLineBorder(fg)));
		else
			p.setBorder(new DropShadowBorder());
		editorComponent = p;
	}
	
	public Component getTableCellEditorComponent (JTable table, Object value, 
												  boolean selected, int row, int column)
	{
		if (selected) {
			editorComponent.setOpaque(true);
			editorComponent.setBackground(table.getSelectionBackground());
			editorComponent.setForeground(table.getSelectionForeground());
		}
		else {
			// Unselected cells alternate colours by row parity, and the list and scroll pane take
			// the same colour.
			Color c = row%2 == 0 ? ColorUtil.EvenRow : ColorUtil.OddRow;
			list.setBackground(c);
			ssp.setBackground(c);
			editorComponent.setOpaque(false);
			editorComponent.setForeground(table.getForeground());
			editorComponent.setBackground(table.getBackground());
		}
		this.table = table;
		this.row = row;
		this.column = column;

		entity = null;

		DefaultListModel model = (DefaultListModel)list.getModel();
		
		// The shared list model is emptied on each call, so a cell that does not hold an entity
		// edits an empty list.
		model.clear();
		
		if (value != null && field != null && value instanceof Entity) {
			entity = (Entity)value;
			for (Object o : getValues (entity, field)) {
				model.addElement(o);
			}

			// The first value is selected when there is any.
			if (model.size() > 0)
				list.setSelectedIndex(0);
		}
		
		return editorComponent;
	}
	
	public Component getTableCellRendererComponent (JTable table, Object value,
													boolean selected, boolean focus,
													int row, int column)
	{
		if (selected) {
			renderComponent.setOpaque(true);
			renderComponent.setBackground(table.getSelectionBackground());
			renderComponent.setForeground(table.getSelectionForeground());
		}
		else {
			renderComponent.setOpaque(false);
			renderComponent.setForeground(table.getForeground());
			renderComponent.setBackground(table.getBackground());
		}
		
		this.table = table;
		this.row = row;
		this.column = column;
		// Labels from the previous cell are discarded before this one is laid out.
		renderComponent.removeAll();
		
		if (value != null && field != null && value instanceof Entity)
			showEntity ((Entity)value);
		return renderComponent;
	}

	/**
	 * Rows are built in the shared panel and moved into lines one at a time; a label is clipped to
	 * the cell width less 15. Example with a 20-pixel cell and 16-pixel labels: when the first row
	 * fills, 0 + 16 fits so that row is saved and rh becomes 17; the next overflow gives 17 + 16 >
	 * 20 and stops the loop. The last row also fails 16 + 17 < 20 and is dropped, leaving one row
	 * whose final label is replaced by "...".
	 */
	protected void showEntity (Entity e)
	{
		// The usable width is the cell width less twice the column margin. The usable height is
		// the cell height.
		Rectangle r = table.getCellRect(row, column, true);
		int maxw = r.width
			- (2 * table.getColumnModel().getColumnMargin());
		int maxh = r.height;
		
		ArrayList<ArrayList<Component>> lines = new ArrayList<ArrayList<Component>>();
		Object[] values = getValues (e, field); 

		if (ellipsis == null) {
			ellipsis = new RoundLabel ("...");
			ellipsis.setFont(table.getFont());
		}
		int cnt = values.length;
		int rh = 0;
		for (int i = 0; i < values.length; ++i) {
			RoundLabel l = new RoundLabel (toString(values[i]));
			l.setFont(table.getFont());
			Dimension d = l.getPreferredSize();

			if ((d.width+15) > maxw) {
				d.width = maxw-15;
				l.setPreferredSize(d);
			}

			int lw = l.getPreferredSize().width;
			int cw = renderComponent.getPreferredSize().width;

			if (cw + lw < maxw) {
				// add component to the current row
				renderComponent.add(l);
			}
			else {
				// Stops adding values once another row would pass the cell height.
				if (rh + l.getPreferredSize().height > maxh)
					break;
				
				// create a new row
				ArrayList<Component> next =  new ArrayList<Component>();
				for (Component cn : renderComponent.getComponents())
					next.add(cn);
				lines.add (next);
				// Each saved line counts as the label height plus one pixel.
				rh = lines.size() * (l.getPreferredSize().height+1);
				renderComponent.removeAll();
				renderComponent.add(l);
			}
		}
		
		// add the last row
		if (renderComponent.getComponentCount() > 0) {
			ArrayList<Component> next = new ArrayList<Component>();
			int maxh2 = 0;
			for (Component c : renderComponent.getComponents()) {
				Dimension d = c.getPreferredSize();
				if (d.height > maxh2) {
					maxh2 = d.height;
				}
				next.add(c);
			}
			
			// The partly filled last row is kept only if it fits below the saved lines.
			if (maxh2 + rh < maxh)
				lines.add(next);
		}
		
		renderComponent.removeAll();
		for (ArrayList<Component> lc : lines) {
			for (Component l : lc) {
				renderComponent.add(l);
			}
		}

		
		cnt = renderComponent.getComponentCount();
		// Fewer labels than values means some were cut, and the last shown label gives up its
		// place to the ellipsis.
		if (cnt < values.length) {
			// not all tokens are showing, so add "..."
			if (cnt > 0) { // remove the last component
				renderComponent.remove(cnt-1);
			}
			renderComponent.add(ellipsis);
		}
	}
	
	/**
	 * Missing fields give an empty array; for the cross-reference field each stored value is taken
	 * as a string key and its external ids are listed in order.
	 */
	Object[] getValues (Entity e, String f)
	{
		Object[] values = e.get(f, new Object[0]);
		
		if (f.equals(Entity.XRef)) {
			List<Object> v = new ArrayList<Object>();
			for (Object o : values) {
				for (Object x : e.getExtIds((String)o)) {
					v.add(x);
				}
			}
			values = v.toArray(new Object[0]);
		}
			
		return values;
	}
	
	public String getField () { return field; }
	public void setField (String f) { field = f; }
	protected String toString (Object value) {
		return value != null ? value.toString() : null;
	}
	protected Object toValue (String text) { return text; }
	public Object getCellEditorValue () { return entity; }
	
	public boolean isCellEditable (EventObject event) { return true; }
	public boolean shouldSelectCell(EventObject anEvent) { return true; }
	public boolean startCellEditing(EventObject event) { return true; }
	
	public void actionPerformed (ActionEvent e) {
	}
}
