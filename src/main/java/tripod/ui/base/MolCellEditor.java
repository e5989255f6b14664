/*
 * Wraps a Marvin view pane as an in-place structure editor for both grid cells and JTable cells.
 * setValue loads the cell's value into view cell 0 and snapshots its atom coordinates. For
 * Compound and Fragment values, setValue parses the molecule once and caches it on the entity. A
 * transparent glass pane over the view receives every mouse event, shows the edit/save popup,
 * opens the sketcher on double-click and forwards each event to the view in view coordinates.
 * getCellEditorValue treats the molecule as changed if an action event arrived or the coordinates
 * differ from the snapshot, then stores the result back on the entity.
 */
package tripod.ui.base;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.DPoint3;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.border.DropShadowBorder;

import tripod.core.Compound;
import tripod.core.Entity;
import tripod.core.Fragment;
import tripod.ui.util.ColorUtil;

/**
 * simple molecule cell editor based on ChemAxon MolView
 */
public class MolCellEditor extends AbstractCellEditor
    implements GridCellEditor, TableCellEditor,
               MouseListener, MouseMotionListener, ActionListener,
               PropertyChangeListener {

    /**
     * Component returned to the grid or table; it holds the view and carries the border chosen in
     * init.
     */
    private JPanel cpane;
    /**
     * Glass pane laid over the view, so this class sees each mouse event before the view does.
     */
    private JPanel gpane;    
    private JPopupMenu popup;

    private MViewPane mview;    
    /**
     * Set by actionPerformed or by the coordinate comparison in getCellEditorValue; reset by each
     * setValue.
     */
    private boolean modified = false;
    /**
     * Coordinates of the molecule as loaded by setValue; getCellEditorValue compares them with the
     * current coordinates to detect edits made by dragging or rotating.
     */
    private DPoint3[] points = new DPoint3[0];
    private Object value;
    private Color border = null; // null indicates default border
    
    public MolCellEditor () {
        this (null, new MViewPane ());
    }

    public MolCellEditor (Color border) {
        this (border, new MViewPane ());
    }

    /**
     * The fields are assigned before init runs because init reads border and configures mview.
     */
    public MolCellEditor (Color border, MViewPane mview) {
        this.mview = mview;
        this.border = border;
        init ();
    }

    public MViewPane getMView () { return mview; }
    
    /**
     * Must run once per instance: it registers this object as listener on the view and on the
     * glass pane, and builds the popup that the mouse handlers show.
     */
    protected void init () {
        mview.addActionListener(this);
        mview.setDetachable(false);
        mview.setEditable(1);
        mview.addPropertyChangeListener(this);
        mview.setAtomsize(0.55);
        mview.setImplicitH("hetero");
        mview.setAtomMappingVisible(false);

        popup = new JPopupMenu ();
        JMenu menu = new JMenu ("Edit");
        mview.makeEditMenu(menu);
        Component sep = null;
        // Drops the Paste and Preferences items from the generated Edit menu and keeps the last
        // separator seen, since each later JSeparator overwrites sep.
        for (int i = 0; i < menu.getMenuComponentCount(); ++i) {
            Component c = menu.getMenuComponent(i);
            if (c instanceof JMenuItem) {
                JMenuItem item = (JMenuItem)c;
                if (item.getText().equals("Paste")
                    || item.getText().startsWith("Preferences")) {
                    menu.remove(item);
                    --i; // the next component has moved to index i
                }
            }
            else if (c instanceof JSeparator) {
                sep = c;
            }
        }
        menu.remove(sep);
        popup.add(menu);
        popup.addSeparator();
        mview.makeSaveAsMenu(popup);
        mview.addSaveImageMenu(popup);
        
        gpane = new JPanel ();
        gpane.addMouseListener(this);
        gpane.addMouseMotionListener(this);
        gpane.setOpaque(false);
        mview.setGlassPane(gpane);

        cpane = new JPanel (new BorderLayout ());
        cpane.setOpaque(false);        
        cpane.add(mview);
        // A non-null colour adds a line border inside the drop shadow; otherwise only the shadow
        // is drawn.
        if (border != null) {
            cpane.setBorder(BorderFactory.createCompoundBorder
                            (new DropShadowBorder (), 
                                    BorderFactory.createLineBorder(border)));
        }
        else {
            cpane.setBorder(new DropShadowBorder ());
        }
    }

    /**
     * Picks a loader by runtime type. For example, a Compound with no cached ExtObj and no Display
     * string is loaded from its Standardized string, and the parsed molecule is stored under
     * ExtObj so the next call uses the else branch below.
     */
    public void setValue (Object value) {
        if (value != null) {
            Class clazz = value.getClass();
            // Molecule values are shown directly, without parsing.
            if (Molecule.class.isAssignableFrom(clazz)) {
                mview.setM(0, (Molecule)value);
            }
            else if (Compound.class.isAssignableFrom(clazz)
                     || Fragment.class.isAssignableFrom(clazz)) {
                Entity entity = (Entity)value;

                // try to get the cached molecule
                Object obj = entity.get(Entity.ExtObj);

                // fail?
                if (obj == null) {
                    // now try the display structure, then the standardized one
                    if (Compound.class.isAssignableFrom(clazz)) {
                        String mol = (String)entity.get(Compound.Display);
                        if (mol == null) {
                            mol = (String)entity.get(Compound.Standardized);
                        }
                        mview.setM(0, mol);
                        entity.set(Entity.ExtObj, mview.getM(0));
                    }
                    else {
                        // Fragments are read from the string stored under the "FragmentStructure"
                        // key.
                        String mol = (String)entity.get("FragmentStructure");
                        mview.setM(0, mol);
                        entity.set(Entity.ExtObj, mview.getM(0));
                    }
                }
                else {
                    mview.setM(0, (Molecule)obj);
                }
            }
            else {
                // Any other type is passed to the view as its string form for parsing.
                mview.setM(0, value.toString());
            }
            
            // The snapshot is only replaced when the view holds a molecule; otherwise the previous
            // array stays.
            Molecule m = mview.getM(0);
            if (m != null) {
                points = m.getPoints().clone();
            }
        }
        else {
            mview.setM(0, (Molecule)null);
            points = null;
        }
        // Each new value starts unmodified, whatever happened to the previous one.
        modified = false;
        this.value = value;
    }

    /**
     * implementation of PropertyChangeListener
     */
    public void propertyChange (PropertyChangeEvent evt) {
        String ptype = evt.getPropertyName();
        if (ptype.equals("selectedIndex")) {
            
        }
        else if (ptype.equals("doc0")) {
            
        }
    }

    // MouseListener
    public void mouseClicked (MouseEvent e) {
        // The event is forwarded first, so the view handles the click before the popup or sketcher
        // opens.
        dispatchEvent (e);
        // The popup trigger is tested in both mouseClicked and mousePressed, so it is honoured
        // whichever of these events carries it.
        if (e.isPopupTrigger()) {
            popup.show((Component)e.getSource(), e.getX(), e.getY());
        }
        // A double click opens the sketcher on view cell 0.
        if (e.getClickCount() == 2) {
            System.err.println("edit me!");
            mview.openSketcher(0);
        }
    }
    
    public void mouseEntered (MouseEvent e) {
        dispatchEvent (e);
    }
    
    public void mouseExited (MouseEvent e) {
        dispatchEvent (e);
    }
    
    public void mousePressed (MouseEvent e) {
        dispatchEvent (e);
        
        if (e.isPopupTrigger()) {
            popup.show((Component)e.getSource(), e.getX(), e.getY());
        }
    }
    
    public void mouseReleased (MouseEvent e) {
        dispatchEvent (e);
    }

    // MouseMotionListener
    public void mouseDragged (MouseEvent e) {
        dispatchEvent (e);
    }
    
    public void mouseMoved (MouseEvent e) {
        dispatchEvent (e);
    }

    /**
     * Converts the point from glass-pane to view coordinates and re-posts a copy of the event with
     * the view as its source. The copy always has popupTrigger false, so the popup is handled only
     * here.
     */
    void dispatchEvent (MouseEvent e) {
        Point p = SwingUtilities.convertPoint(gpane, 
                                              e.getPoint(), mview);
        mview.dispatchEvent
            (new MouseEvent (mview, e.getID(), e.getWhen(), 
                             e.getModifiers(), p.x, p.y, 
                             e.getClickCount(), false));
    }
    
    // ActionListener
    public void actionPerformed (ActionEvent e) {
        System.err.println("action="+e.getActionCommand()+" "+e.getSource());
        // Any action fired by the view, such as an edit-menu command, counts as a modification.
        modified = true;
    }

    /**
     * Returning false while the popup is showing keeps the editor active, so a menu command still
     * acts on the current cell.
     */
    @Override public boolean stopCellEditing () {
        if (popup.isVisible()) {
            return false;
        }
        
        return super.stopCellEditing();
    }

    public Object getCellEditorValue () {
        // No value loaded, or a view with no cells, yields null rather than a molecule.
        if (value == null || mview.getCellCount() == 0) {
            return null;
        }

        try {
            // Folds the view's rotation into the molecule so the coordinate comparison below sees
            // it; any exception is swallowed and the comparison uses the coordinates as they are.
            mview.applyRotationMatrices();
        }
        catch (Exception ex) {
            // ignore
        }
        
        Molecule m = mview.getM(0);

        // try to determine if the molecule has been modified!
        if (!modified && m!=null) {
            DPoint3[] pts = m.getPoints();
            if (pts.length != points.length) {
                modified = true;
            }
            else {
                for (int i = 0; i < pts.length && !modified; ++i) {
                    if (!pts[i].equals(points[i])) {
                        modified = true;
                    }
                }
            }
        }
        
        // Entities get the result as a one-element Molecule array: a clone when modified,
        // otherwise the view's own molecule.
        if (value instanceof Compound || value instanceof Fragment) {
            ((Entity)value).set(Entity.ExtObj, new Molecule[]{(modified
                                                          ? m.cloneMolecule()
                                                          : m)});
        }

        return value;
    }

    /**
     * implementation of GridCellEditor
     */
    public Component getGridCellEditorComponent 
        (Grid grid, Object value, boolean isSelected, int cell) {

        // Grid cells get no row colouring, just the new value and the shared panel.
        setValue (value);

        return cpane;
    }

    /**
     * implementation of TableCellEditor
     */
    public Component getTableCellEditorComponent 
        (JTable table, Object value, boolean isSelected, int row, int column) {

        // Alternates background by row parity, e.g. row 4 uses EvenRow and row 5 OddRow; both the
        // molecule background and the view are set before loading.
        Color bg = (row % 2 == 0 ? 
                    ColorUtil.EvenRow : ColorUtil.OddRow);
        mview.setMolbg(bg);
        mview.setBackground(bg);
        setValue (value);
            
        return cpane;
    }
}
