package beldetia.calculations.training.logp;

import org.junit.Test;

import static beldetia.calculations.training.logp.StructureTypingTest.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * logD over pH with the pKa and tautomer stand-ins, which find no ionizable site and no other
 * tautomer: logD is then the ionic logP at every pH.
 */
public class LogDPredictionTest {

    @Test
    public void logDIsTheIonicLogPOverThePhGrid() throws Exception {
        LogPPredictorImpl logP = new LogPPredictorImpl(LogPPredictor.MethodType.IONIC);
        logP.setWeightOfMethods(1, 0, 0, 0);
        double expected = logP.predict(smiles("Cc1ccccc1"));

        LogDPredictor logD = new LogDPredictor();
        logD.setWeightOflogPMethods(1, 0, 0, 0);
        double[] values = logD.predict(smiles("Cc1ccccc1"));
        // The configured pH grid gives 15 points.
        assertEquals(15, values.length);
        for (double v : values) {
            assertEquals(expected, v, 1e-9);
        }
        // The single-pH call gives the same value at pH 7.4.
        assertEquals(expected, logD.predict(smiles("Cc1ccccc1"), 7.4), 1e-9);
        // the single-pH call leaves the configured grid as it was
        assertEquals(15, logD.predict(smiles("Cc1ccccc1")).length);

        // Turning tautomers on gives the same values, since toluene has no other tautomer here.
        logD.setTakeTautomerizaiton(true);
        for (double v : logD.predict(smiles("Cc1ccccc1"))) {
            assertEquals(expected, v, 1e-9);
        }
    }

    @Test
    public void amphotericLogPOfANonZwitterionIsNaN() throws Exception {
        // Ethanol has no zwitterionic form, so the amphoteric method gives NaN.
        assertTrue(Double.isNaN(new LogPPredictorImpl(LogPPredictor.MethodType.AMPHOTER).predict(smiles("CCO"))));
    }
}
