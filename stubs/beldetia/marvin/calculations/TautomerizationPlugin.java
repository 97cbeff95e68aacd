package beldetia.marvin.calculations;

import beldetia.struc.Molecule;

/**
 * Stand-in for the tautomer plug-in: its only structure is a copy of the molecule it was given.
 */
public class TautomerizationPlugin {

    private Molecule molecule;

    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    public void setTakeCanonicalForm(boolean take) {
    }

    public void setTakePartialNeutralization(boolean take) {
    }

    public void run() {
    }

    public Molecule getStructure(int i) {
        return molecule.cloneMoleculeWithDocument();
    }
}
