package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Stand-in for the tautomer engine: the molecule as given is its only tautomer, with
 * probability 1. It enumerates no other tautomers.
 */
public class Tautomerization {

    private Molecule molecule;

    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    public void setTakeDominantTautomers(boolean take) {
    }

    public void setpH(double pH) {
    }

    public void calcDominantTautomerDistribution() {
    }

    public int getTCount() {
        return 1;
    }

    public Molecule getTMolecule(int i) {
        return molecule.cloneMoleculeWithDocument();
    }

    public double getTauDistribution(int i) {
        return 1.0;
    }
}
