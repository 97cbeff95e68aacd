/*
 * Spreads logP predictions over a pool of LogPPredictor instances, one per worker thread, held in
 * the inherited predictors list. Every configuration setter forwards the same value to each pooled
 * predictor so they stay configured alike, while single-molecule calls use only the first
 * predictor on the calling thread. Batch methods work in rounds: a round starts at most one thread
 * per predictor, each thread writes its own slot of a shared results array, and the round joins
 * all its threads before the next begins, so no predictor serves two threads at once.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.ParallelPredictor;
import beldetia.struc.Molecule;

/**
 * <p>This class is the parallel version of LogPPredictor.
 * It calculates the results for molecules using multiple threads.
 */
public class ParallelLogPPredictor extends ParallelPredictor implements LogPPredictor {

    /**
     * <p>Creates a new ParallelLogPPredictor for faster prediction. The number of threads used for calculation
     * will closely depend on the available processors.
     */
    public ParallelLogPPredictor() {
        // One pooled predictor, and so at most one thread per round, for each processor the JVM
        // reports.
        this(Runtime.getRuntime().availableProcessors());
    }

    /**
     * <p>Creates a new ParallelLogPPredictor for faster computation using the specified number of threads for calculation.
     *
     * @param threadCount number of threads used for prediction
     */
    public ParallelLogPPredictor(int threadCount) {
        // Uses MethodType.TRUE as the default prediction method.
        this(MethodType.TRUE, threadCount);
    }

    /**
     * <p>This constructor specifies the prediction method also.
     *
     * @param method       prediction method to use for prediction
     * @param threadCount number of threads used for prediction
     */
    public ParallelLogPPredictor(MethodType method, int threadCount) {
        // Each pooled predictor is built with the same method.
        this(createPredictors(method, threadCount));
    }

    public ParallelLogPPredictor(LogPPredictor[] predictors) {
        super(predictors);
    }

    public void setPH(double pH) {
        // Loops over the whole pool so a later batch gets the same pH whichever predictor handles
        // a molecule.
        for (int i = 0; i < predictors.size(); ++i) {
            ((LogPPredictor) predictors.get(i)).setPH(pH);
        }
    }

    public void setWeightOfMethods(double vgCoeff, double klopCoeff, double physCoeff, double userCoeff) {
        for (int i = 0; i < predictors.size(); ++i) {
            ((LogPPredictor) predictors.get(i)).setWeightOfMethods(vgCoeff, klopCoeff, physCoeff, userCoeff);
        }
    }

    public void setCloridIonConcentration(double concentration) {
        for (int i = 0; i < predictors.size(); ++i) {
            ((LogPPredictor) predictors.get(i)).setCloridIonConcentration(concentration);
        }
    }

    public void setNaKIonConcentration(double concentration) {
        for (int i = 0; i < predictors.size(); ++i) {
            ((LogPPredictor) predictors.get(i)).setNaKIonConcentration(concentration);
        }
    }

    public void setLogPMethod(MethodType method) {
        for (int i = 0; i < predictors.size(); ++i) {
            ((LogPPredictor) predictors.get(i)).setLogPMethod(method);
        }
    }

    private static LogPPredictor[] createPredictors(MethodType method, int threadCount) {
        // threadCount sizes the array, so it must not be negative.
        LogPPredictor[] result = new LogPPredictor[threadCount];
        for (int i = 0; i < result.length; ++i) {
            // A separate LogPPredictorImpl per slot keeps each thread on its own instance.
            result[i] = new LogPPredictorImpl(method);
        }

        return result;
    }

    public double[] predictAtomicIncrements(Molecule molecule) {
        // Runs on the calling thread using the first pooled predictor.
        return ((LogPPredictor) predictors.get(0)).predictAtomicIncrements(molecule);
    }

    public double[][] predictAtomicIncrements(final Molecule... molecules) {
        final double[][] results = new double[molecules.length][];

        // The counter i advances inside the inner loop, once per started thread, rather than in
        // this header.
        for (int i = 0; i < results.length;) {
            // Round size is the smaller of pool size and molecules left: with 3 predictors and 7
            // molecules the rounds start 3, 3 and 1 threads.
            Thread[] threads = new Thread[Math.min(predictors.size(), results.length - i)];
            for (int j = 0; j < threads.length; ++j) {
                // Copies are final so the anonymous Runnable can capture them; molIndex takes i
                // before it is incremented.
                final int molIndex = i++;
                final int predictorIndex = j;
                threads[j] = new Thread(new Runnable() {
                    public void run() {
                        // Each thread writes a distinct index, so the array needs no locking, and
                        // the later join makes these writes visible to the caller.
                        results[molIndex] = ((LogPPredictor) predictors.get(predictorIndex)).predictAtomicIncrements(molecules[molIndex]);
                    }
                });
                threads[j].start();
            }

            // Waiting for the whole round before looping keeps predictor j from being reused while
            // its previous thread still runs.
            for (int j = 0; j < threads.length; ++j) {
                try {
                    threads[j].join();
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        }

        return results;
    }
    
    public int getThreadCount() {
    	// Pool size, which is also the largest number of threads started in one round.
    	return predictors.size();
    }

    public double[] predictStructuralIncrement(final Molecule... molecules) {
        final double[] results = new double[molecules.length];
        for (int i = 0; i < results.length;) {
            Thread[] threads = new Thread[Math.min(predictors.size(), results.length - i)];
            for (int j = 0; j < threads.length; ++j) {
                final int molIndex = i++;
                final int predictorIndex = j;
                threads[j] = new Thread(new Runnable() {
                    public void run() {
                        // Casts to LogPPredictorImpl, so the pool must hold that class; the array
                        // constructor accepts any LogPPredictor, and another type would throw
                        // ClassCastException here.
                        results[molIndex] = ((LogPPredictorImpl) predictors.get(predictorIndex)).predictStructuralIncrement(molecules[molIndex]);
                    }
                });
                threads[j].start();
            }

            for (int j = 0; j < threads.length; ++j) {
                try {
                    threads[j].join();
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        }

        return results;
    }

    public void setOnlyZwitterIonsConvertToMajorForm(boolean convert) {
        for (int i = 0; i < predictors.size(); ++i) {
            if (predictors.get(i) instanceof LogPPredictor) {
                ((LogPPredictor) predictors.get(i)).setOnlyZwitterIonsConvertToMajorForm(convert);
            }
        }
    }

    public double[] predictWithError(Molecule molecule) {
        // Delegates to the first pooled predictor on the calling thread.
        return ((LogPPredictor) predictors.get(0)).predictWithError(molecule);
    }

    public double[] predict(Molecule[] molecules) {
    	return super.predict(molecules);
    }
    

}
