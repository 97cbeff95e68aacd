/*
 * Predicts the logP of molecules as a weighted sum of up to four methods (VG, Klopman, Physprop
 * and a user-trained model), each run through the shared atomic-contribution machinery with its
 * own training results. A call preprocesses the molecule, picks an Ionizer by method type and
 * hands weights, ion concentrations and ionization data to the postprocessor. predictWithIonCount
 * then either averages over microspecies, for true zwitterions under TRUE or AMPHOTER, or sums the
 * per-method results in predictMixed. Weights, methodType, valid, atomIncrements, cachedIonizer
 * and the nested LogPPrediction's method, reset and cache fields are changed and restored during a
 * call, and getThreadCount reports one thread.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPredictor;
import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.Stat;
import beldetia.calculations.training.TrainingModel;
import beldetia.struc.Molecule;

public class LogPPredictorImpl extends AtomicContributionBasedPredictor implements
        LogPPredictor {
    /**
     * ln(10); dividing a natural log by it gives the base-10 log used for logP.
     */
    private static final double LN10 = 2.302585092994046;

    /*
     * VG %, Klopman, Physprop Weight of methods
     * 
     * Concentration: Chloride, Natrium, Kalium
     */
    private double vgWeight = 1.0 / 3.0;
    private double klopWeight = 1.0 / 3.0;
    private double physWeight = 1.0 / 3.0;
    private double userWeight = 0.0;

    /**
     * Training results for the USER method only; predictMethod applies them to the base predictor
     * just before a USER run.
     */
    private SVDTrainingResult structResults;

    /**
     * Passed to the postprocessor as chloride concentration; cKation below goes in as the Na/K
     * concentration.
     */
    protected double cAnion = 0.1;
    protected double cKation = 0.1;

    protected LogPPredictor.MethodType methodType = LogPPredictor.MethodType.TRUE;

    /**
     * Reset to true by predict and computeAtomicIncrements; set false only when the ionizer
     * reports a critical error.
     */
    boolean valid = true;

    /**
     * Indices into the weight array, the postprocessor coefficients and
     * LogPPrediction.hasDataByMethod.
     */
    protected static final int VG = 0;
    protected static final int KLOP = 1;
    protected static final int PHYS = 2;
    protected static final int USER = 3;

    /**
     * Ionizer reused instead of creating a new one when set; cleared after
     * each single molecule prediction.
     */
    private Ionizer cachedIonizer = null;
    /**
     * Filled for all atoms when atom 0 is requested in the zwitterion path; later atom requests
     * read from it, so atom 0 must be asked first, as computeAtomicIncrements does.
     */
    double[] atomIncrements;

    /**
     * Wires the logP algorithm and training model into the base predictor, then installs the logP
     * pre- and postprocessors that the casts below rely on.
     */
    public LogPPredictorImpl() {
        super(new LogPPrediction(new LogPPredictionAlgorithm(),
                new AtomicContributionBasedTrainingModel()));
        setPreprocessor(new LogPPredictionPreProcessor());
        setPosprocessor(new LogPPredictionPostProcessor());
    }

    public LogPPredictorImpl(MethodType method) {
        this();
        methodType = method;
    }

    /**
     * Ignored when the preprocessor is not a LogPPredictionPreProcessor.
     */
    @Override
    public void setPH(double pH) {
        if (preprocessor instanceof LogPPredictionPreProcessor) {
            ((LogPPredictionPreProcessor) preprocessor).setPH(pH);
        }
    }

    /**
     * The method type is set only around the preprocess call and put back to NONE afterwards, so
     * the preprocessor is left in NONE between calls.
     */
    private Molecule preprocess(Molecule mol) {
        Molecule callMol = mol;
        if (preprocessor instanceof LogPPredictionPreProcessor) {
            ((LogPPredictionPreProcessor) preprocessor)
                    .setMethodType(methodType);
            callMol = (Molecule) preprocessor.preprocess(mol);
            ((LogPPredictionPreProcessor) preprocessor)
                    .setMethodType(LogPPredictor.MethodType.NONE);
        }
        return callMol;
    }

    /**
     * Preprocesses the molecule with the pH temporarily set to 6 for the
     * amphoteric method; the original pH is restored afterwards.
     */
    private Molecule preprocessAmphoteric(Molecule mol) {
        Molecule callMol = mol;
        if (preprocessor instanceof LogPPredictionPreProcessor) {
            double ph = ((LogPPredictionPreProcessor) preprocessor).getPH();
            // Only AMPHOTER switches the pH; the saved value is restored after preprocessing
            // either way.
            if (methodType.equals(LogPPredictor.MethodType.AMPHOTER)) {
                ((LogPPredictionPreProcessor) preprocessor).setPH(6.0);
            }
            ((LogPPredictionPreProcessor) preprocessor)
                    .setMethodType(methodType);
            callMol = (Molecule) preprocessor.preprocess(mol);
            ((LogPPredictionPreProcessor) preprocessor)
                    .setMethodType(LogPPredictor.MethodType.NONE);
            ((LogPPredictionPreProcessor) preprocessor).setPH(ph);
        }
        return callMol;
    }

    private void configurePostprocessor(Ionizer ionizer, Molecule mol,
            double[] logPHBondCount) {
        configurePostprocessor(ionizer, mol, logPHBondCount, true);
    }

    private void configurePostprocessor(Ionizer ionizer, Molecule mol,
            double[] logPHBondCount, boolean processIons) {
        if (!(postprocessor instanceof LogPPredictionPostProcessor))
            return;

        LogPPredictionPostProcessor postproc = ((LogPPredictionPostProcessor) postprocessor);
        // Order must match the VG, KLOP, PHYS, USER indices.
        double[] coeffs = { vgWeight, klopWeight, physWeight, userWeight };

        postproc.setWeights(coeffs);
        postproc.setChlorideConcentration(cAnion);
        postproc.setNaKConcentration(cKation);
        // Also receives the ionizer chosen by selectIonizer, which may be the cached one.
        postproc.setIonizationData(mol, logPHBondCount, ionizer);
        // processIons is set after setIonizationData, so it overrides whatever that may set.
        postproc.processIons = processIons;
    }

    /**
     * Routes LogPPrediction to one method's model and cache and gives that method coefficient 1 in
     * the postprocessor, e.g. PHYS gives {0, 0, 1, 0}. The result is thus unweighted;
     * predictMethod applies the weight.
     */
    private void setMethod(int method) {
        ((LogPPrediction) prediction).method = method;
        double[] coeffs = { 0.0, 0.0, 0.0, 0.0 };
        coeffs[method] = 1;
        ((LogPPredictionPostProcessor) postprocessor)
                .setWeights(coeffs);
    }

    /**
     * ionNum -1 predicts the whole molecule; otherwise it returns the atomic increment of atom
     * ionNum, with the last flag true only for atom 0. Training results go through
     * applyTrainingResults because setTrainingResults is overridden to only store them.
     */
    private double predictMethod(SVDTrainingResult methodTR, double weight,
            Ionizer ionizer, Molecule mol, int ionNum) {
        applyTrainingResults(methodTR);
        ((LogPPrediction) prediction).ionizer = ionizer;

        double prediction = ionNum == -1 ? super.predict(mol) : super.predictAtomicIncrement(mol, ionizer, ionNum,
                ionNum == 0);
        return prediction * weight;
    }

    @Override
    public double predict(Molecule mol) {
        valid = true;
        Molecule callMol = preprocess(mol);
        // Both entries are set to the same value by selectIonizer; they stay 0.0 for method types
        // it does not handle.
        double[] logPHBondCount = new double[2];
        // One-element array used as an out-parameter; it stays 0 unless a zwitterion is found
        // under TRUE or AMPHOTER.
        int[] ionizableAtomCount = new int[1];
        ionizableAtomCount[0] = 0;
        Ionizer ionizer = selectIonizer(callMol, methodType, logPHBondCount,
                ionizableAtomCount);

        configurePostprocessor(ionizer, callMol, logPHBondCount);
        ((LogPPrediction) prediction).postProcessor = (LogPPredictionPostProcessor) postprocessor;

        // The unpreprocessed molecule is passed because predictWithIonCount preprocesses it again
        // itself.
        double value = predictWithIonCount(mol, ionizer, ionizableAtomCount[0],
                -1);
        cachedIonizer = null;
        return value;
    }

    /**
     * Molecules are predicted one after another; valid afterwards reflects only the last molecule.
     */
    @Override
    public double[] predict(Molecule... molecules) {
        double[] predictedValues = new double[molecules.length];

        for (int i = 0; i < predictedValues.length; i++) {
            predictedValues[i] = predict(molecules[i]);
        }

        return predictedValues;
    }

    /**
     * Only TRUE and AMPHOTER are checked. The ionizer is set up for microscopic pKa without
     * microspecies pH calculation, and the molecule counts as zwitterionic only if it has at least
     * one ionizable atom and the ionizer calls it a true zwitterion.
     */
    private boolean checkZwitterion(Ionizer ionizer, Molecule mol) {
        if (methodType.equals(LogPPredictor.MethodType.TRUE) || methodType //
                .equals(LogPPredictor.MethodType.AMPHOTER)) {
            ionizer.setpKaPrefixType(1);
            ionizer.setMolecule(mol);
            ionizer.setMspHCalc(false);
            ionizer.setmicropKaCalc(true);

            ionizer.initMsCalculation();
            return ionizer.getIonizableAtomCount() != 0
                    && ionizer.isTrueZwitterIon();
        }
        return false;
    }

    private double predictWithIonCount(Molecule mol, Ionizer ionizer,
            int ionCount, int atomNum) {
        return predictWithIonCount(mol, ionizer, ionCount, atomNum, true);
    }

    /**
     * processMol is false for microspecies that come straight from the ionizer and must not be
     * preprocessed again.
     */
    private double predictWithIonCount(Molecule mol, Ionizer ionizer,
            int ionCount, int atomNum, boolean processMol) {
        if (ionizer.hasCriticalError()) {
            valid = false;
            return Double.NaN;
        }
        mol = processMol ? preprocess(mol) : mol;
        // Microspecies calls pass ionCount 0 and method NONE, so they always fall through to
        // predictMixed and never recurse into microspecies averaging.
        boolean msDistribution = (methodType.equals(LogPPredictor.MethodType.TRUE) || methodType //
                .equals(LogPPredictor.MethodType.AMPHOTER))
                && (ionCount != 0 && ionizer.isTrueZwitterIon());

        if (msDistribution) {
            return predictAtom(mol, ionizer, atomNum);
        }

        // An AMPHOTER molecule that is not a true zwitterion has no value; in
        // computeAtomicIncrements this NaN triggers the VG-only retry.
        if (methodType.equals(LogPPredictor.MethodType.AMPHOTER)) {
            return Double.NaN;
        }
        return predictMixed(mol, ionizer, atomNum);
    }

    /**
     * atomNum -1 averages the whole molecule over microspecies; 0 computes and caches every atom's
     * increment; any other index reads that cache.
     */
    private double predictAtom(Molecule mol, Ionizer ionizer,
            int atomNum) {
        if (atomNum == -1)
            return predictOverMicroSpecies(ionizer, mol, atomNum);

        if (atomNum == 0) {
            computeAtomIncrements(ionizer, mol);
            return atomIncrements[0];
        }
        return atomIncrements[atomNum];
    }

    /**
     * Sums the weighted results of each method with a positive weight. When KLOP, PHYS or USER
     * finds no data for the molecule, its share is replaced by the unweighted VG value times that
     * method's weight, and VG is computed on demand if vgWeight was 0.
     */
    private double predictMixed(Molecule mol, Ionizer ionizer, int atomNum) {
        double value = 0.0;
        double VGLogP = Double.NaN;

        ((LogPPrediction) prediction).reset = true;
        if (vgWeight > 0.0) {
            setMethod(VG);
            ((LogPPredictionPostProcessor) postprocessor)
                    .setWeights(new double[] { 1.0, 0.0, 0.0, 0.0 });
            value += VGLogP = predictMethod(LogPDefaults.VG, vgWeight, ionizer, mol,
                    atomNum);

            // Undoes the weighting so VGLogP can fill other methods' shares, e.g. weight 0.25 and
            // VG logP 2.0 give 0.5 here and 2.0 afterwards.
            VGLogP /= vgWeight;
        }
        // Under IONIC without a cached ionizer, pKa is calculated once on the shared ionizer
        // before the non-VG methods run.
        if (cachedIonizer == null && methodType.equals(LogPPredictor.MethodType.IONIC)
                && (klopWeight > 0.0 || physWeight > 0.0 || userWeight > 0.0)) {
            ionizer.calculatepKa(0.0);
        }
        if (klopWeight > 0.0) {
            setMethod(KLOP);

            double klopLikeValue = predictMethod(LogPDefaults.KLOPMAN, klopWeight,
                    ionizer, mol, atomNum);
            if (!isMethodDataAvailable()) {
                if (Double.isNaN(VGLogP)) {
                    setMethod(VG);
                    Ionizer vgIonizer = ionizer;
                    // Under IONIC without a cached ionizer, the VG fallback uses a freshly set-up
                    // ionizer rather than the one on which calculatepKa ran.
                    if (cachedIonizer == null && methodType.equals(LogPPredictor.MethodType.IONIC)) {
                        vgIonizer = createIonizer(mol);
                    }
                    VGLogP = predictMethod(LogPDefaults.VG, 1.0, vgIonizer, mol, atomNum);
                }

                // E.g. klopWeight 0.5, vgWeight 0 and fallback VG 1.8 give a Klopman share of 0.9.
                klopLikeValue = VGLogP * klopWeight;
            }
            value += klopLikeValue;
        }
        if (physWeight > 0.0) {
            setMethod(PHYS);

            double physLikeValue = predictMethod(LogPDefaults.PHYSPROP, physWeight,
                    ionizer, mol, atomNum);
            if (!isMethodDataAvailable()) {
                if (Double.isNaN(VGLogP)) {
                    setMethod(VG);
                    Ionizer vgIonizer = ionizer;
                    if (cachedIonizer == null && methodType.equals(LogPPredictor.MethodType.IONIC)) {
                        vgIonizer = createIonizer(mol);
                    }

                    VGLogP = predictMethod(LogPDefaults.VG, 1.0, vgIonizer, mol,
                            atomNum);
                }

                physLikeValue = VGLogP * physWeight;
            }

            value += physLikeValue;
        }

        if (userWeight > 0.0) {
            setMethod(USER);

            Molecule preprocAmphMolec = mol;
            // Only AMPHOTER uses the pH-6 preprocessing for the user model; the other methods keep
            // the normal molecule.
            if (methodType.equals(LogPPredictor.MethodType.AMPHOTER)) {
                preprocAmphMolec = preprocessAmphoteric(mol);
            }

            double trainingLikeValue = predictMethod(structResults, userWeight, ionizer,
                    preprocAmphMolec, atomNum);

            // With predict-only-trainables set there is no VG fallback, so a NaN user result makes
            // the returned sum NaN.
            if (!isMethodDataAvailable() && !isPredictOnlyTrainables()) {
                if (Double.isNaN(VGLogP)) {
                    setMethod(VG);
                    Ionizer vgIonizer = ionizer;
                    if (cachedIonizer == null && methodType.equals(LogPPredictor.MethodType.IONIC)) {
                        vgIonizer = createIonizer(mol);
                    }

                    VGLogP = predictMethod(LogPDefaults.VG, 1.0, vgIonizer, mol, atomNum);
                }
                trainingLikeValue = VGLogP * userWeight;
            }

            value += trainingLikeValue;
        }

        return value;
    }

    @Override
    public void setWeightOfMethods(double vg, double klop, double physProp,
            double user) {
        vgWeight = vg;
        klopWeight = klop;
        physWeight = physProp;
        userWeight = user;
        normalizeWeights();
    }

    @Override
    public void setCloridIonConcentration(double conc) {
        cAnion = conc;
    }

    @Override
    public void setNaKIonConcentration(double conc) {
        cKation = conc;
    }

    /**
     * E.g. weights (1, 1, 2, 0) sum to 4 and become (0.25, 0.25, 0.5, 0). A zero sum resets the
     * first three to a third each, with user staying 0.
     */
    private void normalizeWeights() {
        double sum = vgWeight + klopWeight + physWeight + userWeight;
        if (sum == 0.0) {
            vgWeight = 1.0 / 3.0;
            klopWeight = 1.0 / 3.0;
            physWeight = 1.0 / 3.0;
        } else {
            vgWeight /= sum;
            klopWeight /= sum;
            physWeight /= sum;
            userWeight /= sum;
        }
    }

    /**
     * Calls the base-class setter directly, bypassing this class's override that only stores USER
     * results.
     */
    private void applyTrainingResults(SVDTrainingResult results) {
        super.setTrainingResults(results);
    }

    /**
     * Stored for the USER method only; the other methods take their results from LogPDefaults.
     */
    @Override
    public void setTrainingResults(SVDTrainingResult results) {
        structResults = results;
    }

    @Override
    public void setLogPMethod(LogPPredictor.MethodType methodType) {
        this.methodType = methodType;
    }

    private LogPPredictor.MethodType getMethodType() {
        return methodType;
    }

    /**
     * Computes the user-model share alone, scaled by its saved weight; if it is finite and the
     * user weight is 1 it is the answer. Otherwise userWeight is zeroed so the microspecies loop
     * uses only the other methods, whose weights then sum to 1 minus the user weight. The rest is
     * log10 of the distribution-weighted mean of 10^logP over microspecies at the isoelectric
     * point, e.g. logPs 1 and 3 at fractions 0.5 each give log10(505), about 2.70.
     */
    private double predictOverMicroSpecies(Ionizer ionizer, Molecule mol, int atomNum) {
        double[] savedWeights = new double[] { vgWeight, klopWeight,
                physWeight, userWeight };
        double userModelLogP = 0.0;
        if (userWeight > 0.0) {
            setWeightOfMethods(0.0, 0.0, 0.0, 1.0);
            userModelLogP = predictMixed(mol, ionizer, atomNum) * savedWeights[3];
            // Restoring already-normalized weights leaves them unchanged by the normalization.
            setWeightOfMethods(savedWeights[0], savedWeights[1], savedWeights[2], savedWeights[3]);
            if (!Double.isNaN(userModelLogP)) {
                if (userWeight == 1.0)
                    return userModelLogP;
                userWeight = 0.0;
            }
        }

        ionizer.getMspH(0);
        double pH = ionizer.calcpI();
        ionizer.recalcSpeciesOrder(pH);
        ionizer.calcMsDistribution(pH);
        int to = ionizer.getMicroSpeciesCount();
        double dis = 0.0;
        double logP = 0.0;
        for (int i = 0; i < to; i++) {
            Molecule micMol = ionizer.getSortedMicroSpecies(i);
            LogPPredictor.MethodType originalMethod = getMethodType();
            // Each microspecies is predicted with method NONE so it goes through predictMixed
            // without zwitterion handling; the method is restored before the next species.
            setLogPMethod(LogPPredictor.MethodType.NONE);
            double msLogP = predictWithIonCount(micMol, ionizer, 0, atomNum, false);
            setLogPMethod(originalMethod);
            double dist = ionizer.getSortedMsDistribution(i);
            logP += Math.pow(10, msLogP) * dist;
            dis += dist;
        }
        // Puts back the user weight that was zeroed above.
        userWeight = savedWeights[3];
        return Math.log(logP / dis) / LN10
                + (Double.isNaN(userModelLogP) ? 0.0 : userModelLogP);
    }

    /**
     * The per-atom counterpart of predictOverMicroSpecies: each atom's user-model share, computed
     * on the parent molecule, is added to log10 of the distribution-weighted mean of 10^increment
     * over microspecies. With user weight 1 only the user shares are kept.
     */
    private void computeAtomIncrements(Ionizer ionizer, Molecule mol) {
        double[] savedWeights = new double[] { vgWeight, klopWeight,
                physWeight, userWeight };

        double[] rfIncrements = new double[mol.getAtomCount()];
        atomIncrements = new double[mol.getAtomCount()];

        ionizer.getMspH(0);
        double pH = ionizer.calcpI(); // Calculate isoelectric point
        ionizer.recalcSpeciesOrder(pH);
        ionizer.calcMsDistribution(pH);
        int to = ionizer.getMicroSpeciesCount();
        double dis = 0.0;
        double[] logP = new double[mol.getAtomCount()];
        for (int i = 0; i < to; i++) {
            Molecule micMol = ionizer.getSortedMicroSpecies(i);
            LogPPredictor.MethodType originalMethod = getMethodType();
            setLogPMethod(LogPPredictor.MethodType.NONE);

            double[] msLogP = new double[mol.getAtomCount()];
            for (int j = 0; j < mol.getAtomCount(); j++) {
                if (userWeight > 0.0) {
                    setWeightOfMethods(0.0, 0.0, 0.0, 1.0);
                    rfIncrements[j] = predictMixed(mol, ionizer, j)
                            * savedWeights[3];
                    setWeightOfMethods(savedWeights[0], savedWeights[1],
                            savedWeights[2], savedWeights[3]);
                }
                // The other methods run with userWeight temporarily zeroed; with user weight 1
                // msLogP stays 0 and the microspecies sum is not used.
                if (userWeight < 1.0) {
                    userWeight = 0.0;
                    msLogP[j] = predictWithIonCount(micMol, ionizer, 0, j,
                            false);
                    userWeight = savedWeights[3];
                }
            }
            setLogPMethod(originalMethod);
            double dist = ionizer.getSortedMsDistribution(i);
            dis += dist;
            for (int j = 0; j < mol.getAtomCount(); j++) {
                logP[j] += Math.pow(10, msLogP[j]) * dist;
            }
        }

        for (int i = 0; i < mol.getAtomCount(); i++) {
            atomIncrements[i] = userWeight == 1.0 ? rfIncrements[i] : Math
                    .log(logP[i] / dis)
                    / LN10 + rfIncrements[i];
        }
    }

    /**
     * A cached ionizer is returned as is. Otherwise a zwitterion under TRUE or AMPHOTER gets a new
     * ionizer with microspecies pH calculation and pKa computed, and its ionizable atom count is
     * reported. NEUTRAL and IONIC get the same micro-pKa setup. Any other type returns the ionizer
     * as checkZwitterion left it, with logPHBondCount left at 0.
     */
    private Ionizer selectIonizer(Molecule mol, MethodType methodType,
            double[] logPHBondCount, int[] ionizableAtomCount) {
        if (cachedIonizer != null) {
            logPHBondCount[0] = cachedIonizer.getlogPHBondCount();
            logPHBondCount[1] = logPHBondCount[0];
            return cachedIonizer;
        }

        boolean isZwitter;
        Ionizer ionizer = new Ionizer();
        isZwitter = checkZwitterion(ionizer, mol);

        switch (methodType) {
        case TRUE:
        case AMPHOTER:
            if (isZwitter) {
                ionizer = new Ionizer();

                ionizer.setpKaPrefixType(1);
                ionizer.setMolecule(mol);

                ionizer.setMspHCalc(true);

                ionizer.calculatepKa(0.0);

                ionizableAtomCount[0] = ionizer.getIonizableAtomCount();
            }
            logPHBondCount[0] = ionizer.getlogPHBondCount();
            logPHBondCount[1] = logPHBondCount[0];
            break;
        case NEUTRAL:
            ionizer.setpKaPrefixType(1);
            ionizer.setMolecule(mol);
            ionizer.micropKaCalc = true;
            ionizer.initMsCalculation();

            logPHBondCount[0] = ionizer.getlogPHBondCount();
            logPHBondCount[1] = logPHBondCount[0];
            break;
        case IONIC:
            ionizer.setpKaPrefixType(1);
            ionizer.setMolecule(mol);
            ionizer.micropKaCalc = true;
            ionizer.initMsCalculation();

            logPHBondCount[0] = ionizer.getlogPHBondCount();
            logPHBondCount[1] = logPHBondCount[0];
            break;
        }

        return ionizer;
    }

    /**
     * Same setup as the NEUTRAL and IONIC branches of selectIonizer, on a new ionizer.
     */
    private Ionizer createIonizer(Molecule mol) {
        Ionizer vgIonizer = new Ionizer();

        vgIonizer.setpKaPrefixType(1);
        vgIonizer.setMolecule(mol);
        vgIonizer.micropKaCalc = true;
        vgIonizer.initMsCalculation();
        return vgIonizer;
    }

    /**
     * Refers to the most recent predict or atomic-increment call only.
     */
    public boolean isValid() {
        return valid;
    }

    @Override
    public double[] predictAtomicIncrements(Molecule mol) {
        return predictAtomicIncrements(mol, false);
    }

    @Override
    public double[][] predictAtomicIncrements(Molecule... molecules) {
        double[][] predictedValues = new double[molecules.length][];

        for (int i = 0; i < predictedValues.length; i++) {
            predictedValues[i] = predictAtomicIncrements(molecules[i]);
        }

        return predictedValues;
    }

    /**
     * doDefault true lets a NaN result fall back to a VG-only pass.
     */
    public double[] predictAtomicIncrements(Molecule mol, boolean processIons) {
        return computeAtomicIncrements(mol, processIons, true);
    }

    /**
     * Atoms are visited from 0 upward so the zwitterion path fills atomIncrements first, and the
     * loop stops at the first NaN. The VG-only retry passes doDefault false, so it runs at most
     * once and returns its own values even if they contain NaN.
     */
    private double[] computeAtomicIncrements(Molecule mol,
            boolean processIons, boolean doDefault) {
        valid = true;
        Molecule callMol = preprocess(mol);
        double[] logPHBondCount = new double[2];
        int[] ionizableAtomCount = new int[1];

        ionizableAtomCount[0] = 0;
        Ionizer ionizer;

        ionizer = selectIonizer(callMol, methodType,
                logPHBondCount, ionizableAtomCount);

        configurePostprocessor(ionizer, callMol, logPHBondCount, processIons);
        ((LogPPrediction) prediction).postProcessor = (LogPPredictionPostProcessor) postprocessor;

        double[] predictedValues = new double[mol.getAtomCount()];
        boolean hasError = false;

        for (int i = 0; i < predictedValues.length && !hasError; i++) {
            predictedValues[i] = predictWithIonCount(mol, ionizer,
                    ionizableAtomCount[0], i);
            hasError |= Double.isNaN(predictedValues[i]);
        }

        return hasError && doDefault ? predictVGOnly(mol) : predictedValues;
    }

    /**
     * Reflects only the most recent run of LogPPrediction, as set in call or getIncrementOf.
     */
    private boolean isMethodDataAvailable() {
        return ((LogPPrediction) prediction).hasDataForMethod;
    }

    /**
     * Runs with weights (1, 0, 0, 0) and then restores the previous weights.
     */
    private double[] predictVGOnly(Molecule mol) {
        double vg = vgWeight;
        double klop = klopWeight;
        double phys = physWeight;
        double user = userWeight;

        setWeightOfMethods(1.0, 0.0, 0.0, 0.0);
        double[] predictedValues = computeAtomicIncrements(mol, false, false);
        setWeightOfMethods(vg, klop, phys, user);

        return predictedValues;
    }

    @Override
    public int getThreadCount() {
        return 1;
    }

    @Override
    public double[] predictStructuralIncrement(Molecule... molecules) {
        double[] predictedValues = new double[molecules.length];

        for (int i = 0; i < predictedValues.length; i++) {
            predictedValues[i] = predictStructuralIncrement(molecules[i]);
        }

        return predictedValues;
    }

    /**
     * The user share is the user coefficients times a descriptor vector holding only the kept
     * block; the remaining 1 minus userWeight comes from the postprocessor's structural increment
     * after the usual ionizer setup.
     */
    protected double predictStructuralIncrement(Molecule mol) {
        double value = 0.0;
        Molecule callMol = preprocess(mol);
        double[] descVector;
        if (userWeight > 0.0) {
            descVector = new LogPUserModel().getDescriptors(callMol,
                    true);
            // Only the nine descriptors starting at index 140 are kept. All other entries of the
            // 300-long vector remain zero, so only that block contributes to the product.
            // An empty vector (no data for the user model) leaves all entries zero.
            double[] structDescVec = new double[AtomicContributionBasedTrainingModel.PARAMETERCOUNT];
            if (descVector.length > 0)
                System.arraycopy(descVector, 140, structDescVec, 140, 9);

            value += userWeight
                    * Stat.multiply(structResults.getCoefficient(), structDescVec,
                            true);
        }
        if (userWeight < 1.0) {
            double[] logPHBondCount = new double[2];
            Ionizer ionizer = selectIonizer(callMol, methodType,
                    logPHBondCount, new int[1]);
            configurePostprocessor(ionizer, callMol, logPHBondCount);

            value += (1 - userWeight)
                    * ((LogPPredictionPostProcessor) postprocessor)
                            .getStructuralIncrement(mol);
        }

        return value;
    }

    /**
     * Only predict clears the cached ionizer; the atomic-increment and structural paths leave it
     * set.
     */
    protected Ionizer getIonizer() {
        return cachedIonizer;
    }

    protected void setIonizer(Ionizer ionizer) {
        cachedIonizer = ionizer;
    }

    /**
     * Ignored when the preprocessor is not a LogPPredictionPreProcessor.
     */
    @Override
    public void setOnlyZwitterIonsConvertToMajorForm(boolean param) {
        if (preprocessor instanceof LogPPredictionPreProcessor)
            ((LogPPredictionPreProcessor) preprocessor)
                    .setOnlyZwitterIonsConvertToMajorForm(param);
    }
    
    @Override
    public double[] predictWithError(Molecule m) {
        double[] pred = super.predictWithError(m);
        // The second entry is kept only when the user model is the sole method with positive
        // weight.
        if (klopWeight>0||physWeight>0||vgWeight>0) {
            pred[1] = Double.NaN;
        }
        return pred;
    }

    /**
     * The argument is cast to Molecule, so any other type throws ClassCastException.
     */
    @Override
    public double predict(Object o) {
        return predict((Molecule)o);
    }

    @Override
    public void setTrainingResults(Object res) {
        setTrainingResults((SVDTrainingResult)res);
    }
    
    /**
     * Holds one descriptor model per method and a descriptor cache per model, chosen by the method
     * index. KLOP and PHYS share defaultModel and atomicDescriptors. Whole-molecule runs recompute
     * descriptors when reset is true or the method is VG; otherwise they reuse descriptorCache
     * from the previous non-VG run.
     */
    protected static class LogPPrediction extends AtomicContributionBasedPrediction {
        protected int method = VG;

        protected AtomicContributionBasedTrainingModel VGModel = new LogPVGModel();
        protected AtomicContributionBasedTrainingModel userModel = new LogPUserModel();
        protected AtomicContributionBasedTrainingModel defaultModel = new LogPDefaultModel();
        protected Ionizer ionizer;
        protected boolean hasDataForMethod = true;
        /**
         * Per-method data flags indexed by VG, KLOP, PHYS, USER; set by createDescriptors and read
         * by getIncrementOf.
         */
        protected boolean[] hasDataByMethod = { true, true, true, true };
        protected double[][] VGDescriptors;
        protected double[][] userDescriptors;
        protected LogPPredictionPostProcessor postProcessor;
        protected boolean reset = true;
        protected double[] descriptorCache;
        protected int[][] descriptorAtomIDs;

        public LogPPrediction(PredictionAlgorithm algo, TrainingModel model) {
            super(algo, model);
        }

        @Override
        protected double getIncrementOf(int id) {
            // A method that createDescriptors found without data gives NaN for every atom, as
            // call() does for the whole molecule, so that predictMixed can fill its share.
            hasDataForMethod = hasDataByMethod[method];
            if (getCacheByState() == null || !hasDataForMethod)
                return Double.NaN;
            // Atom ids past the cached rows contribute 0 instead of failing.
            if (id >= getCacheByState().length)
                return 0.0;

            algorithm.setCoefficients(trainingResults);
            return algorithm.predict(getCacheByState()[id]);
        }

        @Override
        public Double call() throws Exception {
            double result;
            double[] descVector;

            algorithm.setCoefficients(trainingResults);

            // VG always rebuilds its descriptors and never clears reset, so a non-VG run after VG
            // also rebuilds.
            reset |= method == VG;
            
            descVector = reset ? getModelByState().getDescriptors((Molecule) item, !predictOnlytrainables,
                    ionizer) : descriptorCache;
            // The atom IDs go with the descriptors in use: those of the model that built them.
            if (reset)
                descriptorAtomIDs = getModelByState().getAtomIDs();

            postProcessor.setAtomIDs(descriptorAtomIDs);
            
            // Only non-VG descriptors are cached for reuse by later methods in the same
            // predictMixed pass.
            if (method!=VG) {
                descriptorCache = descVector;
                reset = false;
            }

            hasDataForMethod = true;
            // An empty non-VG descriptor vector means the method has no data for this molecule; VG
            // is predicted regardless.
            if (method != VG && descVector.length == 0) {
                hasDataForMethod = false;
                return Double.NaN;
            }

            ((LogPPredictionAlgorithm) algorithm).setIonizer(ionizer);
            result = algorithm.predict(descVector);
            stdError = ((LogPPredictionAlgorithm) algorithm).getStandardError();
            ((LogPPredictionAlgorithm) algorithm).setIonizer(null);
            // A NaN prediction also counts as no data, which makes predictMixed use the VG
            // fallback.
            hasDataForMethod = !Double.isNaN(result);
            return result;
        }

        protected AtomicContributionBasedTrainingModel getModelByState() {
            switch (method) {
            case VG:
                return VGModel;
            case USER:
                return userModel;
            default:
                return defaultModel;
            }
        }

        protected double[][] getCacheByState() {
            switch (method) {
            case VG:
                return VGDescriptors;
            case USER:
                return userDescriptors;
            default:
                return atomicDescriptors;
            }
        }

        /**
         * Writes to the same slot that getCacheByState reads for the current method.
         */
        protected void setCacheByState(double[][] descVector) {
            switch (method) {
            case VG:
                VGDescriptors = descVector;
                break;
            case USER:
                userDescriptors = descVector;
                break;
            default:
                atomicDescriptors = descVector;
            }
        }
        
        protected void setItem(Molecule item) {
        	this.item = item;
        }

        @Override
        protected void createDescriptors(Molecule m, Ionizer ionizer) {
            setCacheByState(getModelByState().getDescriptorsByAtomId(m, true, ionizer));
            hasDataByMethod[method] = true;
            // If any atom lacks a descriptor row for the current method, the method is marked as
            // without data, the VG caches are rebuilt and the postprocessor atom ids are switched
            // to VG's. The method is then restored, and atomicDescriptors points at the VG rows.
            if (method != VG) {
                // The check runs through every row, and each missing row repeats the VG rebuild.
                for (int i = 0; i < getCacheByState().length; i++) {
                    if (getCacheByState()[i] == null) {
                        hasDataByMethod[method] = false;
                        if (VGDescriptors != null)
                            atomicDescriptors = VGDescriptors;
                        int tempId = method;
                        method = VG;
                        setCacheByState(getModelByState().getDescriptorsByAtomId(m, true, ionizer));
                        postProcessor.setAtomIDs(getModelByState().getAtomIDs());
                        atomicDescriptors = VGDescriptors;
                        method = tempId;
                    }
                }
            }
        }
    }
}
