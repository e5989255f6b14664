/*
 * Builds a Swing panel that reads a set of molecules from a file, a bundled dataset or a Web Start
 * file dialog, runs a multiple maximum common substructure search on them, and shows the inputs on
 * the left and the resulting cores on the right. The Load and Demo buttons start a LoadTask, a
 * background worker that reads the molecules into a MultiMCS, listens to its progress events and
 * publishes each processed molecule into the input grid. When the worker finishes, the maximal
 * cores go into the core grid. Selecting cores there filters and highlights the input molecules
 * through a matcher that reads per-molecule atom-index properties keyed by each core's query
 * SMILES. The static JNLP flag must be set before the panel is built, because it decides whether a
 * local file chooser is created.
 */
package tripod.tools;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.matchers.Matcher;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;

import gov.nih.ncgc.algo.graph.MultiMCS;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.ServiceManager;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingworker.SwingWorker;

import tripod.ui.base.Grid;
import tripod.ui.base.GridCellAnnotator;
import tripod.ui.base.MolCellEditor;
import tripod.ui.base.MolCellRenderer;

/**
 * Class for performing multiple maximum common substructure search
 */
public class MultiMCSTool extends JPanel 
    implements ActionListener, ListSelectionListener {
    private static final Logger logger =
        Logger.getLogger(MultiMCSTool.class.getName());
    /**
     * Built-in dataset names; each resolves to a datasets/<name>.smi resource next to this class,
     * and the demo reorders this shared array in place.
     */
    static final String[] DATASETS = {
        "5HT2C", "DHFR", "HIV-1", "HRH1", 
        "p38", "CRE", "CRE2"
    };

    /**
     * Set only by JnlpLaunch.main before launch, so initUI and loadTask see the Web Start mode
     * from the start.
     */
    private static boolean JNLP = false;

    private Grid mcsgrid;
    private Grid molgrid;
    private JTextField statusField;
    private JSlider slider;
    private JSpinner spinner;
    private JButton demoBtn, loadBtn;
    private JFileChooser chooser;

    /**
     * Backing list of the input grid, kept so the selection handler can swap its matcher and reset
     * atom highlights on every listed molecule.
     */
    private FilterList<Molecule> molList;
    /**
     * Property keys of the currently selected cores, each of the form "mcs-" plus the core's query
     * SMILES; rebuilt on every selection change.
     */
    private Set<String> coresSelected = new HashSet<String>();
    /**
     * Used only to scramble DATASETS for the demo.
     */
    Random rand = new Random ();
    

    public MultiMCSTool () {
        initUI ();
    }

    /**
     * The chooser exists only outside Web Start; the Web Start path of loadTask uses
     * FileOpenService instead.
     */
    protected void initUI () {
        if (!JNLP) {
            chooser = new JFileChooser (".");
        }

        mcsgrid = new Grid ();
        mcsgrid.setCellRenderer(new MolCellRenderer ());
        mcsgrid.setCellEditor(new MolCellEditor ());
        mcsgrid.setCellAnnotator(new GridCellAnnotator () {
                public String getGridCellAnnotation (Grid g, Object v, int r) {
                    return null;
                }
                // The badge is the number of set bits in the core's "span" BitSet property.
                public String getGridCellBadgeAnnotation (Grid g, Object v, int r) {
                    if (v != null) {
                        Molecule m = (Molecule)v;
                        BitSet span = (BitSet)m.getPropertyObject("span");
                        return String.valueOf(span.cardinality());
                    }
                    return null;
                }
                });
        // Selecting cores calls valueChanged, which filters the input grid.
        mcsgrid.addListSelectionListener(this);

        molgrid = new Grid ();
        molgrid.setCellRenderer(new MolCellRenderer ());
        molgrid.setCellEditor(new MolCellEditor ());
        molgrid.setCellAnnotator(new GridCellAnnotator () {
                public String getGridCellAnnotation (Grid g, Object v, int r) {
                    if (v != null) {
                        Molecule m = (Molecule)v;
                        return m.getName();
                    }
                    return null;
                }
                public String getGridCellBadgeAnnotation (Grid g, Object v, int r) {
                    return null;
                }
                });
        // The grid's source is a FilterList wrapped around an empty BasicEventList, so setting a
        // matcher on molList changes which molecules the grid lists.
        molgrid.setListSource(molList = new FilterList<Molecule>
                              (new BasicEventList<Molecule>()));

        // Coverage in percent, from 1 to 100 in steps of 10, starting at 10; LoadTask divides it
        // by 100, so 10 becomes a coverage of 0.1.
        spinner = new JSpinner (new SpinnerNumberModel (10, 1, 100, 10));
        spinner.addChangeListener(new ChangeListener () {
                public void stateChanged (ChangeEvent e) {
                    Number n = (Number)spinner.getValue();
                }
            });
        spinner.setToolTipText("Percent minimum coverage of MCS fragments");

        loadBtn = new JButton ("Load");
        loadBtn.setToolTipText("Load molecules and perform multi MCS search");
        loadBtn.addActionListener(this);

        demoBtn = new JButton ("Demo");
        demoBtn.setToolTipText("Show search results of random built-in datasets");
        demoBtn.addActionListener(this);

        JSplitPane pane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT);
        pane.setDividerSize(7);
        pane.setResizeWeight(0.8);
        {
            JPanel leftPane = new JPanel (new BorderLayout (0, 5));
            leftPane.add(new JScrollPane (molgrid));
            leftPane.setBorder
                (BorderFactory.createCompoundBorder
                 (BorderFactory.createTitledBorder("Input molecules"), 
                  BorderFactory.createEmptyBorder(1, 1, 1, 1)));
            pane.setLeftComponent (leftPane);

            // Vertical size slider from 50 to 300, starting at the input grid's current cell size;
            // each change resizes the cells of both grids to the same value.
            slider = new JSlider (JSlider.VERTICAL, 50, 300, 
                                  molgrid.getCellSize());
            slider.setToolTipText("Adjust grid size");
            slider.addChangeListener(new ChangeListener () {
                    public void stateChanged (ChangeEvent e) {
                        int dim = slider.getValue();
                        mcsgrid.setCellSize(dim);
                        molgrid.setCellSize(dim);
                    }
                });
            
            JPanel rightPane = new JPanel (new BorderLayout ());
            rightPane.setBorder(BorderFactory.createCompoundBorder
                                (BorderFactory.createTitledBorder("MCS results"),
                                 BorderFactory.createEmptyBorder(1, 1, 1, 1)));
            rightPane.add(new JScrollPane (mcsgrid));
            pane.setRightComponent(rightPane);
        }

        setLayout (new BorderLayout (5, 5));
        setBorder (BorderFactory.createEmptyBorder(1, 1, 1, 1));
        add (pane);
        {
            statusField = new JTextField ();
            statusField.setEditable(false);
            Box box = Box.createHorizontalBox();
            box.add(spinner);
            box.add(Box.createHorizontalStrut(5));
            box.add(statusField);
            box.add(Box.createHorizontalGlue());
            box.add(Box.createHorizontalStrut(5));
            {
                JPanel panel = new JPanel (new GridLayout (1,2,2,0));
                panel.add(demoBtn);
                panel.add(loadBtn);
                box.add(panel);
            }
            add (box, BorderLayout.SOUTH);
        }
        {
            JPanel panel = new JPanel (new BorderLayout ());
            panel.setBorder(BorderFactory.createCompoundBorder
                            (BorderFactory.createTitledBorder(""),
                             BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            panel.add(slider);
            add (panel, BorderLayout.WEST);
        }
    }


    /**
     * When MCS list selection change, update molgrid to 
     * show corresponding matches
     */
    public void valueChanged (ListSelectionEvent e) {
        // Previous highlights and selected keys are reset first, so highlights from cores that are
        // no longer selected don't linger.
        int[] sels = mcsgrid.getSelectedCells();
        clearSelection ();

        if (sels.length == 0) {
            // With nothing selected, no matcher is set and no core restricts the listed molecules.
            molList.setMatcher(null);
        }
        else {
            for (int i = 0; i < sels.length; ++i) {
                Molecule mcs = (Molecule)mcsgrid.getValueAt(sels[i]);
                // Each selected core contributes a key such as "mcs-" plus its query SMILES, and
                // the matcher looks that key up on every input molecule.
                coresSelected.add("mcs-"+mcs.toFormat("smiles:q"));
            }
            
            // The matcher accepts a molecule if any selected key maps to an int[] of atom indices
            // on it, and as a side effect marks those atoms with set sequence 1; negative indices
            // are skipped. It returns at the first key found, so only that core's atoms are
            // highlighted.
            molList.setMatcher(new Matcher<Molecule>() {
                    public boolean matches (Molecule mol) {
                        for (Iterator<String> it = coresSelected.iterator();
                             it.hasNext(); ) {
                            String sel = it.next();
                            int[] atoms = (int[])mol.getPropertyObject(sel);
                            if (atoms != null) {
                                for (int i = 0; i < atoms.length; ++i)
                                    if (atoms[i] >= 0) {
                                        MolAtom a = mol.getAtom(atoms[i]);
                                        a.setSetSeq(1); // highlight
                                    }
                                return true;
                            }
                        }
                        return false;
                    }
                });
        }
        // Refresh redraws the input grid with the new filter and atom marks.
        molgrid.refresh();
    }

    /**
     * control button action
     */
    public void actionPerformed (ActionEvent e) {
        // Button action commands default to their labels, so "Load" and "Demo" arrive here
        // lowercased; any other command is ignored.
        switch (e.getActionCommand().toLowerCase()) {
        case "load":
            loadTask ();
            break;
            
        case "demo":
            // pick a random built-in dataset
            Arrays.sort(DATASETS, new Comparator<String>() {
                    public int compare (String s1, String s2) {
                        return rand.nextInt();
                    }
                });
            // After the reorder, the first entry is taken as the dataset to show.
            String ds = DATASETS[0];

            try {
                // The resource is resolved relative to this class's package; if it is missing, url
                // is null and the LoadTask reports "Unknown input type" through its done dialog.
                URL url = getClass().getResource("datasets/"+ds+".smi");
                logger.info("Loading "+url);
                LoadTask task = new LoadTask (url);
                task.execute();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Bogus URL", ex);
            }
            break;
        }
    }
    
    void loadTask () {
        // Web Start path: the file dialog comes from the JNLP service, and a null result or an
        // unreadable file ends in an error dialog without starting a task.
        if (JNLP) {
            try {
                FileOpenService fs =
                    (FileOpenService)ServiceManager.lookup
                    ("javax.jnlp.FileOpenService");
                FileContents fc = fs.openFileDialog
                    (".",     // path
                     new String[]{"sdf", "mol", 
                                  "mol2", "smi", "smiles", 
                                  "cml", "sd"}); // extensions
                if (null == fc) {
                    JOptionPane.showMessageDialog
                        (this, "Can't open file", "Error", JOptionPane.ERROR_MESSAGE);
                }
                else if (!fc.canRead()) {
                    JOptionPane.showMessageDialog
                        (this, "Can't open file for reading!",
                         "Error", JOptionPane.ERROR_MESSAGE);
                }
                else {
                    LoadTask task = new LoadTask (fc);
                    task.execute();
                }
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog
                    (this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
            // Desktop path: a task starts only when the user approves a file; cancelling does
            // nothing.
            chooser.setDialogTitle("Please specify input file");
            if (JFileChooser.APPROVE_OPTION==chooser.showOpenDialog(this)) {
                File file = chooser.getSelectedFile();
                LoadTask task = new LoadTask (file);
                task.execute();
            }
        }
    }

    /**
     * Empties both grids and the status line before a new load.
     */
    void clear () {
        mcsgrid.clear();
        molgrid.clear();
        statusField.setText(null);
    }

    /**
     * Resets the set sequence of every atom in each listed molecule to 0, empties the selected
     * core keys and then clears the renderer cache after the atom flags have changed.
     */
    void clearSelection () {
        for (Molecule mol : molList) {
            MolAtom[] atoms = mol.getAtomArray();
            for (MolAtom a : atoms)
                a.setSetSeq(0);
        }
        coresSelected.clear();
        MolCellRenderer.clearCache();
    }

    /**
     * The frame is built on the event thread; the size set after pack overrides the packed size
     * with 800 by 500.
     */
    static void launch () {
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    JFrame f = new JFrame ("NCGC Multiple MCS");
                    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    MultiMCSTool tool = new MultiMCSTool ();
                    f.getContentPane().add(tool);
                    f.pack();
                    f.setSize(800, 500);
                    f.setVisible(true);
                }
            });
    }

    public static void main (String[] argv) throws Exception {
        launch ();
    }

    public static class JnlpLaunch {
        public static void main (String[] argv) throws Exception {
            JNLP = true;
            MultiMCSTool.launch();
        }
    }

    /**
     * Background loader: its result is the exception that stopped it, or null on success, and its
     * intermediate values are molecules reported by MultiMCS while it works.
     */
    class LoadTask extends SwingWorker<Throwable, Molecule> 
        implements PropertyChangeListener {
        MultiMCS mcs = new MultiMCS ();
        Object input;
        /**
         * Taken at construction, so the reported elapsed time covers reading the file as well as
         * the search.
         */
        long start = System.currentTimeMillis();

        LoadTask (Object input) {
            this.input = input;

            // Constructed from a button action on the event thread, so the spinner is read there;
            // for example, 30 percent becomes a coverage of 0.3.
            Number n = (Number)spinner.getValue();
            logger.info("Coverage: "+n);
            mcs.setCoverage(n.doubleValue()/100.);

            // MultiMCS progress events reach propertyChange, which republishes them to the event
            // thread.
            mcs.addPropertyChangeListener(this);
        }
        
        @Override
        protected Throwable doInBackground () {
            try {
                MolImporter mi;
                String name = "";

                // The importer's stream and the display name depend on the input type: a Web Start
                // file, a local file or a URL.
                if (input instanceof FileContents) {
                    FileContents fc = (FileContents)input;
                    name = fc.getName();
                    mi = new MolImporter (fc.getInputStream());
                }
                else if (input instanceof File) {
                    File file = (File)input;
                    name = file.getName();
                    mi = new MolImporter (new FileInputStream (file));
                }
                else if (input instanceof URL) {
                    URL url = (URL)input;
                    // For a URL, only the last path segment is kept, so a path ending in
                    // "/datasets/DHFR.smi" gives the name "DHFR.smi".
                    name = url.getFile();
                    int pos = name.lastIndexOf("/");
                    if (pos >= 0)
                        name = name.substring(pos+1);
                    mi = new MolImporter (url.openStream());
                }
                else {
                    throw new IllegalArgumentException 
                        ("Unknown input type");
                }
                
                // Queued before any molecule is published, so the grids are cleared and the title
                // is set before the first results appear.
                setName (name);

                Molecule mol;
                int count = 0;
                try {
                    // Every molecule is added to the search until the importer returns null, and
                    // the importer is closed even if reading fails.
                    while ((mol = mi.read()) != null) {
                        mcs.add(mol);
                        ++count;
                    }
                }
                finally {
                    mi.close();
                }

                // Appends the total to the title set by setName, for example "NCGC Multiple MCS:
                // DHFR.smi (42 total)".
                setCount (count);
                
                // A false result is turned into an exception so it follows the same error path as
                // read failures.
                if (!mcs.search())
                    throw new Exception ("Multiple MCS search fails!");

                return null;
            }
            catch (Exception ex) {
                // Exceptions are returned rather than thrown, so done shows them in a dialog.
                return ex;
            }
        }

        /**
         * Runs on the event thread: clears both grids, puts the input name in the frame title and
         * shows a loading message.
         */
        void setName (final String name) {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        clear ();
                        JFrame frame = (JFrame)SwingUtilities
                            .getAncestorOfClass(JFrame.class, MultiMCSTool.this);
                        frame.setTitle("NCGC Multiple MCS: "+name);
                        statusField.setText("Loading "+name+"...");
                    }
                });
        }

        void setMessage (final String mesg) {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        statusField.setText(mesg);
                    }
                });
        }

        void setCount (final int count) {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        Container c = SwingUtilities.getAncestorOfClass
                            (JFrame.class, MultiMCSTool.this);
                        String title = ((JFrame)c).getTitle();
                        ((JFrame)c).setTitle(title+" ("+count+" total)");
                    }
                });
        }

        /**
         * "processing" events carry a molecule that is published into the input grid; "status"
         * events carry text for the status line. Other property names are ignored.
         */
        public void propertyChange (PropertyChangeEvent e) {
            String name = e.getPropertyName();
            if (name.equals("processing")) {
                Molecule mol = (Molecule)e.getNewValue();
                publish (mol);
            }
            else if (name.equals("status")) {
                setMessage ((String)e.getNewValue());
            }
        }

        /**
         * Runs on the event thread with batches of published molecules; the input grid is filled
         * only from these events, not from the read loop, and the status line ends up naming the
         * last molecule of the batch.
         */
        protected void process (List<Molecule> mols) {
            for (Molecule mol : mols) {
                molgrid.addValue(mol);
                statusField.setText("processing "+mol.getName()+"...");
            }
        }

        @Override
        protected void done () {
            try {
                // The worker's result is null on success and the failure otherwise.
                Throwable ex = get ();
                if (ex != null) {
                    JOptionPane.showMessageDialog
                        (MultiMCSTool.this, 
                         ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);             
                }
                else {
                    Molecule[] cores = mcs.getMaxCores();
                    // Milliseconds are converted to seconds and shown to two decimals, so 1234 ms
                    // reads "1.23s".
                    double elapsed = (System.currentTimeMillis()-start)*1e-3;
                    statusField.setText(cores.length+" maximal core(s) found in "
                                        +String.format("%1$.2fs", elapsed));
                    for (Molecule core : cores) 
                        mcsgrid.addValue(core);
                }
            }
            catch (Exception ex) {
                // Reached if get itself fails, for example when the task was interrupted or
                // cancelled.
                JOptionPane.showMessageDialog
                    (MultiMCSTool.this, 
                     ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
