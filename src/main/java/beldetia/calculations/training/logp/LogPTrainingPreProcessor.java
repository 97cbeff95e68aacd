package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.Preprocessor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Prepares logP training molecules: optionally converts them to their major microspecies at a given pH,
 * then normalizes charge-separated N+/O- and S+/O- pairs.
 */
public class LogPTrainingPreProcessor implements Preprocessor {

    /**
     * -1 disables the major-form conversion, since preprocess converts only when ph is above zero.
     */
    private double ph = -1;
    private boolean onlyZwitterIons = false;

    /**
     * Converts the molecule to its major form if a positive pH is set, otherwise clones it,
     * then sets the standard form of the result.
     * @param mol
     * @return the preprocessed molecule
     */
    public Molecule preprocess(Molecule mol) {
        Molecule ret;
        if(ph > 0) {
        	// getMajorForm dearomatizes and aromatizes its input in place and can return that same
        	// object, so the caller's molecule may change on this branch.
        	ret = this.getMajorForm(mol, ph, onlyZwitterIons);
        } else {
            // The input is cloned so the in-place standard-form changes below never modify the
            // caller's molecule.
            ret = mol.cloneMoleculeWithDocument();
        }
        this.setStandardForm(ret);
        return ret;
    }

    /**
     * The pH used for converting training molecules to their major form. A non-positive value disables the conversion.
     * @param pH
     */
    protected void setPh(double pH) {
		this.ph = pH;
    }

	 /**
     * If true, only zwitterions are converted to their major form by the preprocessor.
     * @param value
     */
    protected void setOnlyZwitterIonsConvertToMajorForm(boolean value) {
		this.onlyZwitterIons = value;
    }

    /**
     * Converts a molecule into its major microspecies at the specified pH value.<br>
     * @param mol
     * @param pH
     * @param onlyZIs
     * @return the original molecule if pH is NaN, or if onlyZIs is set and the molecule is not a true zwitterion; otherwise the major form.
     */
	protected Molecule getMajorForm(Molecule mol, double pH, boolean onlyZIs) {

        if(Double.isNaN(pH)) {
            return mol;
        }

        // Dearomatizing and aromatizing again normalizes the aromaticity before pKa calculation.
        mol.dearomatize();
        mol.aromatize();

        Ionizer ion = new Ionizer();
        ion.setpKaPrefixType(1);
        ion.setMolecule(mol);
        ion.setMspHCalc(true);
        ion.calculatepKa(pH);
        boolean isZI = ion.isTrueZwitterIon();
        // With onlyZIs set, non-zwitterions are returned unconverted, but they still carry the
        // aromatization applied above.
        if(onlyZIs && !isZI) {
            return mol;
        }
        return ion.getMajorMicroSpecies(pH, mol);
    }

    /**
     * Neutralizes the charged O, N, S, P atoms, isolated anions and carbanions of a molecule by adjusting
     * their implicit hydrogen count. Stops at the first atom that cannot be neutralized.
     * @param mol
     */
    protected static void neutralizeMolecule(Molecule mol) {

        int natoms = mol.getAtomCount();
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = mol.getAtom(i);

            int charge = atom.getCharge();
            int an = atom.getAtno();
            boolean isolatedAnion = isIsolatedAnion(atom, charge);
            boolean isValidDonor = (an == 8 || an == 7 || an == 16 || an == 15 || isolatedAnion || an == 6 && charge == -1);

            if(!isValidDonor || charge == 0) { continue; }

            int hc = atom.getImplicitHcount();
            if(charge < 0) { // anion
                // The new valence is bonds plus the H count after neutralization, e.g. an N- with
                // 2 bonds and 0 H gives 2+1 = 3 and may be neutralized; 4 would exceed nitrogen's
                // valence.
                int validVAL = atom.getBondCount() + (hc - charge);
                if(an == 7 && validVAL > 3) {
                    return;
                }
                atom.setImplicitHcount(hc - charge);
                atom.setCharge(0);
            } else if(hc > 0) { // cation
                // Removing charge hydrogens must not drive the H count negative; on such an atom
                // the whole loop stops, leaving later atoms charged.
                if(hc-charge < 0) {
                    return;
                }
                atom.setImplicitHcount(hc-charge);
                atom.setCharge(0);
            }
        }
    }

    private static boolean isIsolatedAnion(MolAtom atom, int charge) {
        return charge < 0 && atom.getImplicitHcount() == 0 && atom.getBondCount() == 0;
    }

    /**
     * Dearomatizes the molecule, neutralizes its N+/O- and S+/O- charge pairs and aromatizes it again.<br>
     * @param mol
     */
    public static void setStandardForm(Molecule mol) {
        mol.dearomatize();
        normalizeChargeSeparatedBonds(mol);
        mol.aromatize(1);
    }

    private static void normalizeChargeSeparatedBonds(Molecule mol) {

        int n = mol.getAtomCount();
        // The loop runs backwards because neutralizeChargePair may remove hydrogen atoms, which
        // shifts the indices of later atoms.
        for(int i = n-1; i >= 0; i--) {

            MolAtom a1 = mol.getAtom(i);
            if(a1.getAtno() == 7 && a1.getCharge() == 1) {

                int r = a1.getRadical();
                if(r == 2 || r == 6 || r == 10) {
                    continue; // leave radicals untouched
                }

                for(int j = a1.getBondCount() - 1; j >= 0; j--) {
                    MolAtom a2 = a1.getLigand(j);
                    if (a2.getAtno() != 8) {
                        continue;
                    }
                    MolBond b = a1.getBond(j);
                    if (b.getType() == MolBond.SINGLE && a2.getCharge() == -1) {
                        neutralizeChargePair(mol,a1,a2,b);
                        // Only one N+/O- pair per nitrogen is neutralized.
                        break;
                    }
                }
                continue;
            }
            if(a1.getAtno() == 16 && a1.getCharge() == 1) {
                int carbocation = 0;
                MolAtom anion = null;
                MolBond b = null;
                for(int j = a1.getBondCount() - 1; j >= 0; j--) {
                    MolAtom a2 = a1.getLigand(j);
                    if (a2.getAtno() == 8) {
                        MolBond tmpb = a1.getBond(j);
                        if (tmpb.getType() == MolBond.SINGLE && a2.getCharge() == -1) {
                            b = tmpb;
                            anion = a2;
                        }
                    } else if(a2.getAtno() == 6 && a1.getBond(j).getType() == MolBond.SINGLE && a2.getCharge() == 0){
                        carbocation++;
                    }
                }
                // S+ is neutralized only with at least two neutral single-bonded carbons, such as
                // a sulfoxide drawn as R2S+-O-.
                if(b != null && carbocation >= 2) {
                    neutralizeChargePair(mol,a1,anion,b);
                }
            }

        }
    }

    private static void neutralizeChargePair(Molecule mol, MolAtom a1, MolAtom a2, MolBond b) {
        MolAtom sp = (a1.getCharge() > 0) ? a1 : a2;
        int newBT = MolBond.DOUBLE;
        // If the cation has an explicit H that can become implicit, that H is removed and the bond
        // stays single; otherwise the bond becomes double to keep the valence.
        if (sp.getImplicitHcount() <= 0) {
            for (int k = sp.getBondCount() - 1; k >= 0; k--) {
                MolAtom a3 = sp.getLigand(k);
                if (a3.isImplicitizableH(0)) {
                    mol.removeAtom(a3);
                    newBT = MolBond.SINGLE;
                    break;
                }
            }
        } else {
            newBT = MolBond.SINGLE;
        }
        b.setType(newBT);
        a1.setCharge(0);
        a2.setCharge(0);
        a1.valenceCheck();
        a2.valenceCheck();
    }


    @Override
    public Object preprocess(Object mol) {
        return preprocess((Molecule)mol);
    }

}
