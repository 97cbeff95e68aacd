package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A class which gathers the static utility methods used often in atom contribution calculations.
 */
public class LogPUtil {

    /**
     * Calculates the logP atomID of the specified atom in the molecule.
     * 
     * @param m molecule holding the atom
     * @param atomIndex the atom's index in m
     * @return the logP atomID as an int[]: element 0 is the atom's valence (implicit H count plus bond count),
     * element 1 is the sum of its bond contributions plus its implicit H count.
     */
    public static int[] getAtomID(Molecule m, int atomIndex) {
        MolAtom atom = m.getAtom(atomIndex);

        int element0 = getValence(atom);
        int element1 = 0;
        int implicitH = atom.getImplicitHcount();
        // The connection table row gives the indices of this atom's neighbours.
        int[] ligands = m.getCtab()[atomIndex];
        for (int j = 0; j < ligands.length; j++) {
            MolAtom ligandAtom = m.getAtom(ligands[j]);
            element1 += getBondContribution(atom, ligandAtom);
        }
        element1 += implicitH;
        return new int[]{element0, element1};
    }

    /**
     * Calculates an atom's valence, using the logP atomID scheme.
     * 
     * @param atom the atom.
     * @return the atom's implicit H count plus its bond count.
     */
    private static int getValence(MolAtom atom) {
        return atom.getImplicitHcount() + atom.getBondCount();
    }

    /**
     * Returns the numeric value representing the contribution of an atom's bond to its logP atomID.
     *
     * @param atom the atom whose logP atomID is calculated.
     * @param ligand the atom's ligand which 'contributes' its bond with atom to the atom's atomID.
     *
     * @return the numeric value to represent the bond's contribution to atom's atomID.
     */
    private static int getBondContribution(MolAtom atom, MolAtom ligand) {
        int carbonBondContribution = 0;
        int doubleCarbonBondContribution = 0;
        int tripleCarbonBondContribution = 0;
        int tripleNonCarbonBondContribution = 0;
        int doubleNonCarbonBondContributionAcceptor = 0;
        int doubleNonCarbonBondContributionSaturated = 0;
        int aromCarbonBondContribution = 0;
        int otherBondContribution = 0;

        int ligandAtno = ligand.getAtno();
        int bondType = atom.getBondTo(ligand).getType();

        if (ligandAtno == 6) {
            // Bond type 4 is tested here as the triple-bond case, separate from the MolBond
            // constants used elsewhere.
            if (bondType == 4) {
                tripleCarbonBondContribution++;
            } else if (bondType == 2) {
                doubleCarbonBondContribution++;
            } else if (ligand.hasAromaticBond()) {
                aromCarbonBondContribution++;
            } else {
                carbonBondContribution++;
            }
        } else if (bondType == 4) {
            int ligandValence = getValence(ligand);
            if (ligandValence == 3) {
                doubleNonCarbonBondContributionSaturated++;
            } else if (ligandValence == 2) {
                double ligandCharge = ligand.getCharge();
                if (ligandCharge == 0d) {
                    if (ligandAtno == 7) {
                        doubleNonCarbonBondContributionAcceptor++;
                    } else {
                        doubleNonCarbonBondContributionSaturated++;
                    }
                } else if (ligandCharge == -1d) {
                    doubleNonCarbonBondContributionSaturated++;
                }
            } else {
                doubleNonCarbonBondContributionAcceptor++;
            }
        } else if (bondType == 3) {
            tripleNonCarbonBondContribution++;
        } else {
            otherBondContribution++;
        }

        // Bond kinds are weighted by powers of 6 (6, 36, 216, 1296, 7776, 46656) plus 50 and 150,
        // so a sum of a few bonds mostly shows which kinds occur. For example, two single C bonds
        // plus two H give 6*2+2 = 14.
        return carbonBondContribution * 6 +
                otherBondContribution * 36 +
                doubleCarbonBondContribution * 216 +
                tripleCarbonBondContribution * 1296 +
                doubleNonCarbonBondContributionAcceptor * 7776 +
                doubleNonCarbonBondContributionSaturated * 46656 +
                aromCarbonBondContribution * 50 +
                tripleNonCarbonBondContribution * 150;
    }

    protected static final class IonicDescriptor {
        int quaternaryNitrogenCount = 0;
        int protonatedNitrogenCount = 0;
        int nitrogenCationCount = 0;
        int nitrogenAnionCount = 0;
        int oxygenAnionCount = 0;
        int oxygenCount = 0;
        int sulfurChargeCount = 0;
        int carbonCationCount = 0;
        int phenolateOxygenCount = 0;

		protected IonicDescriptor(Molecule m, Ionizer ionizer) {
            countIonicAtoms(m,ionizer);
        }

        private void countIonicAtoms(Molecule m, Ionizer ionizer) {
            int n = m.getAtomCount();
            for (int ai = 0; ai < n; ai++) {
                countIonicAtom(m,ai, ionizer);
            }
        }

        private void countIonicAtom(Molecule m, int ai, Ionizer ionizer) {
            int[] atomID = LogPUtil.getAtomID(m,ai);
            int anumber = m.getAtom(ai).getAtno();
            int charge = m.getAtom(ai).getCharge();
            // Terminal or two-connected charged nitrogens are classified by their atomID sum; sums
            // 36, 72 and 156 are counted as nothing.
            if (anumber == 7 && (atomID[0] == 1 || atomID[0] == 2) && charge != 0) {
                switch (atomID[1]) {
                    case 12: protonatedNitrogenCount++; break;
                    case 200: nitrogenAnionCount++; break;
                    case 2592: quaternaryNitrogenCount++; break;
                    case 36: break;
                    case 72: break;
                    case 156: break;
                    default: {
                        // Unlisted sums fall back to the ionizer's classification of the atom: 400
                        // counts it as an anion, anything else as protonated.
                        if(ionizer.getCarboxy(ai) == 400) {
                            nitrogenAnionCount++;
                        } else {
                            protonatedNitrogenCount++;
                        }
                    }
                }
            }
            if (anumber == 7 && charge != 0 && atomID[0] == 3) {
                switch (atomID[1]) {
                    case 223: case 228: case 267:
                        nitrogenAnionCount++; break;
                    case 2593: case 2598: case 9078: case 9108:                        
                        nitrogenCationCount++; break;
                    default: {
                        // For three-connected nitrogens an ionizer value of 1200 means the atom is
                        // not counted at all.
                        if(ionizer.getCarboxy(ai) == 1200) {
                            break;
                        }
                        nitrogenAnionCount++; break;
                    }

                }
            }

            if (anumber == 7 && charge != 0 && atomID[0] == 4) {
                nitrogenAnionCount++;
            }
            // A charged oxygen with one neighbour is classified by its neighbour: single carbon
            // (6) is an oxygen anion, aromatic carbon (50) is counted as phenolate, and anything
            // else, such as another heteroatom (36), as plain oxygen.
            if (anumber == 8 && charge != 0 && atomID[0] == 1) {
                switch (atomID[1]) {
                    case 6: oxygenAnionCount++; break;
                    case 36: oxygenCount++; break;
                    case 50: phenolateOxygenCount++; break;
                    default: oxygenCount++;
                }
            }
            if (anumber == 16 && charge != 0) {
                sulfurChargeCount++;
            }
            if (anumber == 6 && charge != 0 && atomID[0] == 3) {
                carbonCationCount++;
            }
        }


    }

}
