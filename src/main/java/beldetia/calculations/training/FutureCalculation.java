/*
 * Runs a LongRunningTask, supplied by a subclass, on its own thread inside a FutureTask, so
 * callers can wait for it, cancel it or poll it. start wraps the task in a new future and launches
 * it, plus a ProgressMonitor that fires Progress events when listeners exist. getAndWait starts a
 * run only when result is null, so a subclass forces a fresh run by clearing result first. The
 * same task object serves every run; only the future around it changes.
 */
package beldetia.calculations.training;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class FutureCalculation {

	public static final String PROGRESS = "Progress";
	
	protected final PropertyChangeSupport propertyChangeSupport;
	
	protected FutureTask result;
	
	protected LongRunningTask longRunningTask;
	
	public FutureCalculation() {
			
		propertyChangeSupport = new PropertyChangeSupport(this);
		
		result = null;

		longRunningTask = null;
		
	}
	
	protected void start() {
		
		initializeFuture();
		
		new Thread(result).start();
		
		// Any registered listener starts the monitor; the monitor then returns at once unless some
		// listener is registered for Progress.
		if (propertyChangeSupport.getPropertyChangeListeners().length > 0)
			new Thread(new ProgressMonitor(propertyChangeSupport, longRunningTask, result)).start();
	}
	
	protected Object getAndWait() {
		
		Object value = null;
		
		if (result == null)
			start();
		
		try {
			// Blocks until the run ends; an exception from get, such as on cancellation or a
			// failing task, is discarded and null is returned.
			value = result.get();
		}
		catch (Exception e) {
		}
		
		return value;
	}

	protected void initializeFuture() {
			
		// A pending run is cancelled with interruption before it is replaced.
		if (result != null) {
			cancel();
			result = null;
		}
		
		result = new FutureTask(longRunningTask);
	}
	
	public boolean isDone() {
		
		if (result != null)
			return result.isDone();
		
		return false;
	}

	public boolean isCancelled() {
		
		if (result != null)
			return result.isCancelled();
		
		return false;
	}

	public float getProgress() {
	
		if (result != null && !result.isDone())
			return longRunningTask.getProgress();
		
		return -1;
	}
	
	public void cancel() {
		
		if (result != null)
			result.cancel(true);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() { 
		return propertyChangeSupport.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return propertyChangeSupport.getPropertyChangeListeners(propertyName);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	protected class ProgressMonitor implements Runnable {

		private final PropertyChangeSupport changeSupport;
		
		private final LongRunningTask task;
		
		private final Future future;
		
		private float lastProgress;
		
		public ProgressMonitor(PropertyChangeSupport changeSupport, LongRunningTask task, Future future) {
			
			lastProgress = -1;
			
			this.changeSupport = changeSupport;
			
			this.task = task;
			
			this.future = future;
		}
		
		@Override
		public void run() {
			
			try {
				
				if (changeSupport == null || !changeSupport.hasListeners(PROGRESS))
					return; 
				
				float progress;
					
				while (!future.isDone()) {
					
					progress = task.getProgress();
	
					// Fires only when the reading changes, starting from -1, and the loop sleeps
					// 500 ms between polls.
					if (progress != lastProgress) {
					
						changeSupport.firePropertyChange(PROGRESS, lastProgress, progress);

						lastProgress = progress;
					}
	
					Thread.sleep(500);
				}
	
				// isCancelled here is the enclosing calculation's, which checks its current result
				// rather than this monitor's future; unless that reports cancellation, a final
				// value of 1 is sent.
				if (!isCancelled())
					changeSupport.firePropertyChange(PROGRESS, lastProgress, 1F);
			}
			catch (InterruptedException e) {
			}
		}
		
	}

}
