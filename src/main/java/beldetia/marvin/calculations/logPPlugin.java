/*
 * Computes logP-type values for a molecule by configuring a LogPPredictorImpl and running it in
 * one or more modes. setParameters() turns method, weights, training id, ion concentrations,
 * requested types, tautomer and pH options into predictor and field state. run() then predicts
 * each requested type, storing value and standard error as two-element arrays, and rebuilds
 * resultTypes from what was produced. The getters, lookupResult() and getResultMolecule() read
 * those arrays afterwards, so parameters and input molecule come first, then run(), then reads.
 * Atomic increments are computed lazily on first request and dropped by each run().
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class logPPlugin extends CalculatorPlugin {
    /**
     * Method codes for setlogPMethod; each selects a fixed set of four predictor weights.
     */
    public static final int METHOD_VG = 1;
    public static final int METHOD_KLOP = 2;
    public static final int METHOD_PHYS = 3;
    public static final int METHOD_USER_DEFINED = 4;
    public static final int METHOD_WEIGHTED = 5;

    private static final double DEFAULT_ANION_CONCENTRATION = 0.1;
    private static final double DEFAULT_KATION_CONCENTRATION = 0.1;
    private static final double STRUCTURAL_INCREMENT_THRESHOLD = 0.001;
    /**
     * setTraining adds this prefix when it is absent, and getTrainingIds strips it.
     */
    static final String TRAINING_ID_PREFIX = "logp:";

    /**
     * Only these names pass checkType in setUserTypes.
     */
    private static String[] KNOWN_TYPES = {"logP", "logPTrue", "logPMicro", "logPNonionic", "logDpI",
                                           "increments", "inch", "structuralincrement"};

    /**
     * Types available after run(); can differ from userTypes, since a requested "logP" may become
     * logPMicro, logPNonionic and logDpI.
     */
    private Object[] resultTypes = {"logPTrue"};
    private Object[] userTypes = {"logPTrue"};
    private LogPPredictorImpl predictor = null;
    private Molecule inputMolecule = null;
    private boolean inchMode = false;

    /**
     * Each array holds the value at index 0 and its standard error at index 1; NaN means not
     * computed.
     */
    private double[] ionicLogP = {Double.NaN, Double.NaN};
    private double[] nonionicLogP = {Double.NaN, Double.NaN};
    private double[] amphotericLogP = {Double.NaN, Double.NaN};
    private double[] trueLogP = {Double.NaN, Double.NaN};
    private double[] combinedLogP = {Double.NaN, Double.NaN};

    private int method;
    /**
     * A non-zero value makes setParameters load a training.
     */
    private double userMethodWeight = 0;
    private boolean considerTautomerization = false;
    /**
     * Per-atom increments for inputMolecule; null until first requested after a run.
     */
    private double[] atomicIncrements;
    private boolean errorRequested = false;
    /**
     * Decides whether logPTrue is labelled "logP" or "logP of major-ms".
     */
    private boolean phSet = false;

    public logPPlugin() {
        predictor = new LogPPredictorImpl();
    }

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    public void setParameters(java.util.Properties params) throws PluginException {
        // Defaults to "weighted"; lowercasing makes the match case-insensitive, and an unknown
        // name throws before any other parameter is read.
        String meth = params.getProperty("method", "weighted").toLowerCase();
        if (meth.equals("vg")) {
            setlogPMethod(METHOD_VG);
        } else if (meth.equals("klop")) {
            setlogPMethod(METHOD_KLOP);
        } else if (meth.equals("phys")) {
            setlogPMethod(METHOD_PHYS);
        } else if (meth.equals("user")) {
            setlogPMethod(METHOD_USER_DEFINED);
        } else if (meth.equals("weighted")) {
            setlogPMethod(METHOD_WEIGHTED);
        } else {
            throw new PluginException("No such method: " + meth);
        }

        // Without an "error" property the previous setting stays.
        if (params.getProperty("error") != null) {
            errorRequested = params.getProperty("error").equalsIgnoreCase("true");
        }
        // Explicit per-method weights apply only when "weighted" is named outright and all four of
        // wvg, wklop, wphys and wuser are present; otherwise the equal weights set by
        // setlogPMethod remain.
        if ((params.getProperty("method") != null)
                && (params.getProperty("method").toLowerCase().equals("weighted"))) {
            if ((params.getProperty("wvg") != null) && (params.getProperty("wklop") != null)
                    && (params.getProperty("wphys") != null) && (params.getProperty("wuser") != null)) {
                try {
                    setWeightOfMethods(Double.parseDouble(params.getProperty("wvg")),
                            Double.parseDouble(params.getProperty("wklop")), Double.parseDouble(params.getProperty("wphys")),
                            Double.parseDouble(params.getProperty("wuser")));
                } catch (NumberFormatException nfe) {
                    throw new PluginException("Incorrect method weights.");
                }
            }
        }
        // "weights" is read after the wvg group and overrides it: "1:0:2:0.5" gives vg 1, klop 0,
        // phys 2, user 0.5, while "1:2:3" throws because four parts are required.
        if ((params.getProperty("weights") != null) && (params.getProperty("weights").length() > 0)) {
            String weightStr = params.getProperty("weights");
            String[] weights = weightStr.split(":");
            if (weights.length != 4) {
                throw new PluginException("Incorrect method weights: " + weightStr);
            }
            try {
                setWeightOfMethods(Double.parseDouble(weights[0]), Double.parseDouble(weights[1]),
                                   Double.parseDouble(weights[2]), Double.parseDouble(weights[3]));
            } catch (NumberFormatException ex) {
                throw new PluginException("Incorrect method weights: " + weightStr);

            }
        }
        // Has to follow all weight parsing so userMethodWeight holds the final user weight; if
        // training is needed and "trainingid" is missing, setTraining throws.
        if ((method == METHOD_USER_DEFINED) || (userMethodWeight != 0)) {
            setTraining(params.getProperty("trainingid"));
        }
        double anionConcentration = DEFAULT_ANION_CONCENTRATION;
        String anion = params.getProperty("anion");
        if ((anion != null) && (anion.length() > 0)) {
            anionConcentration = Double.valueOf(anion).doubleValue();
        }

        double kationConcentration = DEFAULT_KATION_CONCENTRATION;
        String kation = params.getProperty("kation");
        if ((kation != null) && (kation.length() > 0)) {
            kationConcentration = Double.valueOf(kation).doubleValue();
        }

        // A null "type" keeps the previous userTypes.
        setUserTypes(params.getProperty("type"));
        inchMode = "true".equalsIgnoreCase(params.getProperty("inch"))
                || "true".equalsIgnoreCase(params.getProperty("implh"));
        setDoublePrecision(params.getProperty("precision"));
        setCloridIonConcentration(anionConcentration);
        setNaKIonConcentration(kationConcentration);
        // Either key turns on tautomer handling in createModifiedInputMolecule.
        setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization"))
                || "true".equalsIgnoreCase(params.getProperty("majortautomer")));
        String pHStr = params.getProperty("pH");
        if ((pHStr == null) || (pHStr.length() == 0)) {
            pHStr = params.getProperty("ph");
        }
        // With no pH under either key, the predictor's pH and phSet are left as they were.
        if ((pHStr != null) && (pHStr.length() > 0)) {
            try {
                double pH = Double.parseDouble(pHStr);
                predictor.setPH(pH);
                phSet = true;
            } catch (NumberFormatException e) {
                throw new PluginException("Cannot recognize pH " + pHStr + " as number.");
            }
        }
    }

    public void setCloridIonConcentration(double conc) {
        predictor.setCloridIonConcentration(conc);
    }

    public void setNaKIonConcentration(double conc) {
        predictor.setNaKIonConcentration(conc);
    }

    public void setConsiderTautomerization(boolean take) {
        this.considerTautomerization = take;
    }

    public void setTakeMajorTatomericForm(boolean take) {
        setConsiderTautomerization(take);
    }

    /**
     * Returns a modified version of the input molecule. If tautomerization is
     * considered, the canonical tautomer (with partial neutralization) is taken
     * and standardized; otherwise exactly the same molecule instance is
     * returned.
     *
     * @return modified instance of the molecule, or the same instance if no
     *         modification is required.
     * @param molecule the current input molecule
     */
    protected final Molecule createModifiedInputMolecule(Molecule molecule) throws PluginException {
        Molecule mod_mol = molecule;
        if (considerTautomerization) {
            // A new tautomerization plugin is used per call, and its first structure is taken as
            // the canonical, partially neutralized form.
            TautomerizationPlugin tp = new TautomerizationPlugin();
            tp.setMolecule(mod_mol);
            tp.setTakeCanonicalForm(true);
            tp.setTakePartialNeutralization(true);
            tp.run();
            mod_mol = tp.getStructure(0);
            // standardize modifies mod_mol in place before it is returned.
            standardize(mod_mol);
        }
        return mod_mol;
    }

    /**
     * register user defined result types.
     *
     * @see logPPlugin#KNOWN_TYPES
     */
    public void setUserTypes(String ut) throws PluginException {
        if (ut != null) {
            StringTokenizer stk = new StringTokenizer(ut, ",");
            // Sized by token count; StringTokenizer skips empty tokens, so "logP,,increments"
            // yields two types.
            userTypes = new Object[stk.countTokens()];
            int n = 0;
            while (stk.hasMoreTokens()) {
                String s_tmp = stk.nextToken();
                checkType(s_tmp, KNOWN_TYPES);
                userTypes[n++] = s_tmp;
            }
        }
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // Runs after the superclass checks and rejects reactions and R-grouped molecules.
        if (mol.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        } else if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule molecule) throws PluginException {
        inputMolecule = molecule;
    }

    /**
     * @param m specifies the logP calculation method
     */
    public void setlogPMethod(int m) {
        // Replaces all four predictor weights and userMethodWeight. Weighted and unknown codes give
        // the three built-in methods equal weight and the user method zero.
        method = m;
        switch (method) {
        case METHOD_VG:
            setWeightOfMethods(1, 0, 0, 0);
            break;
        case METHOD_KLOP:
            setWeightOfMethods(0, 1, 0, 0);
            break;
        case METHOD_PHYS:
            setWeightOfMethods(0, 0, 1, 0);
            break;
        case METHOD_USER_DEFINED:
            setWeightOfMethods(0, 0, 0, 1);
            break;
        case METHOD_WEIGHTED:
            setWeightOfMethods(1, 1, 1, 0);
            break;
        default:
            setWeightOfMethods(1, 1, 1, 0);
            break;
        }
    }

    /**
     * Assigns the weights to all calculation methods.
     *
     * @param wvg weight for the VG method
     * @param wklop weight for the KLOP method
     * @param wphys weight for the PHYS method
     * @param wuser weight for user-defined calculation
     */
    public void setWeightOfMethods(double wvg, double wklop, double wphys, double wuser) {
        // A copy of the user weight is kept here so setParameters can decide whether a training
        // must be loaded.
        userMethodWeight = wuser;
        predictor.setWeightOfMethods(wvg, wklop, wphys, wuser);
    }

    /**
     * Returns the logP training ids without their prefix.
     */
    public static String[] getTrainingIds() {
        List trainingIdSuffixes = new ArrayList();
        for (String trId : TrainerUtils.getTrainingIds()) {
            // An id such as "logp:abc" yields "abc"; ids without the prefix are skipped.
            if (trId.startsWith(TRAINING_ID_PREFIX)) {
                trainingIdSuffixes.add(trId.substring(TRAINING_ID_PREFIX.length()));
            }
        }
        String[] result = new String[trainingIdSuffixes.size()];
        trainingIdSuffixes.toArray(result);
        return result;
    }

    /**
     * Loads the user defined parameters for the given training.
     */
    public void setTraining(String trid) throws PluginException {
        if (trid == null || trid.length() == 0) {
            throw new PluginException("Training ID is not set.");
        }
        String id = trid;
        // "abc" and "logp:abc" both load the training "logp:abc".
        if (!trid.startsWith(TRAINING_ID_PREFIX)) {
            id = TRAINING_ID_PREFIX + id;
        }
        try {
            predictor.setTrainingResults(TrainerUtils.loadParameters(id));
        } catch (IOException ex) {
            throw new PluginException("Cannot load parameter file for training '" + trid + "'.", ex);
        }
    }

    public boolean run() throws PluginException {
        checkLicense();
        // Clearing every result before predicting keeps values from an earlier molecule out of
        // this run's output.
        atomicIncrements = null;
        ionicLogP = new double[] {Double.NaN, Double.NaN};
        nonionicLogP = new double[] {Double.NaN, Double.NaN};
        amphotericLogP = new double[] {Double.NaN, Double.NaN};
        trueLogP = new double[] {Double.NaN, Double.NaN};
        combinedLogP = new double[] {Double.NaN, Double.NaN};
        // Each requested type switches the predictor mode before predicting; "logP" runs three
        // modes and combines them. Names matching no branch, such as "increments", "inch",
        // "structuralincrement" or "logPMicro", fall to the last branch and compute ionic logP.
        for (int i = 0; i < userTypes.length; ++i) {
            String t_tmp = userTypes[i].toString();
            if (t_tmp.equalsIgnoreCase("logP")) {
                predictor.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
                nonionicLogP = predictor.predictWithError(inputMolecule);
                predictor.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
                amphotericLogP = predictor.predictWithError(inputMolecule);
                predictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
                ionicLogP = predictor.predictWithError(inputMolecule);
                combinedLogP = combineLogPs(ionicLogP, nonionicLogP, amphotericLogP);
            } else if (t_tmp.equalsIgnoreCase("logPNonionic")) {
                predictor.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
                nonionicLogP = predictor.predictWithError(inputMolecule);
            } else if (t_tmp.equalsIgnoreCase("logDpI")) {
                predictor.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
                amphotericLogP = predictor.predictWithError(inputMolecule);
            } else if (t_tmp.equalsIgnoreCase("logPTrue")) {
                predictor.setLogPMethod(LogPPredictor.MethodType.TRUE);
                trueLogP = predictor.predictWithError(inputMolecule);
            } else {
                predictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
                ionicLogP = predictor.predictWithError(inputMolecule);
            }
        }
        // Second pass turns requested types into resultTypes. For "logP", a consistent combined
        // value gives just "logP"; otherwise each separate value that exists is listed. Example:
        // ionic 1.23, nonionic 1.23, amphoteric 0.50 make the combined value NaN. logPMicro is
        // then skipped because ionic matches nonionic at display precision, while logPNonionic and
        // logDpI are added.
        Vector v_tmp = new Vector();
        for (int i = 0; i < userTypes.length; ++i) {
            if (userTypes[i].toString().equalsIgnoreCase("logP")) {
                if (!Double.isNaN(combinedLogP[0])) {
                    v_tmp.addElement("logP");
                    continue;
                }
                if (!Double.isNaN(ionicLogP[0])) {
                    if (!format(ionicLogP[0]).equals(format(nonionicLogP[0]))) {
                        v_tmp.addElement("logPMicro");
                    }
                }
                if (!Double.isNaN(nonionicLogP[0])) {
                    v_tmp.addElement("logPNonionic");
                }
                if (!Double.isNaN(amphotericLogP[0])) {
                    v_tmp.addElement("logDpI");
                }
            } else {
                v_tmp.addElement(userTypes[i].toString());
            }
        }

        resultTypes = new Object[v_tmp.size()];
        for (int i = 0; i < resultTypes.length; ++i) {
            resultTypes[i] = v_tmp.elementAt(i);
        }

        // The boolean result reflects the predictor's validity, which getErrorMessage also
        // reports.
        return predictor.isValid();
    }

    public String getErrorMessage() {
        if (!predictor.isValid()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    /**
     * Returns the common logP value (and error) if all available values agree
     * at the display precision, NaN otherwise.
     */
    private double[] combineLogPs(double[] uncharged, double[] neutral, double[] zwitter) {
        // Value and error are chosen separately, so a combined value can exist while its error is
        // NaN because the errors disagree.
        return new double[] {selectConsistentLogP(uncharged[0], neutral[0], zwitter[0]),
                selectConsistentLogP(uncharged[1], neutral[1], zwitter[1])};
    }

    /**
     * NaN inputs are ignored; the remaining ones must all format to the same string, and the first
     * of uncharged, neutral, zwitter is returned. If format rounds to two decimals, 1.234 and
     * 1.231 both give 1.23 and 1.234 is returned. With all three NaN the result is zwitter, which
     * is NaN.
     */
    private double selectConsistentLogP(double uncharged, double neutral, double zwitter) {
        String u_tmp = Double.isNaN(uncharged) ? null : format(uncharged);
        String n_tmp = Double.isNaN(neutral) ? null : format(neutral);
        String z_tmp = Double.isNaN(zwitter) ? null : format(zwitter);

        if (u_tmp != null) {
            if (n_tmp != null) {
                if (z_tmp != null) {
                    return u_tmp.equals(n_tmp) && u_tmp.equals(z_tmp)
                            ? uncharged : Double.NaN;
                } else {
                    return u_tmp.equals(n_tmp) ? uncharged : Double.NaN;
                }
            } else if (z_tmp != null) {
                return u_tmp.equals(z_tmp) ? uncharged : Double.NaN;
            } else {
                return uncharged;
            }
        } else if (n_tmp != null) {
            if (z_tmp != null) {
                return n_tmp.equals(z_tmp) ? neutral : Double.NaN;
            } else {
                return neutral;
            }
        } else {
            return zwitter;
        }
    }

    /**
     * @return micro logP value calculated by selected method.
     */
    public double getlogPMicro() {
        return ionicLogP[0];
    }

    public double getlogPNonionic() {
        return nonionicLogP[0];
    }

    public double getlogDpI() {
        return amphotericLogP[0];
    }

    public double getlogPTrue() {
        return trueLogP[0];
    }

    public double getAtomlogPIncrement(int i) {
        if (atomicIncrements == null) {
            // Computed once for the whole input molecule, then reused for every atom until the
            // next run.
            atomicIncrements = predictor.predictAtomicIncrements(inputMolecule);
        }
        // The index is passed through getAtomIndex; -1 or an index past the increment array gives
        // NaN.
        int atomIndex = getAtomIndex(i);

        return (atomIndex != -1) && (atomIndex < atomicIncrements.length)
               ? atomicIncrements[atomIndex]
               : Double.NaN;
    }

    /**
     * Same as getAtomlogPIncrement.
     */
    public double getAtomlogPHIncrement(int i) {
        return getAtomlogPIncrement(i);
    }

    public double getStructurallogPIncrement() {
        // Recomputed on each call and not cached; only the value at index 0 is used.
        return predictor.predictStructuralIncrement(inputMolecule)[0];
    }

    public Object[] getResultTypes() {
        return resultTypes;
    }

    public Object[] getUserTypes() {
        return userTypes;
    }

    public String getTypeString(Object type) {
        String s_tmp = type.toString();
        if (s_tmp.equalsIgnoreCase("logPMicro")) {
            return "logP of ionic species";
        }
        if (s_tmp.equalsIgnoreCase("logPNonionic")) {
            return "logP of nonionic species";
        }
        if (s_tmp.equalsIgnoreCase("logDpI")) {
            return "logD at pI";
        }
        if (s_tmp.equalsIgnoreCase("logPTrue")) {
            // Without a pH the true logP is labelled plainly; with one it refers to the major
            // microspecies.
            if (!phSet) {
                return "logP";
            }
            return "logP of major-ms";
        }
        if (s_tmp.equalsIgnoreCase("structuralincrement")) {
            return "Structural increment";
        }
        return s_tmp;
    }

    // 2: molecule domain, 1: atom domain
    public int getResultDomain(Object type) {
        // Names starting with "log" are molecule results; "increments", "inch" and
        // "structuralincrement" fall into the atom domain.
        return type.toString().toLowerCase().startsWith("log") ? 2 : 1;
    }

    public int getResultCount(Object type) {
        // One value for molecule results, one per atom otherwise.
        return type.toString().toLowerCase().startsWith("log") ? 1 : getAtomCount();
    }

    public Object getResult(Object type, int n) throws PluginException {
        // The double from lookupResult is boxed into a Double, which getResultAsString requires.
        return lookupResult(type, n, 0);
    }

    public double getStandardError(Object type, int n) {
        return lookupResult(type, n, 1);
    }
    
    /**
     * index 0 selects the value and 1 the standard error. Per-atom and structural types have no
     * error, so index 1 gives NaN. "implh" is accepted here as a synonym of "inch", and any other
     * name, including "logPMicro", reads ionicLogP.
     */
    private double lookupResult(Object type, int n, int index) {
        String s_tmp = type.toString();
        if (s_tmp.equalsIgnoreCase("increments")) {
            return (index == 0) ? getAtomlogPIncrement(n) : Double.NaN;
        }
        if (s_tmp.equalsIgnoreCase("inch") || s_tmp.equalsIgnoreCase("implh")) {
            return (index == 0) ? getAtomlogPHIncrement(n) : Double.NaN;
        }
        if (s_tmp.equalsIgnoreCase("structuralincrement")) {
            return (index == 0) ? getStructurallogPIncrement() : Double.NaN;
        }
        if (s_tmp.equalsIgnoreCase("logPNonionic")) {
            return nonionicLogP[index];
        }
        if (s_tmp.equalsIgnoreCase("logDpI")) {
            return amphotericLogP[index];
        }
        if (s_tmp.equalsIgnoreCase("logPTrue")) {
            return trueLogP[index];
        }
        if (s_tmp.equalsIgnoreCase("logP")) {
            return combinedLogP[index];
        }
        // default
        return ionicLogP[index];
    }

    public String getResultAsString(Object type, int n, Object res) throws PluginException {
        String s_type = type.toString();
        if (!(res instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + res);
        } else {
            double rd = ((Double)res).doubleValue();
            // For inch and implh a zero is blanked as well as NaN; for other types only NaN is
            // blanked and zero is formatted.
            if (((rd == 0) || Double.isNaN(rd)) && (s_type.equalsIgnoreCase("inch") || s_type.equalsIgnoreCase("implh"))) {
                return "";
            } else {
                return Double.isNaN(rd) ? "" : format(rd);
            }
        }
    }

    /**
     * Returns the display molecule with the results attached:
     * <ul>
     * <li>atom domain results are set as extra labels of the atoms,</li>
     * <li>molecule domain results are set as molecule properties keyed by
     * the result type, with the standard error appended when available.</li>
     * </ul>
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mstmp = getDisplayMolecule();
        for (int i = 0; i < resultTypes.length; ++i) {
            Object type = resultTypes[i];
            if (getResultDomain(type) == 1) {
                // Every atom of the display molecule is labelled, from the last index down to 0.
                for (int r = mstmp.getAtomCount() - 1; r >= 0; --r) {
                    String label = getResultAsString(type, r, getResult(type, r));
                    mstmp.getAtom(r).setExtraLabel(label);
                }
            } else {
                Object value = getResult(type, 0);
                double err = getStandardError(type, 0);
                // The error is appended as " ± err" only when it is a number.
                String errorStr = Double.isNaN(err) ? "" : " \u00B1 " + format(err);
                mstmp.setProperty(type.toString(), getResultAsString(type, 0, value) + errorStr);
            }
        }
        // With increments requested, the structural increment is added as a property only if its
        // magnitude exceeds 0.001. The property is keyed by its display name "Structural
        // increment", and the predictor is called again to fetch the value.
        if (Arrays.asList(resultTypes).contains("increments")
                && (Math.abs(getStructurallogPIncrement()) > STRUCTURAL_INCREMENT_THRESHOLD)) {
            mstmp.setProperty(getTypeString("structuralincrement"),
                              getResultAsString("structuralincrement", 0,
                                                getResult("structuralincrement", 0)));
        }
        // keepHydrogens comes from the superclass.
        if (keepHydrogens) {
            restoreExplicitHydrogens(mstmp);
        }
        return mstmp;
    }

    public void standardize(Molecule m) {
        m.ungroupSgroups();
        m.implicitizeHydrogens(8191);
        standardizeIonicGroups(m);
        // Dearomatizing before aromatizing makes aromaticity be perceived again on the changed
        // structure instead of kept from the input.
        m.dearomatize();
        m.aromatize(1);
        CleanUtil.setCTWigglyBond(m);
    }

    public boolean needError() {
        // Reflects the "error" parameter read in setParameters.
        return errorRequested;
    }

}
