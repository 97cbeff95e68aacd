/*
 * Spreads predictions for many items over a fixed list of predictors, running one thread per
 * predictor at a time. Settings are pushed to every predictor, while single-item predict and
 * isPredictOnlyTrainables use only the first one.
 */
package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParallelPredictor implements Predictor {

	protected final List predictors;
	
	public ParallelPredictor(PredictionAlgorithm algorithm, TrainingModel[] models) {

		predictors = new ArrayList(models.length);
		
		// Every FuturePredictor built here shares the same algorithm instance.
		for (int i = 0; i < models.length; ++i)
			predictors.add(new FuturePredictor(algorithm, models[i]));
	}

	public ParallelPredictor(Predictor[] predictors) {
		
		this.predictors = new ArrayList(predictors.length);
		
		for (int i = 0; i < predictors.length; ++i)
			this.predictors.add(predictors[i]);
	}

	public ParallelPredictor(List predictors) {
		// The given list is kept as it is rather than copied.
		this.predictors = predictors;
	}
	
	@Override
	public void setTrainingResults(Object results) {
		
		Iterator i = predictors.iterator();
		
		while (i.hasNext())
			((Predictor) i.next()).setTrainingResults(results);
	}
	
	@Override
	public double predict(Object item) {
		
		return ((Predictor) predictors.get(0)).predict(item);		
	}
	
	public double[] predict(final Object... items) {
		
		return predictAll(items);
	}
	
	protected double[] predictAll(final Object... items) {
		
		final double[] values = new double[items.length];
		int counter = 0;

		while (counter < values.length) {
			
			// Works in batches no larger than the predictor count and waits for a whole batch
			// before starting the next; with 3 predictors and 7 items the batches are 3, 3 and 1,
			// and predictor i handles the i-th item of each batch.
			final Thread[] pool = new Thread[Math.min(predictors.size(), values.length - counter)];

			for (int i = 0; i < pool.length; ++i) {
				
				final int index = counter++;				
				final int pindex = i;
				
				pool[i] = new Thread(new Runnable() {
					
					@Override
					public void run() {

						try {
							values[index] = ((Predictor) predictors.get(pindex)).predict(items[index]);
						}
						catch (Exception e) {
							// A failing prediction gives NaN for that item instead of stopping the
							// batch.
							values[index] = Double.NaN;
						}
						
					}
				});
				
				pool[i].start();
			}
			
			for (int i = 0; i < pool.length; ++i)
				try {
					pool[i].join();
				}
				catch (InterruptedException e) {
				}
		}
		
		return values;
	}
	
	public int getThreadCount() {
		return predictors.size();
	}

	@Override
	public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {

		for (int i = 0; i < predictors.size(); ++i)
			((Predictor) predictors.get(i)).setPredictOnlyTrainables(predictOnlyTrainables);
		
	}

	@Override
	public boolean isPredictOnlyTrainables() {
		return ((Predictor) predictors.get(0)).isPredictOnlyTrainables();
	}
}
