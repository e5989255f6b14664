// Not a ChemAxon class: the bridge between the chemaxon.* stand-ins and CDK 2.9. It converts a
// Molecule to an IAtomContainer with the same atom and bond order and back, reads SMILES and
// molfile/SD records and writes every format Molecule.toFormat offers.
package chemaxon.struc;

import chemaxon.struc.sgroup.MultipleSgroup;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import io.github.dan2097.jnainchi.InchiFlag;
import io.github.dan2097.jnainchi.InchiOptions;
import io.github.dan2097.jnainchi.InchiOutput;
import io.github.dan2097.jnainchi.JnaInchi;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.sgroup.SgroupBracket;
import org.openscience.cdk.sgroup.SgroupKey;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.PseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.Stereocenters;

public final class CdkBridge {
    private static final IBond.Order[] ORDERS =
        {IBond.Order.UNSET, IBond.Order.SINGLE, IBond.Order.DOUBLE, IBond.Order.TRIPLE};

    private CdkBridge() {
    }

    /**
     * The molecule as a CDK container, atoms and bonds in the same order. Aromatic bonds (type 4)
     * keep their aromatic flags and get Kekulé orders where the system allows; query bonds become
     * single bonds.
     */
    public static IAtomContainer toCdk(Molecule m) {
        IAtomContainer c = new AtomContainer();
        c.setTitle(m.name);
        int dim = m.getDim();
        for (MolAtom a : m.atoms) {
            IAtom x = a.atno == 0 || a.atno > 110 ? new PseudoAtom(a.getSymbol()) : new Atom(a.atno);
            x.setFormalCharge(a.charge);
            if (a.massno > 0) {
                x.setMassNumber(a.massno);
            }
            x.setImplicitHydrogenCount(a.getImplicitHcount());
            if (dim > 0) {
                x.setPoint2d(new Point2d(a.x, a.y));
            }
            if (dim == 3) {
                x.setPoint3d(new Point3d(a.x, a.y, a.z));
            }
            if (a.map > 0) {
                x.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.map);
            }
            c.addAtom(x);
            for (int e = a.radical == 2 ? 1 : a.radical == 3 ? 2 : 0; e > 0; e--) {
                c.addSingleElectron(c.getAtomCount() - 1);
            }
        }
        boolean arom = false;
        for (MolBond b : m.bonds) {
            IBond x = c.getBuilder().newInstance(IBond.class, c.getAtom(m.atoms.indexOf(b.a1)),
                c.getAtom(m.atoms.indexOf(b.a2)), b.type < 4 ? ORDERS[b.type] : b.type == 4
                ? IBond.Order.UNSET : IBond.Order.SINGLE);
            if (b.type == 4) {
                arom = true;
                x.setIsAromatic(true);
                x.getBegin().setIsAromatic(true);
                x.getEnd().setIsAromatic(true);
            }
            x.setStereo(b.stereo == 8 ? IBond.Stereo.UP : b.stereo == 16 ? IBond.Stereo.DOWN
                : b.stereo == 24 ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.NONE);
            c.addBond(x);
        }
        if (arom) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                for (IAtomContainer part : ConnectivityChecker.partitionIntoMolecules(c).atomContainers()) {
                    try {
                        Kekulization.kekulize(part);
                    } catch (CDKException e2) {
                        // this fragment keeps aromatic bonds without orders
                    }
                }
            }
        }
        for (IStereoElement<?, ?> se : m.stereo) {
            Map<IChemObject, IChemObject> map = new IdentityHashMap<>();
            IChemObject f = image(m, c, se.getFocus());
            boolean ok = f != null;
            map.put(se.getFocus(), f);
            for (Object o : se.getCarriers()) {
                IChemObject t = image(m, c, (IChemObject) o);
                if (t == null && o instanceof IAtom && f instanceof IAtom) {
                    t = f; // a removed hydrogen becomes the implicit one
                }
                ok &= t != null && !(se.getConfigClass() == IStereoElement.TH && t != f
                    && c.getBond((IAtom) f, (IAtom) t) == null);
                map.put((IChemObject) o, t);
            }
            if (ok) {
                c.addStereoElement(se.map(map));
            }
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = new ArrayList<>();
        for (Sgroup g : m.sgroups) {
            org.openscience.cdk.sgroup.Sgroup s = new org.openscience.cdk.sgroup.Sgroup();
            s.setType(SgroupType.parseCtabKey(Sgroup.TYPES[g.type]));
            Set<MolAtom> in = new HashSet<>(g.atoms);
            for (MolAtom a : g.atoms) {
                s.addAtom(c.getAtom(m.atoms.indexOf(a)));
            }
            for (MolBond b : m.bonds) {
                if (in.contains(b.a1) != in.contains(b.a2)) {
                    s.addBond(c.getBond(m.bonds.indexOf(b)));
                }
            }
            if (g instanceof MultipleSgroup) {
                int n = ((MultipleSgroup) g).getMultiplier();
                s.setSubscript(String.valueOf(n));
                Set<IAtom> unit = new LinkedHashSet<>();
                for (int i = 0; i < g.atoms.size() / Math.max(n, 1); i++) {
                    unit.add(c.getAtom(m.atoms.indexOf(g.atoms.get(i))));
                }
                s.putValue(SgroupKey.CtabParentAtomList, unit);
            } else if (g.subscript != null) {
                s.setSubscript(g.subscript);
            }
            if (g.connectivity > 0) {
                s.putValue(SgroupKey.CtabConnectivity, Sgroup.CONN[g.connectivity]);
            }
            if (g.subType > 0) {
                s.putValue(SgroupKey.CtabSubType, Sgroup.SUBTYPES[g.subType]);
            }
            if (g.expanded) {
                s.putValue(SgroupKey.CtabExpansion, true);
            }
            for (double[] br : g.brackets) {
                s.addBracket(new SgroupBracket(br[0], br[1], br[2], br[3]));
            }
            sgroups.add(s);
        }
        if (!sgroups.isEmpty()) {
            c.setProperty(CDKConstants.CTAB_SGROUPS, sgroups);
        }
        return c;
    }

    private static IChemObject image(Molecule m, IAtomContainer c, IChemObject o) {
        Object v = m.stereoKeys.get(o);
        if (v instanceof MolAtom && ((MolAtom) v).parent == m) {
            return c.getAtom(m.atoms.indexOf(v));
        }
        if (v instanceof MolBond && ((MolBond) v).parent == m) {
            return c.getBond(m.bonds.indexOf(v));
        }
        return null;
    }

    /** A Molecule from a CDK container, atoms and bonds in the same order. */
    static Molecule fromCdk(IAtomContainer c) {
        Molecule m = new Molecule();
        m.name = c.getTitle();
        for (IAtom x : c.atoms()) {
            MolAtom a;
            if (x instanceof IPseudoAtom) {
                String l = ((IPseudoAtom) x).getLabel();
                a = new MolAtom(l.matches("R\\d*|R#") ? 131 : l.matches("[AQL*]") ? 112
                    : l.equals("LP") ? 111 : 0);
                if (a.atno == 131 && l.matches("R\\d+")) {
                    a.rgroup = Integer.parseInt(l.substring(1));
                } else if (a.atno != 131) {
                    a.label = l;
                }
            } else {
                a = new MolAtom(x.getAtomicNumber() == null ? 0 : x.getAtomicNumber());
            }
            a.charge = x.getFormalCharge() == null ? 0 : x.getFormalCharge();
            a.massno = x.getMassNumber() == null ? 0 : x.getMassNumber();
            if (x.getPoint3d() != null) {
                a.setXYZ(x.getPoint3d().x, x.getPoint3d().y, x.getPoint3d().z);
            } else if (x.getPoint2d() != null) {
                a.setXYZ(x.getPoint2d().x, x.getPoint2d().y, 0);
            }
            Integer map = x.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            a.map = map == null ? 0 : map;
            int e = c.getConnectedSingleElectronsCount(x);
            a.radical = e == 1 ? 2 : e == 2 ? 3 : 0;
            m.add(a);
        }
        for (IBond x : c.bonds()) {
            IBond.Order o = x.getOrder();
            MolBond b = new MolBond(m.atoms.get(c.indexOf(x.getBegin())),
                m.atoms.get(c.indexOf(x.getEnd())), x.isAromatic() || o == null
                || o == IBond.Order.UNSET ? 4 : Math.min(o.numeric(), 3));
            m.add(b);
            wedge(c, x, b, m);
        }
        for (int i = 0; i < c.getAtomCount(); i++) {
            Integer h = c.getAtom(i).getImplicitHydrogenCount();
            MolAtom a = m.atoms.get(i);
            // bonds without an order (molfile aromatic bonds) leave the reader's count unknown
            boolean unset = false;
            for (IBond x : c.getConnectedBondsList(c.getAtom(i))) {
                unset |= x.getOrder() == null || x.getOrder() == IBond.Order.UNSET;
            }
            if (!unset && a.getImplicitHcount() != (h == null ? 0 : h)) {
                a.hcount = h == null ? 0 : h;
            }
        }
        for (IStereoElement<?, ?> se : c.stereoElements()) {
            m.stereo.add(se);
            key(m, c, se.getFocus());
            for (Object o : se.getCarriers()) {
                key(m, c, (IChemObject) o);
            }
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = c.getProperty(CDKConstants.CTAB_SGROUPS);
        for (org.openscience.cdk.sgroup.Sgroup s : sgroups == null
                 ? List.<org.openscience.cdk.sgroup.Sgroup>of() : sgroups) {
            int t = Arrays.asList(Sgroup.TYPES).indexOf(s.getType().getKey());
            Sgroup g = t == 1 ? new MultipleSgroup(m, false) : new Sgroup(m, Math.max(t, 0));
            Set<IAtom> unit = s.getValue(SgroupKey.CtabParentAtomList);
            List<IAtom> atoms = new ArrayList<>(unit == null ? Set.of() : unit);
            for (IAtom x : s.getAtoms()) {
                if (!atoms.contains(x)) {
                    atoms.add(x);
                }
            }
            for (IAtom x : atoms) {
                g.atoms.add(m.atoms.get(c.indexOf(x)));
            }
            String sub = s.getSubscript(), conn = s.getValue(SgroupKey.CtabConnectivity),
                st = s.getValue(SgroupKey.CtabSubType);
            if (g instanceof MultipleSgroup) {
                ((MultipleSgroup) g).setMultiplier(sub == null ? 1 : Integer.parseInt(sub.trim()));
            } else {
                g.subscript = sub;
            }
            g.connectivity = conn == null ? 0 : Math.max(Arrays.asList(Sgroup.CONN).indexOf(conn.toUpperCase()), 0);
            g.subType = st == null ? 0 : Math.max(Arrays.asList(Sgroup.SUBTYPES).indexOf(st.toUpperCase()), 0);
            g.expanded = s.getValue(SgroupKey.CtabExpansion) != null;
            for (SgroupBracket br : brackets(s)) {
                g.brackets.add(new double[]{br.getFirstPoint().x, br.getFirstPoint().y,
                                            br.getSecondPoint().x, br.getSecondPoint().y});
            }
            m.sgroups.add(g);
        }
        return m;
    }

    private static List<SgroupBracket> brackets(org.openscience.cdk.sgroup.Sgroup s) {
        List<SgroupBracket> b = s.getValue(SgroupKey.CtabBracket);
        return b == null ? List.of() : b;
    }

    private static void key(Molecule m, IAtomContainer c, IChemObject o) {
        if (o instanceof IAtom && c.indexOf((IAtom) o) >= 0) {
            m.stereoKeys.put(o, m.atoms.get(c.indexOf((IAtom) o)));
        } else if (o instanceof IBond && c.indexOf((IBond) o) >= 0) {
            m.stereoKeys.put(o, m.bonds.get(c.indexOf((IBond) o)));
        }
    }

    /** Copies the wedge of x to b, turning b so that atom 1 is the narrow end. */
    private static void wedge(IAtomContainer c, IBond x, MolBond b, Molecule m) {
        IBond.Stereo s = x.getStereo();
        boolean inv = s == IBond.Stereo.UP_INVERTED || s == IBond.Stereo.DOWN_INVERTED
            || s == IBond.Stereo.UP_OR_DOWN_INVERTED;
        b.stereo = s == IBond.Stereo.UP || s == IBond.Stereo.UP_INVERTED ? 8
            : s == IBond.Stereo.DOWN || s == IBond.Stereo.DOWN_INVERTED ? 16
            : s == IBond.Stereo.UP_OR_DOWN || s == IBond.Stereo.UP_OR_DOWN_INVERTED ? 24 : 0;
        MolAtom begin = m.atoms.get(c.indexOf(inv ? x.getEnd() : x.getBegin()));
        if (b.stereo != 0 && begin != b.a1) {
            b.a2 = b.a1;
            b.a1 = begin;
        }
    }

    /** Copies 2D coordinates, wedges and S-group brackets of a laid-out container c back to m. */
    static void copyLayout(IAtomContainer c, Molecule m) {
        for (int i = 0; i < c.getAtomCount(); i++) {
            Point2d p = c.getAtom(i).getPoint2d();
            m.atoms.get(i).setXYZ(p.x, p.y, 0);
        }
        for (int i = 0; i < c.getBondCount(); i++) {
            wedge(c, c.getBond(i), m.bonds.get(i), m);
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = c.getProperty(CDKConstants.CTAB_SGROUPS);
        for (int k = 0; sgroups != null && k < sgroups.size(); k++) {
            List<double[]> brackets = m.sgroups.get(k).brackets;
            brackets.clear();
            for (SgroupBracket br : brackets(sgroups.get(k))) {
                brackets.add(new double[]{br.getFirstPoint().x, br.getFirstPoint().y,
                                          br.getSecondPoint().x, br.getSecondPoint().y});
            }
        }
    }

    /**
     * Reads one record: a molfile or SD record (the title is the name, data items become
     * properties) when the text has an "M  END" line, else the SMILES (or CXSMILES) on its first
     * line, with the rest of that line as the name.
     */
    public static Molecule read(String text) throws IOException {
        int end = text.indexOf("M  END");
        try {
            if (end < 0) {
                String line = text.strip().split("\r?\n")[0];
                SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
                try {
                    return fromCdk(sp.parseSmiles(line));
                } catch (CDKException e) {
                    // aromatic rings with no Kekulé form are kept as aromatic bonds
                    sp.kekulise(false);
                    return fromCdk(sp.parseSmiles(line));
                }
            }
            String block = text.substring(0, end + 6);
            Molecule m;
            try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(block))) {
                m = fromCdk(r.read(new AtomContainer()));
            }
            String[] l = block.split("\r?\n");
            if (!l[3].contains("V3000")) {
                int na = Integer.parseInt(l[3].substring(0, 3).trim());
                for (int i = 0; i < na; i++) {
                    String s = String.format("%-42s", l[4 + i]);
                    m.atoms.get(i).flags = (field(s, 39) & 7) << 4;
                }
                for (int k = 0; k < m.bonds.size(); k++) {
                    String s = String.format("%-12s", l[4 + na + k]);
                    MolBond b = m.bonds.get(k);
                    b.type = field(s, 6);
                    int w = field(s, 9);
                    b.stereo = w == 1 ? 8 : w == 6 ? 16 : w == 4 ? 24 : 0;
                }
            }
            for (String s : l) {
                if (s.startsWith("M  ALS")) {
                    MolAtom a = m.atoms.get(Integer.parseInt(s.substring(7, 10).trim()) - 1);
                    a.atno = 112;
                    a.label = null;
                    a.list = new int[Integer.parseInt(s.substring(10, 13).trim())];
                    for (int i = 0; i < a.list.length; i++) {
                        a.list[i] = MolAtom.numOf(String.format("%-80s", s).substring(16 + 4 * i, 20 + 4 * i).trim());
                    }
                }
            }
            String[] d = text.substring(end + 6).split("\r?\n");
            for (int i = 0; i < d.length; i++) {
                int a = d[i].indexOf('<'), b = d[i].lastIndexOf('>');
                if (d[i].startsWith(">") && a >= 0 && b > a) {
                    String key = d[i].substring(a + 1, b);
                    StringBuilder v = new StringBuilder();
                    while (++i < d.length && !d[i].isEmpty()) {
                        v.append(v.length() > 0 ? "\n" : "").append(d[i]);
                    }
                    m.setProperty(key, v.toString());
                }
            }
            return m;
        } catch (CDKException | RuntimeException e) {
            throw new IOException("cannot read molecule: " + e.getMessage(), e);
        }
    }

    /** The 3-character number at column i of a fixed-width line, 0 when blank. */
    private static int field(String s, int i) {
        return Integer.parseInt("0" + s.substring(i, i + 3).trim());
    }

    static String write(Molecule m, String format) {
        int k = format.indexOf(':');
        String f = (k < 0 ? format : format.substring(0, k)).trim().toLowerCase();
        String opts = k < 0 ? "" : format.substring(k + 1);
        String flags = opts.trim().split("_")[0];
        boolean canon = flags.contains("q") || flags.contains("u");
        Molecule src = m;
        if (flags.contains("a") && !f.equals("inchi")) {
            src = m.cloneMolecule();
            src.aromatize(opts.contains("_bas") ? ElectronDonation.piBonds()
                          : ElectronDonation.daylight());
        }
        IAtomContainer c = toCdk(src);
        int cx = m.getDim() > 0 ? SmiFlavor.CxSmilesWithCoords : SmiFlavor.CxSmiles;
        try {
            switch (f) {
                case "smiles": return smiles(c, 0, canon);
                case "cxsmiles": return smiles(c, cx, canon);
                case "cxsmarts": return smiles(c, cx | SmiFlavor.AtomAtomMap, canon);
                case "mol": case "csmol": return molfile(src, c);
                case "sdf": return sdf(src, c);
                case "inchi": return inchi(src, opts);
                default: throw new IllegalArgumentException("unknown format: " + format);
            }
        } catch (CDKException | IOException e) {
            throw new IllegalArgumentException("cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    /** SMILES with aromatic symbols, stereo and isotopes; canonical stereo and isotopes need an InChI, else they are dropped. */
    private static String smiles(IAtomContainer c, int extra, boolean canon) throws CDKException {
        int f = SmiFlavor.UseAromaticSymbols | SmiFlavor.Stereo | SmiFlavor.AtomicMass | extra;
        if (!canon) {
            return new SmilesGenerator(f).create(c);
        }
        try {
            return new SmilesGenerator(f | SmiFlavor.Canonical).create(c);
        } catch (CDKException e) {
            return new SmilesGenerator((f & ~SmiFlavor.Isomeric) | SmiFlavor.Canonical).create(c);
        }
    }

    /** A V2000 molfile; parities, bond types (4 aromatic, 5-8 query), wedges and atom lists are ours. */
    private static String molfile(Molecule m, IAtomContainer c) throws CDKException, IOException {
        StringWriter w = new StringWriter();
        try (MDLV2000Writer mw = new MDLV2000Writer(w)) {
            mw.setWriteAromaticBondTypes(true);
            mw.write(c);
        }
        String[] l = w.toString().split("\n", -1);
        int na = Integer.parseInt(l[3].substring(0, 3).trim());
        for (int i = 0; i < na; i++) {
            l[4 + i] = l[4 + i].substring(0, 39) + String.format("%3d", (m.atoms.get(i).flags >> 4) & 7)
                + l[4 + i].substring(42);
        }
        for (int k = 0; k < m.bonds.size(); k++) {
            MolBond b = m.bonds.get(k);
            String s = l[4 + na + k];
            l[4 + na + k] = s.substring(0, 6) + String.format("%3d%3d", b.type, b.stereo == 8 ? 1
                : b.stereo == 16 ? 6 : b.stereo == 24 ? 4 : 0) + s.substring(12);
        }
        StringBuilder als = new StringBuilder();
        for (int i = 0; i < m.atoms.size(); i++) {
            int[] list = m.atoms.get(i).list;
            if (list != null) {
                als.append(String.format("M  ALS %3d%3d F ", i + 1, list.length));
                for (int z : list) {
                    als.append(String.format("%-4s", new MolAtom(z).getSymbol()));
                }
                als.append('\n');
            }
        }
        return String.join("\n", l).replace("M  END", als + "M  END");
    }

    /** A molfile followed by the string properties as data items and "$$$$". */
    private static String sdf(Molecule m, IAtomContainer c) throws CDKException, IOException {
        StringBuilder sb = new StringBuilder(molfile(m, c).stripTrailing()).append('\n');
        m.props.forEach((key, v) -> {
            if (v instanceof String) {
                sb.append("> <").append(key).append(">\n").append(v).append("\n\n");
            }
        });
        return sb.append("$$$$\n").toString();
    }

    /**
     * An InChI from the Kekulé molfile, by the InChI library; the options are its flags
     * ("AuxNone"), and "Woff" turns warnings off. A molecule with stereo but no coordinates is
     * laid out first, so that its stereo reaches the molfile as wedges.
     */
    private static String inchi(Molecule m, String opts) throws CDKException, IOException {
        InchiOptions.InchiOptionsBuilder b = new InchiOptions.InchiOptionsBuilder();
        for (String t : opts.trim().split("\\s+")) {
            if (!t.isEmpty()) {
                b.withFlag(t.equalsIgnoreCase("Woff") ? InchiFlag.NoWarnings
                    : InchiFlag.valueOf(t.replaceFirst("^[-/]", "")));
            }
        }
        Molecule k = m.cloneMolecule();
        k.dearomatize();
        if (k.getDim() == 0 && !k.stereo.isEmpty()) {
            k.clean(2, "");
        }
        InchiOutput out = JnaInchi.molToInchi(molfile(k, toCdk(k)), b.build());
        if (out.getInchi() == null || out.getInchi().isEmpty()) {
            throw new CDKException(out.getMessage());
        }
        return out.getInchi();
    }

    /** 128 (R), 256 (S), 48 (stereocentre without a configuration) or 0, for atom i. */
    static int chirality(Molecule m, int i) {
        IAtomContainer c = toCdk(m);
        if (m.stereo.isEmpty() && m.getDim() == 2) {
            for (IStereoElement<?, ?> se : StereoElementFactory.using2DCoordinates(c).createAll()) {
                c.addStereoElement(se);
            }
        }
        IAtom focus = c.getAtom(i);
        for (IStereoElement<?, ?> se : c.stereoElements()) {
            if (se instanceof ITetrahedralChirality && se.getFocus() == focus) {
                IAtom[] lig = ((ITetrahedralChirality) se).getLigands().clone();
                boolean odd = true; // moving the lowest-ranked ligand to the front: 3 swaps
                for (int a = 0; a < 4; a++) {
                    for (int b = 0; b < 3 - a; b++) {
                        int cmp = cip(c, focus, lig[b], lig[b + 1]);
                        // A tie under this ranking gives 0 for the whole centre. The ranking
                        // compares atomic numbers only, over at most 12 spheres, so ligands that
                        // differ only in isotope (such as H against D) or only further out always
                        // tie. The full CIP rules would go on to compare mass numbers and then
                        // stereo descriptors, and would give R or S there.
                        if (cmp == 0) {
                            return 0;
                        }
                        if (cmp < 0) {
                            IAtom t = lig[b];
                            lig[b] = lig[b + 1];
                            lig[b + 1] = t;
                            odd = !odd;
                        }
                    }
                }
                boolean cw = ((ITetrahedralChirality) se).getStereo()
                    == ITetrahedralChirality.Stereo.CLOCKWISE;
                return cw == odd ? 128 : 256;
            }
        }
        Stereocenters sc = Stereocenters.of(c);
        return sc.isStereocenter(i) && sc.elementType(i) == Stereocenters.Type.Tetracoordinate ? 48 : 0;
    }

    /**
     * Compares the branches from centre through a and b sphere by sphere by atomic numbers,
     * multiple bonds adding duplicate atoms and implicit hydrogens counted: a simplified CIP rule 1.
     */
    private static int cip(IAtomContainer c, IAtom centre, IAtom a, IAtom b) {
        List<IAtom[]> fa = new ArrayList<>(), fb = new ArrayList<>();
        Set<IAtom> sa = new HashSet<>(List.of(centre)), sb = new HashSet<>(List.of(centre));
        for (int d = 0; d < 12; d++) {
            List<Integer> za = new ArrayList<>(), zb = new ArrayList<>();
            fa = d == 0 ? start(centre, a, za, sa) : sphere(c, fa, za, sa);
            fb = d == 0 ? start(centre, b, zb, sb) : sphere(c, fb, zb, sb);
            za.sort(Comparator.reverseOrder());
            zb.sort(Comparator.reverseOrder());
            for (int i = 0; i < Math.min(za.size(), zb.size()); i++) {
                if (!za.get(i).equals(zb.get(i))) {
                    return za.get(i) - zb.get(i);
                }
            }
            if (za.size() != zb.size()) {
                return za.size() - zb.size();
            }
        }
        return 0;
    }

    private static int atno(IAtom a) {
        return a.getAtomicNumber() == null ? 0 : a.getAtomicNumber();
    }

    private static List<IAtom[]> start(IAtom centre, IAtom x, List<Integer> z, Set<IAtom> seen) {
        z.add(x == centre ? 1 : atno(x));
        seen.add(x);
        return x == centre ? List.of() : List.<IAtom[]>of(new IAtom[]{x, centre});
    }

    private static List<IAtom[]> sphere(IAtomContainer c, List<IAtom[]> front, List<Integer> z,
                                        Set<IAtom> seen) {
        List<IAtom[]> next = new ArrayList<>();
        for (IAtom[] p : front) {
            for (IBond b : c.getConnectedBondsList(p[0])) {
                IAtom y = b.getOther(p[0]);
                int order = b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1
                    : b.getOrder().numeric();
                for (int k = y == p[1] ? 1 : 0; k < order; k++) {
                    z.add(atno(y));
                }
                if (y != p[1] && seen.add(y)) {
                    next.add(new IAtom[]{y, p[0]});
                }
            }
            for (int h = p[0].getImplicitHydrogenCount(); h > 0; h--) {
                z.add(1);
            }
        }
        return next;
    }

    /** Atoms and bonds to highlight, by highlight set; bonds between two attach atoms stay plain. */
    public static Map<Integer, List<IChemObject>> highlights(Molecule m, IAtomContainer c) {
        Map<Integer, List<IChemObject>> sets = new TreeMap<>();
        for (int i = 0; i < m.atoms.size(); i++) {
            if (m.atoms.get(i).setSeq != 0) {
                sets.computeIfAbsent(m.atoms.get(i).setSeq, s -> new ArrayList<>()).add(c.getAtom(i));
            }
        }
        for (int i = 0; i < m.bonds.size(); i++) {
            MolBond b = m.bonds.get(i);
            if (b.a1.setSeq != 0 && b.a1.setSeq == b.a2.setSeq && (b.a1.attach == 0 || b.a2.attach == 0)) {
                sets.get(b.a1.setSeq).add(c.getBond(i));
            }
        }
        return sets;
    }
}
