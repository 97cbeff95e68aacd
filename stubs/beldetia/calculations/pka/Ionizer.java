package beldetia.calculations.pka;

import beldetia.struc.Molecule;

/**
 * Stand-in for the pKa and microspecies engine. It finds no ionizable site in any molecule:
 * the molecule as given is its only microspecies, every pKa is NaN, and the per-atom group
 * classifications answer "no such group". Ring membership and aromaticity are read from the
 * structure. It predicts no pKa.
 */
public class Ionizer {

    public boolean micropKaCalc;
    public boolean speciesDistribution;

    private Molecule molecule;
    private double majorpH = Double.NaN;

    public void setpKaPrefixType(int type) {
    }

    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    public void initMsCalculation() {
    }

    public void setMspHCalc(boolean calc) {
    }

    public void setmicropKaCalc(boolean calc) {
        micropKaCalc = calc;
    }

    public void setCorrectionLibrary(String name) {
    }

    public void setlogDFlag(boolean flag) {
    }

    public void calculatepKa(double pH) {
    }

    public void calcpKa(double pH) {
    }

    public void calcMicroSpecies() {
    }

    public void recalcSpeciesOrder(double pH) {
    }

    public void calcMsDistribution(double pH) {
        speciesDistribution = true;
    }

    public void getMspH(int i) {
    }

    public double getpKa(int atom, int sign) {
        return Double.NaN;
    }

    public double getMpk0(int atom) {
        return Double.NaN;
    }

    public double calcpI() {
        return Double.NaN;
    }

    public boolean isTrueZwitterIon() {
        return false;
    }

    public int getIonizableAtomCount() {
        return 0;
    }

    public int[] getIonizableAtoms() {
        return new int[0];
    }

    public double getlogPHBondCount() {
        return 0;
    }

    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
        return mol.cloneMoleculeWithDocument();
    }

    public int getMicroSpeciesCount() {
        return 1;
    }

    public Molecule getMicroSpecies(int i) {
        return molecule;
    }

    public Molecule getSortedMicroSpecies(int i) {
        return molecule;
    }

    public double getMsDist(int i) {
        return 1.0;
    }

    public double getSortedMsDistribution(int i) {
        return 1.0;
    }

    public double getMajorpH() {
        return majorpH;
    }

    public void setMajorpH(double pH) {
        majorpH = pH;
    }

    public void setDefaultMajpH() {
    }

    public boolean getAromaticAzaError() {
        return false;
    }

    public boolean getCriticalErrorFlag() {
        return false;
    }

    public boolean hasCriticalError() {
        return false;
    }

    public int getCarboxy(int atom) {
        return 0;
    }

    public int getPolarGroupProperty(int atom) {
        return 0;
    }

    public int getpKaBasicType(int atom, int slot) {
        return 0;
    }

    public int delocable(int atom) {
        return 0;
    }

    public int getsAra(int atom) {
        return 0;
    }

    public int getGroupType(int atom) {
        return 0;
    }

    public int getValenceState(int atom) {
        return 0;
    }

    public int findSmallestAraRing(int atom) {
        return -1;
    }

    public int[][] getAraAtoms() {
        return new int[0][];
    }

    public boolean isArA(int atom) {
        return hasAtom(atom) && molecule.getAtom(atom).hasAromaticBond();
    }

    /**
     * An atom is in a ring when one of its neighbours can still be reached without the bond
     * between them.
     */
    public boolean isInRing(int atom) {
        if (!hasAtom(atom)) {
            return false;
        }
        int[][] ctab = molecule.getCtab();
        for (int n : ctab[atom]) {
            boolean[] seen = new boolean[ctab.length];
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<Integer>();
            seen[atom] = true;
            for (int m : ctab[atom]) {
                if (m != n) {
                    seen[m] = true;
                    queue.add(m);
                }
            }
            while (!queue.isEmpty()) {
                int a = queue.poll();
                if (a == n) {
                    return true;
                }
                for (int m : ctab[a]) {
                    if (!seen[m]) {
                        seen[m] = true;
                        queue.add(m);
                    }
                }
            }
        }
        return false;
    }

    private boolean hasAtom(int atom) {
        return molecule != null && atom >= 0 && atom < molecule.getAtomCount();
    }
}
