/*
 * Exercises training end to end. Trainers are fed from the example SD file or from exactly fitting
 * alkanes, and they save their results as parameter files in the dot folder. The tests then list
 * those files by training id, load them back into predictors and plug-ins, and score them with
 * validators. A class rule moves the dot and install directories into one temporary folder before
 * any test runs, so a training saved by one test is visible to later tests of the same run. Other
 * tests check SVD fitting, the parallel trainer and the matrix row view directly.
 */
package beldetia.calculations.training;

import beldetia.calculations.training.logp.LogPCrossValidator;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorImpl;
import beldetia.calculations.training.logp.LogPTrainer;
import beldetia.calculations.training.logp.LogPTrainerFactory;
import beldetia.calculations.training.logp.LogPValidatorFactory;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.marvin.calculations.logDPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static beldetia.calculations.training.logp.StructureTypingTest.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Training, saving, listing and loading models, and validating them.
 */
public class TrainingTest {

    /**
     * A ClassRule gives one temporary folder for the whole class, and JUnit requires the field to
     * be public static.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** alkanes with values that the CH3/CH2/CH counts of their atoms fit exactly */
    private static final String[] ALKANES = {"CC", "CCC", "CCCC", "CC(C)C", "CCCCC", "CC(C)CC", "CCCCCC", "CC(C)CCC", "CCCCCCC", "CCC(C)CC"};

    /**
     * Runs once before the first test. Dot files and installed configuration are then located
     * under the temporary folder, which is where the assertions below look for saved parameter
     * files.
     */
    @BeforeClass
    public static void useTemporaryFolders() throws Exception {
        System.setProperty(DotfileUtil.DOT_DIR_PROPERTY, folder.newFolder("dot").getPath());
        System.setProperty(ConfigUtils.INSTALL_DIR_PROPERTY, folder.newFolder("install").getPath());
    }

    /**
     * Feeds every record of the example SD file to either kind of trainer, with the measured value
     * taken from each record's "logP" data field. The cast picks the add overload of the concrete
     * class, so a Trainer of any other type fails with a ClassCastException.
     */
    static void trainFromExample(Trainer trainer) throws Exception {
        MolImporter importer = new MolImporter(new FileInputStream("examples/logp-training.sdf"));
        for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
            if (trainer instanceof LogPTrainer) {
                ((LogPTrainer) trainer).add(mol, "logP");
            } else {
                ((AtomicContributionBasedTrainer) trainer).add(mol, "logP");
            }
        }
        importer.close();
    }

    /**
     * Each atom adds 0.5 minus 0.1 per bond, so the value depends only on how many neighbours each
     * atom has. For propane, the two end carbons give 0.4 each and the middle one gives 0.3, 1.1
     * in all.
     */
    private static double exactValue(Molecule m) {
        double v = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            v += 0.5 - 0.1 * m.getAtom(i).getBondCount();
        }
        return v;
    }

    @Test
    public void userLogPModelIsSavedListedAndLoaded() throws Exception {
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
        trainFromExample(trainer);
        // The octane row added after the file data takes part in the same fit.
        trainer.add(smiles("CCCCCCCC"), 5.18);
        trainer.saveResults("mine");
        assertTrue(DotfileUtil.getDotFile("calculations/training/mine.logpdata").isFile());
        // The same training is listed with the "logp:" prefix by TrainerUtils and without it by
        // the logP plug-in.
        assertTrue(Arrays.asList(TrainerUtils.getTrainingIds()).contains("logp:mine"));
        assertTrue(Arrays.asList(logPPlugin.getTrainingIds()).contains("mine"));

        logPPlugin plugin = new logPPlugin();
        plugin.setTraining("mine");
        Properties params = new Properties();
        params.setProperty("method", "user");
        params.setProperty("trainingid", "mine");
        plugin.setParameters(params);
        new logDPlugin().setLogPTrainingId("mine");
        // An unknown training id makes setTraining throw, and the exact message is part of what is
        // checked.
        try {
            plugin.setTraining("missing");
            fail();
        } catch (PluginException e) {
            assertEquals("Cannot load parameter file for training 'missing'.", e.getMessage());
        }

        LogPPredictorImpl predictor = new LogPPredictorImpl(LogPPredictor.MethodType.IONIC);
        predictor.setTrainingResults(TrainerUtils.loadParameters("logp:mine"));
        predictor.setWeightOfMethods(0, 0, 0, 1);
        double[] hexane = predictor.predictWithError(smiles("CCCCCC"));
        // A tolerance of 0.5 around 3.90 accepts any hexane value from 3.40 to 4.40.
        assertEquals(3.90, hexane[0], 0.5);
        // With weight on the user model alone, the second element is a finite positive standard
        // error rather than NaN.
        assertTrue(hexane[1] > 0 && !Double.isInfinite(hexane[1]));
        assertFalse(trainer.addPrimerData());
    }

    @Test
    public void generalPropertyModelPredictsWithError() throws Exception {
        AtomicContributionBasedTrainer trainer = TrainerFactory.createAtomicContributionBasedTrainer();
        trainFromExample(trainer);
        // Saving with the "general" kind lists the training as "prop" for the plug-in and as
        // "general:prop" for loadParameters.
        trainer.saveResults("general", "prop");
        assertTrue(Arrays.asList(PredictorPlugin.getTrainingIds()).contains("prop"));

        PredictorPlugin plugin = new PredictorPlugin();
        Properties params = new Properties();
        params.setProperty("trainingid", "prop");
        plugin.setParameters(params);
        // The plug-in reports a known or missing training through getErrorMessage and does not
        // throw.
        assertEquals("", plugin.getErrorMessage());
        params.setProperty("trainingid", "missing");
        plugin.setParameters(params);
        assertEquals("Training not found. Predictions have to be trained before use.", plugin.getErrorMessage());

        AtomicContributionBasedPredictor predictor = new AtomicContributionBasedPredictor();
        predictor.setTrainingResults(TrainerUtils.loadParameters("general:prop"));
        double[] hexane = predictor.predictWithError(smiles("CCCCCC"));
        assertEquals(3.90, hexane[0], 0.5);
        assertTrue(hexane[1] > 0 && !Double.isInfinite(hexane[1]));
        // explicit hydrogens are removed first, so there is one increment per heavy atom
        double[] increments = predictor.predictAtomicIncrements(smiles("[H]OC([H])([H])C"));
        assertEquals(3, increments.length);
        // The three increments must add up to the whole-molecule prediction to within 1e-9.
        assertEquals(predictor.predict(smiles("OCC")), increments[0] + increments[1] + increments[2], 1e-9);
        // a molecule that the model rejects has increments that add up to NaN, as predict gives
        assertTrue(Double.isNaN(predictor.predict(smiles("[He]"))));
        assertTrue(Double.isNaN(Arrays.stream(predictor.predictAtomicIncrements(smiles("[He]"))).sum()));
    }

    /**
     * The timeout fails the test if the parallel trainer never finishes.
     */
    @Test(timeout = 60000)
    public void parallelTrainerFitsTheItemsThatGiveDescriptors() {
        // The lambda throws NumberFormatException for "two", so that item yields no descriptors.
        // The same lambda is passed for both model arguments.
        TrainingModel parse = (item, hQ) -> new double[] {Double.parseDouble((String) item)};
        ParallelTrainer trainer = new ParallelTrainer(new SVDFitting(), new FullMatrix(1), parse, parse);
        for (String s : new String[] {"1", "2", "two", "3", "4"}) {
            // Each numeric item gets twice its value, so y = 2x fits exactly. The "two" item is
            // paired with 4 but must drop out.
            trainer.add(s, s.equals("two") ? 4 : 2 * Double.parseDouble(s));
        }
        assertEquals(2, ((SVDTrainingResult) trainer.getResults()).getCoefficient()[0], 1e-9);
        // Four rows, one per item that parsed.
        assertEquals(4, trainer.getMatrixRowCount());
    }

    @Test
    public void svdFitKeepsFractionsAndGradesNegativePredictionsLowest() {
        SVDFitting fit = new SVDFitting();
        FullMatrix m = new FullMatrix(1);
        double[] y = new double[10];
        for (int i = 0; i < y.length; i++) {
            // x runs 0.5, 1.5 … 9.5, and y is 2x plus 0.1 for even i and minus 0.1 for odd i. The
            // slope therefore comes out near 2 with a non-zero residual standard error, and the
            // non-integer x values check that fractions are kept.
            m.insertRow(i, new double[] {0.5 + i});
            y[i] = 2 * (0.5 + i) + (i % 2 == 0 ? 0.1 : -0.1);
        }
        fit.setDescriptorMatrix(m);
        fit.setExperimentalValues(y);
        SVDTrainingResult r = fit.getResult();
        assertEquals(2, r.getCoefficient()[0], 0.01);
        // With -1 as the last argument, the quality grade for x = 10.5 must be 0.
        assertEquals(0, fit.getErrorQuality(new double[] {10.5}, r.getStandardError(), -1));
    }

    @Test
    public void parameterFilesAreFoundInSubFoldersAndTheInstallation() throws Exception {
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer(1);
        for (String s : ALKANES) {
            trainer.add(smiles(s), exactValue(smiles(s)));
        }
        // A folder and a name write lab/sub.logpdata under the training dot folder, listed as
        // "logp:lab/sub".
        trainer.saveResults("lab", "sub");
        File installed = new File(System.getProperty(ConfigUtils.INSTALL_DIR_PROPERTY), "config/calculations/training/inst.logpdata");
        // Files.copy creates no parent directories, so they are made first.
        installed.getParentFile().mkdirs();
        Files.copy(DotfileUtil.getDotFile("calculations/training/lab/sub.logpdata").toPath(), installed.toPath());

        List<File> ijc = Arrays.asList(LogPTrainer.getIJCParameterFiles());
        List<File> nonIjc = Arrays.asList(LogPTrainer.getNonIJCParameterFiles());
        assertTrue(ijc.contains(DotfileUtil.getDotFile("calculations/training/lab/sub.logpdata")));
        // The path is compared as an absolute File because File.equals compares path names
        // literally.
        assertTrue(nonIjc.contains(new File(installed.getAbsolutePath())));
        // IJC and non-IJC files together must make up every parameter file.
        assertEquals(ijc.size() + nonIjc.size(), LogPTrainer.getParameterFiles().length);
        assertTrue(Arrays.asList(TrainerUtils.getTrainingIds()).containsAll(Arrays.asList("logp:lab/sub", "logp:inst")));

        SVDTrainingResult saved = (SVDTrainingResult) trainer.getResults();
        // loadParameters("sub") finds the file by name alone inside a sub-folder. Each of the
        // three loaded results must match the trained one in coefficient count, second
        // coefficient, covariance size and standard error.
        for (SVDTrainingResult loaded : new SVDTrainingResult[] {
                LogPTrainer.loadParameters("sub"), TrainerUtils.loadParameters("logp:lab/sub"), TrainerUtils.loadParameters("logp:inst")}) {
            assertEquals(saved.getCoefficient().length, loaded.getCoefficient().length);
            assertEquals(saved.getCoefficient()[1], loaded.getCoefficient()[1], 1e-12);
            assertEquals(saved.getMatrix().length, loaded.getMatrix().length);
            assertEquals(saved.getStandardError(), loaded.getStandardError(), 1e-12);
        }
    }

    @Test
    public void validatorsScoreAnExactFitAsOne() throws Exception {
        // Both cross-validators split into 2, and on the exactly fitting alkanes each must score
        // 1.
        CrossValidator cross = ValidatorFactory.createAtomicContributionBasedCrossValidator(2);
        LogPCrossValidator logPCross = LogPValidatorFactory.createLogPCrossValidator(2);
        AtomicContributionBasedTrainer trainer = TrainerFactory.createAtomicContributionBasedTrainer();
        for (String s : ALKANES) {
            Molecule m = smiles(s);
            assertTrue(cross.add(m, exactValue(m)));
            assertTrue(logPCross.add(m, exactValue(m)));
            trainer.add(m, exactValue(m));
        }
        assertEquals(1.0, cross.getQ2(), 1e-6);
        assertEquals(1.0, logPCross.validate(), 1e-6);

        // The Pearson validator predicts with the already trained results. Octane (2.6) and
        // 2,3-dimethylbutane (2.0) are exact, so the score is 1. Pentane's exact value is 1.7, and
        // giving it 0 pulls the score below 0.9.
        PearsonValidator pearson = new PearsonValidator(new AtomicContributionBasedPredictor(), trainer.getResults());
        for (String s : new String[] {"CCCCCCCC", "CC(C)C(C)C"}) {
            pearson.add(smiles(s), exactValue(smiles(s)));
        }
        assertEquals(1.0, pearson.validate(), 1e-6);
        pearson.add(smiles("CCCCC"), 0);
        assertTrue(pearson.validate() < 0.9);
    }

    @Test
    public void matrixViewSkipsEveryExcludedRow() {
        FullMatrix matrix = new FullMatrix(1);
        for (int i = 0; i < 5; i++) {
            matrix.insertRow(i, new double[] {i});
        }
        MatrixWrapper view = new MatrixWrapper(matrix);
        view.setState(3, false);
        // Rows hold 0 to 4. Excluding rows 3 and 1 leaves a three-row view that maps view indices
        // 0, 1 and 2 to stored rows 0, 2 and 4.
        view.setState(1, false);
        assertEquals(3, view.getRowCount());
        assertEquals(0, view.getRow(0)[0], 0);
        assertEquals(2, view.getRow(1)[0], 0);
        assertEquals(4, view.getRow(2)[0], 0);

        FullMatrix sized = new FullMatrix(2, 3);
        sized.setValueAt(1, 2, 5);
        // In the 2 by 3 matrix, 5 moves from (1,2) to (2,1), and each row then has 2 columns.
        sized.transpose();
        assertEquals(5, sized.getValueAt(2, 1), 0);
        assertEquals(2, sized.getRow(0).length);
    }
}
