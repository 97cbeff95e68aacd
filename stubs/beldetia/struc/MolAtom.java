package beldetia.struc;

import org.openscience.cdk.config.Elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the structure toolkit's atom: element, charge, radical, implicit hydrogens and
 * its explicit bonds. Atomic number 0 is an R-group (or any) atom.
 */
public class MolAtom {

    final int atno;
    String label;
    private int charge;
    private int implicitH;
    int radical;
    final List<MolBond> bonds = new ArrayList<MolBond>();
    String extraLabel;

    MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Pauling electronegativity of the element, 0 where none is known.
     */
    public static double electronegOf(int atno) {
        Double en = atno > 0 ? Elements.ofNumber(atno).electronegativity() : null;
        return en == null ? 0 : en.doubleValue();
    }

    public int getAtno() {
        return atno;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int count) {
        implicitH = count;
    }

    /**
     * The number of explicit bonds; implicit hydrogens are not counted.
     */
    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public int getRadical() {
        return radical;
    }

    public boolean hasAromaticBond() {
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * An uncharged hydrogen with one single bond to a heavy atom can be made implicit.
     */
    public boolean isImplicitizableH(int flags) {
        return atno == 1 && charge == 0 && radical == 0 && bonds.size() == 1
                && bonds.get(0).getType() == MolBond.SINGLE && getLigand(0).atno != 1;
    }

    /**
     * Sets the implicit hydrogen count to what the element, charge and bonds leave free, taking
     * the smallest allowed valence that holds the bonds (N may be five-bonded, as in N(=O)=O).
     */
    public void valenceCheck() {
        int[] valences = getValences();
        if (valences == null) {
            return;
        }
        int sum = 0;
        boolean aromatic = false;
        for (MolBond b : bonds) {
            aromatic |= b.getType() == MolBond.AROMATIC;
            sum += b.getType() == MolBond.AROMATIC ? 1 : b.getType();
        }
        sum += aromatic ? 1 : 0;
        sum += radical == 0 ? 0 : 1;
        implicitH = 0;
        for (int v : valences) {
            if (v >= sum) {
                implicitH = v - sum;
                return;
            }
        }
    }

    private int[] getValences() {
        int[] base;
        switch (atno) {
            case 1: return new int[] {1 - Math.abs(charge)};
            case 5: return new int[] {3 - charge};
            case 6: case 14: return new int[] {4 - Math.abs(charge)};
            case 7: case 15: base = new int[] {3, 5}; break;
            case 8: base = new int[] {2}; break;
            case 16: case 34: base = new int[] {2, 4, 6}; break;
            case 9: base = new int[] {1}; break;
            case 17: case 35: case 53: base = new int[] {1, 3, 5, 7}; break;
            default: return null;
        }
        for (int i = 0; i < base.length; i++) {
            base[i] += charge;
        }
        return base;
    }

    public void setExtraLabel(String label) {
        extraLabel = label;
    }
}
