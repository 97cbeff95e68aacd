/*
 * Computes the logD of a molecule over a pH range, and at up to four reference pH values, by
 * configuring and running a LogDPredictor. setParameters maps a method name or explicit weights
 * onto four logP method coefficients, loads a logP training when the user-defined method has
 * weight, and sets ion concentrations and either a single pH or a lower/upper/step range. run
 * calls predict for the curve and then calclogDatFixpH for each reference pH that is not NaN,
 * counting them so the reference getters return compact arrays. Results are two-row arrays, pH
 * values then logD values.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * This plugin plots logD data, based on logP calculation and pK values
 * 
 */
public class logDPlugin extends CalculatorPlugin {
	private static final String LOGD_TYPE_NAME = "logD";
	private static final String NO_DATASET_MESSAGE = "No dataset found for user defined method.";

	/**
	 * Codes taken by setlogPMethod; each selects a fixed weight vector for the four logP methods.
	 */
	public static final int METHOD_VG = 1;
	public static final int METHOD_KLOP = 2;
	public static final int METHOD_PHYS = 3;
	public static final int METHOD_USER_DEFINED = 4;
	public static final int METHOD_WEIGHTED = 5;

	private static final double DEFAULT_ANION_CONCENTRATION = 0.1;
	private static final double DEFAULT_KATION_CONCENTRATION = 0.1;

	private static final double DEFAULT_LOWER_PH = 0;
	private static final double DEFAULT_UPPER_PH = 14;
	private static final double DEFAULT_STEP_SIZE = 0.5;

	private LogDPredictor predictor = null;
	private Molecule molecule = null;
	private double[] logDs = null;

	private static final int REF_PH_COUNT = 4;
	/**
	 * A NaN entry marks a disabled reference slot, skipped by run and both reference getters.
	 */
	private double[] refPHs = new double[REF_PH_COUNT];
	private double[] refLogDs = new double[REF_PH_COUNT];
	private static final double[] DEFAULT_REF_PHS = new double[] { 1.5, 5.0,
			6.5, 7.4 };

	private Object[] resultTypes = {LOGD_TYPE_NAME, "ref" + LOGD_TYPE_NAME};
	
	/**
	 * Number of non-NaN reference pHs counted by the last run; it sizes the arrays built by
	 * getRefpHs and getReflogDs.
	 */
	private int refCount = 0;
	private int method;
	/**
	 * Kept so setParameters can tell whether a logP training must be loaded.
	 */
	private double userWeight = 0;

	/**
	 * Creates a new instance of logDPlugin
	 */
	
	public logDPlugin() {
		super();
		predictor = new LogDPredictor();

		for (int i = 0; i < REF_PH_COUNT; i++) {
			refPHs[i] = DEFAULT_REF_PHS[i];
			// Reference logD values stay NaN until run computes them.
			refLogDs[i] = Double.NaN;
		}
	}

	public String getProductName() {
		return "Partitioning Plugin Group";
	}

	public void setParameters(Properties params) throws PluginException {
		// Defaults to "weighted" and ignores case; any other name throws.
		String mname = params.getProperty("method", "weighted").toLowerCase();
		if (mname.equals("vg")) {
			setlogPMethod(METHOD_VG);
		} else if (mname.equals("klop")) {
			setlogPMethod(METHOD_KLOP);
		} else if (mname.equals("phys")) {
			setlogPMethod(METHOD_PHYS);
		} else if (mname.equals("user")) {
			setlogPMethod(METHOD_USER_DEFINED);
		} else if (mname.equals("weighted")) {
			setlogPMethod(METHOD_WEIGHTED);
		} else {
			throw new PluginException("No such method: " + mname);
		}
		// Explicit weights apply here only when "method" is literally "weighted" and all four
		// weight keys are present, replacing the 1, 1, 1, 0 set just above.
		if (params.getProperty("method") != null
				&& params.getProperty("method").toLowerCase().equals("weighted")
				&& params.getProperty("wvg") != null
				&& params.getProperty("wklop") != null
				&& params.getProperty("wphys") != null
				&& params.getProperty("wuser") != null) {
			try {
				setWeightOfMethods(Double.parseDouble(params
						.getProperty("wvg")), Double.parseDouble(params
						.getProperty("wklop")), Double.parseDouble(params
						.getProperty("wphys")), Double.parseDouble(params
						.getProperty("wuser")));
			} catch (NumberFormatException e) {
				throw new PluginException("Incorrect method weights.");
			}
		}
		// The colon form works with any method and overrides earlier weights: "1:0:0:2" sets a
		// user weight of 2, which then requires a logP training.
		if (params.getProperty("weights") != null && params.getProperty("weights").length() > 0) {
			String ws = params.getProperty("weights");
			String[] warray = ws.split(":");
			if (warray.length != 4) {
				throw new PluginException("Incorrect method weights: " + ws);
			}
			try {
				setWeightOfMethods(Double.parseDouble(warray[0]),Double.parseDouble(warray[1]),Double.parseDouble(warray[2]),Double.parseDouble(warray[3]));
			} catch (NumberFormatException e) {
				throw new PluginException("Incorrect method weights: " + ws);
			}
		}

		// Must follow weight parsing, since userWeight is only final here; a missing
		// "logptrainingid" then makes setLogPTrainingId throw.
		if (method == METHOD_USER_DEFINED || userWeight != 0) {
			setLogPTrainingId(params.getProperty("logptrainingid"));
		}
		
		double anionConcentration = DEFAULT_ANION_CONCENTRATION;
		String par = params.getProperty("anion");
		if (par != null && par.length() > 0) {
			anionConcentration = Double.valueOf(par).doubleValue();
		}

		double kationConcentration = DEFAULT_KATION_CONCENTRATION;
		par = params.getProperty("kation");
		if (par != null && par.length() > 0) {
			kationConcentration = Double.valueOf(par).doubleValue();
		}

		double lowerPH = DEFAULT_LOWER_PH;
		double upperPH = DEFAULT_UPPER_PH;
		double stepSize = DEFAULT_STEP_SIZE;

		// "pH" is checked before "ph"; a single pH takes precedence and the lower, upper and step
		// keys are ignored.
		par = params.getProperty("pH");
		if (par == null || par.length() == 0) {
			par = params.getProperty("ph");
		}
		if (par != null && par.length() > 0) {
			setpH(Double.valueOf(par).doubleValue());
		} else {
			par = params.getProperty("lower");
			if (par != null && par.length() > 0) {
				lowerPH = Double.valueOf(par).doubleValue();
			}

			par = params.getProperty("upper");
			if (par != null && par.length() > 0) {
				upperPH = Double.valueOf(par).doubleValue();
			}

			// Reversed bounds are swapped: lower 10 and upper 2 become a 2 to 10 range.
			if (upperPH < lowerPH) {
				double k = upperPH;
				upperPH = lowerPH;
				lowerPH = k;
			}

			par = params.getProperty("step");
			if (par != null && par.length() > 0) {
				stepSize = Double.valueOf(par).doubleValue();
				// A negative step is made positive; zero is accepted only when lower and upper are
				// equal.
				if (stepSize < 0) {
					stepSize = -stepSize;
				} else if (stepSize == 0 && lowerPH != upperPH) {
					throw new PluginException("Step size is zero.");
				}
			}

			predictor.setpHLowerLimit(lowerPH);
			predictor.setpHUpperLimit(upperPH);
			predictor.setpHStepSize(stepSize);
		}

		// Each call restores the defaults first; "refN" with an empty value disables that slot,
		// while an absent key keeps the default.
		for (int i = 0; i < REF_PH_COUNT; i++) {
			refPHs[i] = DEFAULT_REF_PHS[i];
			par = params.getProperty("ref" + (i + 1));
			if (par != null) {
				if (par.length() > 0) {
					refPHs[i] = Double.valueOf(par).doubleValue();
				} else {
					refPHs[i] = Double.NaN;
				}
			}
		}
		
		setDoublePrecision(params.getProperty("precision"));
		predictor.setCloridIonConcentration(anionConcentration);
		predictor.setNaKIonConcentration(kationConcentration);
		
		setpKaCorrectionLibrary(params.getProperty("pkacorrectionlibrary"));
		// Tautomerization is considered only when the value is "true", ignoring case.
		setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));
	}

	public void setCloridIonConcentration(double concentration) {
		predictor.setCloridIonConcentration(concentration);
	}

	public void setNaKIonConcentration(double concentration) {
		predictor.setNaKIonConcentration(concentration);
	}

	public void setpHLower(double lowerPH) {
		predictor.setpHLowerLimit(lowerPH);
	}

	public void setpHUpper(double upperPH) {
		predictor.setpHUpperLimit(upperPH);
	}

	public void setpHStep(double stepSize) {
		predictor.setpHStepSize(stepSize);
	}

	public void setpH(double pH) {
		// Equal lower and upper limits with step 1 reduce the range to a single point.
		predictor.setpHLowerLimit(pH);
		predictor.setpHUpperLimit(pH);
		predictor.setpHStepSize(1);
	}


	public void setConsiderTautomerization(boolean consider) {
		predictor.setTakeTautomerizaiton(consider);
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if (mol.isReaction()) {
			throw new PluginException(
					"Calculation result is not defined for reactions.");
		}
		if (isRgrouped(mol)) {
			throw new PluginException(
					"Calculation result is not defined for molecules with R-groups.");
		}
	}

	protected void setInputMolecule(Molecule mol) throws PluginException {
		molecule = mol;
		// Cleared so a curve from the previous molecule cannot be returned for this one.
		logDs = null;
	}

	public void setlogPMethod(int method) {

		this.method = method;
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
		// An unknown code gets the same weights as METHOD_WEIGHTED, but the code itself is still
		// stored in method.
		default:
			setWeightOfMethods(1, 1, 1, 0);
		}
	}

	public void setWeightOfMethods(double vgCoeff, double klopCoeff,
			double physCoeff, double userCoeff) {
		// Recorded before forwarding so setParameters can check whether the user-defined method
		// has weight.
		this.userWeight = userCoeff;
		predictor.setWeightOflogPMethods(vgCoeff, klopCoeff, physCoeff,
				userCoeff);
	}

	public static String[] getLogPTrainingIds() {
		return logPPlugin.getTrainingIds();
	}

	public void setLogPTrainingId(String trainingId) throws PluginException {
		if (trainingId == null || trainingId.length() == 0) {
			throw new PluginException("Training ID is not set.");
		}
		String fullId = trainingId;
		// Uses logPPlugin's prefix, so "abc" and the prefixed form load the same parameters.
		if (!trainingId.startsWith(logPPlugin.TRAINING_ID_PREFIX)) {
			fullId = logPPlugin.TRAINING_ID_PREFIX + trainingId;
		}
		try {
			predictor.setLogPTrainingResults(TrainerUtils.loadParameters(fullId));
		} catch (IOException e) {
			throw new PluginException("Cannot load parameter file for training '" + trainingId + "'.", e);
		}
	}

	public void setpKaCorrectionLibrary(String libName) {
		predictor.setpKaCorrectionLibrary(libName);
	}

	
	public boolean run() throws PluginException {
		checkLicense();
		// The curve is predicted first, and the reference values are computed afterwards on the
		// same predictor.
		logDs = predictor.predict(molecule);
		
		refCount = 0;
		for (int i = 0; i < REF_PH_COUNT; i++) {
			if (!Double.isNaN(refPHs[i])) {
				refLogDs[i] = predictor.calclogDatFixpH(refPHs[i]);
				refCount++;
			}
		}
		// Returns false when the predictor raised its critical error flag; getErrorMessage reports
		// the same flag.
		return !predictor.getCriticalErrorFlag();
	}
	
	
	public String getErrorMessage() {
		if (predictor.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	public double calclogD(double ph) throws PluginException {
		checkLicense();
		return predictor.calclogDatFixpH(ph);
	}

	public Object[] getResultTypes() {
		return resultTypes;
	}

	public double[] getRefpHs() {
		// refCount matches the non-NaN entries counted in run, so every slot is filled in order of
		// the reference index.
		double[] ph = new double[refCount];
		int act = 0;
		for (int i = 0; i < REF_PH_COUNT; i++) {
			if (!Double.isNaN(refPHs[i])) {
				ph[act++] = refPHs[i];
			}
		}
		return ph;
	}

	public double[] getReflogDs() {
		double[] ds = new double[refCount];
		int act = 0;
		for (int i = 0; i < REF_PH_COUNT; i++) {
			if (!Double.isNaN(refPHs[i])) {
				ds[act++] = refLogDs[i];
			}
		}
		return ds;
	}
	
	public double getlogD() {
		// Reads the first curve point; logDs is null until run has been called for the current
		// molecule.
		return logDs[0];
	}

	public double[] getpHs() {
		// Copied element by element so callers cannot alter the predictor's array.
		double[] pHs = predictor.getpH();
		double[] clone = new double[pHs.length];
		for (int i = 0; i < pHs.length; i++) {
			clone[i] = pHs[i];
		}
		return clone;
	}

	public double[] getlogDs() {
		return logDs;
	}

	public int getResultDomain(Object resultType) {
		return 2;
	}
	
	public int getResultCount(Object resultType) {
		return 1;
	}

	public Object getResult(Object resultType, int domainIndex)
			throws PluginException {
		String type = resultType.toString();
		if (type.equalsIgnoreCase(LOGD_TYPE_NAME)) {
			// Row 0 holds pH values and row 1 the matching logD values.
			return new double[][] { getpHs(), getlogDs() };
		} else if (type.equalsIgnoreCase("ref" + LOGD_TYPE_NAME)) {
			return new double[][] {getRefpHs(), getReflogDs()};
		}
		throw new PluginException("Unknown type: " + resultType);
	}

	public Object getResult(Object resultType, String args)
			throws PluginException {
		double pH = 0;
		try {
			// The argument string is taken as a pH, and logD at that pH is computed on demand.
			pH = Double.parseDouble(args);
		} catch (NumberFormatException e) {
			throw new PluginException("Argument string is not a pH value: "
					+ args);
		}
		return new Double(calclogD(pH));
	}

	public String getResultAsString(Object resultType, int index, Object value)
			throws PluginException {
		if (!(value instanceof double[][])) {
			throw new PluginException("Result is not a double[][] object: "
					+ value);
		}
		return format((double[][]) value, 3);
	}

	protected Molecule getImageMolecule() throws PluginException {
		Molecule clone = getDisplayMolecule();
		// Explicit hydrogens are put back on the displayed clone only when keepHydrogens is set.
		if (keepHydrogens) {
			restoreExplicitHydrogens(clone);
		}
		return clone;
	}

	public void standardize(Molecule mol) {
		mol.ungroupSgroups();
		mol.implicitizeHydrogens(8191);
		standardizeIonicGroups(mol);
		// Aromaticity is removed and then perceived again, after hydrogens are made implicit and
		// ionic groups are standardized.
		mol.dearomatize();
		mol.aromatize(1);
		CleanUtil.setCTWigglyBond(mol);
	}
}
