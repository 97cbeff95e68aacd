/*
 * Picks an implementation by thread count: more than one thread gives a ParallelLogPPredictor,
 * otherwise a LogPPredictorImpl. Unspecified settings default to the processor count and
 * MethodType.TRUE.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.logp.LogPPredictor.MethodType;

public class LogPPredictorFactory {

	public static LogPPredictor createLogPPredictor() {
		return createLogPPredictor(Runtime.getRuntime().availableProcessors());
	}

	public static LogPPredictor createLogPPredictor(MethodType methodType) {
		return createLogPPredictor(methodType, Runtime.getRuntime().availableProcessors());
	}

	public static LogPPredictor createLogPPredictor(int threadCount) {
		return createLogPPredictor(MethodType.TRUE, threadCount);
	}

	public static LogPPredictor createLogPPredictor(MethodType methodType, int threadCount) {
		// Zero or negative counts also get the single-threaded implementation.
		if (threadCount > 1) {
			return new ParallelLogPPredictor(methodType, threadCount);
		} else {
			return new LogPPredictorImpl(methodType);
		}

	}
}
