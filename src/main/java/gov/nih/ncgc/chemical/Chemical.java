package gov.nih.ncgc.chemical;

import io.github.dan2097.jnainchi.JnaInchi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A molecule behind the toolkit-neutral chemical API. Format codes of load and export: 0 SMILES,
 * 1 mol, 2 sdf, 3 InChI; any other code is the implementation's.
 */
public abstract class Chemical {

    public abstract void load(String data, int format) throws Exception;

    public abstract String export(int format);

    public abstract ChemicalAtom[] getAtomArray();

    /**
     * The connected components as separate chemicals, in the order of their first atoms.
     */
    public abstract List<Chemical> getComponents();

    /**
     * A new empty group of this molecule; type 1 is a multiple group.
     */
    public abstract ChemicalGroup makeChemicalGroup(int type);

    /**
     * Joins the group, with the atoms it holds, to this molecule.
     */
    public abstract void addSGroup(ChemicalGroup cg);

    public abstract ChemicalFactory getChemicalFactory();

    /**
     * The atom-map number of every atom, 0 where none is set.
     */
    public Map<ChemicalAtom, Integer> getAtomMap() {
        Map<ChemicalAtom, Integer> m = new LinkedHashMap<ChemicalAtom, Integer>();
        for (ChemicalAtom ca : getAtomArray()) {
            m.put(ca, ca.getAtomMap());
        }
        return m;
    }

    /**
     * Numbers the atoms 1 to n in the order of getAtomArray.
     */
    public void generateAtomMap() {
        int i = 0;
        for (ChemicalAtom ca : getAtomArray()) {
            ca.setAtomMap(++i);
        }
    }

    /**
     * Folds the components that occur more than once (same SMILES, code 0) into one multiple
     * group each, whose multiplier is the number of copies. The group holds the atoms of every
     * copy, copy after copy, so its first atoms are one unit.
     */
    public void reduceMultiples() {
        List<Chemical> parts = getComponents();
        Map<String, List<List<ChemicalAtom>>> copies = new LinkedHashMap<>();
        Set<ChemicalAtom> seen = new HashSet<ChemicalAtom>();
        int k = 0;
        for (ChemicalAtom start : getAtomArray()) {
            if (!seen.add(start)) {
                continue;
            }
            List<ChemicalAtom> part = new ArrayList<ChemicalAtom>();
            Deque<ChemicalAtom> todo = new ArrayDeque<ChemicalAtom>();
            todo.add(start);
            while (!todo.isEmpty()) {
                ChemicalAtom ca = todo.poll();
                part.add(ca);
                for (ChemicalAtom nb : ca.getNeighbors()) {
                    if (seen.add(nb)) {
                        todo.add(nb);
                    }
                }
            }
            copies.computeIfAbsent(parts.get(k++).export(0), s -> new ArrayList<>()).add(part);
        }
        for (List<List<ChemicalAtom>> same : copies.values()) {
            if (same.size() > 1) {
                ChemicalGroup cg = makeChemicalGroup(1);
                for (List<ChemicalAtom> part : same) {
                    for (ChemicalAtom ca : part) {
                        cg.addAtom(ca);
                    }
                }
                cg.setMultiplier(same.size());
                addSGroup(cg);
            }
        }
    }

    /**
     * The standard InChIKey, hashed from the standard InChI (code 3).
     */
    public String getSTDInchiKey() {
        return JnaInchi.inchiToInchiKey(export(3)).getInchiKey();
    }
}
