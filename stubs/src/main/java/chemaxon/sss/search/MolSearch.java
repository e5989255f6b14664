// Stand-in for ChemAxon's chemaxon.sss.search.MolSearch: substructure search by CDK's VF2 matcher
// on aromatized copies. Atoms match by element (query atoms and R-groups match any atom, "Q" any
// but C and H, an atom list its elements), bonds by type (query types as in a molfile). Types:
// 2 substructure, 4 exact (the query matches the whole target), 6 whole fragments (the hit
// covers complete fragments of the target).
package chemaxon.sss.search;

import chemaxon.struc.CdkBridge;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;

public class MolSearch {
    private Molecule query, target;
    private int type = 2;

    public void setQuery(Molecule query) { this.query = query; }
    public Molecule getQuery() { return query; }
    public void setTarget(Molecule target) { this.target = target; }
    public void setSearchType(int type) { this.type = type; }

    /**
     * One hit per distinct set of target atoms, each indexed by query atom and holding the
     * target atom index; null when there is none.
     */
    public int[][] findAll() {
        Molecule qm = aromatic(query);
        IAtomContainer q = CdkBridge.toCdk(qm), t = CdkBridge.toCdk(aromatic(target));
        AtomMatcher am = new AtomMatcher() {
            @Override public boolean matches(IAtom a, IAtom b) {
                MolAtom x = qm.getAtom(q.indexOf(a));
                int z = b.getAtomicNumber() == null ? 0 : b.getAtomicNumber();
                return x.getList() != null ? IntStream.of(x.getList()).anyMatch(v -> v == z)
                    : x.getAtno() == 131 || x.isQuery() && (!"Q".equals(x.getSymbol()) || z != 6 && z != 1)
                    || x.getAtno() == z;
            }
        };
        BondMatcher bm = new BondMatcher() {
            @Override public boolean matches(IBond a, IBond b) {
                int t = qm.getBond(q.indexOf(a)).getType();
                int u = b.isAromatic() ? 4 : b.getOrder().numeric();
                return t == u || t == 8 || t == 5 && u < 3 || t == 6 && (u == 1 || u == 4)
                    || t == 7 && (u == 2 || u == 4);
            }
        };
        Pattern p = type == 4 ? VentoFoggia.findIdentical(q, am, bm) : VentoFoggia.findSubstructure(q, am, bm);
        List<int[]> hits = new ArrayList<>();
        for (int[] hit : p.matchAll(t).uniqueAtoms()) {
            if (type != 6 || whole(t, hit)) {
                hits.add(hit);
            }
        }
        return hits.isEmpty() ? null : hits.toArray(new int[0][]);
    }

    private static Molecule aromatic(Molecule m) {
        Molecule c = m.cloneMolecule();
        c.aromatize();
        return c;
    }

    private static boolean whole(IAtomContainer t, int[] hit) {
        List<IAtom> in = new ArrayList<>();
        for (int i : hit) {
            in.add(t.getAtom(i));
        }
        for (IAtom a : in) {
            for (IAtom b : t.getConnectedAtomsList(a)) {
                if (!in.contains(b)) {
                    return false;
                }
            }
        }
        return true;
    }
}
