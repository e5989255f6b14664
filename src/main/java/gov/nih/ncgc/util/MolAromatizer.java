/*
 * Marks rings of a kekulized ChemAxon Molecule as aromatic on a copy, deciding each ring by
 * counting pi electrons against the 4n+2 rule. The public aromatize call dearomatizes the input,
 * rejects any bond still of type 4, keeps the input as mol and a clone, then walks the ring
 * systems from ChemUtil.getRingSystems. For each ring it refills bondindices, tests the ring on
 * the unchanged mol, and sets those bonds to type 4 only in the clone. The fields hold only the
 * last call's results, so one instance can be reused across molecules, as main does.
 */
package gov.nih.ncgc.util;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

public class MolAromatizer {
    private Molecule mol = null;
    private Molecule clone = null;
    /**
     * Indices of every bond joining two atoms of the ring now being handled, rebuilt per ring and
     * read by the private aromatize and isInRing.
     */
    private ArrayList bondindices = new ArrayList();

    public MolAromatizer() {
    }

    public MolAromatizer(Molecule m) {
        aromatize(m);
    }

    public Molecule aromatize(Molecule m) {
        // clear aromatic bond-infos to avoid conflicts with kekulized bond info
        m.dearomatize();

        // check for aromatic bond infos (bond type 4)
        MolBond[] bonds = m.getBondArray();
        // Any type-4 bond left after dearomatize means no Kekulé form was found, so the molecule
        // is refused.
        for (MolBond bond:bonds) {
            if (bond.getType()==4) {
                throw new IllegalArgumentException("Input molecule can't be kekulized");
            }
        }

        // ok, retrieve rings
        mol = m;
        // Only the clone is changed, so isAromatic keeps reading single and double bonds from mol
        // even after earlier rings are marked; the code uses the same atom and bond indices in
        // both.
        clone = mol.cloneMolecule();
        int[][] rings = ChemUtil.getRingSystems(clone);


        for (int i=0;i<rings.length;i++) {
            // Must run before the private aromatize, which reads bondindices instead of the ring
            // array.
            createArrayListWithBonds(rings[i]);

            if (isAromatic(rings[i])) {
                aromatize(rings[i]);
            }
        }

        return clone;
    }

    public Molecule getMol() {
        return mol;
    }

    public Molecule getAromatizedMol() {
        return clone;
    }

    /**
     * Besides setting bond types, copies the implicit hydrogen count from mol for each non-carbon
     * ring atom, so a ring heteroatom keeps its hydrogens in the clone.
     */
    private void aromatize(int[] ring) {
        for (Iterator iter = bondindices.iterator(); iter.hasNext();) {
            int idx = ((Integer)iter.next()).intValue();
            // 4 = aromatic bond type
            clone.getBond(idx).setType(4);
        }

        MolAtom clAtom = null;
        for (int i=0;i<ring.length;i++) {
            MolAtom ma = mol.getAtom(ring[i]);

            // very dirty! only for setting nitrogen with hydrogen..
            if (ma.getAtno()!=6) {
                clAtom = clone.getAtom(ring[i]);
                clAtom.setImplicitHcount(ma.getImplicitHcount());
            }
        }
    }


    /**
     * Returns true if an input ring is aromatic.
     * Counts the pi electrons contributed by the ring atoms and checks them
     * against the 4n+2 rule.
     */
    private boolean isAromatic(int[] ring) {
        // An atom failing isSP2 adds 2 if it has a lone-pair pseudo atom, otherwise the ring is
        // rejected; an sp2 atom adds 1 for a ring double bond, 0 for an exocyclic one to N or O,
        // rejects for one to C, and adds 1 otherwise.
        int pi = 0;

        for (int i=0;i<ring.length;i++) {
            MolAtom rmatom = mol.getAtom(ring[i]);
            if (!isSP2(rmatom)) {
                if (getLonePairCount(rmatom)==0) {
                    return false;
                } else {
                    pi += 2;
                }
            } else {
                MolBond dBond = getDoubleBond(rmatom);
                int dbindex = mol.indexOf(dBond);

                if (mol.isRingBond(dbindex)) {
                    pi += 1;
                } else {
                    MolAtom secondDbond = dBond.getOtherAtom(rmatom);
                    int atno = secondDbond.getAtno();
                    switch (atno) {
                        case 7:
                        case 8:
                            break;
                        case 6:
                            return false;
                        default:
                            pi+=1;
                    }
                }
            }
        }


        // Benzene, six atoms giving 1 each: pi = 6, (6-2)%4 = 0, numeffspd = 2 then ceil(2/4.0) =
        // 1, and 6 <= 6+1, so aromatic. A pi of 0 gives -2 here in Java and fails.
        if (((pi-2)%4)==0) {
            int numeffspd = ((pi-2)/4)+1;
            numeffspd = (int)Math.ceil(numeffspd/4.0);
            if (pi<=(ring.length+numeffspd)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSP2(MolAtom atom) {
        // Atom counts as sp2 when its real bond count, atomic number and implicit hydrogen count
        // add up to exactly 9.
        return atom.getRealBondCount()+atom.getAtno()+atom.getImplicitHcount()==9;
    }

    private static int getLonePairCount(MolAtom atom) {
        int lp = 0;
        // Lone pairs are counted as bonds to pseudo atoms with atomic number 111.
        for (int i=0, n = atom.getBondCount();i<n;i++) {
            MolAtom secondAtom = atom.getBond(i).getOtherAtom(atom);
            // 111 = lone pair pseudo atom
            if (secondAtom.getAtno()==111) lp++;
        }
        return lp;
    }

    private void createArrayListWithBonds(int[] ring) {
        bondindices.clear();

        for (int i=0;i<ring.length;i++) {
            MolAtom rmatom = mol.getAtom(ring[i]);
            // Starting j at i+1 tests each atom pair once, so no bond index is added twice; any
            // bond between two ring atoms, fused bonds included, is collected.
            for (int j=i+1;j<ring.length;j++) {
                MolAtom rmatom2 = mol.getAtom(ring[j]);
                if (rmatom.isBoundTo(rmatom2)) {
                    bondindices.add(Integer.valueOf(mol.indexOf(rmatom.getEdgeTo(rmatom2))));
                }
            }
        }
    }

    private int getAtomIndex(MolAtom find) {
        for (int i=0;i<mol.getAtomCount();i++) {
            if (mol.getAtom(i)==find) return i;
        }
        // An atom not in mol also gives 0, the same as the first atom.
        return 0;
    }

    private boolean isInRing(MolBond bond) {
        for (Iterator iter=bondindices.iterator();iter.hasNext();) {
            int index = ((Integer)iter.next()).intValue();
            MolBond bd = mol.getBond(index);
            if (bd==bond) return true;
        }
        return false;
    }

    private MolBond getDoubleBond(MolAtom atom) {
        for (int i=0;i<atom.getBondCount();i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType()==2) return bond;
        }
        return null;
    }

    /**
     * For each ring, gathers the distinct atoms listed in neighbours for its atoms, in first-seen
     * order, and returns their indices in mol.
     */
    private int[][] createSuperRing(int[][] rings, int[][] neighbours) {
        int[][] superRings = new int[rings.length][];
        for (int i=0;i<rings.length;i++) {
            ArrayList nnes = new ArrayList();

            int counter = 0;
            for (int j=0;j<rings[i].length;j++) {
                int ind = rings[i][j];
                for (int k=0;k<neighbours[ind].length;k++) {
                    MolAtom currAtom = mol.getAtom(neighbours[ind][k]);

                    if (!nnes.contains(currAtom)) {
                        nnes.add(currAtom);
                        counter++;
                    }
                }
            }

            superRings[i] = new int[counter];
            int cnt = 0;

            for (Iterator iter=nnes.iterator();iter.hasNext();) {
                MolAtom currAtom = (MolAtom)iter.next();
                superRings[i][cnt++] = mol.indexOf(currAtom);
            }
        }

        return  superRings;
    }


    /**
     * Reads every molecule from the file in args[0], names unnamed ones after the first non-empty
     * property, and prints three SMILES lines only where this class and ChemAxon's aromatize
     * disagree.
     */
    public static void main(String[] args) throws Exception {
        if (args.length==0) {
            System.out.println("ChemUtil FILE");
            System.exit(1);
        }
        MolImporter mi = new MolImporter(args[0]);
        MolAromatizer aromy = new MolAromatizer();
        Molecule mol;

        while ((mol = mi.read()) != null) {
            String molname = mol.getName();
            if (molname==null||molname.length()==0) {
                for (int i=0;i<mol.getPropertyCount();i++) {
                    molname = mol.getProperty(mol.getPropertyKey(i));
                    if (molname.length()>0) {
                        mol.setName(molname);
                        break;
                    }
                }
            }

            Molecule clone = aromy.aromatize(mol);
            // Runs after the clone is made, so ChemAxon's aromatization changes only mol and not
            // this class's result.
            mol.aromatize();

            String aromyAr = clone.toFormat("smiles:q");
            String chemaxonAr = mol.toFormat("smiles:q");
            // Hyphens are stripped from both SMILES before comparing; only mismatches are
            // printed.
            chemaxonAr = chemaxonAr.replaceAll("-", "");
            if (!aromyAr.replaceAll("-", "").equals(chemaxonAr)) {
                System.out.println(aromyAr+"\t"+molname+"\tNew");
                System.out.println(chemaxonAr+"\t"+molname+"\tGENERAL");
                System.out.println(mol.toFormat("smiles:a_bas")+"\t"+molname+"\tBASIC");
            }
        }
    }


}
