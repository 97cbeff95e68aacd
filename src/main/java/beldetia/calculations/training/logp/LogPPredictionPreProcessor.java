/*
 * Prepares a structure for logP prediction. At a positive pH it uses the major microspecies from
 * an Ionizer, and otherwise it works on a copy. For every method type except NONE it then makes
 * hydrogens implicit, neutralizes charged atoms for NEUTRAL, TRUE, or AMPHOTER without a pH, and
 * aromatizes. Settings are instance fields and must be set before preprocess is called.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.Preprocessor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class LogPPredictionPreProcessor implements Preprocessor {

    LogPPredictor.MethodType methodType = LogPPredictor.MethodType.IONIC;

    /**
     * The default of -1 means no pH is set: preprocess skips the major form, and AMPHOTER
     * neutralizes.
     */
    private double pH = -1.0;

    private boolean onlyZwitterIons = false;

    void setMethodType(LogPPredictor.MethodType methodType) {
        this.methodType = methodType;
    }

    protected void setPH(double pH) {
        this.pH = pH;
    }

    protected double getPH() {
        return pH;
    }

    protected void setOnlyZwitterIonsConvertToMajorForm(boolean onlyZwitterIons) {
        this.onlyZwitterIons = onlyZwitterIons;
    }

    public Molecule preprocess(Molecule molecule) {

        // NaN fails the pH > 0 test and takes the copy path.
        Molecule processedMolecule = (pH > 0) ? getMajorForm(molecule, pH, onlyZwitterIons) : molecule.cloneMoleculeWithDocument();

        if (methodType.equals(LogPPredictor.MethodType.NONE)) {
            return processedMolecule;
        }

        processedMolecule.implicitizeHydrogens(8191);

        if (methodType.equals(LogPPredictor.MethodType.NEUTRAL) || methodType.equals(LogPPredictor.MethodType.TRUE) ||
                (methodType.equals(LogPPredictor.MethodType.AMPHOTER) && (pH < 0))) {
            neutralizeMolecule(processedMolecule);
        }

        processedMolecule.aromatize(1);


        return processedMolecule;
    }

    protected Molecule getMajorForm(Molecule molecule, double pH, boolean onlyZwitterIons) {

        if (Double.isNaN(pH)) {
            return molecule;
        }

        Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(molecule);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(pH);

        // With onlyZwitterIons set, only a true zwitterion is converted; other structures come
        // back as a copy.
        if (!onlyZwitterIons || ionizer.isTrueZwitterIon()) {
            return ionizer.getMajorMicroSpecies(pH, molecule);
        }
        return molecule.cloneMoleculeWithDocument();
    }


    protected static void neutralizeMolecule(Molecule m) {

        for (int z = 0, length = m.getAtomCount(); z < length; z++) {
            MolAtom atom = m.getAtom(z);

            int charge = atom.getCharge();
            int atno = atom.getAtno();

            boolean unboundAnion = isUnboundAnion(atom, charge);


            if ((atno == 8 || atno == 7 || atno == 16 || atno == 15
                    || unboundAnion
                    || (atno == 6 && (charge == -1)))
                    && (charge != 0)
                    ) {
                int hcount = atom.getImplicitHcount();

                if (charge < 0) {
                    // Valence counts bonds, existing hydrogens and the hydrogens to be added; an
                    // O- with one bond and no H becomes OH. Nitrogen whose valence would exceed 3
                    // keeps its charge.
                    int valence = atom.getBondCount() + (hcount - charge);
                    if (atno == 7 && valence > 3) {
                        // Only this atom keeps its charge; the pass goes on with the next one.
                        continue;
                    } else {
                        atom.setImplicitHcount(hcount - charge);
                        atom.setCharge(0);
                    }
                } else if (hcount > 0) {
                    if (hcount - charge < 0) {
                        continue;
                    }
                    atom.setImplicitHcount(hcount - charge);
                    atom.setCharge(0);
                }
            }
        }
    }


    private static boolean isUnboundAnion(MolAtom atom, int charge) {
        // A bare ion of any element with no bonds and no hydrogens gets one hydrogen per negative
        // charge.
        return charge < 0 && atom.getImplicitHcount() == 0 && atom.getBondCount() == 0;
    }

    @Override
    public Object preprocess(Object object) {
        return preprocess((Molecule) object);
    }
}
