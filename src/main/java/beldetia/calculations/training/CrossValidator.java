/*
 * Estimates model quality by leave-one-out cross-validation. add collects descriptor rows and
 * experimental values. A background calculation then predicts each row from a model trained on all
 * the other rows. validate returns the squared Pearson correlation between the experimental and
 * predicted values. Rows are predicted in batches of threads, one thread per fitting algorithm.
 * Thread i uses the i-th fitting algorithm, training model and prediction algorithm, so the other
 * two lists need at least as many entries. The matrix and value list are shared by add and the
 * task, so all adds must finish before the calculation starts.
 */
package beldetia.calculations.training;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class CrossValidator implements Validator {
	protected CrossValidationCalculation crossValidation;
	
	protected CrossValidator(List fittingAlgorithms, List trainingModels, DescriptorMatrix descriptorMatrix , List predictionAlgorithms) {
		this(new CrossValidationTask(fittingAlgorithms, trainingModels, descriptorMatrix, predictionAlgorithms));
	}
	
	protected CrossValidator(CrossValidationTask task) {
		crossValidation = new CrossValidationCalculation(task);
	}
	
	@Override
	public boolean add(Object item, double property) {
		// Descriptors come from the first training model. An empty vector is rejected and nothing
		// is stored, which keeps matrix rows and values aligned by index.
		double[] descriptors = crossValidation.getModel().getDescriptors(item, false);
		if(descriptors.length > 0) {
			crossValidation.getMatrix().insertRow(crossValidation.getMatrix().getRowCount(), descriptors);
			crossValidation.getList().add(Double.valueOf(property));
			return true;
		}
		return false;
	}

	public double[] getPrediction() {
		// The task's result is one prediction per matrix row, in row order.
		return (double[])crossValidation.getAndWait();
	}
	
	/**
	 * Overriden. Implementation calls {@link #getPrediction()}.
	 * @see CrossValidator#getPrediction()
	 */
	@Override
	public double validate() {
		double[] prediction = getPrediction();
		// Example: experimental [1, 2, 3] against predictions [2, 4, 6] gives 1, because the two
		// are perfectly linearly correlated.
		return prediction == null ? Double.NaN : Stat.pearsonR2(crossValidation.getExperimentalValues(), prediction);
	}
	
	public double getQ2() {
		return validate();
	}
	/**
	 * Returns the progress of the cross-validation calculation.
	 * @return completed fraction as a float value.
	 */
	public float getProgress() {
		return crossValidation.getProgress();
	}
	
	public boolean isCancelled() {
		return crossValidation.isCancelled();
	}
	
	public void cancel() {
		crossValidation.cancel();
	}
	
	public boolean isDone() {
		return crossValidation.isDone();
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		crossValidation.addPropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		crossValidation.addPropertyChangeListener(propertyName, listener);
	} 
	
	public PropertyChangeListener[] getPropertyChangeListeners() {
		return crossValidation.getPropertyChangeListeners();
	}
	
	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return crossValidation.getPropertyChangeListeners(propertyName);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		crossValidation.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		crossValidation.removePropertyChangeListener(propertyName, listener);
	}
	
	protected static class CrossValidationTask implements LongRunningTask {
		
		protected final List fittingAlgorithms;
		protected final List trainingModels;
		protected final DescriptorMatrix descriptorMatrix;
		protected final List predictionAlgorithms;
		protected final List experimentalValues = new ArrayList();
		
		protected int iteration = 0;
		protected int counter = -1;
		protected int threadCount = 1;
		
		public CrossValidationTask(List fittingAlgorithms, List trainingModels, DescriptorMatrix descriptorMatrix , List predictionAlgorithms) { 
			this.fittingAlgorithms = fittingAlgorithms;
			this.trainingModels = trainingModels;
			this.descriptorMatrix = descriptorMatrix;
			this.predictionAlgorithms = predictionAlgorithms;
			
			// With three fitting algorithms, up to three rows are predicted at once.
			this.threadCount = fittingAlgorithms == null ? 1 : fittingAlgorithms.size();
		}
		
		@Override
		public double[] call() throws Exception {
			
			// Each thread writes only its own row's slot, so the threads never write the same
			// element.
			final double[] predictions = new double[descriptorMatrix.getRowCount()];
			// iteration is the progress denominator. counter counts rows whose threads have
			// started, so progress reaches 1 when the last batch starts, not when it ends.
			iteration = predictions.length;
			
			counter = 0;
			
			while(counter < descriptorMatrix.getRowCount()) {
				
				// Example: 7 rows and 3 algorithms give batches of 3, 3 and 1. Each batch is
				// joined before the next begins, so no two running threads share an algorithm
				// index.
				Thread[] threads = new Thread[Math.min(threadCount, predictions.length - counter)];
				
				for(int i=0;i<threads.length && counter < descriptorMatrix.getRowCount();i++) {
					final int threadIndex = i;
					final int rowIndex = counter;
					
					threads[i] = new Thread(new Runnable() {
						@Override
						public void run() {
							predictions[rowIndex] = getPredictedValue(rowIndex, threadIndex);
						}
					});
						
					threads[i].start();	
					counter++;
				}
				
				for(int i=0;i<threads.length;i++) {
					try {
						threads[i].join();
					} catch (InterruptedException e) {
					}
				}
			}
			
			return predictions;
		}
		
		/**
		 * Leave-one-out: trains on every row except rowIndex, then predicts that row. Returns NaN
		 * if training or prediction throws.
		 */
		protected double getPredictedValue(int rowIndex, int threadIndex) {
			// Each row gets a fresh matrix, so threads do not share training data. Its width
			// matches the descriptor rows.
			FullMatrix m = new FullMatrix(descriptorMatrix.getColumnCount());

			FutureTrainer training = new FutureTrainer(
						(FittingAlgorithm)fittingAlgorithms.get(threadIndex),
						(TrainingModel)trainingModels.get(threadIndex),
						m); 	
			
			PredictionAlgorithm prediction = (PredictionAlgorithm)predictionAlgorithms.get(threadIndex);
			
			double value = Double.NaN;

			//Leave-one-out: wrap the descriptor matrix and copy the experimental values
			MatrixWrapper wrapper = new MatrixWrapper(descriptorMatrix);
			List valuesList = new ArrayList();
			// rowIndex is an int, so the remove call below drops the entry at that position, not
			// an equal value.
			valuesList.addAll(experimentalValues);
			//Set a copy of the current row as the descriptors to test
			double[] descriptors = wrapper.getRow(rowIndex);
			//Remove them from future training
			wrapper.setState(rowIndex, false);
			//Then remove the excluded value too
			valuesList.remove(rowIndex);
			
			try {
				// The loop relies on wrapper indices skipping the hidden row, as valuesList does.
				// For example, with 4 rows and rowIndex 1, positions 0, 1 and 2 pair with original
				// values 0, 2 and 3.
				for(int rowIdx = 0; rowIdx < wrapper.getRowCount(); rowIdx++) {
					training.add(wrapper.getRow(rowIdx), ((Double)valuesList.get(rowIdx)).doubleValue());
				}
				// The new coefficients replace any that this algorithm kept from its previous row.
				prediction.setCoefficients(training.getResults());
				value = prediction.predict(descriptors);
			} catch(Exception e) {
			}

			return value;
		}
		
		@Override
		public float getProgress() {
			// Before call runs, counter is -1 and iteration is 0, so the float division gives
			// negative infinity.
			return ((float)counter) / iteration;
		}
	}
	
	
	protected static class CrossValidationCalculation extends FutureCalculation {
		
		protected CrossValidationCalculation(CrossValidationTask crossValidationTask) {
			super();
			// The task is handed to the parent through its longRunningTask field.
			super.longRunningTask = crossValidationTask;
		}
		
		public CrossValidationTask getTask() {
			return (CrossValidationTask)longRunningTask;
		}
		
		protected TrainingModel getModel() {
			// Only the first model produces descriptors when rows are added, even when several
			// models are given.
			return (TrainingModel)getTask().trainingModels.get(0);
		}
		
		protected DescriptorMatrix getMatrix() {
			return getTask().descriptorMatrix;
		}
		
		protected List getList() {
			return getTask().experimentalValues;
		}
		
		/**
		 * Unboxes the stored values in insertion order, which matches the matrix row order that
		 * add keeps.
		 */
		protected double[] getExperimentalValues() {
			List l = getList();
			double[] expValues = new double[l.size()];
			for(int i=0;i<expValues.length;i++) {
				expValues[i] = ((Double)l.get(i)).doubleValue();
			}
			return expValues;
		}
	}
	
	
}
