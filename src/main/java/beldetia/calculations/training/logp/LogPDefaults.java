package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.SVDFitting;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Coefficients of the built-in logP methods, fitted by LogPTrainer when the class is first used,
 * on the measured logP values of logp-measured.tsv (one "SMILES, logP, name" line per molecule,
 * tab separated). VG is fitted with LogPVGModel descriptors; KLOPMAN and PHYSPROP are both fitted
 * with LogPDefaultModel descriptors on the same set, so those two agree.
 */
public class LogPDefaults {

    private static final String DATA = "logp-measured.tsv";

    /**
     * The fits run during class initialization, so the first use reads the data and fits twice; an
     * IOException then surfaces as an initialization error.
     */
    public static final SVDTrainingResult VG = fit(new LogPVGModel());
    public static final SVDTrainingResult KLOPMAN = fit(new LogPDefaultModel());
    /**
     * Same object as KLOPMAN, so setting a value on one changes the other.
     */
    public static final SVDTrainingResult PHYSPROP = KLOPMAN;

    private static SVDTrainingResult fit(AtomicContributionBasedTrainingModel model) {
        LogPTrainer trainer = new LogPTrainer(new SVDFitting(), new FullMatrix(AtomicContributionBasedTrainingModel.PARAMETERCOUNT), model);
        // The resource is opened twice: once as text for the values and once for the importer.
        // Both advance one line per molecule, so they stay in step.
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                LogPDefaults.class.getResourceAsStream(DATA), StandardCharsets.UTF_8))) {
            // the importer reads each line as "SMILES name"; the logP is the second column of that line
            MolImporter importer = new MolImporter(LogPDefaults.class.getResourceAsStream(DATA));
            for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
                // Column 1 of the tab-split line is the logP; column 0 is the SMILES.
                trainer.add(mol, Double.parseDouble(lines.readLine().split("\t")[1]));
            }
            importer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return (SVDTrainingResult) trainer.getResults();
    }
}
