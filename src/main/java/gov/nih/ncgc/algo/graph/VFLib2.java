package gov.nih.ncgc.algo.graph;

import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VF2-style matching of a query molecule graph onto a target: atoms match by atomic number and
 * bonds by bond type (4, aromatic, matches only aromatic). A substructure match maps every query
 * atom to a distinct target atom so that each query bond has a target bond of the same type; an
 * automorphism is a match of a molecule onto itself that also keeps every non-bond.
 */
public class VFLib2 {
    private final int[] qlab, tlab;
    private final int[][] qadj, tadj;
    private final boolean induced;
    /**
     * Query atoms in search order (breadth first), and for each one an earlier query neighbour
     * whose image its own image must neighbour, or -1.
     */
    private final int[] order, parent;

    private VFLib2 (Molecule query, Molecule target, boolean induced) {
        qlab = labels (query);
        tlab = labels (target);
        qadj = adjacency (query);
        tadj = adjacency (target);
        this.induced = induced;

        int n = qlab.length;
        order = new int[n];
        parent = new int[n];
        boolean[] seen = new boolean[n];
        int k = 0;
        for (int s = 0; s < n; ++s) {
            if (seen[s]) continue;
            seen[s] = true;
            parent[k] = -1;
            order[k++] = s;
            for (int h = k - 1; h < k; ++h) {
                for (int j = 0; j < n; ++j) {
                    if (!seen[j] && qadj[order[h]][j] != 0) {
                        seen[j] = true;
                        parent[k] = order[h];
                        order[k++] = j;
                    }
                }
            }
        }
    }

    /**
     * Matches the molecule onto itself: findAll then gives every automorphism, the identity
     * included.
     */
    public static VFLib2 automorphism (Molecule mol) {
        return new VFLib2 (mol, mol, true);
    }

    /**
     * Matches query onto target as a substructure.
     */
    public static VFLib2 subgraph (Molecule query, Molecule target) {
        return new VFLib2 (query, target, false);
    }

    /**
     * Every match as an array mapping query atom i to target atom index; empty when none.
     */
    public int[][] findAll () {
        List<int[]> hits = new ArrayList<int[]>();
        search (hits, Integer.MAX_VALUE);
        return hits.toArray(new int[0][]);
    }

    /**
     * The first match found, or null when there is none.
     */
    public int[] findFirst () {
        List<int[]> hits = new ArrayList<int[]>();
        search (hits, 1);
        return hits.isEmpty() ? null : hits.get(0);
    }

    private void search (List<int[]> hits, int max) {
        int n = qlab.length;
        if (n > tlab.length || (induced && n != tlab.length)) {
            return;
        }
        int[] map = new int[n];
        Arrays.fill(map, -1);
        extend (0, map, new boolean[tlab.length], hits, max);
    }

    private boolean extend (int depth, int[] map, boolean[] used, List<int[]> hits, int max) {
        if (depth == order.length) {
            hits.add(map.clone());
            return hits.size() >= max;
        }
        int q = order[depth];
        int p = parent[depth];
        for (int t = 0; t < tlab.length; ++t) {
            if (used[t] || tlab[t] != qlab[q]
                || (p >= 0 && tadj[map[p]][t] == 0) || !feasible (q, t, map)) {
                continue;
            }
            map[q] = t;
            used[t] = true;
            if (extend (depth + 1, map, used, hits, max)) {
                return true;
            }
            map[q] = -1;
            used[t] = false;
        }
        return false;
    }

    /**
     * Every bond from q to a mapped query atom has a target bond of the same type; for an
     * automorphism every non-bond is kept too.
     */
    private boolean feasible (int q, int t, int[] map) {
        for (int j = 0; j < map.length; ++j) {
            if (map[j] < 0) continue;
            int qb = qadj[q][j], tb = tadj[t][map[j]];
            if (induced ? qb != tb : qb != 0 && qb != tb) {
                return false;
            }
        }
        return true;
    }

    static int[] labels (Molecule mol) {
        int[] lab = new int[mol.getAtomCount()];
        for (int i = 0; i < lab.length; ++i) {
            lab[i] = mol.getAtom(i).getAtno();
        }
        return lab;
    }

    /**
     * Bond types by atom index pair, 0 where two atoms are not bonded.
     */
    static int[][] adjacency (Molecule mol) {
        int n = mol.getAtomCount();
        int[][] adj = new int[n][n];
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            int a1 = mol.indexOf(b.getAtom1()), a2 = mol.indexOf(b.getAtom2());
            adj[a1][a2] = adj[a2][a1] = b.getType();
        }
        return adj;
    }
}
