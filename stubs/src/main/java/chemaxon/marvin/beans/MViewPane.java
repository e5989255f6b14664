// Stand-in for ChemAxon's chemaxon.marvin.beans.MViewPane: a one-cell structure viewer. It draws
// its molecule through MolPrinter, turns it by dragging, offers Edit, Save As and Save Image
// menus, and its sketcher is a dialog that edits the structure as SMILES. Edits fire action
// events; a new structure fires the property change "doc0", a click "selectedIndex".
package chemaxon.marvin.beans;

import chemaxon.formats.MolImporter;
import chemaxon.marvin.MolPrinter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MViewPane extends JPanel {
    private final MolPrinter printer = new MolPrinter();
    private Molecule mol;
    private int editable, selected = -1;
    /** View rotation in radians, not yet applied to the coordinates. */
    private double angle;
    private int lastX;

    public MViewPane() {
        super(new BorderLayout());
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                lastX = e.getX();
                int old = selected;
                selected = mol == null ? -1 : 0;
                firePropertyChange("selectedIndex", old, selected);
            }

            @Override public void mouseDragged(MouseEvent e) {
                angle += (e.getX() - lastX) * 0.02;
                lastX = e.getX();
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    private void fireAction(String command) {
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
    }

    /** The viewer holds one cell; i is its index. */
    public void setM(int i, Molecule m) {
        Molecule old = mol;
        mol = m;
        angle = 0;
        firePropertyChange("doc" + i, old, m);
        repaint();
    }

    /** Parses a SMILES, molfile or SD text into cell i; null or unreadable text clears it. */
    public void setM(int i, String text) {
        Molecule m = null;
        try {
            m = text == null ? null : MolImporter.importMol(text);
            if (m != null && m.getDim() < 2) {
                m.clean(2, null);
            }
        } catch (IOException | RuntimeException e) {
            m = null;
        }
        setM(i, m);
    }

    public Molecule getM(int i) { return mol; }
    public int getCellCount() { return mol == null ? 0 : 1; }
    /** 0 shows only; any other value allows the sketcher and Paste. */
    public void setEditable(int editable) { this.editable = editable; }
    /** The viewer is never detached into a window of its own, so there is nothing to set. */
    public void setDetachable(boolean detachable) { }
    public void setAtomsize(double size) { printer.setAtomsize(size); }

    /** Carbon labels: "all" on every carbon, "terminal" on terminal ones, else ("hetero") none. */
    public void setImplicitH(String mode) {
        printer.setDispopts("all".equals(mode) ? 2 : "terminal".equals(mode) ? 1 : 0, 3);
    }

    public void setAtomMappingVisible(boolean visible) {
        printer.setDispopts(visible ? 0x1000 : 0, 0x1000);
    }

    public void setMolbg(Color c) {
        printer.setBackgroundColor(c);
        repaint();
    }

    /** Lays c over the whole viewer, so it takes the mouse events. */
    public void setGlassPane(Component c) {
        removeAll();
        add(c, BorderLayout.CENTER);
        revalidate();
    }

    /** Writes the dragged rotation into the coordinates. */
    public void applyRotationMatrices() {
        if (mol == null || angle == 0) {
            return;
        }
        double cx = 0, cy = 0, cos = Math.cos(angle), sin = Math.sin(angle);
        MolAtom[] atoms = mol.getAtomArray();
        for (MolAtom a : atoms) {
            cx += a.getX() / atoms.length;
            cy += a.getY() / atoms.length;
        }
        for (MolAtom a : atoms) {
            double x = a.getX() - cx, y = a.getY() - cy;
            a.setXYZ(cx + x * cos - y * sin, cy + x * sin + y * cos, a.getZ());
        }
        angle = 0;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (mol != null) {
            Rectangle r = new Rectangle(getWidth(), getHeight());
            Graphics2D g2 = (Graphics2D) g.create();
            g2.rotate(angle, r.width / 2.0, r.height / 2.0);
            printer.setMol(mol);
            printer.setScale(printer.maxScale(r) * 0.9);
            printer.paint(g2, r);
            g2.dispose();
        }
    }

    /** Copy and Paste (as SMILES), Edit Structure… (the sketcher) and Preferences… (background). */
    public void makeEditMenu(JMenu menu) {
        menu.add(item("Copy", e -> Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection(mol == null ? "" : mol.toFormat("smiles")), null)));
        menu.add(item("Paste", e -> {
            try {
                if (editable != 0) {
                    setM(0, (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(DataFlavor.stringFlavor));
                    fireAction("paste");
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        }));
        menu.addSeparator();
        menu.add(item("Edit Structure…", e -> openSketcher(0)));
        menu.addSeparator();
        menu.add(item("Preferences…", e -> {
            Color c = JColorChooser.showDialog(this, "Background", getBackground());
            if (c != null) {
                setMolbg(c);
            }
        }));
    }

    /** Save As…: a molfile, or SMILES or SD by the file's extension. */
    public void makeSaveAsMenu(JComponent menu) {
        menu.add(item("Save As…", e -> save(f -> {
            String n = f.getName().toLowerCase();
            Files.writeString(f.toPath(), mol.toFormat(n.endsWith(".smi") || n.endsWith(".smiles")
                ? "smiles" : n.endsWith(".sdf") || n.endsWith(".sd") ? "sdf" : "mol"));
        })));
    }

    /** Save Image…: the structure as a PNG of the viewer's size. */
    public void addSaveImageMenu(JComponent menu) {
        menu.add(item("Save Image…", e -> save(f -> {
            BufferedImage img = new BufferedImage(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                                                  BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            printer.setMol(mol);
            printer.paint(g, new Rectangle(img.getWidth(), img.getHeight()));
            g.dispose();
            ImageIO.write(img, "png", f);
        })));
    }

    private interface Saver {
        void save(File f) throws IOException;
    }

    private void save(Saver s) {
        JFileChooser fc = new JFileChooser(".");
        if (mol != null && fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                s.save(fc.getSelectedFile());
            } catch (IOException | RuntimeException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        }
    }

    private static JMenuItem item(String text, ActionListener l) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(l);
        return item;
    }

    /** The sketcher: a dialog that edits cell i as SMILES. */
    public void openSketcher(int i) {
        if (editable == 0) {
            return;
        }
        JTextField field = new JTextField(mol == null ? "" : mol.toFormat("smiles"), 40);
        if (JOptionPane.showConfirmDialog(this, field, "Edit Structure (SMILES)",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                Molecule m = MolImporter.importMol(field.getText());
                m.clean(2, null);
                setM(i, m);
                fireAction("sketch");
            } catch (IOException | RuntimeException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        }
    }
}
