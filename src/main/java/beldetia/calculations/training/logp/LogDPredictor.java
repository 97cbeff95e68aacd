/*
 * Computes logD at one pH or over a pH grid as the base-10 log of the weighted mean of 10^logP
 * over a molecule's microspecies, with the weights taken from an Ionizer's species distribution
 * and each logP from a LogPPredictorImpl in IONIC mode. The ionizer and logP predictor are built
 * once per molecule, because setMolecule raises needsSetup and the first calculation clears it.
 * They are then reused until setMolecule is called again. While the grid is walked upward,
 * crossesPKa detects when the pH passes the midpoint of an atom's basic and acidic pKa, and
 * microspecies and their logP values are rebuilt only at those points. A molecule with no
 * ionizable atoms gets one logP at every pH, and tautomer mode instead weights the logP of
 * dominant tautomers by their probability.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.Tautomerization;
import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.struc.Molecule;

/**
 * LogD predictor: the logD at a given pH is calculated from the logP values of the microspecies,
 * weighted by their distribution at that pH. A custom logP model can be set by
 * <code>setLogPTrainingResults</code>.
 */
public class LogDPredictor {

    private Molecule molecule;
    /**
     * Clone of molecule made by cloneMoleculeWithDocument; this is what the ionizer, the neutral
     * logP prediction and the tautomer code work on, and it is replaced whenever microspecies are
     * regenerated.
     */
    private Molecule workMolecule = null;
    private Tautomerization tautomerization;
    private LogPPredictorImpl logPPredictor;

    public double pHLower = 0;
    public double pHUpper = 14;
    public double pHStepSize = 1.0;
    /**
     * Filled by buildPHGrid on each calclogD; pHlogD holds the logD for the same index.
     */
    private double[] pHValues = null;
    /**
     * Divisor that turns Math.log (natural log) into log10.
     */
    private double ln10 = Math.log(10);
    public double[] pHlogD = null;

    public int pHStepCount;

    /**
     * While false, the existing ionizer and logPPredictor are reused, so weights, training
     * results, ion concentrations and the correction library set after a calculation only take
     * effect on the ionizable path after setMolecule is called again.
     */
    private boolean needsSetup;
    private int ionizableAtomCount;

    private double chlorideIonConcentration = 0.1;
    private double naKIonConcentration = 0.1;

    boolean aromaticAzaError;

    /**
     * Filled by crossesPKa when it is called with pH equal to pHLower, and read on every later
     * call.
     */
    int [] ionizableAtoms;
    double[] basicPKas = null, acidicPKas = null;
    boolean takeTautomerization = false;
    private String pKaCorrectionLibrary = null;


    /**
     * Passed on to setWeightOfMethods when a logP predictor is built; by default the three
     * built-in methods share equally and the user model gets nothing.
     */
    double vgWeight = 0.3333333333333333;
    double klopWeight = 0.3333333333333333;
    double physWeight = 0.3333333333333333;
    double userWeight = 0;

    /**
     * Indexed like the ionizer's microspecies; it must be recomputed whenever the microspecies
     * list is regenerated, because calcLogDFromMicroSpecies reads it by the ionizer's current
     * count.
     */
    double[] microSpeciesLogP;

    /**
     * Set by updateMicroSpecies, so callers know whether microSpeciesLogP is stale.
     */
    boolean microSpeciesRecalculated;

    protected Ionizer ionizer = null;

    SVDTrainingResult trainingResults = null;

    public LogDPredictor(){}

    public LogDPredictor(Molecule molecule) {
        setMolecule(molecule);
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
        needsSetup = true;
    }

    public void setpKaCorrectionLibrary(String correctionLibrary){
        pKaCorrectionLibrary = correctionLibrary;
    }

    public void setWeightOflogPMethods(double vgWeight, double klopWeight, double physWeight, double userWeight) {
        this.vgWeight = vgWeight;
        this.klopWeight =klopWeight;
        this.physWeight =physWeight;
        this.userWeight =userWeight;
    }

    /*
    set true to calculate logD from the logP values of the dominant tautomers at each pH
     */
    public void setTakeTautomerizaiton(boolean boo){
        takeTautomerization = boo;
    }

    public boolean getCriticalErrorFlag(){
        return (ionizer!=null && ionizer.getCriticalErrorFlag());
    }

    public void setCloridIonConcentration(double chlorideIonConcentration){
        this.chlorideIonConcentration = chlorideIonConcentration;
    }

    public void setNaKIonConcentration(double naKIonConcentration){
        this.naKIonConcentration = naKIonConcentration;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setpHLowerLimit(double pH_lower_limit){
        this.pHLower = pH_lower_limit;
    }


    public void setpHUpperLimit(double pH_upper_limit){
        this.pHUpper = pH_upper_limit;
    }

    public void setpHStepSize(double pH_step_size){
        this.pHStepSize = pH_step_size;
    }

    public double getpHLowerLimit() {
        return pHLower;
    }

    public double getpHUpperLimit() {
        return pHUpper;
    }

    public double getpHStepSize() {
        return pHStepSize;
    }

    public int getpHStepCount() {
        return pHStepCount;
    }

    public double[] getpH() {
        return pHValues;
    }

    private void buildPHGrid() {
        double pHrange = pHUpper - pHLower;
        // Example: 0 to 14 with step 1 gives 14 steps and 15 points; step 0.3 gives round(46.7) =
        // 47 steps, so the last point is 14.1. A zero step or one wider than the range gives a
        // single point at pHLower.
        if ((pHStepSize>pHrange)||(pHStepSize==0))pHStepCount = 0;
        else pHStepCount = (int) Math.round(pHrange/pHStepSize);
        pHValues = new double[pHStepCount+1];
        for(int i = 0; i <= pHStepCount; i++) {
            pHValues[i] = pHLower + i*pHStepSize;
        }
    }

    public double[] getlogD() {
        return pHlogD;
    }

    public boolean getAromaticAzaError() {
        return aromaticAzaError;
    }

    public void calclogD() {

        // The grid is rebuilt on every call so the current limits and step are used, and
        // pHValues[0] always equals pHLower, which crossesPKa needs.
        buildPHGrid();

        pHlogD = new double[pHStepCount + 1];

        // Tautomer mode sets up its own predictor for each pH and never touches the shared ionizer
        // state.
        if(takeTautomerization) {

            for(int i = 0; i <= pHStepCount; i++) {
                pHlogD[i]=calcLogDWithTautomers(pHValues[i]);
            }
            return;
        }

        if(needsSetup) {
            logPPredictor = new LogPPredictorImpl();
            logPPredictor.setTrainingResults(trainingResults);
            logPPredictor.setWeightOfMethods(vgWeight,klopWeight,physWeight,userWeight);

            ionizer = new Ionizer();
            logPPredictor.setIonizer(ionizer);
            ionizer.setpKaPrefixType(1);
            // The ionizer gets a clone, not the molecule passed in by the caller.
            workMolecule = molecule.cloneMoleculeWithDocument();
            ionizer.setMolecule(workMolecule);
            ionizer.setCorrectionLibrary(pKaCorrectionLibrary);
            // Microspecies must exist before the ionizable atom count and the aza flag are read.
            ionizer.calcMicroSpecies();


            ionizableAtomCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();

            needsSetup = false;

            logPPredictor.setCloridIonConcentration(chlorideIonConcentration);
            logPPredictor.setNaKIonConcentration(naKIonConcentration);

        }else {
            logPPredictor.setIonizer(ionizer);
        }

        // The first point is handled separately: updateMicroSpecies at pHLower makes crossesPKa
        // load the pKa arrays that every later step compares against.
        if(ionizableAtomCount!=0) {
            ionizer.setlogDFlag(true);
            ionizer.calcMsDistribution(pHLower);
            updateMicroSpecies(pHLower);
            calcMicroSpeciesLogP();
            storeLogD(0);

            for(int i = 1; i <= pHStepCount; i++) {
                updateMicroSpecies(pHValues[i]);
                // Without a crossing, the cached logP values are reused and only the distribution
                // weights change with pH.
                if(microSpeciesRecalculated) {
                    calcMicroSpeciesLogP();
                }
                // The species order and distribution are refreshed at the new pH before storeLogD
                // reads the weights.
                ionizer.recalcSpeciesOrder(pHValues[i]);
                ionizer.calcMsDistribution(pHValues[i]);
                storeLogD(i);
            }
            // Restores the ionizer's default major pH, which crossesPKa moved during the walk.
            ionizer.setDefaultMajpH();
            ionizer.setlogDFlag(false);

        }else if(ionizableAtomCount==0) {

            logPPredictor.setIonizer(ionizer);
            logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);

            double val = logPPredictor.predict(workMolecule);
            for(int i = 0; i <= pHStepCount; i++) {
                pHlogD[i] = val;
            }

        }
    }

    public double[] predict(Molecule molecule) {
        // Setting the molecule forces a full setup on every call.
        setMolecule(molecule);
        calclogD();
        return getlogD();
    }

    public double predict(Molecule molecule, double pH) {
        setMolecule(molecule);
        return calclogDatFixpH(pH);
    }

    public void setLogPTrainingResults(SVDTrainingResult trainingResults) {
        this.trainingResults = trainingResults;
    }
    private void calcMicroSpeciesLogP() {
        // One IONIC logP prediction per microspecies; the result array replaces the previous one.
        int microSpeciesCount = ionizer.getMicroSpeciesCount();
        Molecule microSpecies;
        double logP;
        microSpeciesLogP = new double[microSpeciesCount];
        for (int i = 0; i < microSpeciesCount; ++i) {
            microSpecies = ionizer.getMicroSpecies(i);
            logPPredictor.setIonizer(ionizer);
            logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
            logP = logPPredictor.predict(microSpecies);
            microSpeciesLogP[i]=logP;
        }
    }

    /**
     * Single-pH variant. On first setup pHLower is set to pH for this call, so crossesPKa loads
     * its pKa arrays; the configured lower limit is restored before returning.
     */
    public double calclogDatFixpH(double pH) {
        double result = 0.0;
        // Saved because first-time setup temporarily overwrites pHLower.
        double configuredLower = pHLower;

        if(takeTautomerization) {
            return calcLogDWithTautomers(pH);
        }

        if (needsSetup) {
            // Makes crossesPKa see pH == pHLower, so the pKa arrays are loaded for this molecule.
            pHLower = pH;
            logPPredictor = new LogPPredictorImpl();
            logPPredictor.setTrainingResults(trainingResults);
            logPPredictor.setWeightOfMethods(vgWeight, klopWeight,physWeight,userWeight);
            ionizer = new Ionizer();
            logPPredictor.setIonizer(ionizer);
            ionizer.setpKaPrefixType(1);
            workMolecule = molecule.cloneMoleculeWithDocument();
            ionizer.setMolecule(workMolecule);
            ionizer.setCorrectionLibrary(pKaCorrectionLibrary);
            ionizer.calcMicroSpecies();
            ionizableAtomCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();
            needsSetup = false;
            logPPredictor.setCloridIonConcentration(chlorideIonConcentration);
            logPPredictor.setNaKIonConcentration(naKIonConcentration);
        } else {
            logPPredictor.setIonizer(ionizer);
        }
        if (ionizableAtomCount != 0) {
            ionizer.setlogDFlag(true);
            // If no distribution exists yet, it is computed first and the microspecies logP values
            // are built from it; otherwise this mirrors one step of the grid walk.
            if(!ionizer.speciesDistribution) {
                ionizer.calcMsDistribution(pH);
                updateMicroSpecies(pH);
                calcMicroSpeciesLogP();

            }else{
                updateMicroSpecies(pH);
                if (microSpeciesRecalculated) {
                    calcMicroSpeciesLogP();
                }
                ionizer.recalcSpeciesOrder(pH);
                ionizer.calcMsDistribution(pH);
            }
            result=calcLogDFromMicroSpecies();
            ionizer.setlogDFlag(false);
        } else if (ionizableAtomCount == 0) {
            logPPredictor.setIonizer(ionizer);
            logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
            result = logPPredictor.predict(workMolecule);
        }

        // The configured lower limit is restored, so later grid calculations are unaffected.
        pHLower = configuredLower;
        return result;
    }

    private void storeLogD(int index) {
        pHlogD[index] = calcLogDFromMicroSpecies();
    }

    /**
     * Returns log10(sum of w*10^logP / sum of w). Example: logP 2 and 0 with weights 0.5 each
     * gives (50 + 0.5) / 1 = 50.5, so logD ≈ 1.703. Dividing by the weight sum means the weights
     * need not add up to 1, and zero species or all-zero weights give 0/0 = NaN.
     */
    private double calcLogDFromMicroSpecies() {
        int microSpeciesCount = ionizer.getMicroSpeciesCount();
        double logP;
        double w;
        double sumW = 0;
        double sumWExpsum = 0;
        for (int i = 0; i < microSpeciesCount; ++i) {
            logP = Math.pow(10.0, microSpeciesLogP[i]);
            w = ionizer.getMsDist(i);
            sumWExpsum += logP*w;
            sumW += w;
        }
        return Math.log(sumWExpsum/sumW)/ln10;
    }

    /**
     * True when pH and the ionizer's current major pH lie on opposite sides of the midpoint of an
     * atom's basic and acidic pKa, for atoms where both pKas are defined and differ by less than
     * 12. Example: basic 9 and acidic 5 give midpoint 7; a major pH of 6 and a pH of 8 give
     * (16-14)*(12-14) = -4, so it is a crossing. A pH exactly on the midpoint gives 0, which is
     * not a crossing.
     */
    private boolean crossesPKa(double pH) {
        if(pH==pHLower) {
            ionizableAtoms = ionizer.getIonizableAtoms();
            ionizer.calcpKa(0d);
            ionizer.recalcSpeciesOrder(pH);
            ionizer.calcMsDistribution(pH);
            basicPKas = new double[ionizableAtomCount];
            acidicPKas = new double[ionizableAtomCount];

            for(int i=0; i<ionizableAtomCount; ++i) {
                basicPKas[i] = ionizer.getpKa(ionizableAtoms[i], +1);
                acidicPKas[i] = ionizer.getpKa(ionizableAtoms[i], -1);
            }
        }
        for(int i=0; i<ionizableAtomCount; ++i) {
            if( !Double.isNaN(basicPKas[i]) && !Double.isNaN(acidicPKas[i]) && (2*pH - (basicPKas[i]+acidicPKas[i]))
                    * (2*ionizer.getMajorpH() - (basicPKas[i]+acidicPKas[i]))<0 && Math.abs(basicPKas[i] - acidicPKas[i]) < 12) {
                // The crossing pH becomes the new reference, so the same midpoint is not reported
                // again on the next step.
                ionizer.setMajorpH(pH);
                return true;
            }
        }
        return false;
    }

    private void updateMicroSpecies(double pH) {
        microSpeciesRecalculated = false;
        if(crossesPKa(pH)) {
            // Rebuilt from a fresh clone of the original molecule, not from the previous working
            // molecule.
            workMolecule = molecule.cloneMoleculeWithDocument();
            ionizer.setMolecule(workMolecule);
            ionizer.calcMicroSpecies();
            ionizer.calcMsDistribution(pH);
            microSpeciesRecalculated = true;
        }
    }
    /**
     * Everything is rebuilt on each call, including a new logP predictor with no ionizer. Only
     * tautomers with a probability above 0.1 contribute, and the sum is normalized by their total
     * probability, so if no tautomer passes the result is NaN.
     */
    private double calcLogDWithTautomers(double pH) {

        Molecule mol;

        double prob;
        tautomerization = new Tautomerization();
        workMolecule = molecule.cloneMoleculeWithDocument();
        workMolecule.dearomatize();
        workMolecule.aromatize(2);
        tautomerization.setMolecule(workMolecule);
        tautomerization.setTakeDominantTautomers(true);
        tautomerization.setpH(pH);
        tautomerization.calcDominantTautomerDistribution();
        int tautomerCount = tautomerization.getTCount();

        double sumW = 0d;
        double sumWExpsum = 0d;

        logPPredictor = new LogPPredictorImpl();
        logPPredictor.setTrainingResults(trainingResults);
        logPPredictor.setWeightOfMethods(vgWeight,klopWeight,physWeight,userWeight);
        logPPredictor.setCloridIonConcentration(chlorideIonConcentration);
        logPPredictor.setNaKIonConcentration(naKIonConcentration);
        double logD = Double.NaN;

        for(int i=0; i<tautomerCount; ++i) {
            mol = tautomerization.getTMolecule(i);
            prob = tautomerization.getTauDistribution(i);
            mol.aromatize(1);
            if(prob>0.1) {
                logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
                double logP = logPPredictor.predict(mol);
                double p = Math.pow(10.0, logP);
                sumWExpsum+=p*prob;
                sumW += prob;
            }
        }

        return Math.log(sumWExpsum/sumW)/ln10;

    }
}
