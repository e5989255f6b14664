package tripod.core;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Collection;

/**
 * Represent an entity.
 */
public interface Entity extends Serializable, Comparable<Entity> {
    /**
     * entity id
     */
    static final String Id = "Id";

    /**
     * Cross reference to database source(s)
     */
    static final String XRef = "XRef";
    /**
     * entity name
     */
    static final String Name = "Name";
    /**
     * entity synonyms
     */
    static final String Synonym = "Synonyms";
    /**
     * New references
     */
    static final String NewRef = "NewRef";
    /**
     * CRC (checksum) of the content
     */
    static final String CRC = "CRC";

    /**
     * Change history
     */
    static final String ChangeHistory = "ChangeHistory";
    /**
     * External objects
     */
    static final String ExtObj = "ExtObj";

    /**
     * The flag constants are distinct bits (1, 2, 4, 8), so they can be combined with bitwise OR.
     * For example, FlagDirty | FlagIndexNone is 9, and isFlagSet tests one bit of it. FlagEmpty
     * (0) means no flag is set.
     */
    static final int FlagEmpty = 0;
    /**
     * entity has not yet been flushed (saved to persistent storage)
     */
    static final int FlagDirty = 1;
    /**
     * don't persist a field
     */
    static final int FlagStorageNone = 2;
    /**
     * persist a field in compressed format
     */
    static final int FlagStorageCompressed = 4;
    /**
     * don't index field
     */
    static final int FlagIndexNone = 8;

    /**
     * Returns the identifier of this entity
     */
    String getId();

    /**
     * Redeclares the method from Comparable<Entity>, so any two entities can be ordered against
     * each other.
     */
    int compareTo(Entity e);

    String getName();

    void setName(String name);

    void addSynonym(String... syns);

    String[] getSynonyms();

    /**
     * The time is taken as a long. setLastUpdateNow sets it from the current time.
     */
    void setLastUpdate(long time);

    void setLastUpdateNow();

    // last time it was updated
    long getLastUpdate();

    // creation time
    long getCreation();

    /**
     * set field flags
     */
    void setFlags(String field, int flags);

    /**
     * get field flags
     */
    int getFlags(String field);

    /**
     * test whether a particular flag is set
     */
    boolean isFlagSet(String field, int flag);

    void setField(String field, Collection values);

    <V> Object set(String field, V... values);

    /**
     * Overloads are chosen at compile time. A Collection whose static type is Object goes to this
     * method as a single value, not to add(String, Collection).
     */
    void add(String field, Object value);

    void add(String field, Collection values);

    <T> void add(String field, T... values);

    Object get(String field);

    /**
     * The boolean selects between the first value of a field and the whole value.
     */
    Object get(String field, boolean first);

    <T> T[] get(String field, T[] array);

    /**
     * The number of values held in the field.
     */
    int cardinality(String field);

    void merge(Entity entity, String... fields);

    void merge(Entity entity);

    void addXRef(String... xrefs);

    String[] getXRefs();

    void addExtId(String key, Object value);

    Object[] getExtIds(String key);

    void addNewRef(String... refs);

    String[] getNewRefs();

    boolean contains(String field, Object value);

    boolean containsAny(String field, Collection values);

    boolean containsAll(String field, Collection values);

    boolean contains(String field);

    /**
     * return fields used by this entity
     */
    String[] fields();

    /**
     * Removes the whole field and returns what it held. remove(field, value) removes only one
     * value.
     */
    Object remove(String field);

    /**
     * remove a value from a particular field
     */
    boolean remove(String field, Object value);

    void clear();

    void setExtObj(Object extObj);

    Object getExtObj();

    void addPropertyChangeListener(PropertyChangeListener l);

    void addPropertyChangeListener(String p, PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
