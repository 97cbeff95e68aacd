package beldetia.calculations.hydrogenize;

import beldetia.struc.Molecule;

/**
 * Stand-in for the structure toolkit's hydrogen tool: removes the removable explicit hydrogens.
 */
public class Hydrogenize {

    public static void removeHAtoms(Molecule mol, int flags) {
        mol.implicitizeHydrogens(flags);
    }
}
