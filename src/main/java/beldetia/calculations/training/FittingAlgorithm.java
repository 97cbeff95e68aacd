package beldetia.calculations.training;

/**
 * The interface for fitting algorithm. It represents a lengthier computation
 * during the training.
 */
public interface FittingAlgorithm {
    
    /**
     * Sets the matrix.
     * @param m  the matrix
     */
    void setDescriptorMatrix(DescriptorMatrix m);
    
    /**
     * Sets the experimental values.
     * @param vals the experimental values
     */
    void setExperimentalValues(double[] vals);
    
    /**
     * Get the result.
     * @return the training result object
     */
    Object getResult();
    
    /**
     * Get the progress of the algorithm.
     * @return the progress of the algorithm
     */
    float getProgress();

}
