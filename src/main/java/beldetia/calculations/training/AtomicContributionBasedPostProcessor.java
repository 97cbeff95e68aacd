/*
 * Adjusts predicted values per molecule or per atom; the untyped overload casts its argument to
 * Molecule and uses the whole-molecule form.
 */
package beldetia.calculations.training;

import beldetia.struc.Molecule;

public abstract class AtomicContributionBasedPostProcessor implements Postprocessor{
	
	public abstract double postprocess(Molecule mol, double value);
	public abstract double postprocess(Molecule mol, int atomIdx, double value);

	@Override
	public double postprocess(Object mol, double value) {
		return postprocess((Molecule) mol, value);
	}

}
