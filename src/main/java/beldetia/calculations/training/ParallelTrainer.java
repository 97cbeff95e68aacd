/*
 * Adds training items concurrently when given several models: each item gets its own thread, which
 * borrows a free model from modelQueue to compute descriptors and then appends the row and value
 * under a lock on the matrix. threadQueue holds the pending threads, and getResults waits until it
 * is empty before fitting. With exactly one model, both queues are null and every call goes
 * straight to FutureTrainer.
 */
package beldetia.calculations.training;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ParallelTrainer extends FutureTrainer {

	protected transient BlockingQueue threadQueue;
	
	protected transient BlockingQueue modelQueue;
	
	public ParallelTrainer(FittingAlgorithm algorithm, DescriptorMatrix descriptorMatrix, TrainingModel... models) {
		// With several models the base class gets a null model; its add for items is then not
		// reached, because threadQueue is set.
		super(algorithm, (models.length == 1) ? models[0] : null, descriptorMatrix);

		if (models.length != 1) {
			// Capacity equals the model count, so the put in add blocks once that many workers are
			// pending, which caps the number of concurrent workers.
			threadQueue = new ArrayBlockingQueue(models.length);
			modelQueue = new ArrayBlockingQueue(models.length);
			
			for (int i = 0; i < models.length; ++i) {
				
				try {
					modelQueue.put(models[i]);
				} catch (InterruptedException e) {
				}
			}
				
		}
		else {
			threadQueue = null;
			modelQueue = null;
		}
	}
	
	protected ParallelTrainer(FittingAlgorithm algorithm, DescriptorMatrix descriptorMatrix, TrainingModel model) {
		super(algorithm, model, descriptorMatrix);
		
		threadQueue = null;
		modelQueue = null;
	}	

	@Override
	public Object getResults() {

		if (threadQueue != null)
			for (Thread thread; (thread = (Thread) threadQueue.peek()) != null;)
				try {
					thread.join();
				}
				catch (InterruptedException e) {
				}
		
		return super.getResults();
	}

	@Override
	public void add(final Object item, final double value) {

		if (threadQueue == null)
			super.add(item, value);
		else {
			result = null;
			
			try {
				Thread task = new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						TrainingModel model = null;
						Object processed = null; 
						
						try {
							model = (TrainingModel) modelQueue.take();
							
							double[] descriptors;
							
							synchronized (model) {
								
								if (preprocessor != null)
									processed = preprocessor.preprocess(item);
								else
									processed = item;

								descriptors = model.getDescriptors(processed, false);
							}
							
							// Rows may land in any order across workers, but each row and its
							// value are added together under this lock.
							synchronized (descriptorMatrix) {

								if (descriptorMatrix.insertRow(descriptorMatrix.getRowCount(), descriptors)) 
									((FittingCalculation) longRunningTask).experimentalValues.add(Double.valueOf(value));
							}
						}
						catch (InterruptedException e) {
						} finally {
							// The model is always returned to the pool and the thread leaves the
							// queue, even on interruption or failure, so other workers are not
							// starved and getResults does not wait for it forever.
							if (model != null)
								try {
									modelQueue.put(model);
								} catch (InterruptedException e1) {
								}
							threadQueue.remove(Thread.currentThread());
						}
					}
				});

				// The thread is queued before it starts, so its own removal in finally cannot run
				// before it is in the queue.
				threadQueue.put(task);
				
				task.start();
			
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public boolean add(double[] v, double value) {

		// The same lock as the workers' inserts, so rows and values stay aligned.
		synchronized (descriptorMatrix) {
			return super.add(v, value);
		}
	}
	
	public int getMatrixRowCount() {
		return descriptorMatrix.getRowCount();
	}

	public int getMatrixColumnCount() {
		return descriptorMatrix.getColumnCount();
	}
}
