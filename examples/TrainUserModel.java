/*
 * Trains a logP user model from the "logP" data field of each record in examples/logp-training.sdf
 * and saves it under the id "example". It then loads the model back as "logp:example" and prints a
 * tab-separated table comparing a default predictor with one weighted wholly on the user model,
 * for four SMILES.
 */
import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorFactory;
import beldetia.calculations.training.logp.LogPTrainer;
import beldetia.calculations.training.logp.LogPTrainerFactory;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

/**
 * Library example: trains a logP user model from logp-training.sdf, saves it as "example" and
 * prints the predicted logP of a few molecules with the default methods and with the user model.
 */
public class TrainUserModel {

    public static void main(String[] args) throws Exception {
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
        MolImporter importer = new MolImporter(new FileInputStream("examples/logp-training.sdf"));
        // read() returns null at the end of input, which ends the loop.
        for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
            trainer.add(mol, "logP");
        }
        importer.close();
        // Saving must come before loadParameters below, which reads this training back under the
        // "logp:" prefixed id.
        trainer.saveResults("example");

        LogPPredictor defaults = LogPPredictorFactory.createLogPPredictor();
        LogPPredictor user = LogPPredictorFactory.createLogPPredictor();
        user.setTrainingResults(TrainerUtils.loadParameters("logp:example"));
        // Only the fourth share, the user model, gets weight; the default predictor keeps its own
        // weights.
        user.setWeightOfMethods(0, 0, 0, 1);
        System.out.println("SMILES\tdefault logP\tuser model logP");
        for (String smiles : new String[] {"CCCCCCCCC", "CCc1ccccc1C", "Clc1ccccc1Cl", "CCCCCCCO"}) {
            Molecule mol = new MolImporter(new ByteArrayInputStream(smiles.getBytes())).read();
            System.out.printf("%s\t%.2f\t%.2f%n", smiles, defaults.predict(mol), user.predict(mol));
        }
    }
}
