package beldetia.calculations.training;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.Molecule;

public class AtomicContributionBasedPreProcessor implements Preprocessor{
	
	/**
	 * The caller's molecule is never modified; the returned copy is what descriptors are computed
	 * from.
	 */
	public Molecule preprocess(Molecule m) {
		// works on a copy: explicit hydrogens are removed, then the copy is aromatized
		Molecule mol = m.cloneMoleculeWithDocument();
		Hydrogenize.removeHAtoms(mol, 8191);
		mol.aromatize(1);
		return mol;
	}

	@Override
	public Object preprocess(Object m) {
		return preprocess((Molecule) m);
	}

}
