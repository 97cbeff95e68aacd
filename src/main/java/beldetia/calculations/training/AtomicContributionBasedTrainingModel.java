/*
 * Turns a molecule into a fixed-length vector of atom-type counts, either summed over the whole
 * molecule or kept as one row per atom. For each atom, a shared per-atom state (neighbour tables,
 * hybridisation code, fragment id and the current atom index) is loaded first, and then a handler
 * chosen by atomic number and hybridisation picks one or more slot keys. Keys for implicit
 * hydrogens are added once per hydrogen, and all keys are then counted into the row. Handlers set
 * UNKNOWN for charged or unsupported atoms and return -1 when no key fits, and either condition
 * can blank row 0 at the end. An Ionizer supplies pKa, carboxy and ring data; it is built here
 * unless the caller passes one in, and it must be set up before the atom loop runs.
 */
package beldetia.calculations.training;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.logp.LogPUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Every per-call result and intermediate value lives in the fields below, so successive calls on
 * one instance overwrite each other's state, and subclasses change behaviour by overriding the
 * protected hooks.
 */
public class AtomicContributionBasedTrainingModel implements TrainingModel {

    /**
     * Offset added to every slot key; at 0 it leaves each key unchanged, so key 181 writes slot
     * 181.
     */
    public static final int ionicIncIndex = 0;

    /**
     * Connection table from the molecule: row a lists a's neighbour indices. Every loop skips
     * entries at or above atomArray.length before indexing atomArray.
     */
    protected  int[][] cHtab;
    /**
     * Bond lookup indexed as bHtab[a][b] and passed to mol.getBond to read the bond type between
     * two atoms.
     */
    protected int[][] bHtab;
    protected MolAtom[] atomArray;
    /**
     * Per-atom state filled by loadAtomState for the atom being typed and read by every handler;
     * getHalogenId overwrites hybridState with the neighbour carbon's row length.
     */
    protected int hybridState;
    protected int actualAtom;
    protected int fragmentId;
    protected Molecule mol;
    /**
     * Set by handlers for charged or unsupported atoms; once true for any atom, row 0 is rejected
     * unless repairStruct is requested.
     */
    protected boolean UNKNOWN;
    /**
     * Side-effect flag written by isAlphaKeto and hasAlphaKetoBond; get2OxigenID reads it right
     * after calling isAlphaKeto.
     */
    protected boolean alphaKeto;

    /**
     * Per-atom structural extras consumed and cleared by applyStructIncrements. structInc gates
     * slot 181, neighborStrucInc collects getStrucInc over the atom's neighbours, and SulfurSnInc
     * is a count added to slot 263.
     */
    protected boolean structInc = false;
    private int neighborStrucInc = 0;
    protected int SulfurSnInc = 0;

    /**
     * Source of carboxy, polar-group, ring and pKa data; resetIonizer records whether
     * computeDescriptors must build a fresh one for the molecule.
     */
    protected Ionizer ionizer;
    protected boolean resetIonizer = true;

    /**
     * Row width; every key written by incDescriptors or applyStructIncrements must stay below 300
     * or the array index fails (the highest used here is 263).
     */
    public static final int PARAMETERCOUNT = 300;

    /**
     * Cleared by any atom whose primary key is -1; ANDed across all atoms, so a single untyped
     * atom rejects row 0.
     */
    protected boolean resultValid = true;

    float lastScore = -1.0f;

    protected List alphaKetoHeteroAtoms = new ArrayList();

    /**
     * Per-atom pair {hybridState, fragmentId} recorded by the last computation, before any handler
     * changes hybridState.
     */
    int[][] atomIDs;

    int counter = 0;

    /**
     * A null ionizer makes computeDescriptors create and configure its own.
     */
    public double[] getDescriptors(Molecule mol, boolean repairStruct){
        return getDescriptors(mol,repairStruct,null);
    }

    /**
     * A caller-supplied ionizer is used as given and is not pointed at mol here, so it must
     * already be prepared for this same molecule or its per-atom answers will not match the atom
     * indices.
     */
    public double[] getDescriptors(Molecule mol, boolean repairStruct, Ionizer ionizer){
        this.ionizer = ionizer;
        resetIonizer = ionizer == null;
        // Only row 0 exists in summed mode, and it is null when the molecule was rejected.
        double[] res =  computeDescriptors(mol, repairStruct, false)[0];
        // A rejected molecule is reported as an empty array rather than null, so callers can test
        // the length.
        if(res == null){
            res=  new double[0];
        }
        return res;
    }

    public double[][] getDescriptorsByAtomId(Molecule mol, boolean repairStruct){
         return getDescriptorsByAtomId(mol, repairStruct, null);
    }

    /**
     * Returns one row per atom; only row 0 is ever nulled on rejection, and the other rows are
     * still filled.
     */
    public double[][] getDescriptorsByAtomId(Molecule mol, boolean repairStruct, Ionizer ionizer){
        this.ionizer = ionizer;
        resetIonizer = ionizer == null;
        return  computeDescriptors(mol, repairStruct, true);
    }

    /**
     * Returns the array built by the latest computation, not a copy, so the next call replaces it.
     */
    public int[][] getAtomIDs(){
        return  atomIDs;
    }


    /**
     * Typing runs in a fixed order: the tables are mapped before the ionizer is initialised
     * (initIonizer reads this.mol), and the hetero-atom list is set before the loop because
     * isAlphaKeto uses it.
     */
    private double[][] computeDescriptors(Molecule mol, boolean repairStruct, boolean byAtomId) {
        UNKNOWN = false;
        resultValid = true;
        // Subclasses may substitute a prepared molecule; the atom count used for the arrays below
        // comes from the returned one.
        mol = getMolecule(mol);
        mapMolecule(mol);
        lastScore = 0;
        // Only when no ionizer was passed in; otherwise the caller's instance is reused.
        if (resetIonizer) {
            initIonizer();
        }
        // One row per atom when byAtomId (at least one, so a molecule without atoms still gets a
        // rejected row 0), otherwise a single shared row that every atom's counts are summed
        // into; each row holds PARAMETERCOUNT (300) slots indexed by the keys added to incs.
        double[][] parameters = new double[byAtomId ? Math.max(1, mol.getAtomCount()) : 1][PARAMETERCOUNT];
        // Filled inside setDescriptor for every atom, so its length matches the atom count even
        // when the descriptors are rejected.
        atomIDs = new int[mol.getAtomCount()][];
        alphaKetoHeteroAtoms = getAlphaKetoHeteroAtoms();
        // In summed mode every atom writes to parameters[0]; in per-atom mode atom a writes only
        // to row a.
        for (int a = 0; a < mol.getAtomCount(); a++) {
            setDescriptor(a, parameters[byAtomId ? a : 0]);
        }
        // Row 0 is nulled if any atom failed validation or there are no atoms, or when
        // repairStruct is false and the molecule was flagged UNKNOWN or is a zwitterion.
        // Short-circuiting means isZwitterion runs only for a non-repaired, fully known molecule.
        // Example: repairStruct false with one charged sp2 carbon sets UNKNOWN, so row 0 becomes
        // null and getDescriptors returns a zero-length array.
        if( !(resultValid && mol.getAtomCount() > 0) || !(repairStruct || (!UNKNOWN &&  !isZwitterion(mol)) )){
            parameters[0] =null;
        }
        return parameters;
    }

    /**
     * Atomic numbers of the hetero atoms (O, S, Se, Te, N) whose double bond to a neighbour makes
     * isAlphaKeto true.
     */
    protected List getAlphaKetoHeteroAtoms() {
        List atnoList = new ArrayList();
        atnoList.add(Integer.valueOf(8));
        atnoList.add(Integer.valueOf(16));
        atnoList.add(Integer.valueOf(34));
        atnoList.add(Integer.valueOf(52));
        atnoList.add(Integer.valueOf(7));
        return atnoList;
    }

    /**
     * Hook for subclasses; the base class types the molecule exactly as given.
     */
    protected Molecule getMolecule(Molecule mol) {
        return mol;
    }

    /**
     * Configures the ionizer for micro pKa and prefix type 1 on the mapped molecule, then runs
     * initMsCalculation before any handler queries it.
     */
    private void initIonizer() {
        ionizer = new Ionizer();
        ionizer.micropKaCalc = true;
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(mol);
        ionizer.initMsCalculation();
    }

    /**
     * Must run before initIonizer and before any handler, since all of them index cHtab, bHtab and
     * atomArray.
     */
    protected void mapMolecule(Molecule mol) {
        cHtab = mol.createCHtab();
        bHtab = mol.createBHtab();
        atomArray = mol.getAtomArray();
        this.mol = mol;
    }

    /**
     * Types atom a: the heavy-atom handler gives the primary key in ids[0], the hydrogen key goes
     * in ids[1], the structural extras are written straight into the row, and every key collected
     * in incs is counted once. Returns the first collected key or -1.
     */
    protected double  setDescriptor(int a, double[] parameters) {
        List incs = new ArrayList();
        int[] ids = new int[2];
        // Must precede the handlers, which read actualAtom, hybridState and fragmentId; atomIDs
        // captures the pair before getHalogenId can overwrite hybridState.
        loadAtomState(a);
        atomIDs[a] = new int[]{hybridState, fragmentId};
        final int atno = atomArray[a].getAtno();
        final int implh = atomArray[a].getImplicitHcount();
        // Atomic numbers route to carbon, nitrogen, oxygen, the four halogens and sulfur;
        // everything else goes to getMinoricAtomID.
        switch (atno) {
            case 6:
                ids[0] = getCarbonDescriptorId(a, incs);
                break;
            case 7:
                ids[0] = getNitrogenId(a, incs);
                break;
            case 8:
                ids[0] = getOxygenId(a, incs);
                break;
            case 9: case 17: case 35: case 53:
                ids[0] = getHalogenId(a, incs);
                break;
            case 16:
                ids[0] = getSulfurID(a, incs);
                break;
            default:
                ids[0] = getMinoricAtomID(a, incs);
                break;
        }
        // Hydrogen keys are appended after the heavy-atom key, so incs.get(0) stays the heavy
        // atom's key whenever one was found.
        if (implh != 0) {
            ids[1] = getHydrogenCarbonId(a, implh, incs);
        }
        // Written directly into the row rather than via incs, so these counts never become the
        // returned key.
        applyStructIncrements(parameters);
        // Only ids[0] is validated; a missing heavy-atom key invalidates the whole molecule even
        // though its hydrogen keys are still counted below.
        resultValid  &= validate(ids);
        incDescriptors(incs, parameters);
        return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
    }

    protected boolean validate(int[] ids) {
        return ids[0] > -1;
    }

    /**
     * Duplicate keys count once per occurrence; for example, three implicit hydrogens add 3 to the
     * same slot.
     */
    protected void incDescriptors(List incs, double[] parameters) {
        for (int i = 0; i < incs.size(); i++) {
            parameters[((Integer)incs.get(i)).intValue()] += 1;
        }
    }

    /**
     * Clears all three fields after use so the next atom starts from zero.
     */
    private void applyStructIncrements(double[] parameters) {
        // neighborStrucInc is added only when a subclass has set structInc for this atom; it is
        // discarded otherwise.
        if (structInc) parameters[ionicIncIndex + 181] += neighborStrucInc;
        structInc = false;
        neighborStrucInc = 0;
        // Adds 1 per unit of SulfurSnInc to slot 263, so a count of 2 adds 2.
        for (int ii = 0; ii < SulfurSnInc; ii++) {
            parameters[ionicIncIndex + 263]++;
        }
        SulfurSnInc = 0;
    }

    /**
     * Fetches the hybridisation code and fragment id from LogPUtil and accumulates getStrucInc
     * over every in-range neighbour into neighborStrucInc.
     */
    private void loadAtomState(int a) {
        int[] ai = LogPUtil.getAtomID(mol, a);
        // init values
        actualAtom = a;
        hybridState = ai[0];
        fragmentId = ai[1];
        // Entries at or beyond atomArray.length are skipped because they have no atom in
        // atomArray.
        for (int i = 0; i < cHtab[a].length; i++) {
            int connected_atom_no = cHtab[a][i];
            if (connected_atom_no < atomArray.length) {
                neighborStrucInc += getStrucInc(connected_atom_no);
            }
        }
    }

    /**
     * Hook for subclasses; returning 0 here keeps slot 181 unchanged.
     */
    protected int getStrucInc(int atom) {
        return 0;
    }


    /**
     * Maps the fragment id of an sp3-coded carbon to keys 1 to 14; any unlisted fragment leaves
     * incs empty, and the atom then fails validation.
     */
    protected int getSp3CarbonID(int a, List incs) {
        switch (fragmentId) {
            case 4:
            case 9:
            case 53:
                incs.add(Integer.valueOf(1));
                break;
            case 14:
            case 58:
            case 102:
                incs.add(Integer.valueOf(2));
                break;
            case 19:
            case 107:
            case 151:
            case 63:
                incs.add(Integer.valueOf(3));
                break;
            case 24:
            case 68:
            case 112:
            case 156:
            case 200:
                incs.add(Integer.valueOf(4));
                break;
            case 39:
                incs.add(Integer.valueOf(5));
                break;
            case 44:
            case 88:
                incs.add(Integer.valueOf(6));
                break;
            case 74:
                incs.add(Integer.valueOf(7));
                break;
            case 49:
            case 93:
            case 137:
            case 142:
                incs.add(Integer.valueOf(8));
                break;
            case 79:
            case 123:
                incs.add(Integer.valueOf(9));
                break;
            case 109:
                incs.add(Integer.valueOf(10));
                break;
            case 54:
            case 98:
            case 186:
                incs.add(Integer.valueOf(11));
                break;
            case 84:
            case 128:
            case 172:
                incs.add(Integer.valueOf(12));
                break;
            case 114:
            case 158:
                incs.add(Integer.valueOf(13));
                break;
            case 144:
                incs.add(Integer.valueOf(14));
                break;
            default:
                break;
        }
        // Returns the first key in incs, which in setDescriptor is the key just added, or -1.
        return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
    }

    /**
     * Fragment 18 gives key 186; every other fragment gives 187.
     */
    protected int getChargedSp2CarbonId() {
        switch (fragmentId) {
            case 18: return 186;
            default: return ionicIncIndex + 187;
        }
    }

    /**
     * Charged carbons are handled first: they always receive a charged key and set UNKNOWN, so
     * they are rejected unless repairStruct is set.
     */
    protected int getSp2CarbonID(int a, List incs) {
        int incKey;
        if (isCharged(actualAtom)) {
            UNKNOWN = true;
            incKey = getChargedSp2CarbonId();
            incs.add(Integer.valueOf(incKey));
            return incKey;
        }
        incKey = -1;
        switch (fragmentId) {
            case 38:
            case 218:
                incKey = 15;
                break;
            case 43:
                incKey = 36;
                break;
            case 48:
                incKey = 38;
                break;
            case 73:
            case 78:
                incKey = 40;
                break;
            case 87:
                incKey = 37;
                break;
            case 92:
            case 136:
            case 122:
                incKey = 39;
                break;
            case 108:
                incKey = 41;
                break;
            case 223:
            case 267:
                incKey = 16;
                break;
            case 228:
            case 238:
            case 272:
            case 316:
                incKey = 17;
                break;
            case 253:
                incKey = 18;
                break;
            case 258:
            case 302:
                incKey = 19;
                break;
            case 284:
            case 288:
                incKey = 20;
                break;
            case 2592:
            case 9078:
            case 9122:
            case 10368:
                incKey = 28;
                break;
            case 2593:
                incKey = 24;
                break;
            case 2598:
            case 2642:
            case 3888:
                incKey = 25;
                break;
            case 2628:
                incKey = 26;
                break;
            case 9073:
                incKey = 27;
                break;
            case 9108:
            case 16848:
                incKey = 29;
                break;
            case 15553:
            case 93313:
                incKey = 30;
                break;
            case 15558:
            case 15602:
                incKey = 31;
                break;
            case 15588:
                incKey = 32;
                break;
            case 47953:
                incKey = 33;
                break;
            case 47958:
            case 48002:
            case 49248:
                incKey = 34;
                break;
            case 47988:
                incKey = 35;
                break;
            case 54433:
                incKey = 42;
                break;
            case 54438:
            case 54482:
            case 55728:
            case 62208:
            case 93318:
            case 93362:
            case 94608:
                incKey = 43;
                break;
            case 54468:
            case 93348:
                incKey = 44;
                break;
            default:
                break;
        }
        // Unlisted fragments leave incKey at -1, so nothing is added and the atom fails
        // validation.
        if (incKey > -1) {
            incs.add(Integer.valueOf(ionicIncIndex + incKey));
        }
        return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
    }

    /**
     * Maps fragments of a carbon with hybridisation code 2 to keys 21, 22, 23 or 40; there is no
     * charge check here.
     */
    protected int getSpCarbonID(int a, List incs) {
        int incKey = -1;

        switch (fragmentId) {
            case 7:
            case 151:
                incKey = 21;
                break;
            case 12:
            case 56:
            case 432:
                incKey = 22;
                break;
            case 48:
                incKey = 23;
                break;
            case 72:
            case 156:
            case 186:
            case 200:
                incKey = 40;
                break;
            default:
                break;
        }
        if (incKey > -1) {
            incs.add(Integer.valueOf(ionicIncIndex + incKey));
        }
        return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
    }

    /**
     * Hybridisation codes 2, 3 and 4 select the sp, sp2 and sp3 tables; any other code sets
     * UNKNOWN and returns -1.
     */
    private int getCarbonDescriptorId(int pos, List incs) {
        int incKey;
        switch (hybridState) {
            case 2:
                incKey = getSpCarbonID(pos, incs);
                break;
            case 3:
                incKey = getSp2CarbonID(pos, incs);
                break;
            case 4:
                incKey = getSp3CarbonID(pos, incs);
                break;
            default:
                UNKNOWN = true;
                incKey = -1;
                break;
        }
        return incKey;
    }

    /**
     * True unless some aromatic neighbour is neither sulfur nor carbon, so an atom with no
     * aromatic neighbours also gives true.
     */
    protected boolean isAraS(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            if (!isAromaticAtom(cHtab[atom][i])) continue;
            int atno = atomArray[cHtab[atom][i]].getAtno();
            if (atno != 16 && atno != 6) return false;
        }
        return true;
    }

    /**
     * True only for an acyclic atom with carboxy code 2 whose polar-group property is not 412, and
     * with no atom exactly two bonds away whose basic type is 200, 500 or 600.
     */
    protected boolean isAraEstherInc(int atom) {
        if (ionizer.getCarboxy(atom) != 2 || ionizer.getPolarGroupProperty(atom) == 412 || ionizer.isInRing(atom)) {
            return false;
        }
        // Only distances 0 to 2 are filled; any farther atom keeps -1 and is skipped by the loop.
        int distances[] = getAtomDistances(atom, 2);
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] != 2) continue;
            // The distance array is indexed by atom, so i is the atom number passed to the
            // ionizer.
            int ba = ionizer.getpKaBasicType(i, 0);
            if (ba != 200 && ba != 500 && ba != 600) continue;
            return false;
        }
        return true;
    }

    /**
     * Requires carboxy code 2 and a polar-group property other than 412; then true if any direct
     * neighbour is a non-aromatic carbon that the ionizer marks delocable (1).
     */
    protected boolean isEtenEstherInc(int atom) {
        if (ionizer.getCarboxy(atom) != 2 || ionizer.getPolarGroupProperty(atom) == 412) {
            return false;
        }
        // With maxDistance 1 only direct neighbours receive distance 1; every other atom except
        // the start keeps -1.
        int distances[] = getAtomDistances(atom, 1);
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] != 1) continue;
            if (ionizer.delocable(i) == 1 && atomArray[i].getAtno() == 6) {
                if (!isAromaticAtom(i)) return true;
            }
        }
        return false;
    }

    // breadth-first search of the topological distances from atom, up to maxDistance
    private int[] getAtomDistances(int atom, int maxDistance) {
        int a;
        int parA = atom;
        int distances[] = new int[atomArray.length];
        int queue[] = new int[atomArray.length];
        int queuePos = 0;
        for (int i2 = 0; i2 < atomArray.length; i2++) {
            distances[i2] = -1;
            queue[i2] = -1;
        }
        // Unreached atoms keep -1; the start atom is 0, and each queued atom gets its parent's
        // distance plus one.
        distances[atom] = 0;
        int dist = 1;
        boolean searchComplete = true;
        int start = 0;
        // BFS dequeues atoms in non-decreasing distance, so by the time an atom at maxDistance is
        // dequeued, all closer atoms have been expanded. The loop then stops because dist exceeds
        // maxDistance. Example: maxDistance 1 expands only the start atom.
        while (dist < maxDistance + 1 & searchComplete) {
            if (parA != -1) {
                int valenc = cHtab[parA].length;
                for (int j = 0; j < valenc; j++) {
                    a = cHtab[parA][j];
                    // Skips connection entries outside atomArray, atoms already labelled and the
                    // start atom itself, so each atom is queued at most once.
                    if (a >= atomArray.length || distances[a] > 0 || a == atom) continue;
                    distances[a] = dist;
                    queue[queuePos] = a;
                    queuePos++;
                }
            }
            // Because at most length - 1 atoms are ever queued, queue[start] reaches an unused -1
            // slot before the index can run past the array, and that ends the search when the
            // component is exhausted.
            if (queue[start] != -1) {
                parA = queue[start];
                dist = distances[parA] + 1;
                searchComplete = true;
            } else {
                searchComplete = false;
            }
            start++;
        }
        return distances;
    }

    /**
     * Hybridisation code 5 is never typed in the base class: it sets UNKNOWN and returns -1, so
     * such a nitrogen invalidates the molecule.
     */
    protected int getQuaternerNitrogenID(int atom, List incs) {
        UNKNOWN = true;
        return -1;
    }

    /**
     * Maps the fragment of a charged nitrogen with hybridisation code 4 to keys 181 to 185, 197 or
     * 198; unlisted fragments fall back to 182.
     */
    protected int getChargedNPlusR4NitrogenID() {
        switch (fragmentId) {
            case 14:
                return 182;
            case 19:
                return 181;
            case 24:
                return 197;
            case 88:
                return 184;
            case 58:
                return 184;
            case 53:
                return 183;
            case 63:
                return 185;
            case 68:
                return 198;
            default:
                return 182;
        }
    }

    /**
     * A charged atom always gets a key and sets UNKNOWN. Uncharged, only fragment 54 with carboxy
     * code 1200 is typed (key 76); every other case returns -1.
     */
    protected int getNPlusR4NitrogenID(int atom, List incs) {
        int incKey = -1;
        if (isCharged(actualAtom)) {
            UNKNOWN = true;
            int incKey1 = getChargedNPlusR4NitrogenID();
            incs.add(Integer.valueOf(ionicIncIndex + incKey1));
            return incKey1;
        }
        switch (fragmentId) {
            case 54:
                if (ionizer.getCarboxy(actualAtom) == 1200) {
                    incKey = 76;
                }
                break;
            default:
                break;
        }
        if (incKey > -1) {
            incs.add(Integer.valueOf(ionicIncIndex + incKey));
        }
        return incKey;
    }

    /**
     * True when the ionizer's basic pKa type at index 0 for the atom equals 3.
     */
    private boolean hasBasicPka(int atom) {
        return ionizer.getpKaBasicType(atom, 0) == 3;
    }

    /**
     * Always returns a non-negative key. In the default case, carboxy code 1200 yields slot 0, and
     * otherwise the basic-pKa test chooses between 195 and 194.
     */
    protected int getChargedSP3Nitrogen() {
        int incKey;
        switch (fragmentId) {
            case 2593:
                incKey = 193;
                break;
            case 2598:
                incKey = 199;
                break;
            case 223:
                if (hasBasicPka(actualAtom)) incKey = 195;
                else incKey = 194;
                break;
            case 228:
                incKey = 196;
                break;
            case 9078:
                incKey = 194;
                break;
            case 9108:
                incKey = 193;
                break;
            case 267:
                incKey = 193;
                break;
            default:
                if (ionizer.getCarboxy(actualAtom) == 1200) incKey = ionicIncIndex + 0;
                else incKey = (hasBasicPka(actualAtom)) ? 195 : 194;
                break;
        }
        return incKey;
    }

    /**
     * Charged nitrogens take the charged table. Uncharged ones are first tested as alpha-keto (an
     * amide-like N single-bonded to a C=O gives 72, or 70 for fragment 57), and only then by the
     * fragment table.
     */
    protected int getSP3NitrogenID(int atom, List incs) {
        int incKey = -1;
        if (isCharged(actualAtom)) {
            incKey = getChargedSP3Nitrogen();
            if (incKey > -1) {
                incs.add(Integer.valueOf(ionicIncIndex + incKey));
            }
            // Only keys 196 and 199 leave UNKNOWN unset, so other charged sp3 nitrogens are
            // rejected unless repairStruct is requested.
            if (incKey != 196 && incKey != 199)
            {
                UNKNOWN = true;
            }
            return incKey;
        }
        // isAlphaKeto also sets the alphaKeto field as a side effect.
        if (isAlphaKeto(actualAtom)) {
            incKey = (fragmentId == 57) ? 70 : 72;
        } else
            switch (fragmentId) {
                case 8:
                    incKey = 66;
                    break;
                case 13:
                    incKey = 67;
                    break;
                case 18:
                    incKey = 68;
                    break;
                case 38:
                case 43:
                case 52:
                    incKey = 69;
                    break;
                case 48:
                    incKey = 72;
                    break;
                case 57:
                    incKey = 70;
                    break;
                case 62:
                    incKey = 71;
                    break;
                case 73:
                    incKey = 67;
                    break;
                case 78:
                    if (ionizer.getCarboxy(actualAtom) == 100) {
                        incKey = 77;
                    } else {
                        incKey = 76;
                    }
                    break;
                case 87:
                    incKey = 78;
                    break;
                case 92:
                    incKey = 71;
                    break;
                case 101:
                case 106:
                case 150:
                case 2593:
                case 2598:
                    incKey = 73;
                    break;
                case 108:
                    incKey = 76;
                    break;
                case 122:
                    if (ionizer.getCarboxy(actualAtom) == 1300) {
                        incKey = 76;
                    } else {
                        incKey = 76;
                    }
                    break;
                case 258:
                case 302:
                    incKey = 78;
                    break;
                case 2628:
                case 9108:
                    if (hasDoubleBondedOxygen(actualAtom)) {
                        incKey = 76;
                    } else {
                        incKey = 75;
                    }
                    break;
                case 3888:
                    incKey = 75;
                    break;
                case 9073:
                case 15553:
                case 15558:
                case 47953:
                    incKey = 73;
                    break;
                case 9078:
                    incKey = 73;
                    break;
                case 9122:
                    incKey = 73;
                    break;
                case 10368:
                case 16848:
                    incKey = 73;
                    break;
                case 54433:
                    incKey = 75;
                    break;
                default:
                    break;
            }
        // setDescriptor calls this with an empty list, so inserting at the front is the same as
        // appending there; it keeps this key first for any caller whose list is already filled.
        if (incKey > -1) {
            incs.add(0, Integer.valueOf(ionicIncIndex + incKey));
        }
        return incKey;
    }

    /**
     * The default branch sits above the cases for 7, 72 and 156, but Java still sends those values
     * to their own case, and each branch breaks. Fragment 200 yields key 0, and the default yields
     * -1 when carboxy code is 400 and 189 otherwise.
     */
    protected int getChargedSP2Nitrogen() {
        int incKey;
        switch (fragmentId) {
            case 200:
                return 0;  // not assigned
            case 2592:
                incKey = 188;
                break;

            case 12:
                if (ionizer.getPolarGroupProperty(actualAtom) == 410) {
                    incKey = 190;
                    break;
                } else {
                    incKey = 189;
                    break;
                }
            case 36:
                incKey = 192;
                break;

            default:
                if (ionizer.getCarboxy(actualAtom) == 400) {
                    incKey = -1;  // not assigned
                    break;
                } else {
                    incKey = 189;
                    break;
                }
            case 7:
            case 72:
            case 156:
                incKey = 191;
                break;

        }
        return incKey;
    }

    /**
     * Charged nitrogens return the charged key without setting UNKNOWN; a -1 from that table adds
     * nothing and fails validation.
     */
    protected int getSP2NitrogenID(int atom, List incs) {
        int incKey = -1;
        if (isCharged(actualAtom)) {
            incKey = getChargedSP2Nitrogen();
            if (incKey > -1) {
                incs.add(Integer.valueOf(ionicIncIndex + incKey));
            }
            return incKey;
        }
        // An alpha-keto sp2 nitrogen always gets key 72 before the fragment table is consulted.
        if (isAlphaKeto(actualAtom)) {
            incKey = 72;
            incs.add(0, Integer.valueOf(ionicIncIndex + incKey));
            return incKey;
        }
        switch (fragmentId) {
            case 6:
                incKey = 74;
                break;
            case 12:
            case 42:
            case 217:
                incKey = 74;
                break;
            case 222:
            case 54432:
            case 93312:
            case 37:
                incKey = 74;
                break;
            case 72:
            case 86:
                incKey = 78;
                break;
            case 150:
                incKey = 74;
                break;
            case 252:
                incKey = 74;
                break;
            case 266:
                incKey = 73;
                break;
            case 2592:
            case 9072:
            case 15552:
            case 47952:
                incKey = 75;
                break;
            default:
                break;
        }
        if (incKey > -1) {
            incs.add(0, Integer.valueOf(ionicIncIndex + incKey));
        }
        return incKey;
    }

    /**
     * Hybridisation codes 1 and 2 share the sp2 path, 3 is sp3, 4 is the N+R4 path and 5 is
     * quaternary; anything else sets UNKNOWN.
     */
    private int getNitrogenId(int atom, List incs) {
        int incKey;
        switch (hybridState) {
            case 5:
                incKey = getQuaternerNitrogenID(atom, incs);
                break;
            case 3:
                incKey = getSP3NitrogenID(atom, incs);
                break;
            case 2:
            case 1:
                incKey = getSP2NitrogenID(atom, incs);
                break;
            case 4:
                incKey = getNPlusR4NitrogenID(atom, incs);
                break;
            default:
                UNKNOWN = true;
                incKey = -1;
                break;
        }
        return incKey;
    }

    /**
     * True when the ionizer's sAra value for the atom is 1.
     */
    protected boolean isSemiAraAtom(int atom) {
        return ionizer.getsAra(atom) == 1;
    }

    /**
     * Handles oxygen with hybridisation code 2. Uncharged oxygens in unlisted fragments add
     * nothing and fail validation without setting UNKNOWN; charged ones set UNKNOWN and get 137 or
     * 138 only for fragments 217 and 252.
     */
    protected int get2OxigenID(int atom, List incs) {
        switch (fragmentId) {
            case 7:
                // The return value is ignored; the call is made for its side effect on the
                // alphaKeto field, which is tested on the next line.
                isAlphaKeto(actualAtom);
                if (alphaKeto) {
                    incs.add(Integer.valueOf(ionicIncIndex + 57));
                } else if (isEnol(actualAtom)) {
                    incs.add(Integer.valueOf(ionicIncIndex + 57));
                } else {
                    incs.add(Integer.valueOf(ionicIncIndex + 56));
                }
                break;
            case 12:
                incs.add(Integer.valueOf(ionicIncIndex + 60));
                break;
            case 37:
                incs.add(Integer.valueOf(ionicIncIndex + 57));
                break;
            case 42:
            case 56:
            case 72:
            case 86:
            case 100:
            case 2592:
            case 9072:
            case 15552:
                incs.add(0, Integer.valueOf(ionicIncIndex + 60));
                break;
            case 51:
                incs.add(Integer.valueOf(ionicIncIndex + 57));
                break;
            default:
                if (isCharged(actualAtom)) {
                    UNKNOWN = true;
                    switch (fragmentId) {
                        case 217:
                            incs.add(Integer.valueOf(ionicIncIndex + 137));
                            break;
                        case 252:
                            incs.add(Integer.valueOf(ionicIncIndex + 138));
                            break;
                    }
                }
                break;
        }
        // The cast relies on auto-unboxing to int; an empty list returns -1.
        return incs.isEmpty() ? -1 : (Integer)incs.get(0);
    }

    /**
     * Charged oxygen in fragment 6 or 36 gets 180 or 190; any other charged oxygen sets UNKNOWN
     * and is counted in slot 0. Uncharged, only fragments 216 and 36 are typed.
     */
    protected int get1OxigenID(int atom, List incs) {
        if (isCharged(actualAtom)) {
            switch (fragmentId) {
                case 6:
                    incs.add(Integer.valueOf(ionicIncIndex + 180));
                    break;
                case 36:
                    incs.add(Integer.valueOf(ionicIncIndex + 190));
                    break;
                case 50:
                    UNKNOWN = true;
                    incs.add(Integer.valueOf(ionicIncIndex + 0));
                    break;
                default:
                    UNKNOWN = true;
                    incs.add(Integer.valueOf(ionicIncIndex + 0));
                    break;

            }
        } else {
            // For fragment 36 the nitro test on the oxygen's first neighbour chooses key 61 over
            // 58.
            switch (fragmentId) {
                case 216:
                    incs.add(Integer.valueOf(58));
                    break;
                case 36:
                    incs.add(Integer.valueOf(isNitroGroup(actualAtom) ? 61 : 58));
                    break;
                default:
                    break;
            }
        }
        return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
    }

    /**
     * Hybridisation code 3 oxygen is never typed in the base class: it sets UNKNOWN and fails
     * validation.
     */
    protected int get3OxigenID(int atom, List incs) {
        UNKNOWN = true;
        return -1;
    }

    /**
     * Codes 1, 2 and 3 select the oxygen tables; any other code sets UNKNOWN.
     */
    private int getOxygenId(int atom, List incs) {
        int incKey;
        switch (hybridState) {
            case 3:
                incKey = get3OxigenID(atom, incs);
                break;
            case 2:
                incKey = get2OxigenID(atom, incs);
                break;
            case 1:
                incKey = get1OxigenID(atom, incs);
                break;
            default:
                UNKNOWN = true;
                incKey = -1;
                break;
        }
        return incKey;
    }

    /**
     * Charged sulfur always sets UNKNOWN and gets 170 for fragment 6, otherwise 171. Uncharged
     * sulfur is typed by fragment into keys 106 to 114.
     */
    protected int getSulfurID(int atom, List incs) {
        if (isCharged(actualAtom)) {
            final int incKey;
            switch (fragmentId) {
                case 50:
                    incKey = 171;
                    break;
                case 6:
                    incKey = 170;
                    break;
                default:
                    incKey = ionicIncIndex + 171;
                    break;
            }
            UNKNOWN = true;
            incs.add(Integer.valueOf(incKey));
            return ((Integer)incs.get(0)).intValue();
        }
        // Keys 107 and 109 are inserted at the front and the rest are appended; with the empty
        // list from setDescriptor both put the key first.
        switch (fragmentId) {
            case 42:
            case 100:
            case 72:
            case 12:
                incs.add(0, Integer.valueOf(ionicIncIndex + 107));
                break;
            case 136:
            case 92:
            case 122:
            case 48:
                incs.add(0, Integer.valueOf(ionicIncIndex + 109));
                break;
            case 158:
            case 114:
                incs.add(Integer.valueOf(ionicIncIndex + 112));
                break;
            case 51:
            case 56:
            case 86:
                incs.add(Integer.valueOf(ionicIncIndex + 111));
                break;
            case 9072:
            case 15552:
            case 2592:
                incs.add(Integer.valueOf(ionicIncIndex + 113));
                break;
            case 216:
            case 6:
            case 36:
            case 228:
            case 258:
            case 288:
                incs.add(Integer.valueOf(ionicIncIndex + 108));
                break;
            case 37:
            case 7:
                incs.add(Integer.valueOf(ionicIncIndex + 106));
                break;
            case 108:
                incs.add(Integer.valueOf(ionicIncIndex + 114));
                break;
            case 172:
            case 128:
            case 84:
            case 144:
                incs.add(Integer.valueOf(ionicIncIndex + 110));
                break;
            default:
                break;
        }
        // An unmatched uncharged sulfur sets UNKNOWN as well as failing validation.
        if (incs.isEmpty()) {
            UNKNOWN = true;
            return -1;
        }
        return ((Integer)incs.get(0)).intValue();
    }

    /**
     * Handles every element without its own handler, switching on the atom's element directly
     * rather than on hybridisation.
     */
    protected int getMinoricAtomID(int atom, List incs) {
        // The listed metals and other elements all share one key, 130, regardless of environment.
        switch (atomArray[atom].getAtno()) {
            case 26:
            case 51:
            case 14:
            case 30:
            case 19:
            case 12:
            case 48:
            case 83:
            case 78:
            case 29:
            case 56:
            case 20:
            case 5:
            case 79:
            case 24:
            case 82:
            case 50:
            case 13:
            case 33:
            case 25:
            case 47:
            case 38:
            case 28:
            case 81:
            case 11:
            case 27:
            case 80:
                incs.add(Integer.valueOf(ionicIncIndex + 130));
                return ionicIncIndex + 130;
            // Selenium gets 64 for fragments 2592, 9072 and 15552, and 65 otherwise, so it is
            // always typed.
            case 34:
                switch (fragmentId) {
                    case 2592:
                    case 9072:
                    case 15552:
                        incs.add(Integer.valueOf(ionicIncIndex + 64));
                        break;
                    default:
                        incs.add(Integer.valueOf(ionicIncIndex + 65));
                        break;
                }
                break;
            // Phosphorus is first tested by skipPhosphor (charged in the base class), which gives
            // 171 plus UNKNOWN. Otherwise only five fragments are typed, and the rest set UNKNOWN
            // and return -1.
            case 15:
                if (skipPhosphor()) {
                    incs.add(Integer.valueOf(ionicIncIndex + 171));
                    UNKNOWN = true;
                    return ionicIncIndex + 171;
                }
                switch (fragmentId) {
                    case 144:
                        incs.add(Integer.valueOf(ionicIncIndex + 117));
                        break;
                    case 54:
                        incs.add(Integer.valueOf(ionicIncIndex + 116));
                        break;
                    case 114:
                        incs.add(Integer.valueOf(ionicIncIndex + 120));
                        break;
                    case 108:
                        incs.add(Integer.valueOf(ionicIncIndex + 118));
                        break;
                    case 18:
                        incs.add(Integer.valueOf(ionicIncIndex + 119));
                        break;
                    default:
                        UNKNOWN = true;
                        return -1;
                }
                break;
            // Any other element adds no key, so it both sets UNKNOWN and fails validation.
            default:
                UNKNOWN = true;
                break;
        }
        return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
    }

    /**
     * Hook for subclasses; here charged phosphorus takes the skip branch in getMinoricAtomID.
     */
    protected boolean skipPhosphor() {
        return isCharged(actualAtom);
    }

    /**
     * True if the ionizer reports any neighbour as ArA.
     */
    protected boolean isAraConnect(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            if (ionizer.isArA(cHtab[atom][i])) return true;
        }
        return false;
    }

    protected boolean isOxigenConnect(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            if (atomArray[cHtab[atom][i]].getAtno() == 8) return true;
        }
        return false;
    }

    /**
     * Looks only at the atom's first connection, so the atom must have at least one neighbour.
     * True when that neighbour is carbon or silicon and carries any double bond, since the
     * partner's element is not examined.
     */
    protected boolean isEnol(int atom) {
        boolean isEnol = false;
        int neigh = cHtab[atom][0];

        // check if connected to C or Si
        int n_atno = atomArray[neigh].getAtno();
        if (n_atno != 6 && n_atno != 14) return isEnol;

        // double bond on the neighbour
        for (int i = 0; i < cHtab[neigh].length; i++) {
            int connected_atom_no = cHtab[neigh][i];
            if (connected_atom_no < atomArray.length) {
                // The bond back to the starting atom is also checked, so a double bond between the
                // atom and its neighbour counts too.
                if (mol.getBond(bHtab[neigh][connected_atom_no]).getType() == MolBond.DOUBLE) {
                    n_atno = atomArray[neigh].getAtno();
                    if (n_atno == 6 || n_atno == 14) {
                        return true;
                    }
                }
            }
        }
        return isEnol;
    }

    /**
     * Any non-zero formal charge, positive or negative, counts as charged.
     */
    protected boolean isCharged(int atom) {
        double charge = atomArray[atom].getCharge();
        if (charge != 0.0) {
            return true;
        }
        return false;
    }

    /**
     * Classifies a halogen by its first neighbour. A non-carbon neighbour gives the element's top
     * key (85, 90, 95 or 100). A carbon neighbour is scored by how many bonds to atoms more
     * electronegative than carbon it carries, combined with the carbon's row length.
     */
    private int getHalogenId(int a, List incs) {
        int atno = atomArray[a].getAtno();
        int inductive = 0;
        // A halogen with an empty connection row throws on cHtab[a][0]; the catch leaves inductive
        // at 0, so it gets the element's base key.
        try {
            int heavyAtom = cHtab[a][0];
            if (atomArray[cHtab[a][0]].getAtno() == 6) {
                // hybridState is replaced by the carbon's connection-row length, and the switches
                // below read it in that sense.
                hybridState = cHtab[heavyAtom].length;
                // The threshold is the carbon's own electronegativity, so the halogen itself
                // counts. Example: in CF3-R each F sees three single bonds to F (inductive 3) and
                // row length 4, giving key 83.
                inductive = countElectronegativeBonds(heavyAtom, getElectronegativity(heavyAtom));
            } else {
                // neighbour is not a carbon
                switch (atno) {
                    case 9:
                        incs.add(Integer.valueOf(ionicIncIndex + 85));
                        break;
                    case 17:
                        incs.add(Integer.valueOf(ionicIncIndex + 90));
                        break;
                    case 35:
                        incs.add(Integer.valueOf(ionicIncIndex + 95));
                        break;
                    case 53:
                        incs.add(Integer.valueOf(ionicIncIndex + 100));
                        break;
                    default:
                        UNKNOWN = true;
                        break;
                }
                return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // halogen without neighbours
        }

        // Each element uses five consecutive keys (F 81-85, Cl 86-90, Br 91-95, I 96-100).
        // Example: CH2Cl-R has inductive 1 and row length 4, giving 86. Combinations that are not
        // listed, such as inductive 2 with row length 2, add nothing and fail validation.
        switch (inductive) {
            case 0:
                switch (atno) {
                    case 9:
                        incs.add(Integer.valueOf(ionicIncIndex + 81));
                        break;
                    case 17:
                        incs.add(Integer.valueOf(ionicIncIndex + 86));
                        break;
                    case 35:
                        incs.add(Integer.valueOf(ionicIncIndex + 91));
                        break;
                    case 53:
                        incs.add(Integer.valueOf(ionicIncIndex + 96));
                        break;
                }
                break;
            case 1:
                switch (hybridState) {
                    case 4:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 81));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 86));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 91));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 96));
                                break;
                        }
                        break;
                    case 3:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 84));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 89));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 94));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 99));
                                break;
                        }
                        break;
                    case 2:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 85));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 90));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 95));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 100));
                                break;
                        }
                        break;
                }
                break;
            case 2:
                switch (hybridState) {
                    case 4:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 82));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 87));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 92));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 97));
                                break;
                        }
                        break;
                    case 3:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 85));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 90));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 95));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 100));
                                break;
                        }
                        break;
                }
                break;
            case 3:
                switch (hybridState) {
                    case 4:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 83));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 88));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 93));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 98));
                                break;
                        }
                        break;
                    case 3:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 85));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 90));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 95));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 100));
                                break;
                        }
                        break;
                }
                break;
            case 4:
                switch (hybridState) {
                    case 4:
                    case 3:
                    case 2:
                        switch (atno) {
                            case 9:
                                incs.add(Integer.valueOf(ionicIncIndex + 85));
                                break;
                            case 17:
                                incs.add(Integer.valueOf(ionicIncIndex + 90));
                                break;
                            case 35:
                                incs.add(Integer.valueOf(ionicIncIndex + 95));
                                break;
                            case 53:
                                incs.add(Integer.valueOf(ionicIncIndex + 100));
                                break;
                        }
                        break;
                }
                break;
            // Reached only if the score falls outside 0 to 4; countElectronegativeBonds caps it at
            // 4.
            default:
                UNKNOWN = true;
                return -1;
        }
        return incs.isEmpty() ? -1 : ((Integer)incs.get(0)).intValue();
    }

    /**
     * Adds the offset key level times, once per implicit hydrogen.
     */
    private void addRepeated(List incs, int incKey, int level) {
        for (int i = 0; i < level; i++) {
            incs.add(Integer.valueOf(ionicIncIndex + incKey));
        }
    }

    /**
     * Returns the key for each implicit hydrogen on atom a and adds it level times. Hydrogens on
     * non-carbon atoms always get 50; on carbon the key depends on the alpha-keto test, then on
     * the electronegative-bond score and the row length.
     */
    private int getHydrogenCarbonId(int a, int level, List incs) {
        int incKey;
        int neighCount = cHtab[a].length;
        switch (atomArray[a].getAtno()) {
            case 6:
                // Checked first, so a hydrogen on a carbon next to a C=O-like group gets 51
                // regardless of the other counts.
                if (hasAlphaKetoBond(a)) {
                    addRepeated(incs, 51, level);
                    return ionicIncIndex + 51;
                }
                // Uses carbon's electronegativity as the threshold, so only bonds to more
                // electronegative atoms raise the score; a higher score moves the key up from 47
                // towards 49.
                switch (countElectronegativeBonds(a, getElectronegativity(a))) {
                    case 0:
                        // A row length of 4 with score 0 is refined by counting heavy atoms two
                        // bonds away. Example: a methyl on a plain alkyl carbon counts 0 and gets
                        // 46, and with three hydrogens slot 46 rises by 3.
                        switch (neighCount) {
                            case 4:
                                switch (countHeavyNeighbourNeighbours(a)) {
                                    case 0:
                                        incKey = 46;
                                        break;
                                    case 1:
                                        incKey = 52;
                                        break;
                                    case 2:
                                        incKey = 53;
                                        break;
                                    case 3:
                                        incKey = 54;
                                        break;
                                    default:
                                        incKey = 55;
                                        break;
                                }
                                break;
                            case 3:
                                incKey = 47;
                                break;
                            case 2:
                                incKey = 48;
                                break;
                            default:
                                incKey = 50;
                                break;
                        }
                        break;
                    case 1:
                        switch (neighCount) {
                            case 4:
                                incKey = 47;
                                break;
                            case 3:
                                incKey = 48;
                                break;
                            case 2:
                                incKey = 49;
                                break;
                            default:
                                incKey = 50;
                        }
                        break;
                    case 2:
                        switch (neighCount) {
                            case 4:
                                incKey = 48;
                                break;
                            case 3:
                                incKey = 49;
                                break;
                            case 2:
                                incKey = 49;
                                break;
                            default:
                                incKey = 50;
                                break;
                        }
                        break;
                    case 3:
                        switch (neighCount) {
                            case 4:
                                incKey = 49;
                                break;
                            case 3:
                                incKey = 49;
                                break;
                            case 2:
                                incKey = 49;
                                break;
                            default:
                                incKey = 50;
                                break;
                        }
                        break;
                    default:
                        incKey = 50;
                        break;
                }
                break;
            default:
                incKey = 50;
                break;
        }
        // Key for one hydrogen, returned and also added once per hydrogen.
        int result = ionicIncIndex + incKey;
        addRepeated(incs, result, level);
        return result;
    }

    /**
     * Counts atoms two bonds from a, excluding a itself, whose atomic number exceeds 6, but not
     * aromatic sulfur. An atom reached by two paths is counted twice.
     */
    private int countHeavyNeighbourNeighbours(int a) {
        int atno;
        int neighCount = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            int connected_atom_no = cHtab[a][i];
            if (connected_atom_no < atomArray.length) {
                for (int j = 0; j < cHtab[connected_atom_no].length; j++) {
                    atno = cHtab[connected_atom_no][j];
                    if (atno == a) continue;
                    if (atno < atomArray.length) {
                        int n2_atno = atomArray[atno].getAtno();
                        // Elements up to carbon, including hydrogen, never count.
                        if (n2_atno <= 6 || (n2_atno == 16 && isAromaticAtom(atno))) continue;
                        ++neighCount;
                    }
                }
            }
        }
        return neighCount;
    }

    /**
     * Looks for a carbon or sulfur neighbour joined to a by a single bond that itself has a bond
     * of higher type to a partner not flagged as electron withdrawing. alphaKeto is set on any
     * such match, but true is returned only when the partner is heavier than carbon.
     */
    private boolean hasAlphaKetoBond(int a) {
        alphaKeto = false;
        for (int i = 0; i < cHtab[a].length; i++) {
            int connected_atom_no = cHtab[a][i];
            if (connected_atom_no < atomArray.length) {
                int connected_atom = atomArray[connected_atom_no].getAtno();
                int connectedBondType = mol.getBond(bHtab[a][connected_atom_no]).getType();
                // The bond back to a is single, so a itself is never taken as the partner in the
                // inner loop.
                if (connected_atom != 6 && connected_atom != 16 || connectedBondType != MolBond.SINGLE) continue;
                for (int j = 0; j < cHtab[connected_atom_no].length; j++) {
                    int atom2 = cHtab[connected_atom_no][j];
                    if (atom2 >= atomArray.length || mol.getBond(bHtab[connected_atom_no][atom2]).getType() <= MolBond.SINGLE || isElectronWithdrawing(atom2)) continue;
                    alphaKeto = true;
                    // Example: a carbon next to a C=C sets alphaKeto but keeps looking, while a
                    // carbon next to a C=O returns true at once.
                    if (atomArray[atom2].getAtno() > 6) return true;
                }
            }
        }
        return false;
    }

    /**
     * Only aromatic atoms can be withdrawing: any aromatic element other than C and N is, aromatic
     * carbon and non-aromatic atoms are not, and aromatic nitrogen depends on its row length and
     * charge.
     */
    private boolean isElectronWithdrawing(int a) {
        int atno;
        if (isAromaticAtom(a)) {
            atno = atomArray[a].getAtno();
            // Aromatic N with three neighbours is withdrawing unless its charge is +1. With two
            // neighbours it is withdrawing only at charge -1, and every other aromatic nitrogen
            // gives false.
            if (atno == 7) {
                int charge = atomArray[a].getCharge();
                if (cHtab[a].length == 2 && charge == 0) {
                    return false;
                }
                if (cHtab[a].length == 3) {
                    if (charge != 1) {
                        return true;
                    }
                    return false;
                }
                if (cHtab[a].length == 2 && charge == -1) {
                    return true;
                }
                if (hasDoubleBondedOxygen(a)) {
                    return false;
                }
            } else if (atno != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for any in-range neighbour that is oxygen joined by a bond of type MolBond.DOUBLE.
     */
    private boolean hasDoubleBondedOxygen(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int connected_atom_no = cHtab[a][i];
            if (connected_atom_no < atomArray.length && atomArray[connected_atom_no].getAtno() == 8 && mol.getBond(bHtab[a][connected_atom_no]).getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether oxygen a belongs to a nitro-like group through its first neighbour, which must
     * be an in-range nitrogen. An aromatic nitrogen needs exactly one multiply bonded oxygen, and
     * a non-aromatic one needs exactly two.
     */
    private boolean isNitroGroup(int a) {
        boolean isNitro = false;
        int n_atno;
        int n_numberOfDoubleBondedOxygen = 0;

        // An oxygen without any connection would fail here, since only the first row entry is
        // read.
        int n = cHtab[a][0];
        if (n >= atomArray.length) {
            return isNitro;
        }

        n_atno = atomArray[n].getAtno();
        n_numberOfDoubleBondedOxygen = 0;
        if (n_atno != 7) return isNitro;

        for (int i = 0; i < cHtab[n].length; i++) {
            int connected_atom_no = cHtab[n][i];
            if (connected_atom_no < atomArray.length) {
                // N=O
                if (mol.getBond(bHtab[n][connected_atom_no]).getType() > MolBond.SINGLE &&
                        atomArray[connected_atom_no].getAtno() == 8) {
                    ++n_numberOfDoubleBondedOxygen;
                }
            }
        }

        // hasAromaticBond decides which oxygen count applies; a third multiply bonded oxygen makes
        // the test false.
        if (atomArray[n].hasAromaticBond()) {
            if (n_numberOfDoubleBondedOxygen == 1) {
                isNitro = true;
            }
        } else if (n_numberOfDoubleBondedOxygen == 2) {
            // N(=O)(=O)-R
            isNitro = true;
        }
        return isNitro;
    }

    /**
     * Electronegativity comes from MolAtom's table, keyed by atomic number.
     */
    private double getElectronegativity(int a) {
        return MolAtom.electronegOf(atomArray[a].getAtno());
    }

    /**
     * Scores bonds from a to neighbours with electronegativity strictly above the threshold and
     * caps the total at 4, so callers' switches only see 0 to 4.
     */
    private int countElectronegativeBonds(int a, double treshold) {
        int sResult = 0;
        int i = 0;
        for (i = 0; i < cHtab[a].length; i++) {
            int connected_atom_no = cHtab[a][i];
            if (connected_atom_no < atomArray.length) {
                double eln2 = getElectronegativity(connected_atom_no);
                boolean isConjugated = false;

                // Neighbours of equal or lower electronegativity add nothing, so with a carbon
                // threshold other carbons never count.
                if (eln2 > treshold) {
                    int bondType = mol.getBond(bHtab[a][connected_atom_no]).getType();
                    // Non-aromatic bonds add the value returned by getType, so a multiple bond
                    // weighs more than a single one.
                    if (bondType != MolBond.AROMATIC) {
                        sResult += bondType;
                    } else {
                        int neighbourAtno = atomArray[connected_atom_no].getAtno();
                        if (neighbourAtno == 7) {
                            if (hasDoubleBondedOxygen(connected_atom_no)) {
                                isConjugated = true;
                            }
                            if (cHtab[connected_atom_no].length != 2 && !isConjugated) {
                                if (cHtab[connected_atom_no].length == 3) {
                                    sResult += 1;
                                }
                            } else {
                                sResult += 2;
                            }
                        } else if (neighbourAtno != 7) {
                            sResult += 1;
                        }
                    }
                }
            }
        }
        // The cap keeps the score inside the 0 to 4 cases that getHalogenId and
        // getHydrogenCarbonId handle.
        if (sResult > 4) {
            sResult = 4;
        }
        return sResult;
    }

    /**
     * True, and alphaKeto set, when the atom has a single or aromatic bond to a neighbour that is
     * double-bonded to one of the hetero atoms in alphaKetoHeteroAtoms. That list must be filled
     * before the call, as computeDescriptors does.
     */
    protected boolean isAlphaKeto(int atom) {
        int atom2 = 0;
        alphaKeto = false;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int connected_atom_no = cHtab[atom][i];
            if (connected_atom_no < atomArray.length) {
                int connectedBondType = mol.getBond(bHtab[atom][connected_atom_no]).getType();
                // Double and other bond types from the atom to the neighbour are skipped, so the
                // atom must sit one single or aromatic bond from the C=X group.
                if (connectedBondType != MolBond.SINGLE && connectedBondType != MolBond.AROMATIC) continue;
                for (int j = 0; j < cHtab[connected_atom_no].length; j++) {
                    atom2 = cHtab[connected_atom_no][j];
                    if (atom2 >= atomArray.length) continue;
                    int atom2_elnNum = atomArray[atom2].getAtno();
                    // Example: an amide nitrogen is single-bonded to a carbon that has C=O, and
                    // oxygen (8) is in the list, so the method returns true.
                    if (!alphaKetoHeteroAtoms.contains(Integer.valueOf(atom2_elnNum)) ||
                            mol.getBond(bHtab[connected_atom_no][atom2]).getType() != MolBond.DOUBLE) continue;
                    alphaKeto = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Out-of-range indices count as non-aromatic, which lets callers pass raw connection entries.
     */
    private boolean isAromaticAtom(int a) {
        return a < atomArray.length ? atomArray[a].hasAromaticBond() : false;
    }

    /**
     * Builds a separate Ionizer with MspH calculation and computes pKa at index 0; a molecule
     * counts as a zwitterion only if it has ionizable atoms and the ionizer reports a true
     * zwitterion.
     */
    protected boolean isZwitterion(Molecule mol) {
        Ionizer ions = new Ionizer();
        ions.setpKaPrefixType(1);
        ions.setMolecule(mol);
        ions.setMspHCalc(true);
        ions.calculatepKa(0);
        // The ionizable-count test comes first, so a molecule without ionizable atoms is never
        // reported as a zwitterion.
        if (ions.getIonizableAtomCount() != 0 && ions.isTrueZwitterIon()) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the first neighbour of a. That neighbour must have carboxy code -1 and both an
     * aromatic neighbour and a non-aromatic neighbour joined by a double bond.
     */
    protected boolean isArOHVinil(int a) {
        boolean isArOHVinil = false;
        int arOH = cHtab[a][0];
        if (ionizer.getCarboxy(arOH) != -1) {
            return isArOHVinil;
        }
        boolean isArOHExists = false;
        boolean isCacExists = false;
        for (int i = 0; i < cHtab[arOH].length; i++) {
            int connected_atom_no = cHtab[arOH][i];
            if (connected_atom_no < atomArray.length) {
                // Aromatic neighbours are handled by continue, so only non-aromatic neighbours can
                // supply the double bond.
                if (isAromaticAtom(connected_atom_no)) {
                    isArOHExists = true;
                    continue;
                }
                if (mol.getBond(bHtab[arOH][connected_atom_no]).getType() != MolBond.DOUBLE) continue;
                isCacExists = true;
            }
        }
        if (isArOHExists && isCacExists) {
            isArOHVinil = true;
        }
        return isArOHVinil;
    }

    /**
     * Interface entry point; the object is cast to Molecule, so any other type throws
     * ClassCastException.
     */
    @Override
    public double[] getDescriptors(Object obj, boolean repairStruct) {
        return getDescriptors((Molecule) obj, repairStruct);
    }
}
