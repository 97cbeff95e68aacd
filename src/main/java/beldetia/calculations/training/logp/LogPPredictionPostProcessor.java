/*
 * Adjusts a whole-molecule or per-atom logP value with ion-related increments. Each call derives
 * two-part atom IDs, cached in atomIDs, and then countAtomClasses resets the counters and passes
 * every atom through classifyAtom. classifyAtom tallies charged N, O, S and C atoms, stores a
 * class code per atom and adds to the oxygen and metalloid corrections. computeCorrection then
 * combines salt-concentration terms, one ion-pair term and a species term taken from those
 * counters. The ionizer and speciesFractions must be supplied through setIonizationData or
 * prepareIonization before any postprocess call. All counters and caches are instance fields, so
 * calls on one instance have to be serialized.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPostProcessor;
import beldetia.struc.Molecule;

public class LogPPredictionPostProcessor extends AtomicContributionBasedPostProcessor {

    /**
     * Four weights indexed 0 to 3. Index 0 blends the two species fractions and scales the oxygen
     * and metalloid terms. Indices 1 to 3 weight the base curve in maxNeighbourIncrement, and
     * index 3 also damps the whole-molecule correction as (1 - weights[3]). With the default
     * values that factor is 1 and only speciesFractions[1] counts.
     */
    double[] weights = new double[]{0, 0, 0, 0};
    /**
     * Holds the two entries read by getSpeciesCorrection. It stays null until setIonizationData
     * runs, and computeCorrection cannot work until then.
     */
    double[] speciesFractions = null;

    /**
     * These two ionic strengths feed computeAnionIncrement and computeCationIncrement
     * respectively.
     */
    double chlorideConcentration = 0.1;
    double naKConcentration = 0.1;

    Molecule molecule; //properties of the molecule required for prediction

    /**
     * Per-molecule tallies that classifyAtom fills and resetCounters zeroes. protonatedAmineCount
     * is the only one with no matching class code in atomClasses.
     */
    private int protonatedAmineCount = 0;
    private int cationicNitrogenCount = 0;
    private int aromaticCationCount = 0;
    private int anionicCount = 0;
    private int oxygenAnionCount = 0;
    private int phenolateCount = 0;
    private int sulfurIonCount = 0;
    private int carbonIonCount = 0;
    private int alkoxideCount = 0;

    /**
     * One class code per atom of the current molecule, 0 where classifyAtom assigned none. The
     * distance-based weighted ion-pair search reads it.
     */
    private int[] atomClasses;

    /**
     * Per-atom pairs from LogPUtil.getAtomID. Entry 0 selects the branch in classifyAtom and entry
     * 1 selects the case within it. The pairs are cached between calls and cleared by the
     * postprocess methods.
     */
    int[][] atomIDs;
    /**
     * Neighbour indices per atom from getCtab, used for the neighbour counts and the breadth-first
     * search.
     */
    private int[][] connectionTable;


    /**
     * When false, which is the field default, the per-atom postprocess adds no ion correction,
     * only the oxygen and metalloid terms.
     */
    protected boolean processIons;

    @Override
    public double postprocess(Molecule molecule, double containedValue) {

        this.molecule = molecule;

        // IDs given through setAtomIDs are used as they are; otherwise they are derived here.
        if (atomIDs == null) {
            atomIDs = computeAtomIDs(molecule);
        }

        countAtomClasses(molecule, -1);
        // Example: correction 1.2, oxygen -2.21, metalloid 0 and weights[3] = 0.5 give
        // containedValue + 0.5 * (-1.01) = containedValue - 0.505.
        double value = containedValue + (1 - weights[3]) * (computeCorrection() + oxygenCorrection + metalloidCorrection);
        // Clearing the cache makes the next molecule derive its own IDs instead of reusing these.
        atomIDs = null;
        return value;
    }

    /**
     * Returns only computeCorrection, without the oxygen and metalloid terms or the weights[3]
     * scaling that postprocess applies. IDs are recomputed here, so any given through setAtomIDs
     * are overwritten.
     */
    protected double getStructuralIncrement(Molecule molecule) {
        this.molecule = molecule;

        atomIDs = computeAtomIDs(molecule);
        countAtomClasses(molecule, -1);
        atomIDs = null;
        return computeCorrection();
    }

    /**
     * The next postprocess uses these instead of deriving IDs. Rows must be indexed like the
     * molecule's atoms and hold at least two entries.
     */
    public void setAtomIDs(int[][] atomIDs) {
        this.atomIDs = atomIDs;
    }

    private int[][] computeAtomIDs(Molecule molecule) {
        // The preallocated rows are replaced by the arrays that getAtomID returns.
        int[][] ids = new int[molecule.getAtomCount()][2];

        for (int z = 0; z < molecule.getAtomCount(); z++) {
            ids[z] = LogPUtil.getAtomID(molecule, z);
        }

        return ids;
    }


    /**
     * Must run before each classification pass, since classifyAtom only adds to the counters and
     * to the two correction sums.
     */
    void resetCounters(Molecule molecule) {
        atomClasses = new int[molecule.getAtomCount()];
        connectionTable = molecule.getCtab();
        protonatedAmineCount = 0;
        cationicNitrogenCount = 0;
        aromaticCationCount = 0;
        anionicCount = 0;
        oxygenAnionCount = 0;
        phenolateCount = 0;
        sulfurIonCount = 0;
        carbonIonCount = 0;
        alkoxideCount = 0;
        oxygenCorrection = 0;
        metalloidCorrection = 0;
    }

    void setIonizationData(Molecule m, double[] speciesFractions, Ionizer ionizer) {
        this.speciesFractions = speciesFractions;
        this.ionizer = ionizer;
    }

    void prepareIonization(Molecule m) {
        Ionizer ionizer = createIonizer(m);
        // Both fractions get the same bond count, so getSpeciesCorrection yields 0.65 times that
        // count whatever weights[0] is; a count of 3 gives 1.95.
        setIonizationData(m, new double[] {ionizer.getlogPHBondCount(), ionizer.getlogPHBondCount()}, ionizer);
    }

    void setWeights(double[] weights) {
        this.weights = weights;
    }

    void setChlorideConcentration(double concentration) {
        this.chlorideConcentration = concentration;
    }

    void setNaKConcentration(double concentration) {
        this.naKConcentration = concentration;
    }

    private double computeCorrection() {
        // Sums four terms built from the current counters, so countAtomClasses must first have run
        // for the same molecule.
        double value = 0.0;
        double increment = computeIonPairIncrement();

        value += computeAnionIncrement(chlorideConcentration) + computeCationIncrement(naKConcentration) + increment + getSpeciesCorrection();

        return value;
    }

    double getSpeciesCorrection() {
        // weights[0] blends the two fractions before the 0.65 scaling: weights[0] = 0.25 and
        // fractions {2, 4} give 0.65 * (0.5 + 3) = 2.275.
        return 0.65 * (weights[0] * speciesFractions[0] + (1 - weights[0]) * speciesFractions[1]);
    }

    private void countAtomClasses(Molecule molecule, int atom) {
        // atom is -1 to let every atom add oxygen and metalloid terms, or an index to limit those
        // terms to that atom. Counts and classes cover all atoms in both cases.
        resetCounters(molecule);

        for (int i = 0; i < molecule.getAtomCount(); i++) {
            classifyAtom(molecule, i, ionizer, atom);
        }
    }

    /**
     * Class codes stored in atomClasses, named after the counter that counts the same atoms. 0,
     * the array default, means unclassified.
     */
    private static final int OXYGEN_ANION_CLASS = 1;
    private static final int PHENOLATE_CLASS = 2;
    private static final int ANIONIC_CLASS = 4;
    private static final int SULFUR_ION_CLASS = 3;
    private static final int AROMATIC_CATION_CLASS = 5;
    private static final int CATIONIC_NITROGEN_CLASS = 6;
    private static final int CARBON_ION_CLASS = 7;
    private static final int ALKOXIDE_CLASS = 8;

    private void classifyAtom(Molecule molecule, int i, Ionizer ionizer, int atom) {

        // The branches test element and id[0] combinations that exclude each other, so each atom
        // gets at most one class code and at most one counter increment.
        int[] id = atomIDs[i];

        int atno = molecule.getAtom(i).getAtno();
        int charge = molecule.getAtom(i).getCharge();
        // Charged nitrogen with id[0] of 1 or 2, where id[1] picks the counter. Codes 156, 72 and
        // 36 are left uncounted and unclassified.
        if ((atno == 7) && ((id[0] == 1) || (id[0] == 2)) && (charge != 0)) {

            switch (id[1]) {
                case 200: //NH3+
                    anionicCount++;

                    atomClasses[i] = ANIONIC_CLASS;

                    break;
                case 156://NH2+
                case 72: //NH2+
                case 36: //NH2+
                    break;
                case 12: //NH+C
                    cationicNitrogenCount++;

                    atomClasses[i] = CATIONIC_NITROGEN_CLASS;

                    break;
                case 2592: //aliphatic tertiary amines
                    // Counted for the cation increment but given no class code, so the distance
                    // search never finds this atom.
                    protonatedAmineCount++;
                    break;
                default:
                    // The break sits inside the if, so only a carboxy code of 400 makes the atom
                    // anionic. Any other code falls through to the cationic nitrogen count below.
                    if ((ionizer.getCarboxy(i) == 400)) {


                        anionicCount++;

                        atomClasses[i] = ANIONIC_CLASS;


                        break;
                    }

                    cationicNitrogenCount++;

                    atomClasses[i] = CATIONIC_NITROGEN_CLASS;
            }
        }

        //nitrogen with a charge of +1 in aromatic rings
        if ((atno == 7 && charge != 0) && (id[0] == 3)) {
            // The seven listed id[1] codes split between the aromatic cation and anionic counts.
            // Unlisted codes count as anionic unless the ionizer reports carboxy code 1200, in
            // which case the atom stays unclassified.
            switch (id[1]) {
                case 9108: //2/3 coordinated aromatic nitrogen
                    aromaticCationCount++;

                    atomClasses[i] = AROMATIC_CATION_CLASS;
                    break;
                case 9078: //2/3 coordinated aromatic nitrogen
                    aromaticCationCount++;

                    atomClasses[i] = AROMATIC_CATION_CLASS;
                    break;
                case 2593: // n+ in pyrrolium
                    aromaticCationCount++;

                    atomClasses[i] = AROMATIC_CATION_CLASS;
                    break;
                case 2598: // n+ in pyrrolium
                    aromaticCationCount++;

                    atomClasses[i] = AROMATIC_CATION_CLASS;
                    break;
                case 267: // CC[N+]:C
                    anionicCount++;

                    atomClasses[i] = ANIONIC_CLASS;
                    break;
                case 228:
                    anionicCount++;

                    atomClasses[i] = ANIONIC_CLASS;
                    break;
                case 223:
                    anionicCount++;

                    atomClasses[i] = ANIONIC_CLASS;
                    break;

                default:
                    if ((ionizer.getCarboxy(i) != 1200)) {
                        anionicCount++;

                        atomClasses[i] = ANIONIC_CLASS;
                    }

                    break;
            }
        }

        //charged nitrogens of type 4
        if (((atno == 7) && (charge != 0)) && (id[0] == 4)) {

            anionicCount++;

            atomClasses[i] = ANIONIC_CLASS;
        }

        //oxygenes with a charge of -1
        if (((atno == 8) && (charge != 0)) && (id[0] == 1)) {


            // Only the phenolate case and unlisted codes add to oxygenCorrection; the enolate and
            // alcoholate cases only count the atom.
            switch (id[1]) {
                case 36: //enolate
                    alkoxideCount++;

                    atomClasses[i] = ALKOXIDE_CLASS;
                    break;
                case 50: //phenolate
                    phenolateCount++;
                    atomClasses[i] = PHENOLATE_CLASS;
                    if ((atom == -1) || (atom == i)) {
                        // With weights[0] = 0 and getMpk0 = 10 this adds -1.05 - 1.16 = -2.21;
                        // with weights[0] = 1 the term is zero.
                        oxygenCorrection += (1 - weights[0]) * (-0.105 * ionizer.getMpk0(i) - 1.16);
                    }
                    break;
                case 6: //alcoholate
                    oxygenAnionCount++;

                    atomClasses[i] = OXYGEN_ANION_CLASS;
                    break;
                default:
                    phenolateCount++;
                    atomClasses[i] = PHENOLATE_CLASS;
                    if ((atom == -1) || (atom == i)) {
                        oxygenCorrection += (1 - weights[0]) * (-0.105 * ionizer.getMpk0(i) - 1.16);
                    }
            }
        }

        // Any charged sulfur is counted, whatever its id.
        if ((atno == 16) && ((charge != 0))) {
            sulfurIonCount++;

            atomClasses[i] = SULFUR_ION_CLASS;
        }

        if ((atno == 6) && ((charge != 0)) && (id[0] == 3)) {
            carbonIonCount++;

            atomClasses[i] = CARBON_ION_CLASS;
        }


        // Classification above covers all atoms, but the metalloid terms below are added only for
        // the selected atom, or for every atom when atom is -1.
        if (!((atom == -1) || (atom == i))) {
            return;
        }

        if ((atno == 33) && (id[1] == 108)) {
            metalloidCorrection += getCarboxyCorrection(i);
        } else if ((atno == 5)) {

            // Boron with id[1] of 122 or 108 in valence state 3 gets 1.5 times the neighbour term.
            // Other trivalent boron, except ids 48 and 78, gets it once.
            if (((id[1] == 122) || (id[1] == 108)) && (ionizer.getValenceState(i) == 3)) {
                metalloidCorrection += 1.5 * getCarboxyCorrection(i);
            } else if (!((id[1] == 48) || (id[1] == 78)) && (ionizer.getValenceState(i) == 3)) {
                metalloidCorrection += getCarboxyCorrection(i);
            }

        }
    }

    private double getCarboxyCorrection(int atom) {
        int carbAnionCount  = 0;
        // Counts the neighbours whose carboxy code is 1400; two such neighbours with weights[0] =
        // 1 give -0.7.
        for (int j = 0; j < connectionTable[atom].length; j++) {
            if (ionizer.getCarboxy(connectionTable[atom][j]) == 1400) carbAnionCount++;
        }

        return (-0.35) * carbAnionCount * weights[0];
    }


    /**
     * Calculates the correction for ion pairs.
     * Single type of correction can be used only.
     *
     * @return correction for ion pair
     */

    double computeIonPairIncrement() {
        double value = 0;
        // The else-if chain applies only the first pair of classes that are both present,
        // multiplied by the smaller of the two counts. For example, 3 anionic and 2 oxygen anions
        // give 4.3 * 2 = 8.6, and the later pairs are ignored.
        if ((anionicCount > 0) & (oxygenAnionCount > 0)) {
            value += 4.3 * minOfCounts(anionicCount, oxygenAnionCount);
        } else if ((oxygenAnionCount > 0) & (aromaticCationCount > 0)) {
            value += 3.3 * minOfCounts(aromaticCationCount, oxygenAnionCount);
        } else if ((anionicCount > 0) & (phenolateCount > 0)) {
            value += 4.3 * minOfCounts(anionicCount, phenolateCount);
        } else if ((aromaticCationCount > 0) & (alkoxideCount > 0)) {
            value += 1.2 * minOfCounts(aromaticCationCount, alkoxideCount);
        } else if ((anionicCount > 0) & (alkoxideCount > 0)) {
            value += 4.4 * minOfCounts(anionicCount, alkoxideCount);
        } else if ((anionicCount > 0) & (sulfurIonCount > 0)) {
            value += 4.2 * minOfCounts(anionicCount, sulfurIonCount);
        } else if ((anionicCount > 0) & (cationicNitrogenCount > 0)) {
            value += 3.1 * minOfCounts(anionicCount, cationicNitrogenCount);
        } else if ((anionicCount > 0) & (carbonIonCount > 0)) {
            value += 3.6 * minOfCounts(anionicCount, carbonIonCount);
        }
        return value;
    }

    double minOfCounts(int count1, int count2) {
        // Returns the smaller count as a double; equal counts return count1.
        return count1 > count2 ? count2 : count1;
    }

    /**
     * Calculates weighted increment for ion pair.
     *
     * @return the ion pair correction with weighted classes
     */

    double computeWeightedIonPairIncrement() {
        double value = 0;
        double increment = 0.0;
        // Uses the same pair order as computeIonPairIncrement, but most factors come from
        // getClassParameter. That method needs atomClasses and connectionTable from an earlier
        // countAtomClasses.
        if ((anionicCount > 0) & (oxygenAnionCount > 0)) {

            increment += getClassParameter(OXYGEN_ANION_CLASS) * ((anionicCount > oxygenAnionCount) ? oxygenAnionCount : anionicCount);

        } else if ((oxygenAnionCount > 0) & (aromaticCationCount > 0)) {
            increment += 0.7 * getClassParameter(PHENOLATE_CLASS) * ((aromaticCationCount > oxygenAnionCount) ? oxygenAnionCount : aromaticCationCount);
        } else if ((anionicCount > 0) & (phenolateCount > 0)) {
            increment += 0.9 * getClassParameter(SULFUR_ION_CLASS) * ((anionicCount > phenolateCount) ? phenolateCount : anionicCount);
        } else if ((aromaticCationCount > 0) & (alkoxideCount > 0)) {
            increment += 0.25 * getClassParameter(CARBON_ION_CLASS) * ((aromaticCationCount > alkoxideCount) ? alkoxideCount : aromaticCationCount);
        } else if ((anionicCount > 0) & (alkoxideCount > 0)) {

            // Here the larger of the two counts is used: 3 anionic and 1 alkoxide give 1 + 0.66 *
            // 2 = 2.32 times the parameter.
            increment += getClassParameter(ALKOXIDE_CLASS) * ((anionicCount > alkoxideCount) ? (1 + 0.66 * (anionicCount - 1)) : (1 + 0.66 * (alkoxideCount - 1)));
        } else if ((anionicCount > 0) & (sulfurIonCount > 0)) {
            // The sulfur pair uses a fixed 4.8 instead of a class parameter.
            increment += 4.8 * ((anionicCount > sulfurIonCount) ? sulfurIonCount : anionicCount);
        } else if ((anionicCount > 0) & (cationicNitrogenCount > 0)) {
            increment += 0.66 * getClassParameter(AROMATIC_CATION_CLASS) * ((anionicCount > cationicNitrogenCount) ? cationicNitrogenCount : anionicCount);
        } else if ((anionicCount > 0) & (carbonIonCount > 0)) {
            increment += 0.8 * getClassParameter(CATIONIC_NITROGEN_CLASS) * ((anionicCount > carbonIonCount) ? carbonIonCount : anionicCount);
        }

        value += increment;


        return value;
    }

    private double getClassParameter(int atomClass) {
        double classParameter = 0.0;
        // Each class maps to a class the searches start from, a class to score and a bond limit.
        // Unlisted codes, including 0, return 0.
        switch (atomClass) {
            case CARBON_ION_CLASS: //cationicCarbon

                classParameter = maxClassIncrement(ALKOXIDE_CLASS, AROMATIC_CATION_CLASS, 15);
                break;

            case OXYGEN_ANION_CLASS: //CO-

                classParameter = maxClassIncrement(OXYGEN_ANION_CLASS, ANIONIC_CLASS, 15);
                break;

            case PHENOLATE_CLASS: //phenolate

                classParameter = maxClassIncrement(OXYGEN_ANION_CLASS, AROMATIC_CATION_CLASS, 10);
                break;

            case SULFUR_ION_CLASS:

                classParameter = maxClassIncrement(PHENOLATE_CLASS, ANIONIC_CLASS, 15);
                break;

            case ANIONIC_CLASS:

                classParameter = maxClassIncrement(CATIONIC_NITROGEN_CLASS, ANIONIC_CLASS, 15);
                break;

            case AROMATIC_CATION_CLASS:

                classParameter = maxClassIncrement(CATIONIC_NITROGEN_CLASS, ANIONIC_CLASS, 15);
                break;


            case CATIONIC_NITROGEN_CLASS: //NH+C

                classParameter = maxClassIncrement(CARBON_ION_CLASS, ANIONIC_CLASS, 15);
                break;

            case ALKOXIDE_CLASS:

                classParameter = maxClassIncrement(ALKOXIDE_CLASS, ANIONIC_CLASS, 15);
                break;

            default:
                return 0;
        }

        return classParameter;
    }

    private double maxClassIncrement(int attachedClass, int parameterClass, int maxDistance) {
        double maxIncrement = 0.0;
        double classIncrement;
        // Runs a fresh search from every atom of attachedClass and keeps the highest score. With
        // no such atom, or no scored atom within reach, the result is 0.
        for (int i = 0; i < atomClasses.length; i++) {
            if (atomClasses[i] == attachedClass) {

                // Must come before maxNeighbourIncrement, which reads the neighbour arrays that
                // this call rebuilds.
                computeNeighbourDistances(i, maxDistance);
                classIncrement = maxNeighbourIncrement(parameterClass);
                if (classIncrement > maxIncrement) maxIncrement = classIncrement;
            }
        }
        return maxIncrement;

    }

    private double maxNeighbourIncrement(int parameterClass) {
        double increment = 0.0;
        double base = 0.0;
        for (int z = 0; z < neighbourCount; z++) {

            int ind = neighbourAtoms[z];
            if (atomClasses[ind] != parameterClass) continue;

            // The distance is shifted so that two bonds give d = 0. Three bonds give d = 1, ion =
            // -0.05476 + 0.17024 + 4.71429 = 4.82977 and bas = 3.82977.
            int d = neighbourDistances[ind] - 2;
            double ion = -0.05476 * d * d + 0.17024 * d + 4.71429;
            double bas = -0.05476 * d * d + 0.17024 * d + 3.71429;

            // With weights {1, 0, 0, 0} only the ionic curve counts; weight on indices 1 to 3 uses
            // the curve that lies one unit lower.
            double bestParam = ion * weights[0] + bas * (weights[1] + weights[2] + weights[3]);

            if (bestParam > increment) {
                increment = bestParam;
            }

        }

        if (increment < 0) {
            increment = 0;
        }

        return increment;
    }

    /**
     * Search results shared between computeNeighbourDistances and maxNeighbourIncrement; each
     * search replaces them.
     */
    private int neighbourAtoms[];
    private int neighbourDistances[];
    private int neighbourCount = 0;

    // breadth-first search collecting the atoms within maxDistance bonds and their distances
    private void computeNeighbourDistances(int atom, int maxDistance) {
        int currentAtom = atom;
        int level = 1;
        int length = atomClasses.length;
        neighbourCount = 0;
        boolean noNextNeighbour;
        boolean moreNeighbour = true;
        // A distance of 0 marks an atom not yet reached. The start atom also stays at 0, so it is
        // excluded explicitly.
        neighbourDistances = new int[length];
        neighbourAtoms = new int[length];

        for (int i = 0; i < length; i++) {
            // -1 marks the end of the queue of reached atoms.
            neighbourAtoms[i] = -1;
        }
        int i = 0;

        // Stops once the queue is exhausted or the next atom to expand would lie beyond
        // maxDistance, so recorded distances run from 1 to maxDistance.
        while ((level < maxDistance + 1) & moreNeighbour) {
            noNextNeighbour = true;

            if (currentAtom != -1) {
                for (int j = 0, length1 = connectionTable[currentAtom].length; j < length1; j++) {

                    int ind = connectionTable[currentAtom][j];

                    // Indices at or beyond the atom count are skipped, so only atoms that have a
                    // class slot are recorded.
                    if ((ind < length) && (neighbourDistances[ind] == 0)) { //neighbour is not processed
                        if (ind != atom) {
                            neighbourDistances[ind] = level;
                            noNextNeighbour = false;
                            neighbourAtoms[neighbourCount] = ind;
                            neighbourCount++;
                        }
                    }
                }
            }

            // Takes the next reached atom from the queue in order; its neighbours get its distance
            // plus one.
            if (neighbourAtoms[i] != -1) {
                currentAtom = neighbourAtoms[i];
                level = neighbourDistances[currentAtom] + 1;
                moreNeighbour = true;
            } else {
                moreNeighbour = false;
            }
            i++;
        }

        if (neighbourCount != 0) {
            neighbourDistances[atom] = 0;
        }
    }

    double computeCationIncrement(double ionicStrength) {
        double cationIncrement = 0.0;
        if (phenolateCount != 0) {
            // At the default ionic strength of 0.1 the factor is about 5.07 * 0.761 - 0.191 - 3.64
            // = 0.027 per phenolate.
            cationIncrement = (5.07 * Math.pow(ionicStrength, 0.11863) - 1.912 * ionicStrength - 3.64) * phenolateCount;
        }

        // carbonIonCount is in the multiplier but not in the guard, so carbon ions alone add
        // nothing here. At 0.1 the factor is about -0.021 per ion.
        if (sulfurIonCount != 0 || oxygenAnionCount != 0 || cationicNitrogenCount != 0 || protonatedAmineCount != 0) {
            cationIncrement += (3.19 * Math.pow(ionicStrength, 0.047) + 1.762 * ionicStrength - 3.06)
                    * (sulfurIonCount + oxygenAnionCount +
                    cationicNitrogenCount + protonatedAmineCount + carbonIonCount);
        }

        return cationIncrement;

    }

    /**
     * The chloride concentration feeds this term, scaled by anionicCount + aromaticCationCount.
     */
    double computeAnionIncrement(double ionicStrength) {
        // At 0.1 the per-ion term is about 6.27 * 0.638 - 0.102 - 3.902, which is close to zero.
        double anionIncrement = 6.27 * Math.pow(ionicStrength, 0.19489) - 1.015 * ionicStrength - 3.902;
        return (anionicCount + aromaticCationCount) * anionIncrement;
    }


    @Override
    public double postprocess(Molecule molecule, int atom, double containedValue) {
        // An index past the last atom returns 0, not containedValue.
        if (molecule.getAtomCount() <= atom) {
            return 0;
        }

        // IDs are derived once and reused by the calls for the following atoms of the same
        // molecule.
        if (atomIDs == null) {
            atomIDs = computeAtomIDs(molecule);
        }

        // Every atom is classified again on each call, but the oxygen and metalloid terms are
        // limited to this atom.
        countAtomClasses(molecule, atom);

        // The whole-molecule correction is spread evenly: 2.0 over 10 atoms adds 0.2 per atom,
        // which sums back to 2.0.
        double ionCorrection = (processIons) ? computeCorrection()/molecule.getAtomCount() : 0;

        double value = containedValue + ionCorrection + oxygenCorrection + metalloidCorrection;

        // The cache is released after the last atom index, so the per-atom calls for a molecule
        // must end with that index before another molecule starts.
        if (atom == molecule.getAtomCount() - 1) {
            atomIDs = null;
        }
        return value;
    }

    /**
     * Reset by resetCounters and summed by classifyAtom.
     */
    double oxygenCorrection = 0;
    double metalloidCorrection = 0;

    Ionizer ionizer;


    /**
     * The returned ionizer also answers classifyAtom's carboxy, pKa and valence queries once
     * setIonizationData stores it.
     */
    private Ionizer createIonizer(Molecule molecule) {
        Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(molecule);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(0);
        return ionizer;
    }

    @Override
    public double postprocess(Object molecule, double containedValue) {
        // The argument is cast, so a non-Molecule argument throws ClassCastException.
        return postprocess((Molecule) molecule, containedValue);
    }

}
