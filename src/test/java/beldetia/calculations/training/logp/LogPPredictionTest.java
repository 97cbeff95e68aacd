/*
 * Checks the built-in logP methods from several angles. Predictions must stay near measured values
 * for every method type and weight set. Shares a method cannot give are filled from another
 * method. Parallel predictions and per-atom increments must agree with single whole-molecule
 * predictions. Ion concentrations and ion terms must reach the post-processor.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.Molecule;
import org.junit.Test;

import static beldetia.calculations.training.logp.StructureTypingTest.smiles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * logP predictions with the default models of LogPDefaults.
 */
public class LogPPredictionTest {

    /**
     * The rows weight vg, klop and phys alone and then equally. The fourth, user-model weight
     * stays 0 because no training is set.
     */
    private static final double[][] WEIGHTS = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {1, 1, 1, 0}};

    private static LogPPredictor predictor(LogPPredictor.MethodType method, double... w) {
        LogPPredictor p = LogPPredictorFactory.createLogPPredictor(method);
        p.setWeightOfMethods(w[0], w[1], w[2], w[3]);
        return p;
    }

    @Test
    public void predictsMeasuredValuesWithEveryMethodAndWeightSet() throws Exception {
        for (LogPPredictor.MethodType method : new LogPPredictor.MethodType[] {
                LogPPredictor.MethodType.TRUE, LogPPredictor.MethodType.IONIC, LogPPredictor.MethodType.NEUTRAL}) {
            for (double[] w : WEIGHTS) {
                LogPPredictor p = predictor(method, w);
                // Toluene must come within 0.5 of 2.73 and ethanol within 0.5 of -0.31 for every
                // method and weight set.
                assertEquals(2.73, p.predict(smiles("Cc1ccccc1")), 0.5);
                double[] withError = p.predictWithError(smiles("CCO"));
                assertEquals(-0.31, withError[0], 0.5);
                // the standard error is kept for the user model alone only
                assertTrue(Double.isNaN(withError[1]));
            }
        }
    }

    @Test
    public void missingMethodDataIsFilledFromVgAndUnseenAtomTypesGiveNaN() throws Exception {
        // the default models cannot type xenon, so the klop share is taken from vg
        double vg = predictor(LogPPredictor.MethodType.IONIC, 1, 0, 0, 0).predict(smiles("O=[Xe]=O"));
        assertFalse(Double.isNaN(vg));
        // Weight on klop alone gives exactly vg's value.
        assertEquals(vg, predictor(LogPPredictor.MethodType.IONIC, 0, 1, 0, 0).predict(smiles("O=[Xe]=O")), 1e-9);
        // no fit has seen silicon
        assertTrue(Double.isNaN(predictor(LogPPredictor.MethodType.IONIC, 1, 1, 1, 0).predict(smiles("C[Si](C)(C)C"))));
        // charged atoms are not in the shipped neutral set
        assertTrue(Double.isNaN(predictor(LogPPredictor.MethodType.IONIC, 1, 1, 1, 0).predict(smiles("CC(=O)[O-]"))));
    }

    @Test
    public void parallelPredictorKeepsOrderAndValues() throws Exception {
        Molecule[] mols = {smiles("Cc1ccccc1"), smiles("CCO"), smiles("c1ccncc1"), smiles("CCCCCC")};
        LogPPredictor single = predictor(LogPPredictor.MethodType.IONIC, 1, 1, 1, 0);
        // Two threads are used, and the array result must keep the input order.
        LogPPredictor parallel = LogPPredictorFactory.createLogPPredictor(LogPPredictor.MethodType.IONIC, 2);
        parallel.setWeightOfMethods(1, 1, 1, 0);
        double[] values = ((ParallelLogPPredictor) parallel).predict(mols);
        for (int i = 0; i < mols.length; i++) {
            assertEquals(single.predict(mols[i]), values[i], 1e-9);
        }
    }

    @Test
    public void incrementsAreGivenPerAtomBeforeAnyPrediction() throws Exception {
        // water and chloromethane have atoms without a klop/phys or user-model row, so those shares come from vg
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer(1);
        for (String s : new String[] {"CC", "CCC", "CCCC", "CC(C)C", "CCCCC", "c1ccccc1", "Cc1ccccc1", "CCc1ccccc1"}) {
            // Each training value is half the atom count, and the set has only alkanes and
            // aromatics.
            trainer.add(smiles(s), 0.5 * smiles(s).getAtomCount());
        }
        Object userModel = trainer.getResults();
        for (double[] w : new double[][] {{1, 1, 1, 0}, {0, 1, 0, 0}, {1, 1, 1, 1}}) {
            // Weight sets with and without the user share each run on one and two threads.
            for (int threads : new int[] {1, 2}) {
                LogPPredictor p = LogPPredictorFactory.createLogPPredictor(LogPPredictor.MethodType.IONIC, threads);
                p.setWeightOfMethods(w[0], w[1], w[2], w[3]);
                p.setTrainingResults(userModel);
                Molecule[] mols = {smiles("O"), smiles("CCl"), smiles("Cc1ccccc1")};
                double[][] increments = p.predictAtomicIncrements(mols);
                double[] structural = p.predictStructuralIncrement(mols);
                for (int i = 0; i < mols.length; i++) {
                    assertEquals(mols[i].getAtomCount(), increments[i].length);
                    double sum = structural[i];
                    for (double inc : increments[i]) {
                        sum += inc;
                    }
                    // One increment per atom plus the structural increment must add up to predict
                    // for each molecule.
                    assertEquals(p.predict(mols[i]), sum, 1e-9);
                }
            }
        }
        // one predictor for molecule after molecule, as the logP plug-in keeps it, gives a new predictor's values
        LogPPredictor reused = predictor(LogPPredictor.MethodType.IONIC, 1, 1, 1, 1);
        reused.setTrainingResults(userModel);
        for (String s : new String[] {"O", "CCl", "CCO"}) {
            LogPPredictor fresh = predictor(LogPPredictor.MethodType.IONIC, 1, 1, 1, 1);
            fresh.setTrainingResults(userModel);
            assertEquals(fresh.predict(smiles(s)), reused.predict(smiles(s)), 1e-9);
            assertArrayEquals(fresh.predictAtomicIncrements(smiles(s)), reused.predictAtomicIncrements(smiles(s)), 1e-9);
        }
    }

    @Test
    public void ionConcentrationsReachThePostprocessor() throws Exception {
        // The instance initializer runs while the object is being constructed and reads the
        // protected postprocessor field. The checks come after one prediction, which hands the set
        // concentrations to the post-processor.
        LogPPredictorImpl impl = new LogPPredictorImpl(LogPPredictor.MethodType.IONIC) {
            {
                setCloridIonConcentration(0.5);
                setNaKIonConcentration(0.7);
                predict(smiles("CCO"));
                LogPPredictionPostProcessor post = (LogPPredictionPostProcessor) postprocessor;
                assertEquals(0.5, post.chlorideConcentration, 0);
                assertEquals(0.7, post.naKConcentration, 0);
            }
        };
        Molecule acetate = smiles("CC(=O)[O-]");
        LogPPredictionPostProcessor post = new LogPPredictionPostProcessor();
        post.setWeights(new double[] {1, 0, 0, 0});
        post.setIonizationData(acetate, new double[] {0, 0}, null);
        // processIons is switched on directly so that the ion terms enter postprocess.
        post.processIons = true;
        double low = post.postprocess(acetate, 0);
        // the carboxylate oxygen is counted in the term that the Na/K concentration feeds
        post.setNaKConcentration(1.0);
        double high = post.postprocess(acetate, 0);
        // Raising the Na/K concentration from its earlier value to 1.0 must change acetate's
        // result.
        assertTrue(Math.abs(high - low) > 1e-6);
    }

    /**
     * The molecule is aromatized before ionization data is set. getStructuralIncrement is called
     * and its value dropped before the cation increment is computed.
     */
    private static double cationIncrement(String smiles) throws Exception {
        Molecule m = smiles(smiles);
        m.aromatize();
        LogPPredictionPostProcessor post = new LogPPredictionPostProcessor();
        post.setIonizationData(m, new double[] {0, 0}, new Ionizer());
        post.getStructuralIncrement(m);
        return post.computeCationIncrement(0.1);
    }

    @Test
    public void cationIncrementAddsEachIonTermOnce() throws Exception {
        // The third molecule carries the phenolate and both alkoxides of the first two. Its cation
        // increment must equal their sum.
        assertEquals(cationIncrement("[O-]c1ccccc1") + cationIncrement("[O-]CCC[O-]"),
                cationIncrement("[O-]CC(C[O-])c1ccccc1[O-]"), 1e-9);
    }
}
