package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the structure toolkit's molecule graph: the atoms and bonds of one structure.
 */
public class MoleculeGraph {

    final List<MolAtom> atoms = new ArrayList<MolAtom>();
    final List<MolBond> bonds = new ArrayList<MolBond>();

    public int getAtomCount() {
        return atoms.size();
    }
}
