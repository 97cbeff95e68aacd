/*
 * A Callable that can also report its progress while it runs.
 */
package beldetia.calculations.training;

import java.util.concurrent.Callable;

interface LongRunningTask extends Callable {
	
	public Object call() throws Exception;
	
	public float getProgress();
	
}
