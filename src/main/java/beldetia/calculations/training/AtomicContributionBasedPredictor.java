/*
 * Predicts a molecular value, or one increment per atom, by passing a molecule through an optional
 * preprocessor, then a descriptor-based prediction, then an optional postprocessor. By default the
 * preprocessor removes explicit hydrogens and aromatizes a copy, and no postprocessor is set.
 * Whole-molecule predictions run the nested prediction object's call, which also records the
 * standard error. Per-atom increments build one descriptor row per atom from the training model
 * and feed each row to the algorithm. The nested prediction object holds the item, training
 * results and last descriptors between calls, so each call depends on what earlier calls left
 * there.
 */
package beldetia.calculations.training;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.Molecule;

public class AtomicContributionBasedPredictor implements Predictor{

	protected final AtomicContributionBasedPrediction prediction;
	protected Preprocessor preprocessor = null;
	protected AtomicContributionBasedPostProcessor postprocessor = null;
	
	public AtomicContributionBasedPredictor() {
		this(new AtomicContributionBasedPrediction(new AtomicContributionBasedPredictionAlgorithm(), new AtomicContributionBasedTrainingModel()));
	}
	
	protected AtomicContributionBasedPredictor(AtomicContributionBasedPrediction pred) {
		prediction = pred;
		setPreprocessor(new AtomicContributionBasedPreProcessor());
	}
	
	/**
	 * With createDescritors false, the atomic descriptors from an earlier call are reused, so
	 * atomIdx must index the molecule they were built from. The ionizer is only used when
	 * descriptors are rebuilt.
	 */
	protected double predictAtomicIncrement(Molecule mol, Ionizer pKa, int atomIdx, boolean  createDescritors) {
		Molecule m = preprocessor == null ? mol : (Molecule)preprocessor.preprocess(mol);
		if(createDescritors)
			prediction.createDescriptors(m, pKa);
		double val = prediction.getIncrementOf(atomIdx);
		if(postprocessor != null) {
			val = postprocessor.postprocess(m, atomIdx, val);
		}
		return val;
	}
	
	/**
	 * Descriptors are built from the preprocessed copy, so there is one increment per atom of the
	 * copy; removing hydrogens can make it smaller than the input.
	 */
	public double[] predictAtomicIncrements(Molecule mol) {
		Molecule m = preprocessor == null ? mol : (Molecule)preprocessor.preprocess(mol);
		prediction.createDescriptors(m, null);
		double[] vals = new double[m.getAtomCount()];
		for(int a = 0; a < m.getAtomCount(); a++) {
			vals[a] = prediction.getIncrementOf(a);
			if(postprocessor != null) {
				vals[a] = postprocessor.postprocess(m, a, vals[a]);
			}
		}
		return vals;
	}
	
	public void setTrainingResults(SVDTrainingResult res) {
		// getIncrementOf passes these results to the algorithm each time it computes an increment.
		prediction.trainingResults = res;
	}
	
	/**
	 * Any exception from the calculation or postprocessor is swallowed and NaN is returned, with
	 * a NaN standard error.
	 */
	public double predict(Molecule mol) {
		Molecule m;
		if(preprocessor != null) {
			m = (Molecule)preprocessor.preprocess(mol);
		}else {
			m = mol;
		}
		// The prediction object computes on this item when call runs, and the item stays set
		// afterwards.
		prediction.item = m;
		double res = Double.NaN;
		try {
			res = prediction.call();
			if(postprocessor != null) {
				res = postprocessor.postprocess(m, res);
			}
		}catch(Exception e) {
			res = Double.NaN;
			prediction.stdError = Double.NaN;
		}
		return res;
	}
	
	public void setPreprocessor(Preprocessor preproc) {
		this.preprocessor = preproc;
	}
	
	public Preprocessor getPreprocessor() {
		return preprocessor;
	}
	
	public void setPosprocessor(AtomicContributionBasedPostProcessor postproc) {
		this.postprocessor = postproc;
	}
	
	public Postprocessor getPostprocessor() {
		return postprocessor;
	}
	
	public PredictionAlgorithm getPredictionAlgorithm() {
		return prediction.algorithm;
	}

	@Override
	public void setPredictOnlyTrainables(boolean b) {
		this.prediction.predictOnlytrainables = b;
	}

	@Override
	public boolean isPredictOnlyTrainables() {
		return prediction.predictOnlytrainables;
	}
	
	public double[] predictWithError(Molecule mol) {
		double res = predict(mol);
		// Reads the error that the predict call above recorded; it is NaN when that prediction was
		// NaN or threw.
		double sterr = prediction.getStandardError();
		return new double[] {res, sterr};
	}

	@Override
	public double predict(Object mol) {
		return predict((Molecule) mol);
	}

	@Override
	public void setTrainingResults(Object res) {
		setTrainingResults((SVDTrainingResult) res);
	}
	
	/**
	 * Prediction state shared by all calls of the enclosing predictor: the per-atom descriptor
	 * rows and the standard error of the last whole-molecule prediction.
	 */
	protected static class AtomicContributionBasedPrediction extends FuturePredictor.Prediction{
		protected double[][] atomicDescriptors;
		protected double stdError = Double.NaN;
		
		public AtomicContributionBasedPrediction(PredictionAlgorithm algoritm, TrainingModel model) {
			super(algoritm, model);
		}
		
		protected void createDescriptors(Molecule mol, Ionizer ionizer) {
			// The model is asked for all atoms unless predictOnlytrainables is set. The returned
			// rows are indexed by atom index.
			atomicDescriptors = ((AtomicContributionBasedTrainingModel)model).getDescriptorsByAtomId(mol, !predictOnlytrainables, ionizer);
		}
	
		/**
		 * Coefficients are set on every call so the algorithm always uses the current training
		 * results. An atom without a descriptor row (row 0 of a rejected molecule) gives NaN.
		 */
		protected double getIncrementOf(int atom) {
			if(atomicDescriptors == null || atomicDescriptors[atom] == null) {
				return Double.NaN;
			}
			algorithm.setCoefficients(trainingResults);
			return algorithm.predict(atomicDescriptors[atom]);
		}
		
		@Override
		public Double call() throws Exception {
			Double prediction = super.call();
			// The algorithm is only asked for an error when the prediction is a number; otherwise
			// NaN is stored.
			stdError = Double.isNaN(prediction) ? Double.NaN : ((AtomicContributionBasedPredictionAlgorithm)algorithm).getStandardError();
			return prediction;
		}
		
		protected Double getStandardError() {
			return stdError;
		}
		
	}

}
