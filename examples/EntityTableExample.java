/*
 * Builds a Swing EntityTable over an EntityTableModel whose columns are added one at a time, each
 * as a column class plus one value per row, and shows it in a frame. Column factories set on the
 * table by column class pick each column's renderer through the shared column() helper, which also
 * installs the renderer as editor when it is one. The factories are registered before any column
 * is added to the model. Drug supplies the entities for the third column, keeping each field as an
 * ordered list of values in one map. Its set() replaces a list and fires a property change, while
 * the add methods append without firing.
 */
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import tripod.core.Entity;
import tripod.ui.base.EntityTable;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.EntityTableModel.RowStatus;
import tripod.ui.base.StatusTableCellRenderer;
import tripod.ui.base.TokenCellEditorRenderer;

/**
 * Shows an EntityTable of three drugs: a status column drawn by StatusTableCellRenderer, the name,
 * and a token column that draws each drug's synonyms as round labels (TokenCellEditorRenderer; a
 * click lists them). The columns of those two classes come from column factories.
 */
public class EntityTableExample {
    public static void main (String[] argv) {
        List<Drug> drugs = List.of
            (new Drug ("1", "aspirin", "acetylsalicylic acid", "ASA", "Aspro"),
             new Drug ("2", "ibuprofen", "Advil", "Motrin", "Nurofen"),
             new Drug ("3", "paracetamol", "acetaminophen", "APAP", "Tylenol", "Panadol"));
        // Swing components are created and changed only on the event dispatch thread; the drug
        // list above is immutable, so reading it from there needs no locking.
        SwingUtilities.invokeLater(() -> {
            EntityTableModel model = new EntityTableModel ();
            EntityTable table = new EntityTable (model);
            // Each factory receives a column index and the model and returns the one-element array
            // built by column().
            table.setEntityColumnFactory(RowStatus.class, (i, m) -> column
                                         (i, m, new StatusTableCellRenderer ()));
            table.setEntityColumnFactory(Drug.class, (i, m) -> column
                                         (i, m, new TokenCellEditorRenderer (Entity.Synonym)));
            // One status per row in drug order: aspirin is OK, ibuprofen modified, paracetamol not
            // editable.
            model.addColumn("Status", RowStatus.class, List.of
                            (RowStatus.ROW_OK, RowStatus.ROW_MODIFIED, RowStatus.ROW_NOEDIT));
            // Names are copied in list order so that row i of every column describes drugs.get(i).
            List<String> names = new ArrayList<String> ();
            for (Drug d : drugs)
                names.add(d.getName());
            model.addColumn("Name", String.class, names);
            // The whole Drug objects are the values, and their class selects the token factory
            // registered above.
            model.addColumn("Synonyms", Drug.class, drugs);
            table.setRowHeight(40);
            // the table keeps its column widths, whatever the view's width
            int[] widths = {60, 100, 320};
            // Widths follow the order of the addColumn calls and total 480 pixels, under the
            // frame's 500.
            for (int i = 0; i < widths.length; ++i)
                table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);

            JFrame f = new JFrame ("EntityTable example");
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.getContentPane().add(new JScrollPane (table));
            f.setSize(500, 200);
            f.setVisible(true);
        });
    }

    /**
     * One view column drawn by renderer, which also edits it when it is an editor.
     */
    static EntityTableColumn[] column (int index, EntityTableModel model,
                                       TableCellRenderer renderer) {
        // Reuses one renderer instance for every cell of the column.
        EntityTableColumn c = new EntityTableColumn (index, model);
        c.setCellRenderer(renderer);
        if (renderer instanceof TableCellEditor)
            c.setCellEditor((TableCellEditor)renderer);
        return new EntityTableColumn[] {c};
    }

    /**
     * This caller's entity: each field holds a list of values.
     */
    @SuppressWarnings("unchecked")
    static class Drug implements Entity {
        /**
         * LinkedHashMap keeps first-insertion order, so fields() lists Id, Name, Synonym for each
         * drug built here.
         */
        private final Map<String, List<Object>> fields = new LinkedHashMap<> ();
        private final Map<String, Integer> flags = new HashMap<> ();
        /**
         * External ids live apart from fields, so fields(), merge() and clear() never touch them.
         */
        private final Map<String, List<Object>> extIds = new HashMap<> ();
        private final PropertyChangeSupport pcs = new PropertyChangeSupport (this);
        private final long creation = System.currentTimeMillis();
        private long lastUpdate = creation;
        private Object extObj;

        /**
         * set(Id) fires an event, but no listener can be registered yet.
         */
        Drug (String id, String name, String... synonyms) {
            set(Id, id);
            setName(name);
            addSynonym(synonyms);
        }

        /**
         * Reads use this and never create a key; field() below creates an empty list, so add and
         * remove(field, value) leave the field present.
         */
        private List<Object> values (String field) {
            return fields.getOrDefault(field, List.of());
        }

        private List<Object> field (String field) {
            return fields.computeIfAbsent(field, f -> new ArrayList<Object> ());
        }

        public String getId () { return (String)get(Id); }
        /**
         * Ids compare as text, so "10" sorts before "2".
         */
        public int compareTo (Entity e) { return getId().compareTo(e.getId()); }
        public String getName () { return (String)get(Name); }
        public void setName (String name) { set(Name, name); }
        public void addSynonym (String... syns) { add(Synonym, syns); }
        public String[] getSynonyms () { return get(Synonym, new String[0]); }
        public void setLastUpdate (long time) { lastUpdate = time; }
        public void setLastUpdateNow () { lastUpdate = System.currentTimeMillis(); }
        public long getLastUpdate () { return lastUpdate; }
        public long getCreation () { return creation; }
        public void setFlags (String field, int f) { flags.put(field, f); }
        public int getFlags (String field) { return flags.getOrDefault(field, FlagEmpty); }
        /**
         * True when any bit of f is set: flags 5 with f 4 gives 5 & 4 = 4, so true.
         */
        public boolean isFlagSet (String field, int f) { return (getFlags(field) & f) != 0; }
        /**
         * Copies the values but, unlike set(), fires no property change.
         */
        public void setField (String field, Collection values) {
            fields.put(field, new ArrayList<Object> (values));
        }
        public <V> Object set (String field, V... values) {
            // The old value in the event is the previous list or null, and the new one the
            // argument array.
            List<Object> old = fields.put(field, new ArrayList<Object> (Arrays.asList(values)));
            pcs.firePropertyChange(field, old, values);
            return old;
        }
        public void add (String field, Object value) { field(field).add(value); }
        public void add (String field, Collection values) { field(field).addAll(values); }
        public <T> void add (String field, T... values) {
            field(field).addAll(Arrays.asList(values));
        }
        public Object get (String field) { return get(field, true); }
        /**
         * Null for a missing or empty field; otherwise the first value, or the stored list itself,
         * not a copy.
         */
        public Object get (String field, boolean first) {
            List<Object> v = fields.get(field);
            return v == null || v.isEmpty() ? null : first ? v.get(0) : v;
        }
        public <T> T[] get (String field, T[] array) { return values(field).toArray(array); }
        public int cardinality (String field) { return values(field).size(); }
        /**
         * Values are appended, so merging the same entity twice repeats them.
         */
        public void merge (Entity e, String... fields) {
            for (String f : fields)
                add(f, Arrays.asList(e.get(f, new Object[0])));
        }
        public void merge (Entity e) { merge(e, e.fields()); }
        public void addXRef (String... xrefs) { add(XRef, xrefs); }
        public String[] getXRefs () { return get(XRef, new String[0]); }
        public void addExtId (String key, Object value) {
            extIds.computeIfAbsent(key, k -> new ArrayList<Object> ()).add(value);
        }
        public Object[] getExtIds (String key) {
            return extIds.getOrDefault(key, List.of()).toArray();
        }
        public void addNewRef (String... refs) { add(NewRef, refs); }
        public String[] getNewRefs () { return get(NewRef, new String[0]); }
        public boolean contains (String field, Object value) {
            return values(field).contains(value);
        }
        /**
         * An empty collection gives false here but true from containsAll.
         */
        public boolean containsAny (String field, Collection values) {
            return values.stream().anyMatch(v -> contains(field, v));
        }
        public boolean containsAll (String field, Collection values) {
            return values(field).containsAll(values);
        }
        /**
         * True even when the field's list is empty.
         */
        public boolean contains (String field) { return fields.containsKey(field); }
        public String[] fields () { return fields.keySet().toArray(new String[0]); }
        public Object remove (String field) { return fields.remove(field); }
        public boolean remove (String field, Object value) {
            return field(field).remove(value);
        }
        /**
         * Flags, external ids and listeners stay.
         */
        public void clear () { fields.clear(); }
        public void setExtObj (Object extObj) { this.extObj = extObj; }
        public Object getExtObj () { return extObj; }
        public void addPropertyChangeListener (PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }
        public void addPropertyChangeListener (String p, PropertyChangeListener l) {
            pcs.addPropertyChangeListener(p, l);
        }
        public void removePropertyChangeListener (PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }
    }
}
