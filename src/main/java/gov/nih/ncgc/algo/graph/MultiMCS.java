package gov.nih.ncgc.algo.graph;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Multiple maximum common substructure search: finds the maximal common cores of a set of
 * molecules, i.e. connected substructures (atoms matched by element, bonds by type, aromatic as
 * aromatic) found in at least ceil(coverage x N) of the N inputs and not contained in another
 * such core. Cores grow from the maximum common substructure of each pair of inputs; a core found
 * in too few inputs is cut down by its maximum common substructure with each input that lacks it.
 * Each core gets the property "span", a BitSet of the inputs (in the order added) that contain it,
 * and each such input the property "mcs-" + core.toFormat("smiles:q"), the int[] of its atoms
 * matched to the core's atoms in order. Listeners hear "processing" once for each input as it is
 * taken up, and "status" with progress text.
 */
public class MultiMCS {
    /**
     * Partial matches tried for one pair of molecules; past it the best match found so far is
     * kept.
     */
    static final int MAX_STEPS = 100000;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport (this);
    private final List<Molecule> inputs = new ArrayList<Molecule>();
    private double coverage = 1.;
    private Molecule[] cores = new Molecule[0];

    public void addPropertyChangeListener (PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    /**
     * The fraction (0.01 to 1) of the inputs that must contain a core.
     */
    public void setCoverage (double coverage) {
        this.coverage = coverage;
    }

    public void add (Molecule mol) {
        inputs.add(mol);
    }

    public Molecule[] getMaxCores () {
        return cores;
    }

    /**
     * Returns false when there is nothing to search.
     */
    public boolean search () {
        cores = new Molecule[0];
        int n = inputs.size();
        if (n == 0) {
            status ("No input molecules");
            return false;
        }

        List<Molecule> mols = new ArrayList<Molecule>();
        for (Molecule mol : inputs) {
            pcs.firePropertyChange("processing", null, mol);
            Molecule m = mol.cloneMolecule();
            m.aromatize();
            mols.add(m);
        }
        int need = Math.max(1, (int)Math.ceil(coverage * n - 1e-9));
        status ("Searching cores in at least "+need+" of "+n+" molecules...");

        Deque<Molecule> queue = new ArrayDeque<Molecule>();
        for (int i = 0; i < n; ++i) {
            if (need == 1) {
                queue.add(mols.get(i));
            }
            for (int j = i + 1; j < n && need > 1; ++j) {
                queue.add(mcs (mols.get(i), mols.get(j)));
            }
            status ("Pairs done for "+(i+1)+" of "+n+" molecules...");
        }

        List<Molecule> frequent = new ArrayList<Molecule>();
        Set<String> seen = new HashSet<String>();
        while (!queue.isEmpty()) {
            Molecule core = queue.poll();
            if (core.getAtomCount() == 0 || !seen.add(core.toFormat("smiles:q"))) {
                continue;
            }
            BitSet span = new BitSet ();
            for (int i = 0; i < n; ++i) {
                if (VFLib2.subgraph(core, mols.get(i)).findFirst() != null) {
                    span.set(i);
                }
            }
            if (span.cardinality() >= need) {
                core.setPropertyObject("span", span);
                frequent.add(core);
            }
            else {
                for (int i = span.nextClearBit(0); i < n; i = span.nextClearBit(i + 1)) {
                    queue.add(mcs (core, mols.get(i)));
                }
            }
        }

        // Largest first, so each core is checked against every larger one already kept.
        frequent.sort(Comparator.comparingInt(Molecule::getAtomCount)
                    .thenComparingInt(Molecule::getBondCount).reversed());
        List<Molecule> maximal = new ArrayList<Molecule>();
        for (Molecule core : frequent) {
            boolean contained = false;
            for (Molecule other : maximal) {
                contained |= VFLib2.subgraph(core, other).findFirst() != null;
            }
            if (!contained) {
                maximal.add(core);
            }
        }

        for (Molecule core : maximal) {
            BitSet span = (BitSet)core.getPropertyObject("span");
            String key = "mcs-" + core.toFormat("smiles:q");
            for (int i = span.nextSetBit(0); i >= 0; i = span.nextSetBit(i + 1)) {
                inputs.get(i).setPropertyObject
                    (key, VFLib2.subgraph(core, mols.get(i)).findFirst());
            }
        }
        cores = maximal.toArray(new Molecule[0]);
        return true;
    }

    private void status (String text) {
        pcs.firePropertyChange("status", null, text);
    }

    /**
     * The maximum common connected substructure of a and b, as a new molecule: the most bonds
     * common to both (same end elements and bond type) that stay connected, found by growing a
     * match from each pair of atoms of the same element, with branch and bound.
     */
    static Molecule mcs (Molecule a, Molecule b) {
        return new Search (a, b).run();
    }

    static class Search {
        final Molecule query;
        final int[] qlab, tlab;
        final int[][] qadj, tadj, qnbr;
        final int[] qmap;
        final boolean[] tused, excluded;
        /**
         * No match can have more common bonds than cap: for each kind of bond (end elements and
         * type), the smaller of its counts in the two molecules.
         */
        final int cap;
        int score, remaining, steps;
        int best = -1;
        int[] bestMap;

        Search (Molecule query, Molecule target) {
            this.query = query;
            qlab = VFLib2.labels (query);
            tlab = VFLib2.labels (target);
            qadj = VFLib2.adjacency (query);
            tadj = VFLib2.adjacency (target);
            qnbr = new int[qlab.length][];
            for (int q = 0; q < qlab.length; ++q) {
                int k = 0;
                int[] nb = new int[qlab.length];
                for (int j = 0; j < qlab.length; ++j) {
                    if (qadj[q][j] != 0) nb[k++] = j;
                }
                qnbr[q] = Arrays.copyOf(nb, k);
            }
            qmap = new int[qlab.length];
            Arrays.fill(qmap, -1);
            tused = new boolean[tlab.length];
            excluded = new boolean[qlab.length];
            remaining = query.getBondCount();
            Map<String, Integer> kinds = bondKinds (qlab, qadj);
            int c = 0;
            for (Map.Entry<String, Integer> e : bondKinds (tlab, tadj).entrySet()) {
                c += Math.min(e.getValue(), kinds.getOrDefault(e.getKey(), 0));
            }
            cap = c;
        }

        Molecule run () {
            for (int q0 = 0; q0 < qlab.length && steps < MAX_STEPS && best < cap; ++q0) {
                for (int t0 = 0; t0 < tlab.length; ++t0) {
                    if (tlab[t0] == qlab[q0]) {
                        int gain = map (q0, t0);
                        grow ();
                        unmap (q0, gain);
                    }
                }
                exclude (q0);
            }
            return bestMap == null ? new Molecule () : core ();
        }

        void grow () {
            ++steps;
            if (score > best) {
                best = score;
                bestMap = qmap.clone();
            }
            if (score + remaining <= best || best >= cap || steps >= MAX_STEPS) {
                return;
            }
            int q = next ();
            if (q < 0) {
                return;
            }
            for (int t = 0; t < tlab.length; ++t) {
                if (!tused[t] && tlab[t] == qlab[q] && gain (q, t) > 0) {
                    int gain = map (q, t);
                    grow ();
                    unmap (q, gain);
                }
            }
            exclude (q);
            grow ();
            include (q);
        }

        /**
         * The lowest unmapped, not excluded query atom bonded to a mapped one, or -1.
         */
        int next () {
            for (int q = 0; q < qlab.length; ++q) {
                if (qmap[q] < 0 && !excluded[q]) {
                    for (int j : qnbr[q]) {
                        if (qmap[j] >= 0) return q;
                    }
                }
            }
            return -1;
        }

        /**
         * The bonds that mapping q to t would match with bonds to already mapped atoms.
         */
        int gain (int q, int t) {
            int g = 0;
            for (int j : qnbr[q]) {
                if (qmap[j] >= 0 && tadj[t][qmap[j]] == qadj[q][j]) ++g;
            }
            return g;
        }

        /**
         * Maps q to t; its bonds to mapped atoms are decided, and the matched ones counted.
         */
        int map (int q, int t) {
            int g = gain (q, t);
            for (int j : qnbr[q]) {
                if (qmap[j] >= 0) --remaining;
            }
            score += g;
            qmap[q] = t;
            tused[t] = true;
            return g;
        }

        void unmap (int q, int g) {
            tused[qmap[q]] = false;
            qmap[q] = -1;
            score -= g;
            for (int j : qnbr[q]) {
                if (qmap[j] >= 0) ++remaining;
            }
        }

        /**
         * Keeps q out of the match; its bonds can no longer be matched.
         */
        void exclude (int q) {
            excluded[q] = true;
            for (int j : qnbr[q]) {
                if (!excluded[j]) --remaining;
            }
        }

        void include (int q) {
            for (int j : qnbr[q]) {
                if (!excluded[j]) ++remaining;
            }
            excluded[q] = false;
        }

        /**
         * The matched atoms of the query and the bonds between them that the target has too.
         */
        Molecule core () {
            Molecule core = new Molecule ();
            MolAtom[] atoms = new MolAtom[qlab.length];
            for (int q = 0; q < qlab.length; ++q) {
                if (bestMap[q] >= 0) {
                    atoms[q] = new MolAtom (qlab[q]);
                    core.add(atoms[q]);
                }
            }
            for (int i = 0; i < query.getBondCount(); ++i) {
                MolBond bond = query.getBond(i);
                int u = query.indexOf(bond.getAtom1()), v = query.indexOf(bond.getAtom2());
                if (atoms[u] != null && atoms[v] != null
                    && tadj[bestMap[u]][bestMap[v]] == bond.getType()) {
                    core.add(new MolBond (atoms[u], atoms[v], bond.getType()));
                }
            }
            return core;
        }
    }

    /**
     * Counts of bonds by their end elements and type.
     */
    static Map<String, Integer> bondKinds (int[] lab, int[][] adj) {
        Map<String, Integer> kinds = new HashMap<String, Integer>();
        for (int i = 0; i < lab.length; ++i) {
            for (int j = i + 1; j < lab.length; ++j) {
                if (adj[i][j] != 0) {
                    kinds.merge(Math.min(lab[i], lab[j]) + "-" + Math.max(lab[i], lab[j])
                                + ":" + adj[i][j], 1, Integer::sum);
                }
            }
        }
        return kinds;
    }
}
