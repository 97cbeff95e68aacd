/*
 * Training model that describes a molecule by its fragment with the most atoms, so smaller
 * disconnected fragments contribute nothing.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class LogPDefaultModel extends AtomicContributionBasedTrainingModel {

    @Override
    protected Molecule getMolecule(Molecule molecule) {
        return getLargestFragment(molecule);
    }

    /**
     * Returns the fragment with the most atoms
     */
    protected Molecule getLargestFragment(Molecule molecule) {

        // A molecule with one fragment, or none, is returned unchanged.
        if(molecule.getFragCount() <= 1) {
            return molecule;
        }
        MoleculeGraph[] fragments = molecule.findFrags(molecule.getClass());
        int largestFragIdx = 0;
        for(int i=1; i<fragments.length; i++) {
            // The strict comparison keeps the first fragment found when several have the same atom
            // count.
            if(fragments[i].getAtomCount()>fragments[largestFragIdx].getAtomCount()) {
                largestFragIdx = i;
            }
        }
        return (Molecule) fragments[largestFragIdx];

    }

}
