/*
 * Trains on molecules that are preprocessed the same way as in the atomic contribution predictor,
 * and can take a molecule's target value from one of its stored properties. Both constructors
 * install that preprocessor after the parent is built.
 */
package beldetia.calculations.training;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import java.io.IOException;

public class AtomicContributionBasedTrainer extends ParallelTrainer {

	public AtomicContributionBasedTrainer(FittingAlgorithm fitAlg, DescriptorMatrix matrix, TrainingModel... tmodel) {
		super(fitAlg, matrix, tmodel);
		setPreprocessor(new AtomicContributionBasedPreProcessor());
	}
	
	public AtomicContributionBasedTrainer(FittingAlgorithm fitAlg, DescriptorMatrix matrix, TrainingModel tmodel) {
		super(fitAlg, matrix, tmodel);
		setPreprocessor(new AtomicContributionBasedPreProcessor());
	}
	
	public void add(Molecule mol, String endPoint) {
		try {
			// The property is converted to text and parsed as a double. Unparsable text becomes an
			// IllegalArgumentException.
			add(mol, Double.parseDouble(MPropHandler.convertToString(mol.properties(), endPoint)));
		}catch(NumberFormatException e) {
			throw new IllegalArgumentException("Invalid molecular property value.");
		}
	}
	
	public void saveResults(String path, String id) throws IOException {
		TrainerUtils.saveParameters(path, id, this);
	}
}
