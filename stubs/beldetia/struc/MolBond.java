package beldetia.struc;

/**
 * Stand-in for the structure toolkit's bond: its two atoms and its type
 * (1 single, 2 double, 3 triple, 4 aromatic).
 */
public class MolBond {

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int AROMATIC = 4;

    final MolAtom atom1;
    final MolAtom atom2;
    private int type;

    MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }
}
