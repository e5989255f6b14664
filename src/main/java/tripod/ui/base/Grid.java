package tripod.ui.base;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.LayerUI;

/**
 * Shows a list of values as square cells of cellSize pixels, wrapped to the width of the grid.
 * Each cell is drawn by the cell renderer, with the annotator's text under it and its badge in
 * the top right corner. The values come from the list source (an internal list unless
 * setListSource is called), and the grid follows the list's events. Cell indexes are positions
 * in that list. The cell editor's component is put over the cell under the mouse.
 */
public class Grid extends JPanel
    implements Scrollable, ListEventListener, CellEditorListener {

    private static final Color SELECTION =
        UIManager.getColor("List.selectionBackground");

    private EventList source = new BasicEventList ();
    private ListSelectionModel selection = new DefaultListSelectionModel ();
    private GridCellRenderer renderer;
    private GridCellEditor editor;
    private GridCellAnnotator annotator;

    private int cellSize = 100;
    private int hgap = 5;
    private int vgap = 5;

    private CellRendererPane rendererPane = new CellRendererPane ();
    private RoundLabel badge = new RoundLabel ();
    /**
     * Holds the editor component. Its LayerUI sees the mouse events that go to the editor, so a
     * press on the edited cell still selects it.
     */
    private JLayer<Component> editorLayer;
    private int editingCell = -1;
    private long lastPress = -1;

    public Grid () {
        setLayout (null);
        setBackground (Color.white);
        add (rendererPane);
        source.addListEventListener(this);

        editorLayer = new JLayer<Component> (null, new LayerUI<Component> () {
                @Override
                protected void processMouseEvent
                    (MouseEvent e, JLayer<? extends Component> l) {
                    Point p = SwingUtilities.convertPoint
                        (e.getComponent(), e.getPoint(), Grid.this);
                    // An editor that passes a press on to its own parts (as MolCellEditor
                    // does) shows the layer the same press again; it selects once.
                    if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getWhen() != lastPress) {
                        lastPress = e.getWhen();
                        select (cellAt (p), e);
                    }
                    else if (e.getID() == MouseEvent.MOUSE_EXITED
                             && !l.getBounds().contains(p)) {
                        editCell (cellAt (p), e);
                    }
                }
            });
        editorLayer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK);

        MouseAdapter mouse = new MouseAdapter () {
                @Override
                public void mousePressed (MouseEvent e) {
                    select (cellAt (e.getPoint()), e);
                }
                @Override
                public void mouseMoved (MouseEvent e) {
                    editCell (cellAt (e.getPoint()), e);
                }
                @Override
                public void mouseExited (MouseEvent e) {
                    // Moving onto the editor component also exits the grid; only leaving
                    // the grid stops the editing.
                    if (!contains (e.getPoint()))
                        editCell (-1, e);
                }
            };
        addMouseListener (mouse);
        addMouseMotionListener (mouse);
    }

    public void setCellRenderer (GridCellRenderer renderer) {
        this.renderer = renderer;
        repaint ();
    }

    public void setCellEditor (GridCellEditor editor) {
        stopEditing ();
        if (this.editor != null)
            this.editor.removeCellEditorListener(this);
        this.editor = editor;
        if (editor != null)
            editor.addCellEditorListener(this);
    }

    public void setCellAnnotator (GridCellAnnotator annotator) {
        this.annotator = annotator;
        refresh ();
    }

    public int getCellSize () { return cellSize; }
    public void setCellSize (int cellSize) {
        this.cellSize = cellSize;
        refresh ();
    }

    public void setHgap (int hgap) {
        this.hgap = hgap;
        refresh ();
    }

    public void setVgap (int vgap) {
        this.vgap = vgap;
        refresh ();
    }

    /**
     * The grid shows this list and follows its changes, e.g. a FilterList whose matcher changes.
     * The selection is cleared.
     */
    public void setListSource (EventList list) {
        stopEditing ();
        source.removeListEventListener(this);
        source = list;
        source.addListEventListener(this);
        selection.clearSelection();
        refresh ();
    }

    /**
     * Appends the value to the list source. A call off the event dispatch thread is queued to
     * it, so the list and the display are only changed there, in the order of the calls.
     */
    public void addValue (final Object value) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        addValue (value);
                    }
                });
        }
        else {
            source.add(value);
        }
    }

    public Object getValueAt (int cell) {
        return source.get(cell);
    }

    /**
     * Empties the list source. A selection is cleared first, so its listeners are told.
     */
    public void clear () {
        selection.clearSelection();
        source.clear();
    }

    public void refresh () {
        revalidate ();
        repaint ();
    }

    public void addListSelectionListener (ListSelectionListener l) {
        selection.addListSelectionListener(l);
    }

    /**
     * Indexes of the selected cells in ascending order; empty when none is selected.
     */
    public int[] getSelectedCells () {
        return selection.getSelectedIndices();
    }

    /**
     * Plain click selects one cell, ctrl-click (or meta-click) toggles one, shift-click selects
     * the range from the anchor. A plain click outside the cells clears the selection.
     */
    void select (int cell, MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e))
            return;

        boolean toggle = e.isControlDown() || e.isMetaDown();
        if (cell < 0) {
            if (!toggle && !e.isShiftDown())
                selection.clearSelection();
        }
        else if (e.isShiftDown() && selection.getAnchorSelectionIndex() >= 0) {
            selection.setSelectionInterval
                (selection.getAnchorSelectionIndex(), cell);
        }
        else if (toggle) {
            if (selection.isSelectedIndex(cell))
                selection.removeSelectionInterval(cell, cell);
            else
                selection.addSelectionInterval(cell, cell);
        }
        else {
            selection.setSelectionInterval(cell, cell);
        }
        repaint ();
    }

    /**
     * Moves the editor to the cell (-1 for none). The editor stays where it is while its
     * stopCellEditing returns false.
     */
    void editCell (int cell, MouseEvent e) {
        if (editor == null || cell == editingCell)
            return;
        if (editingCell >= 0 && !editor.stopCellEditing())
            return;
        if (cell >= 0 && editor.isCellEditable(e)) {
            editingCell = cell;
            editorLayer.setView(editor.getGridCellEditorComponent
                                (this, source.get(cell),
                                 selection.isSelectedIndex(cell), cell));
            editorLayer.setBounds(getCellBounds (cell));
            add (editorLayer, 0);
            editorLayer.validate();
            repaint (editorLayer.getBounds());
        }
    }

    void stopEditing () {
        if (editingCell >= 0)
            editor.cancelCellEditing();
    }

    void removeEditor () {
        if (editorLayer.getParent() == this) {
            remove (editorLayer);
            repaint (editorLayer.getBounds());
        }
        editorLayer.setView(null);
        editingCell = -1;
    }

    // CellEditorListener
    public void editingStopped (ChangeEvent e) {
        int cell = editingCell;
        removeEditor ();
        // As in JTable, the editor's value goes back into the list, here only when it is a
        // different object.
        if (cell >= 0 && cell < source.size()) {
            Object value = editor.getCellEditorValue();
            if (value != null && value != source.get(cell))
                source.set(cell, value);
        }
    }

    public void editingCanceled (ChangeEvent e) {
        removeEditor ();
    }

    // ListEventListener
    public void listChanged (ListEvent evt) {
        stopEditing ();
        // The selection follows the cells it was on, as in JList.
        while (evt.nextBlock()) {
            int start = evt.getBlockStartIndex(), end = evt.getBlockEndIndex();
            switch (evt.getType()) {
            case ListEvent.INSERT:
                selection.insertIndexInterval(start, end-start+1, true);
                break;

            case ListEvent.DELETE:
                selection.removeIndexInterval(start, end);
                break;
            }
        }
        refresh ();
    }

    int getColumnCount () {
        return getColumnCount (getWidth ());
    }

    /**
     * Columns that fit the width; four before the grid has a width.
     */
    int getColumnCount (int width) {
        if (width <= 0)
            width = 4*(cellSize + hgap) + hgap;
        return Math.max(1, (width - hgap) / (cellSize + hgap));
    }

    int getAnnotationHeight () {
        return annotator != null ? getFontMetrics(getFont()).getHeight() : 0;
    }

    int getRowHeight () {
        return cellSize + getAnnotationHeight () + vgap;
    }

    /**
     * Bounds of the cell itself, without its annotation.
     */
    Rectangle getCellBounds (int cell) {
        int cols = getColumnCount ();
        return new Rectangle (hgap + (cell % cols)*(cellSize + hgap),
                              vgap + (cell / cols)*getRowHeight (),
                              cellSize, cellSize);
    }

    /**
     * The cell whose square or annotation holds the point, or -1.
     */
    int cellAt (Point p) {
        int col = (p.x - hgap) / (cellSize + hgap);
        int row = (p.y - vgap) / getRowHeight ();
        int cell = row * getColumnCount () + col;
        if (p.x < hgap || p.y < vgap || col >= getColumnCount ()
            || cell >= source.size())
            return -1;
        Rectangle r = getCellBounds (cell);
        r.height += getAnnotationHeight ();
        return r.contains(p) ? cell : -1;
    }

    @Override
    public void doLayout () {
        if (editingCell >= 0)
            editorLayer.setBounds(getCellBounds (editingCell));
    }

    @Override
    public Dimension getPreferredSize () {
        // In a viewport the cells wrap to its width, which is known before the grid is resized.
        int cols = getColumnCount (getParent() instanceof JViewport
                                   ? getParent().getWidth() : getWidth());
        int rows = (source.size() + cols - 1) / cols;
        return new Dimension (cols*(cellSize + hgap) + hgap,
                              rows*getRowHeight () + vgap);
    }

    @Override
    protected void paintComponent (Graphics g) {
        super.paintComponent(g);

        Rectangle clip = g.getClipBounds();
        if (clip == null)
            clip = new Rectangle (getSize ());
        int cols = getColumnCount (), rh = getRowHeight ();
        int annoh = getAnnotationHeight ();
        FontMetrics fm = g.getFontMetrics(getFont());

        // Only the rows that meet the clip are drawn.
        int first = Math.max(0, (clip.y - vgap) / rh) * cols;
        int last = Math.min(source.size(), ((clip.y + clip.height) / rh + 1) * cols);
        for (int i = first; i < last; ++i) {
            Object value = source.get(i);
            boolean selected = selection.isSelectedIndex(i);
            Rectangle r = getCellBounds (i);

            if (renderer != null) {
                Component c = renderer.getGridCellRendererComponent
                    (this, value, selected, i);
                rendererPane.paintComponent
                    (g, c, this, r.x, r.y, r.width, r.height, true);
            }

            if (selected) {
                g.setColor(SELECTION);
                g.drawRect(r.x-1, r.y-1, r.width+1, r.height+1);
                g.drawRect(r.x-2, r.y-2, r.width+3, r.height+3);
            }

            if (annotator != null) {
                String text = annotator.getGridCellAnnotation(this, value, i);
                if (text != null) {
                    // Centered under the cell, cut at the cell width.
                    Graphics ag = g.create(r.x, r.y + r.height, r.width, annoh);
                    ag.setColor(getForeground ());
                    ag.setFont(getFont ());
                    ag.drawString(text, Math.max
                                  (0, (r.width - fm.stringWidth(text))/2),
                                  fm.getAscent());
                    ag.dispose();
                }

                String b = annotator.getGridCellBadgeAnnotation(this, value, i);
                if (b != null) {
                    badge.setText(b);
                    Dimension d = badge.getPreferredSize();
                    rendererPane.paintComponent
                        (g, badge, this, r.x + r.width - d.width, r.y,
                         d.width, d.height, true);
                }
            }
        }
    }

    // Scrollable
    /**
     * Room for four columns of three rows of cells, whatever the grid holds yet.
     */
    public Dimension getPreferredScrollableViewportSize () {
        return new Dimension (4*(cellSize + hgap) + hgap, 3*getRowHeight () + vgap);
    }

    public int getScrollableUnitIncrement (Rectangle visible,
                                           int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL
            ? getRowHeight () : cellSize + hgap;
    }

    public int getScrollableBlockIncrement (Rectangle visible,
                                            int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL
            ? visible.height : visible.width;
    }

    /**
     * The cells wrap to the viewport's width.
     */
    public boolean getScrollableTracksViewportWidth () {
        return true;
    }

    /**
     * Fills a viewport that is taller than the cells.
     */
    public boolean getScrollableTracksViewportHeight () {
        return getParent() instanceof JViewport
            && getParent().getHeight() > getPreferredSize().height;
    }
}
