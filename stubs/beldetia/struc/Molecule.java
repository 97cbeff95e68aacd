package beldetia.struc;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.PseudoAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the structure toolkit's molecule: a graph with properties, edited in place.
 * Aromaticity perception and Kekulé forms are handed on to CDK.
 */
public class Molecule extends MoleculeGraph {

    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    boolean reaction;

    /**
     * Builds a molecule from a CDK structure (for the importer): bonds flagged aromatic become
     * type 4, implicit hydrogens that CDK left unset are computed from the valences.
     */
    public static Molecule fromCdk(IAtomContainer c, boolean reaction) {
        Molecule m = new Molecule();
        m.reaction = reaction;
        for (IAtom a : c.atoms()) {
            MolAtom atom = new MolAtom(a instanceof IPseudoAtom || a.getAtomicNumber() == null ? 0 : a.getAtomicNumber());
            atom.label = a instanceof IPseudoAtom ? ((IPseudoAtom) a).getLabel() : null;
            atom.setCharge(a.getFormalCharge() == null ? 0 : a.getFormalCharge());
            atom.setImplicitHcount(a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount());
            atom.radical = c.getConnectedSingleElectronsCount(a) > 0 ? 2 : 0;
            m.atoms.add(atom);
        }
        for (IBond b : c.bonds()) {
            int type = b.isAromatic() ? MolBond.AROMATIC : b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1 : b.getOrder().numeric();
            m.addBond(m.atoms.get(c.indexOf(b.getBegin())), m.atoms.get(c.indexOf(b.getEnd())), type);
        }
        for (IAtom a : c.atoms()) {
            if (a.getImplicitHydrogenCount() == null) {
                m.atoms.get(c.indexOf(a)).valenceCheck();
            }
        }
        return m;
    }

    private IAtomContainer toCdk() {
        IAtomContainer c = new AtomContainer();
        for (MolAtom a : atoms) {
            IAtom atom = a.atno == 0 ? new PseudoAtom(a.label == null ? "R" : a.label) : new Atom(Elements.ofNumber(a.atno).symbol());
            atom.setFormalCharge(a.getCharge());
            atom.setImplicitHydrogenCount(a.getImplicitHcount());
            c.addAtom(atom);
        }
        for (MolBond b : bonds) {
            boolean aromatic = b.getType() == MolBond.AROMATIC;
            c.addBond(atoms.indexOf(b.atom1), atoms.indexOf(b.atom2),
                    aromatic ? IBond.Order.UNSET : b.getType() == 3 ? IBond.Order.TRIPLE
                            : b.getType() == 2 ? IBond.Order.DOUBLE : IBond.Order.SINGLE);
            if (aromatic) {
                IBond bond = c.getBond(c.getBondCount() - 1);
                bond.setIsAromatic(true);
                bond.getBegin().setIsAromatic(true);
                bond.getEnd().setIsAromatic(true);
            }
        }
        return c;
    }

    MolBond addBond(MolAtom a1, MolAtom a2, int type) {
        MolBond b = new MolBond(a1, a2, type);
        bonds.add(b);
        a1.bonds.add(b);
        a2.bonds.add(b);
        return b;
    }

    /**
     * A deep copy of the atoms, bonds and properties.
     */
    public Molecule cloneMoleculeWithDocument() {
        return copyOf(atoms);
    }

    private Molecule copyOf(List<MolAtom> part) {
        Molecule m = new Molecule();
        m.reaction = reaction;
        m.properties.putAll(properties);
        for (MolAtom a : part) {
            MolAtom c = new MolAtom(a.atno);
            c.label = a.label;
            c.setCharge(a.getCharge());
            c.setImplicitHcount(a.getImplicitHcount());
            c.radical = a.radical;
            c.extraLabel = a.extraLabel;
            m.atoms.add(c);
        }
        for (MolBond b : bonds) {
            int i1 = part.indexOf(b.atom1);
            int i2 = part.indexOf(b.atom2);
            if (i1 >= 0 && i2 >= 0) {
                m.addBond(m.atoms.get(i1), m.atoms.get(i2), b.getType());
            }
        }
        return m;
    }

    public void aromatize() {
        aromatize(1);
    }

    /**
     * Perceives aromaticity again from the Kekulé form and marks the bonds of aromatic rings as
     * type 4. Both aromatization methods (1 and 2) use the same ring model here.
     */
    public void aromatize(int method) {
        dearomatize();
        IAtomContainer c = toCdk();
        try {
            AROMATICITY.apply(c);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < bonds.size(); i++) {
            if (c.getBond(i).isAromatic()) {
                bonds.get(i).setType(MolBond.AROMATIC);
            }
        }
    }

    /**
     * Replaces aromatic bonds with a Kekulé form; left as it is if none can be assigned.
     */
    public void dearomatize() {
        boolean aromatic = false;
        for (MolBond b : bonds) {
            aromatic |= b.getType() == MolBond.AROMATIC;
        }
        if (!aromatic) {
            return;
        }
        IAtomContainer c = toCdk();
        try {
            Kekulization.kekulize(c);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < bonds.size(); i++) {
            bonds.get(i).setType(c.getBond(i).getOrder().numeric());
        }
    }

    /**
     * The neighbour indices of each atom.
     */
    public int[][] getCtab() {
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atoms.get(i);
            ctab[i] = new int[a.getBondCount()];
            for (int j = 0; j < ctab[i].length; j++) {
                ctab[i][j] = atoms.indexOf(a.getLigand(j));
            }
        }
        return ctab;
    }

    public int[][] createCHtab() {
        return getCtab();
    }

    /**
     * [a][b] is the index of the bond between atoms a and b, -1 where there is none.
     */
    public int[][] createBHtab() {
        int[][] tab = new int[atoms.size()][atoms.size()];
        for (int[] row : tab) {
            Arrays.fill(row, -1);
        }
        for (int i = 0; i < bonds.size(); i++) {
            int a1 = atoms.indexOf(bonds.get(i).atom1);
            int a2 = atoms.indexOf(bonds.get(i).atom2);
            tab[a1][a2] = i;
            tab[a2][a1] = i;
        }
        return tab;
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getFragCount() {
        return fragments().size();
    }

    /**
     * Each connected component as a molecule of its own, in the order of their first atoms.
     */
    public MoleculeGraph[] findFrags(Class type) {
        List<List<MolAtom>> frags = fragments();
        Molecule[] result = new Molecule[frags.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copyOf(frags.get(i));
        }
        return result;
    }

    private List<List<MolAtom>> fragments() {
        List<List<MolAtom>> frags = new ArrayList<List<MolAtom>>();
        List<MolAtom> seen = new ArrayList<MolAtom>();
        for (MolAtom start : atoms) {
            if (seen.contains(start)) {
                continue;
            }
            List<MolAtom> frag = new ArrayList<MolAtom>();
            frag.add(start);
            seen.add(start);
            for (int i = 0; i < frag.size(); i++) {
                for (int j = 0; j < frag.get(i).getBondCount(); j++) {
                    MolAtom n = frag.get(i).getLigand(j);
                    if (!seen.contains(n)) {
                        seen.add(n);
                        frag.add(n);
                    }
                }
            }
            frag.sort((a, b) -> atoms.indexOf(a) - atoms.indexOf(b));
            frags.add(frag);
        }
        return frags;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public Map<String, String> properties() {
        return properties;
    }

    /**
     * Turns the removable explicit hydrogens into implicit hydrogen counts of their neighbours.
     */
    public void implicitizeHydrogens(int flags) {
        for (MolAtom a : new ArrayList<MolAtom>(atoms)) {
            if (a.isImplicitizableH(flags)) {
                MolAtom heavy = a.getLigand(0);
                heavy.setImplicitHcount(heavy.getImplicitHcount() + 1);
                removeAtom(a);
            }
        }
    }

    public boolean isReaction() {
        return reaction;
    }

    public void removeAtom(MolAtom atom) {
        for (MolBond b : atom.bonds) {
            b.getOtherAtom(atom).bonds.remove(b);
            bonds.remove(b);
        }
        atom.bonds.clear();
        atoms.remove(atom);
    }

    /**
     * Structures read here carry no S-groups, so there is nothing to ungroup.
     */
    public void ungroupSgroups() {
    }
}
