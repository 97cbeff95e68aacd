/*
 * Collects training rows into a DescriptorMatrix, keeps the measured value for each row in a
 * parallel list, and fits a FittingAlgorithm to them on a background thread. Each successful add
 * clears result, so the next getResults fits again over all rows; otherwise the earlier run's
 * result is returned.
 */
package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

public class FutureTrainer extends FutureCalculation implements Trainer {

	protected final TrainingModel model;

	protected final DescriptorMatrix descriptorMatrix;
			
	protected Preprocessor preprocessor;
	
	public FutureTrainer(FittingAlgorithm algorithm, TrainingModel model, DescriptorMatrix descriptorMatrix) {

		this.model = model;
		
		this.descriptorMatrix = descriptorMatrix;
		
		preprocessor = null;
		
		longRunningTask = new FittingCalculation(algorithm, descriptorMatrix);
	}

	@Override
	public void add(Object item, double value) {

		if (preprocessor != null)
			item = preprocessor.preprocess(item);
		
		// The row is appended at the end, and the value is kept only when the insert reports
		// success, so rows and values stay aligned by index.
		if (descriptorMatrix.insertRow(descriptorMatrix.getRowCount(), model.getDescriptors(item, false))) {

			result = null;
			
			((FittingCalculation) longRunningTask).experimentalValues.add(value);			
		}
	}

	@Override
	public boolean add(double[] v, double value) {
		
		if (descriptorMatrix.insertRow(descriptorMatrix.getRowCount(), v)) {
			
			result = null;
			
			((FittingCalculation) longRunningTask).experimentalValues.add(value);
			
			return true;
		}
		
		return false;
	}
	
	
	public void setPreprocessor(Preprocessor preprocessor) {
		this.preprocessor = preprocessor;
	}

	public Preprocessor getPreprocessor() {
		return preprocessor;
	}
	
	/*
	 * Trainer
	 */
	@Override
	public Object getResults() {
		// Starts a fit if none is cached and blocks until it ends; returns null if the run throws.
		return getAndWait();
	}	
	
	/*
	 * LongRunningTask
	 */
	protected static class FittingCalculation implements LongRunningTask {

		protected final FittingAlgorithm algorithm;
		
		protected final DescriptorMatrix matrix;
		
		protected final List experimentalValues;
		
		public FittingCalculation(FittingAlgorithm algorithm, DescriptorMatrix matrix) {
			
			experimentalValues = new ArrayList();
			
			this.algorithm = algorithm;
			
			this.matrix = matrix;
		}
		
		@Override
		public Object call() throws Exception {
	
			// Values are copied in list order, which matches the order the rows were appended.
			double[] values = new double[experimentalValues.size()];
			
			for (int i = 0; i < values.length; ++i)
				values[i] = ((Double) experimentalValues.get(i)).doubleValue(); 
			
			algorithm.setExperimentalValues(values);
			
			algorithm.setDescriptorMatrix(matrix);
			
			return algorithm.getResult();
		}

		@Override
		public float getProgress() {

			return algorithm.getProgress();
		}
		
	}
}
