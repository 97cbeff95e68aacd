package beldetia.calculations.training.logp;

import beldetia.calculations.training.Predictor;
import beldetia.calculator.Parameter;
import beldetia.struc.Molecule;

/**
 * Predicts logP values and per-atom increments for molecules.
 */
public interface LogPPredictor extends Predictor {

    /**
     * The training type determines the training set.
     */
    public enum TrainingType {
        @Parameter(name = "vg")
        VG,
        @Parameter(name = "klop")
        KLOPMAN,
        @Parameter(name = "phys")
        PHYSPROP,
        @Parameter(name = "user")
        USER,
        @Parameter(name = "weighted")
        WEIGHTED;
    }

    public enum MethodType {
        @Parameter(name = "logPMicro")
        IONIC, NEUTRAL,
        @Parameter(name = "logPTrue")
        TRUE, AMPHOTER, NONE;
    }

    /**
     * Sets the weight of the four methods: VG, Klopman, PhysProp and the user-trained model.
     *
     * @param vg                    weight of the VG method.
     * @param klop                  weight of the Klopman method.
     * @param phys                  weight of the PhysProp method.
     * @param user                  weight of the user-trained model.
     */
    void setWeightOfMethods(double vg, double klop, double phys, double user);

    /**
     * Sets the concentration of the chloride ions in the aqueous solution.
     *
     * @param concentration concentration of chloride ions
     */
    void setCloridIonConcentration(double concentration);

    /*
     * Sets the concentration of the sodium and potassium ions in the aqueous solution.
     *
     * @param concentration concentration of sodium and potassium ions
     */
    void setNaKIonConcentration(double concentration);

    /**
     * Sets the structural processing method.
     *
     * @param methodType the structural processing method
     */
    void setLogPMethod(MethodType methodType);

    /**
     * Returns the individual increments for each atom in the molecule.
     *
     * @param molecule for which to predict the logP value
     * @return the individual increments for each atom in the molecule
     */
    double[] predictAtomicIncrements(Molecule molecule);

    /**
     * Returns the individual atomIncrements for each atom.
     *
     * @param molecules array of molecules for which the logP is predicted
     * @return the atomIncrements for the atoms of the moleculs
     */
    double[][] predictAtomicIncrements(Molecule... molecules);

    /**
     * Predicts the logP values for molecules.
     *
     * @param molecules for which the logP values are predicted
     * @return the predicted logP values
     */
    double[] predict(Molecule... molecules);

    /**
     *  Gets the number of threads
     *
     *  @return the number of threads used for calculation.
     */
    int getThreadCount();

    /**
     *
      * @param molecules train data set
     * @return the logP values  w/o atomic increments
     */
    double[] predictStructuralIncrement(Molecule... molecules);

    void setPH(double pH);

    void setOnlyZwitterIonsConvertToMajorForm(boolean onlyZwitterIons);

    double[] predictWithError(Molecule structure);
}
