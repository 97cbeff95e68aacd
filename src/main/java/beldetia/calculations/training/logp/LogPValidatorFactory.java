package beldetia.calculations.training.logp;

/**
 * A factory for LogPCrossValidators.
 */
public class LogPValidatorFactory {

    /**
     * Creates a LogPCrossValidator using the number of available processors.
     *
     * @return a new LogPCrossValidator
     */
    public static LogPCrossValidator createLogPCrossValidator() {
        // The default is one thread per available processor, as reported by the JVM.
        int nThread = Runtime.getRuntime().availableProcessors();
        return createLogPCrossValidator(nThread);
    }

    /**
     * Creates a LogPCrossValidator with the specified number of threads.
     *
     * @param nThread
     * @return a new LogPCrossValidator
     */
    public static LogPCrossValidator createLogPCrossValidator(int nThread) {
        // The thread count is passed on without checks.
        return new LogPCrossValidator(nThread);
    }

}
