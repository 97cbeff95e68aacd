package beldetia.calculations.training;

/**
 * Turns one input object into a descriptor row. Implementations must never return an all-zero
 * vector.
 */
public interface TrainingModel {

    /**
     * Sets up a vector of descriptors for the input Object. Zero vector
     * can _not_ be returned.
     *
     * @param o input structure
     * @param hQ if this parameter is <code>true</code> then the coefficients of implicit hydrogens are stored in the last column of the residual matrix
     * @return coefficients of descriptors over the supported atom types
     */
    public double[] getDescriptors(Object o, boolean hQ);
}
