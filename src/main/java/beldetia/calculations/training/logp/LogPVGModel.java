/*
 * Assigns integer fragment IDs to atoms for an atomic-contribution logP training model by
 * overriding the parent's per-element lookups. Most overrides let the parent fill the caller's
 * list first. They then append, insert at index 0, remove or replace entries according to the
 * inherited fragmentId and actualAtom fields, and return element 0; several charged-atom branches
 * skip the parent entirely. Neighbour checks read the cHtab connection table and atomArray, while
 * group, carboxy, pKa and ring queries go to the inherited ionizer. Besides the returned ID,
 * lookups write the shared UNKNOWN, structInc and SulfurSnInc fields, so fragmentId and actualAtom
 * must already be set for the atom being typed.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment-ID model that extends AtomicContributionBasedTrainingModel and overrides its per-element lookups. Each
 * get*ID method fills the caller's list with candidate IDs and returns the first one, so list
 * order decides the result. Setting UNKNOWN marks an atom the model could not type with
 * confidence.
 */
public class LogPVGModel extends AtomicContributionBasedTrainingModel {


    public double[] getDescriptors(Molecule mol, boolean repairStruct) {

            return super.getDescriptors(mol, repairStruct);

    }

    /**
     * ids is never read, so any array, null included, passes validation.
     */
    protected boolean validate(int[] ids) {
        return true;
    }


    /**
     * Oxigen and sulfur as alpha keto hetero atoms.
     */
    protected List getAlphaKetoHeteroAtoms() {
        List atoms = new ArrayList();
        atoms.add(8);
        atoms.add(16);

        return atoms;
    }



    /**
     * Sets the shared structInc flag before delegating, so every sp3 carbon lookup marks it
     * whatever ID the parent picks; the parent's result is returned unchanged.
     */
    protected int getSp3CarbonID(int atomno, List sp3Carbons) {
        structInc = true;
        return super.getSp3CarbonID(atomno, sp3Carbons);
    }

    protected int getSp2CarbonID(int atomno, List sp2Carbons) {

        // Charged sp2 carbons skip the parent lookup: fragment 18 gives 140, any other fragment
        // 141, and UNKNOWN is raised. The result is read back as element 0, so it is the added ID
        // only when the list arrives empty.
        if (isCharged(actualAtom)) {

            UNKNOWN = true;
            sp2Carbons.add(fragmentId == 18 ? 140 : 141);
            return (Integer) sp2Carbons.get(0);
        }

        // The parent's return value is discarded; only the entries it leaves in the list matter,
        // and the switch below edits them.
        super.getSp2CarbonID(atomno, sp2Carbons);

        // Appended IDs act only as fallbacks because element 0 is returned: for fragment 87 a
        // parent list [X] becomes [X, 161] and X is returned, while an empty list becomes [161].
        // Cases that clear first (48, 258, 47958) or insert at index 0 (253) override the parent
        // outright.
        switch (fragmentId) {

            case 48: {
                if (isSemiAraAtom(actualAtom)) {
                    // Clearing drops every parent candidate, so 28 becomes the sole result when
                    // isSemiAraAtom holds for this fragment.
                    sp2Carbons.clear();
                    sp2Carbons.add(28);
                }
                break;
            }

            case 78: {
                if (isEtenEstherInc(actualAtom))
                    sp2Carbons.add(183);
                break;
            }

            case 122: {
                if (isAraEstherInc(actualAtom))
                    sp2Carbons.add(182);
                break;
            }

            case 87:
                sp2Carbons.add(161);
                break;

            case 258: {
                if (isSemiAraAtom(actualAtom)){
                    sp2Carbons.clear();
                    sp2Carbons.add(26);
                }
                break;
            }

            case 253: {
                // Insertion at index 0 puts 159 ahead of any parent entry when isSemiAraAtom is
                // false; otherwise the parent's list is left as is.
                if (!isSemiAraAtom(actualAtom))
                    sp2Carbons.add(0, 159);
                break;
            }

            case 272:
            case 316:
                sp2Carbons.add(184);
                break;

            case 267:
                sp2Carbons.add(158);
                break;

            case 49248:
                sp2Carbons.add(157);
                break;

            case 47958:
            {
                 if (isAraS(actualAtom))
                 {
                     sp2Carbons.clear();
                     sp2Carbons.add(28);
                 }

                 break;
            }
        }

        // Reached with an empty list when the parent added nothing and the case appended nothing,
        // e.g. fragment 48 where isSemiAraAtom is false.
        if (sp2Carbons.isEmpty())
            return -1;

        return (Integer) sp2Carbons.get(0);
    }

    protected int getSpCarbonID(int atomno, List spCarbons) {

        // Same pattern as the sp2 lookup: 174 or 164 are appended after the parent's entries, so
        // they become the result only when the parent left the list empty; other fragments keep
        // the parent's list, and an empty one yields -1.
        super.getSpCarbonID(atomno, spCarbons);

        switch (fragmentId) {
            case 186: {
                spCarbons.add(174);
                break;
            }

            case 200: spCarbons.add(164); break;

        }

        if (spCarbons.isEmpty())
            return -1;

        return (Integer) spCarbons.get(0);

    }

    @Override
    protected int getQuaternerNitrogenID(int atomno, List quaternaryNitrogens) {
        // UNKNOWN is raised on every path. Fragments other than 60 get 142 directly; for 60 the ID
        // depends on the group type of a neighbour whose getCarboxy value is 2.
        UNKNOWN = true;

        if (fragmentId != 60) {
            quaternaryNitrogens.add(142);
            return 142;
        }

        // With no neighbour matching, 142 is used, as on the non-60 path.
        int atom = findCarboxylNeighbor(actualAtom);

        if (atom == -1) {
            quaternaryNitrogens.add(142);
            return 142;
        }

        // The group type is read from the neighbour, not from the nitrogen. Types 14 and 20 give
        // 144 and 19 gives 142; any other type adds nothing, so the check after the switch
        // supplies 145 when the list arrived empty, e.g. type 7 gives 145.
        switch (ionizer.getGroupType(atom)) {
            case 14:
                quaternaryNitrogens.add(144);
                break;
            case 19:
                quaternaryNitrogens.add(142);
                break;
            case 20:
                quaternaryNitrogens.add(144);
                break;
        }

        if (quaternaryNitrogens.isEmpty())
            quaternaryNitrogens.add(145);

        if (quaternaryNitrogens.isEmpty())
            return -1;

        return (Integer) quaternaryNitrogens.get(0);
    }

    private int findCarboxylNeighbor(int atomno) {
        // Scans neighbours in cHtab order and returns the first match, so with two qualifying
        // neighbours the earlier one wins; -1 means none matched.
        for (int i = 0; i < cHtab[atomno].length; i++)
            if (ionizer.getCarboxy(cHtab[atomno][i]) == 2)
                return cHtab[atomno][i];

        return -1;
    }

    protected int getNPlusR4NitrogenID(int atomno, List nPlusR4Nitrogens) {
        // UNKNOWN is raised on entry and no branch clears it, charged or not.
        UNKNOWN = true;

        // Charged nitrogens are typed from fragmentId alone through this table without calling the
        // parent; unlisted fragments fall to 151, the same as fragment 88.
        if (isCharged(actualAtom)) {
            int ID = -1;

            switch (fragmentId) {
                case 58:
                    ID = 149;
                    break;
                case 14:
                    ID = 147;
                    break;
                case 19:
                    ID = 146;
                    break;
                case 53:
                    ID = 148;
                    break;
                case 88:
                    ID = 151;
                    break;
                case 63:
                    ID = 150;
                    break;

                case 68: {
                    nPlusR4Nitrogens.add(198);
                    return 198;
                }
                case 24: {
                    nPlusR4Nitrogens.add(197);
                    return 197;
                }

                default:
                    ID = 151;
            }

            nPlusR4Nitrogens.add(ID);
            return ID;
        }

        // Uncharged nitrogens: the parent fills the list, then the switch appends, so appended IDs
        // win only when the parent added nothing.
        super.getNPlusR4NitrogenID(atomno, nPlusR4Nitrogens);

        switch (fragmentId) {
            case 2634: {
                nPlusR4Nitrogens.add(154);
                break;
            }
            case 54: {
                // A getCarboxy value of 1200 adds 152 and returns at once, skipping 153; otherwise
                // 153 is appended.
                if (ionizer.getCarboxy(actualAtom) == 1200) {
                    nPlusR4Nitrogens.add(152);
                    return (Integer) nPlusR4Nitrogens.get(0);
                }
                nPlusR4Nitrogens.add(153);
                break;
            }

            default: {
                // For carboxy value 1, 76 precedes 152, so an empty parent list yields 76 with 152
                // as second candidate; any other value appends 187.
                if (ionizer.getCarboxy(actualAtom) == 1)
                {
                    nPlusR4Nitrogens.add(76);
                    nPlusR4Nitrogens.add(152);
                }
                else
                    nPlusR4Nitrogens.add(187);
            }
        }

        if (nPlusR4Nitrogens.isEmpty())
            return -1;

        return (Integer) nPlusR4Nitrogens.get(0);

    }

    /**
     * Fragment ID of a charged sp3 nitrogen.
     */
    protected int getChargedSP3Nitrogen() {
        // Reads the inherited fragmentId and actualAtom fields rather than parameters. Every case
        // and the default assign an ID, so the result is never -1.
        int ID = -1;

        switch (fragmentId) {
            case 267:
                ID = 155;
                break;
            case 9108:
                ID = 155;
                break;
            case 9078:
                ID = 156;
                break;
            case 2598:
                ID = 199;
                break;
            // The inner break leaves the switch with 196 when isBasicNitrogen holds; otherwise 146
            // is set and the break after the block ends the case.
            case 228: {

                if (isBasicNitrogen(actualAtom)) {
                    ID = 196;
                    break;
                }

                ID = 146;
            }
            break;
            case 2593: {
                ID = 155;
                break;
            }
            case 223: {
                if (isBasicNitrogen(actualAtom)) {
                    ID = 160;
                    break;
                }

                ID = 156;
                break;
            }

            // For unlisted fragments getCarboxy 1200 is tested before basicity and gives 191; then
            // 160 for a basic nitrogen and 146 otherwise. Example: carboxy 1200 on a basic
            // nitrogen still gives 191.
            default: {
                if (ionizer.getCarboxy(actualAtom) == 1200) {
                    ID = 191;
                    break;
                }

                ID = isBasicNitrogen(actualAtom) ? 160 : 146;
                break;
            }

        }


        return ID;
    }

    protected int getSP3NitrogenID(int atomno, List sp3Nitrogens) {
        int ID = -1;

        if (isCharged(actualAtom)) {

            // Charged nitrogens skip the parent. UNKNOWN is assigned, not only raised: it becomes
            // false for 196 and 199 and true for all other IDs, so fragment 2598 (199) clears a
            // flag left true earlier, while fragment 267 (155) sets it.
            ID = getChargedSP3Nitrogen();
            UNKNOWN = ID != 196 && ID != 199;

            if (ID > -1)
                sp3Nitrogens.add(ID);

            return ID;
        }

        super.getSP3NitrogenID(atomno, sp3Nitrogens);

        // When isAlphaKeto holds, 162 is added as a fallback unless fragmentId is 57 or the
        // polar-group property is 420, then element 0 is returned; this relies on the parent or
        // 162 having filled the list, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if (isAlphaKeto(actualAtom)) {
            if (fragmentId != 57 && ionizer.getPolarGroupProperty(actualAtom) != 420)
                sp3Nitrogens.add(162);

            return (Integer) sp3Nitrogens.get(0);
        }

        // Cases using add(0, ...) put their ID ahead of the parent's choice. Cases 78 and 122
        // instead clear and replace with 191 unless getCarboxy is 100 or 1300 respectively, in
        // which case the parent's list stands.
        switch (fragmentId) {

            case 9078: {
                sp3Nitrogens.add(0, 175);
                break;
            }
            case 9122: {
                sp3Nitrogens.add(0, 175);
                break;
            }
            case 48:
                sp3Nitrogens.add(0, 162);
                break;

            case 87: {
                // 176 if any neighbour within atomArray is nitrogen, else 177.
                if (hasNitrogenNeighbor(actualAtom))
                    sp3Nitrogens.add(0, 176);
                else
                    sp3Nitrogens.add(0, 177);

                break;
            }

            case 62: {
                if (!isSemiAraAtom(actualAtom))
                    sp3Nitrogens.add(0, 163);
                break;
            }

            case 78: {

                if (ionizer.getCarboxy(actualAtom) != 100) {
                    sp3Nitrogens.clear();
                    sp3Nitrogens.add(191);
                }
                break;
            }

            case 122: {
                if (ionizer.getCarboxy(actualAtom) == 1300)
                    break;
                else {
                    sp3Nitrogens.clear();
                    sp3Nitrogens.add(191);
                }
                break;
            }

        }

        if (sp3Nitrogens.isEmpty())
            return -1;

        return (Integer) sp3Nitrogens.get(0);
    }

    private boolean isBasicNitrogen(int atomno) {
        // Slot 0 of the ionizer's basic pKa classification equal to 3 marks a basic nitrogen;
        // getBasicNitrogenID applies the same test.
        return ionizer.getpKaBasicType(atomno, 0) == 3;
    }

    private boolean hasNitrogenNeighbor(int atomno) {
        for (int i = 0; i < cHtab[atomno].length; i++) {
            int atom = cHtab[atomno][i];

            // Neighbour indices at or beyond atomArray.length are skipped rather than indexed, so
            // only atoms in atomArray can match.
            if (atom < atomArray.length && atomArray[atom].getAtno() == 7)
                return true;
        }

        return false;
    }

    protected int getSP2NitrogenID(int atomno, List sp2Nitrogens) {
        //==== charged sp2N groups

        if (isCharged(actualAtom)) {

            // Charged sp2 nitrogens take the table in getChargedSP2NitrogenID without consulting
            // the parent; element 0 equals that ID only when the list arrives empty.
            sp2Nitrogens.add(getChargedSP2NitrogenID());
            return (Integer) sp2Nitrogens.get(0);
        }

        super.getSP2NitrogenID(atomno, sp2Nitrogens);

        // When isAlphaKeto holds, 162 is appended, so it is the result only if the parent added
        // nothing.
        if (isAlphaKeto(actualAtom)) {
            sp2Nitrogens.add(162);
            return (Integer) sp2Nitrogens.get(0);
        }

        // Fragments 72, 86 and 150 append unconditionally; 9072 and 252 append only when their
        // neighbour test passes. Appended IDs stay behind any parent entry.
        switch (fragmentId) {
            case 72: {
                sp2Nitrogens.add(167);
                break;
            }
            case 86: {
                sp2Nitrogens.add(167);
                break;
            }
            case 9072:
            {
                if (hasNitrogenNeighborChecked(actualAtom))
                    sp2Nitrogens.add(166);

                break;
            }
            case 150:
            {
                sp2Nitrogens.add(173);
                break;
            }
            case 252: {

                if (hasPrimaryAmineNeighbor(actualAtom))
                    sp2Nitrogens.add(172);
                break;
            }
            case 266: {

                // Drops the parent's first candidate; this needs at least one entry, as remove(0)
                // on an empty list throws IndexOutOfBoundsException. Anything left from the parent
                // still outranks the IDs added below.
                sp2Nitrogens.remove(0);

                if (isSemiAraAtom(actualAtom)) {
                    sp2Nitrogens.add(75);
                    break;
                }

                // Example: a non-basic atom (ID -1) with parent list [X] ends as [78, 167] and
                // returns 78; a basic atom of type 1 whose slot-2 atom is in a ring ends as [143,
                // 78, 167] and returns 143.
                int ID = getBasicNitrogenID(actualAtom);

                if (ID > -1)
                    sp2Nitrogens.add(ID);

                sp2Nitrogens.add(78);
                sp2Nitrogens.add(167);

                break;
            }
        }

        return sp2Nitrogens.isEmpty() ? -1 : (Integer) sp2Nitrogens.get(0);
    }

    private int getChargedSP2NitrogenID() {
        // Fragments 156 and 72 share 281; fragment 12 picks 278 when the polar-group property is
        // 410 and 279 otherwise. Unlisted fragments fall through to the carboxy test below: value
        // 400 gives 282, anything else 279.
        switch (fragmentId) {
            case 156:
                return 281;
            case 72:
                return 281;
            case 200:
                return 280;
            case 2592:
                return 277;
            case 12:
                return ionizer.getPolarGroupProperty(actualAtom) == 410 ? 278 : 279;
            case 36:
                return 282;

        }

        return ionizer.getCarboxy(actualAtom) == 400 ? 282 : 279;

    }

    /**
     * Same test as hasNitrogenNeighbor: the neighbour must lie within atomArray and have atomic
     * number 7.
     */
    private boolean hasNitrogenNeighborChecked(int atomno) {
        for (int i = 0; i < cHtab[atomno].length; i++) {
            int atom = cHtab[atomno][i];

            if (atom < atomArray.length && atomArray[atom].getAtno() == 7)
                return true;
        }

        return false;
    }

    /**
     * A neighbour counts when it is a nitrogen on a single bond (type 1), is neutral, and has
     * exactly three substituents including implicit H, this atom plus two H. For example, a bond
     * to this atom with two implicit H gives 1 + 2 = 3 and matches.
     */
    private boolean hasPrimaryAmineNeighbor(int atomno) {
        for (int i = 0; i < cHtab[atomno].length; i++) {
            int atom = cHtab[atomno][i];

            if (atom < atomArray.length && atomArray[atom].getAtno() == 7) {
                // bHtab maps this atom and the neighbour to a bond index; any non-single bond
                // skips that neighbour.
                if (mol.getBond(bHtab[atomno][atom]).getType() != MolBond.SINGLE)
                    continue;

                int charge = atomArray[atom].getCharge();
                int hAtoms = atomArray[atom].getImplicitHcount();

                // cHtab[atom].length counts explicit neighbours, this atom among them, so a
                // neutral nitrogen with one further neighbour and one implicit H also gives 2 + 1
                // = 3 and matches.
                if (cHtab[atom].length + hAtoms == 3 && charge == 0)
                    return true;
            }

        }

        return false;
    }

    private int getBasicNitrogenID(int atomno) {

        // Returns -1 for a non-basic nitrogen, which the sp2 lookup then skips adding.
        if (ionizer.getpKaBasicType(atomno, 0) != 3)
            return -1;

        // Slot 1 picks the branch: 1, 12 or 14 give 143 when the index in slot 2 is in a ring and
        // 171 otherwise; every other type gives 180. Slot 2 is passed to isInRing as an atom
        // index.
        int type = ionizer.getpKaBasicType(atomno, 1);

        if (type == 1 || type == 12 || type == 14) {

            if (ionizer.isInRing(ionizer.getpKaBasicType(atomno, 2)))
                return 143;

            return 171;
        }

        return 180;
    }

    protected int get1OxigenID(int atomno, List ox1) {

        // The parent fills the list first; only charged oxygens are adjusted afterwards, and
        // uncharged ones return the parent's first entry or -1.
        super.get1OxigenID(atomno, ox1);

        if (isCharged(actualAtom)) {

            switch (fragmentId) {
                case 6: {
                    ox1.clear();
                    ox1.add(isArOHVinil(actualAtom) ? 186 : 187);
                    break;
                }

                case 50: {
                    ox1.clear();
                    ox1.add(isHeteroRing(actualAtom) ? 188 : 189);
                    break;
                }

                // Fragment 36 keeps the parent's list unchanged.
                case 36:
                    break;

                default: {
                    // When the parent gave nothing or its first entry is 0, the list is set to
                    // [151] and UNKNOWN raised, yet -1 is returned, so the caller sees -1 while
                    // the list holds 151.
                    if (ox1.isEmpty() || (Integer) ox1.get(0) == 0) {
                        ox1.clear();
                        ox1.add(151);
                        UNKNOWN = true;
                        return -1;
                    }
                }
            }
        }

        return ox1.isEmpty() ? -1 : (Integer) ox1.get(0);
    }

    protected int get2OxigenID(int atomno, List ox2) {
        super.get2OxigenID(atomno, ox2);

        switch (fragmentId) {
            case 7: {
                // Uses the inherited alphaKeto field rather than calling isAlphaKeto; 180 is
                // appended only when neither that field nor isEnol holds.
                if (!alphaKeto && !isEnol(actualAtom))
                    ox2.add(180);
                break;
            }
            case 12:  // === R-C(=O)-R
            {
                if (!isAlphaKeto(actualAtom)) {
                    ox2.add(59);
                    // Integer.valueOf selects remove(Object), deleting the value 60; a plain int
                    // would select remove(int) and drop by index. Example: parent list [60]
                    // becomes [60, 59] then [59], returning 59.
                    ox2.remove(Integer.valueOf(60));
                }
                break;
            }

            case 37: {
                ox2.add(168);
                break;
            }

            case 56: {

                if (ionizer.getPolarGroupProperty(actualAtom) == 412)
                    ox2.add(178);
                break;
            }

            default: {

                // For other fragments, only a charged oxygen the parent left untyped gets 284,
                // with UNKNOWN raised.
                if (ox2.isEmpty() && isCharged(actualAtom))

                {
                    UNKNOWN = true;
                    ox2.add(284);
                }
            }
        }

        return ox2.isEmpty() ? -1 : (Integer) ox2.get(0);
    }

    protected int get3OxigenID(int atomno, List ox3) {
        // 179 enters the list before the parent runs, so it precedes any entries the parent
        // appends; the returned ID is whatever the parent returns.
        ox3.add(179);
        return super.get3OxigenID(atomno, ox3);
    }

    protected int getSulfurID(int atomno, List sulfurs) {

        // The parent's return is kept as sSn and passed back unchanged for charged sulfur,
        // skipping all adjustments below.
        int sSn = super.getSulfurID(atomno, sulfurs);
        if (isCharged(actualAtom))
            return sSn;

        // A sulfur passing isSingleCarbonNeighbor discards the parent's entries and is typed 169.
        if (isSingleCarbonNeighbor(actualAtom)){

            sulfurs.clear();
            sulfurs.add(169);
            return 169;
        }

        switch (fragmentId) {

            case 100: {
                sulfurs.add(165);
                break;
            }
            case 9072:{
                sulfurs.add(115);
                break;
            }
            case 136: {
                sulfurs.add(185);
                break;
            }

            default: {
                if (sulfurs.isEmpty())
                    sulfurs.add(107);
            }

        }

        // Every branch of the switch leaves at least one entry, so get(0) always has an element
        // here.
        return (Integer) sulfurs.get(0);

    }

    private boolean isSingleCarbonNeighbor(int atomno) {
        // True only when this atom has exactly one neighbour and no implicit H, and that neighbour
        // is a carbon with exactly two neighbours and no implicit H. Example: the carbon carrying
        // one implicit H fails the test.
        int hAtoms = atomArray[atomno].getImplicitHcount();

        if (cHtab[atomno].length == 1 && hAtoms == 0) {
            int atom = cHtab[atomno][0];

            // An out-of-range neighbour index returns false before atomArray is indexed.
            if (atom >= atomArray.length)
                return false;

            hAtoms = atomArray[atom].getImplicitHcount();

            if (cHtab[atom].length == 2 && hAtoms == 0 && atomArray[atom].getAtno() == 6)
                return true;
        }

        return false;
    }

    protected int getMinoricAtomID(int atomno, List minorics) {

        // The parent fills the list first. The switch dispatches on the atomic number of
        // atomArray[atomno], while the per-element tables read the inherited actualAtom and
        // fragmentId; for each metal case the parent's candidates are cleared and replaced by one
        // table ID.
        super.getMinoricAtomID(atomno, minorics);

        int ID;

        switch (atomArray[atomno].getAtno()) {
            case 33: {
                ID = getArsenicID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }
            case 19: {
                ID = getPotassiumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 12: {
                ID = getMagnesiumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 13: {
                ID = getAluminiumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 5: {
                ID = getBoronID(fragmentId, atomno);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 11: {
                ID = getSodiumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 14: {
                ID = getSiliconID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 47: {
                ID = getSilverID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 20: {
                ID = getCalciumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 48: {
                ID = getCadmiumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 24: {
                ID = getChromiumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }


            case 27: {
                ID = getCobaltID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 29: {
                ID = getCopperID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 79: {
                ID = getGoldID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 26: {
                ID = getIronID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 28: {
                ID = getNickelID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 80: {
                ID = getMercuryID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 82: {
                ID = getLeadID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 78: {
                ID = getPlatinumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 38: {
                ID = getStrontiumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            // Phosphorus keeps the parent's list, except that an empty list gets 192 and fragment
            // 18 with a non-empty list is replaced by 117.
            case 15: {
                if (minorics.isEmpty()){
                    minorics.add(192); //=== PO3
                }
                else if (fragmentId == 18)
                {
                    minorics.clear();
                    minorics.add(117);
                }

                return (Integer) minorics.get(0);
            }

            case 51: {
                ID = getAntimonyID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 50: {
                ID = getTinID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 56: {
                ID = getBariumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 30: {
                ID = getZincID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 81: {
                ID = getThalliumID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 25: {
                ID = getManganeseID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            case 83: {
                ID = getBismuthID(fragmentId);
                minorics.clear();
                minorics.add(ID);
                return ID;
            }

            default: {
                // Elements with no case raise UNKNOWN and keep the parent's first candidate, or -1
                // if it added none.
                UNKNOWN = true;
                return minorics.isEmpty() ? -1 : (Integer) minorics.get(0);
            }
        }
    }

    @Override
    protected boolean skipPhosphor() {
        return false;
    }

    /**
     * Only fragment 36 branches, choosing 215 or 216 by isOxigenConnect; every other fragment
     * gives 215.
     */
    private int getPotassiumID(int fragment) {

        switch (fragment) {

            case 36:
                return isOxigenConnect(actualAtom) ? 215 : 216;
        }

        return 215;
    }

    /**
     * Fragment 42 chooses by isAraConnect; 86 and unlisted fragments share 208.
     */
    private int getMercuryID(int fragment) {

        switch (fragment) {
            case 6:
                return 210;
            case 12:
                return 211;
            case 0:
                return 214;
            case 42:
                return isAraConnect(actualAtom) ? 208 : 209;
            case 100:
                return 213;
            case 56:
                return 212;
            case 86:
                return 208;
        }

        return 208;
    }

    private int getPlatinumID(int fragment) {

        // Platinum, and gold below, use the thallium table, so editing getThalliumID changes all
        // three elements.
        return getThalliumID(fragment);
    }

    private int getGoldID(int fragment) {

        return getThalliumID(fragment);
    }

    private int getLeadID(int fragment) {

        // Fragments 74, 86 and 144 have their own IDs; all others get 207.
        switch (fragment) {
            case 74:
                return 206;
            case 86:
                return 204;
            case 144:
                return 205;
        }

        return 207;
    }

    private int getSodiumID(int fragment) {

        // Fragment 0 gives 202, fragment 36 chooses 200 or 201 by isOxigenConnect, others 203.
        switch (fragment) {
            case 0:
                return 202;
            case 36:
                return isOxigenConnect(actualAtom) ? 200 : 201;

        }

        return 203;
    }

    private int getSiliconID(int fragment) {

        // Several fragments map to 133, 132 or 131; e.g. fragment 68 gives 133 and 123 gives 132.
        // Unlisted fragments get 136.
        switch (fragment) {

            case 112:
            case 54:
                return 133;
            case 186:
            case 74:
            case 172:
                return 132;
            case 158:
            case 114:
                return 131;
                        
            case 144:
                return 134;
            case 109:
                return 135;

            case 24:
                return 133;                
            case 68:
                return 133;                
            case 88:
                return 133;
            case 142:
                return 133;                
            case 84:
                return 132;                
            case 123:
                return 132;
        }


        return 136;
    }

    private int getBoronID(int fragment, int atom) {

        // Branches first on the ionizer's valence state for the atom passed in, and only then on
        // fragment. Example: valence 3 with fragment 48 gives 127, valence 3 with fragment 108
        // gives 126 like the default; valence 9 ignores fragment; an unlisted valence gives 118.
        switch (ionizer.getValenceState(atom)) {


            case 3: {
                switch (fragment) {
                    case 122:
                        return 119;
                    case 108:
                        return 126;
                    case 48:
                        return 127;
                    case 78:
                        return 126;
                }

                return 126;
            }

            case 5: {
                switch (fragment) {
                    case 180:
                        return 128;
                }

                return 129;
            }

            case 4: {
                switch (fragment) {
                    case 144:
                        return 128;
                }

                return 129;

            }

            case 9: {
                return 130;
            }
        }

        return 118;

    }

    private int getCopperID(int fragment) {

        // Fragment 72 splits on whether actualAtom is in a ring, 122 if so and 123 otherwise;
        // unlisted fragments give 125.
        switch (fragment) {
            case 36:
                return 123;
            case 12:
                return 121;
            case 100:
                return 121;

            case 72:
                return ionizer.isInRing(actualAtom) ? 122 : 123;
            case 86:
                return 124;
            case 42:
                return 124;
            case 56:
                return 121;
        }

        return 125;
    }

    private int getAntimonyID(int fragment) {

        // Every branch returns 217, so this ID does not depend on fragment.
        switch (fragment) {
            case 122:
                return 217;
            case 18:
                return 217;
            default:
                return 217;
        }

    }

    private int getAluminiumID(int fragment) {

        // For fragment 108 the choice depends on a neighbour with getCarboxy 1400; 78 and 122
        // share 221; others give 223.
        switch (fragment) {

            case 48:
                return 218;
            case 108:
                return hasSpecialCarboxyNeighbor(actualAtom) ? 219 : 220;
            case 78:
            case 122:
                return 221;
            case 150:
                return 222;

        }

        return 223;
    }

    private boolean hasSpecialCarboxyNeighbor(int atomno) {
        // Returns true at the first neighbour whose getCarboxy value is 1400, false if none.
        for (int i = 0; i < cHtab[atomno].length; i++)
        {
            int atom = cHtab[atomno][i];

            if (ionizer.getCarboxy(atom) == 1400)
                return true;
        }

        return false;
    }

    private int getMagnesiumID(int fragment) {

        // Fragments 100 and 12 share 228; 72 splits on ring membership of actualAtom, 226 in a
        // ring and 227 otherwise; others give 225.
        switch (fragment) {

            case 100:
            case 12:
                return 228;

            case 0:
                return 229;

            case 86:
                return 225;

            case 42:
                return 224;

            case 72:
                return ionizer.isInRing(actualAtom) ? 226 : 227;
        }

        return 225;
    }

    private int getBismuthID(int fragment) {

        // Every path gives 230.
        switch (fragment) {
            case 86:
                return 230;

            case 108:
                return 230;

        }

        return 230;
    }

    private int getCadmiumID(int fragment) {

        // Fragments 42 and 72 both split on ring membership of actualAtom, 232 in a ring and 233
        // outside; unlisted fragments give 236.
        switch (fragment) {
            case 0:
                return 235;

            case 12:
                return 231;

            case 42:
            case 72:
                return ionizer.isInRing(actualAtom) ? 232 : 233;

            case 86:
                return 234;
        }

        return 236;
    }

    private int getIronID(int fragment) {

        // Only fragment 0 gives 238; all others 237.
        switch (fragment) {
            case 0:
                return 238;

            case 86:
                return 237;
        }

        return 237;
    }

    private int getSilverID(int fragment) {

        // Fragment 36 gives 240; all others 239.
        switch (fragment) {
            case 36:
                return 240;

            case 86:
                return 239;
        }

        return 239;
    }

    private int getArsenicID(int fragment) {

        // Fragments 78 and 122 share 243, 136 and 114 share 241, and 108 gives 246, the same as
        // unlisted fragments.
        switch (fragment) {

            case 136:
            case 114:
                return 241;

            case 84:
                return 242;

            case 78:
                return 243;
            case 122:
                return 243;

            case 86:
                return 244;

            case 48:
                return 245;

            case 108:
                return 246;

        }

        return 246;
    }

    private int getCobaltID(int fragment) {

        // Fragment 0 gives 249, 108 gives 248, others 247.
        switch (fragment) {
            case 0:
                return 249;

            case 72:
                return 247;

            case 108:
                return 248;
        }

        return 247;
    }

    private int getCalciumID(int fragment) {

        // Fragment 0 gives 251, all others 250.
        switch (fragment) {
            case 0:
                return 251;

            case 12:
                return 250;
        }

        return 250;
    }

    private int getThalliumID(int fragment) {

        // Also serves platinum and gold: 144 gives 253, 36 gives 254, others 252.
        switch (fragment) {
            case 86:
                return 252;
            case 144:
                return 253;

            case 36:
                return 254;
        }

        return 252;
    }

    private int getBariumID(int fragment) {

        // The fragment argument is ignored; the ID is fixed.
        return 255;
    }

    private int getStrontiumID(int fragment) {

        // The fragment argument is ignored; the ID is fixed.
        return 256;
    }

    private int getZincID(int fragment) {

        // Zinc and nickel share IDs 257 to 260 and differ only in fragment 36, which nickel maps
        // to 258 while zinc sends it to the default 260.
        switch (fragment) {

            case 12:
                return 257;
            case 100:
                return 257;

            case 56:
                return 257;

            case 72:
                return 258;
            case 42:
            case 86:
                return 259;
        }

        return 260;
    }

    private int getNickelID(int fragment) {

        switch (fragment) {
            case 100:
                return 257;

            case 12:
                return 257;

            case 56:
                return 257;

            case 36:
                return 258;

            case 72:
                return 258;

            case 42:
                return 259;

            case 86:
                return 259;

        }

        return 260;
    }

    private int getManganeseID(int fragment) {

        // Also serves chromium. Shares 257 and 258 with the zinc and nickel tables, uses 261 for
        // fragments 36 and 72, 262 for 42 and 86, and 283 for the rest.
        switch (fragment) {

            case 12:
            case 100:
                return 257;

            case 56:
                return 257;

            case 36:
                return 261;

            case 72:
                return 261;

            case 158:
            case 114:
            case 108:
            case 144:
                return 258;

            case 42:
                return 262;
            case 86:
                return 262;

        }

        return 283;
    }

    private int getChromiumID(int fragment) {
        // Chromium uses the manganese table, so both change together.
        return getManganeseID(fragment);
    }

    private int getTinID(int fragment) {


        // The sulfur count is taken once up front. Most cases and the default copy it into the
        // shared SulfurSnInc field, but fragments 24, 112, 156, 14 and 200 return without writing
        // it, leaving whatever value it held before.
        int sSn = countSulfurNeighbors(actualAtom);
        
        switch (fragment) {

            case 24:
                return 271;

            case 112:
                return 266;
            case 156:
                return 265;

            case 186:
                SulfurSnInc = sSn;
                return 264;

            case 84:
                SulfurSnInc = sSn;
                return 270;
            case 74:
                SulfurSnInc = sSn;
                return 269;

            case 158:
                SulfurSnInc = sSn;
                return 268;
            case 172:
                SulfurSnInc = sSn;
                return 268;

            case 114:
                SulfurSnInc = sSn;
                return 267;
            case 14:
                return 272;

            case 200:
                return 274;

            case 54:
                SulfurSnInc = sSn;
                return 273;

            case 144:
                SulfurSnInc = sSn;
                return 275;
        }

        SulfurSnInc = sSn;
        return 276;
    }

    private int countSulfurNeighbors(int atomno) {
        int counter = 0;

        // Counts neighbours with atomic number 16, skipping indices at or beyond atomArray.length;
        // e.g. two sulfur neighbours give 2.
        for (int j = 0; j < cHtab[atomno].length; j++) {
            int atom = cHtab[atomno][j];

            if (atom < atomArray.length && atomArray[atom].getAtno() == 16)
                counter++;
        }

        return counter;
    }

    protected int getStrucInc(int atomno) {
        // 1 when getCarboxy is 400 for the atom, otherwise 0.
        return ionizer.getCarboxy(atomno) == 400 ? 1 : 0;
    }

    protected boolean isHeteroRing(int atomno) {
        // Only the first neighbour in cHtab is examined; this needs at least one entry, since an
        // empty row throws ArrayIndexOutOfBoundsException.
        int n = cHtab[atomno][0];

        if (n != -1) {
            // Takes the ring findSmallestAraRing returns for that neighbour; any non-carbon member
            // makes the result true, and -1 from the lookup gives false.
            int ara = ionizer.findSmallestAraRing(n);

            if (ara != -1)
                for (int i = 0; i < ionizer.getAraAtoms()[ara].length; i++) {
                    int atom = ionizer.getAraAtoms()[ara][i];

                    if (atomArray[atom].getAtno() != 6)
                        return true;
                }
        }

        return false;
    }
}
