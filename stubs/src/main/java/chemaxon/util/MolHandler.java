// Stand-in for ChemAxon's chemaxon.util.MolHandler: holds a molecule parsed from text and makes
// its hashed path fingerprint.
package chemaxon.util;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MolHandler {
    private Molecule mol;

    public MolHandler() {
        mol = new Molecule();
    }

    public MolHandler(Molecule mol) {
        this.mol = mol;
    }

    public MolHandler(String text) throws IOException {
        setMolecule(text);
    }

    /** Parses a SMILES, molfile or SD text. */
    public void setMolecule(String text) throws IOException {
        mol = MolImporter.importMol(text);
    }

    public Molecule getMolecule() {
        return mol;
    }

    /**
     * A fingerprint of nInts ints: every path of up to maxLength bonds, written as atom symbols
     * and bond types the same from either end, sets bitsPerPath bits chosen by its hash.
     */
    public int[] generateFingerprintInInts(int nInts, int bitsPerPath, int maxLength) {
        int[] fp = new int[nInts];
        for (MolAtom a : mol.getAtomArray()) {
            List<MolAtom> path = new ArrayList<>(List.of(a));
            walk(path, new ArrayList<>(), fp, bitsPerPath, maxLength);
        }
        return fp;
    }

    private static void walk(List<MolAtom> atoms, List<MolBond> bonds, int[] fp, int bits, int max) {
        StringBuilder f = new StringBuilder(), r = new StringBuilder();
        for (int i = 0, n = atoms.size(); i < n; i++) {
            f.append(atoms.get(i).getSymbol()).append(i < n - 1 ? bonds.get(i).getType() : 0);
            r.append(atoms.get(n - 1 - i).getSymbol()).append(i < n - 1 ? bonds.get(n - 2 - i).getType() : 0);
        }
        String s = f.toString().compareTo(r.toString()) <= 0 ? f.toString() : r.toString();
        Random rnd = new Random(s.hashCode());
        for (int k = 0; k < bits && fp.length > 0; k++) {
            int bit = rnd.nextInt(fp.length * 32);
            fp[bit >> 5] |= 1 << (bit & 31);
        }
        if (bonds.size() < max) {
            MolAtom end = atoms.get(atoms.size() - 1);
            for (int i = 0; i < end.getBondCount(); i++) {
                MolBond b = end.getBond(i);
                MolAtom o = b.getOtherAtom(end);
                if (!atoms.contains(o)) {
                    atoms.add(o);
                    bonds.add(b);
                    walk(atoms, bonds, fp, bits, max);
                    atoms.remove(atoms.size() - 1);
                    bonds.remove(bonds.size() - 1);
                }
            }
        }
    }
}
