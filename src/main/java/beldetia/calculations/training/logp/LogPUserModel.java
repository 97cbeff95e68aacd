/*
 * Extends the default logP descriptor calculation for training. Each instance writes into one
 * static Descriptor array, so all models in a trainer share it and record which molecule produced
 * each descriptor. getDescriptors takes the parent vector and fills the bond-count slot and at
 * most one ionic-pair slot. Overrides of the nitrogen and oxygen ID lookups give certain charged
 * atoms dedicated IDs, chosen by the current fragmentId.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * An extended version of LogPDefaultModel used for training logP parameters.
 */
public class LogPUserModel extends LogPDefaultModel {

    /**
     * For each descriptor index, the molecule (and atom index) that first set the descriptor.
     */
    public static Descriptor[] descriptors = new Descriptor[PARAMETERCOUNT];
    /**
     * Fixed slots in the descriptor vector. Slot 140 holds the ionizer's logP H-bond count, and
     * slots 141 to 148 hold one ionic class each, in the order of the branches in
     * setIonicDescriptors.
     */
    private static final int bondCountDescriptorIndex = 140;
    private static final int[] ionicDescriptorIndices = {141,142,143,144,145,146,147,148};

    @Override
    protected double setDescriptor(int descriptorIndex, double[] descriptorVector) {
        double usedDescriptor = super.setDescriptor(descriptorIndex, descriptorVector);
        // The parent returns -1 when no descriptor was used, and this test skips that case. The
        // null check keeps the first molecule recorded for each slot.
        if(usedDescriptor > -1 && descriptors[(int)usedDescriptor] == null) {
            descriptors[(int)usedDescriptor] = new Descriptor(descriptorIndex,mol);
        }
        return usedDescriptor;
    }

    @Override
    public double[] getDescriptors(Molecule mol, boolean isZIon, Ionizer ionizer) {
        double[] ret = super.getDescriptors(mol, isZIon, ionizer);
        // An empty vector means the parent produced no descriptors. Writing slot 140 or later into
        // it would go out of range.
        if(ret.length > 0) {
            setBondCountDescriptors(ret,getMolecule(mol));
        }
        return ret;
    }

    @Override
    protected int getNPlusR4NitrogenID(int idx, List connected) {
        // Records UNKNOWN before the parent call. If the parent turned it on while handling a
        // charged atom, it is turned back off. If it was already on, it is left on.
        boolean was = UNKNOWN;
        int ret = super.getNPlusR4NitrogenID(idx, connected);
        if (isCharged(actualAtom) && !was) {
            UNKNOWN = false;
        }
        return ret;
    }

    @Override
    protected int getChargedNPlusR4NitrogenID() {

        switch(fragmentId) {
            // Fragment 9 gives charged quaternary nitrogens ID 101. All other fragments use the
            // parent's ID.
            case 9 : return 101;
            default: return super.getChargedNPlusR4NitrogenID();
        }
    }

    @Override
    protected int getSP3NitrogenID(int idx, List connected) {
        boolean was = UNKNOWN;
        int ret = super.getSP3NitrogenID(idx,connected);
        if (isCharged(actualAtom) && !was) {
            UNKNOWN = false;
        }
        return ret;
    }

    @Override
    protected int get1OxigenID(int idx, List connected) {
        // For a charged oxygen in fragment 1 or 50, the dedicated ID is appended to connected and
        // returned directly, and the parent lookup is skipped.
        if(isCharged(idx)) {
            switch(fragmentId) {
                case 1: {
                    connected.add(175);
                    return 175;
                }
                case 50: {
                    connected.add(176);
                    return 176;
                }
            }
        }
        return super.get1OxigenID(idx,connected);
    }

    @Override
    protected int get2OxigenID(int idx, List connected) {
        if(isCharged(idx)) {
            switch(fragmentId) {
                case 217:
                case 222: {
                    connected.add(174);
                    return 174;
                }
            }
        }
        return super.get2OxigenID(idx,connected);
    }

    @Override
    protected int get3OxigenID(int idx, List connected) {
        if(isCharged(idx)) {
            switch(fragmentId) {
                case 3: {
                    connected.add(172);
                    return 172;
                }
                case 8:
                case 13:
                case 18:
                {
                    connected.add(173);
                    return 173;
                }
            }
        }
        return super.get3OxigenID(idx,connected);
    }


    /**
     * This model never treats a molecule as a zwitterion.
     * @param mol
     * @return false
     */
    @Override
    protected boolean isZwitterion(Molecule mol) {
        return false;
    }
    
    private void setBondCountDescriptors(double[] x, Molecule m) {
        x[bondCountDescriptorIndex] = ionizer.getlogPHBondCount();
        setIonicDescriptors(m, x);
        if(x[bondCountDescriptorIndex] != 0) {
            // Unlike setDescriptor, this overwrites any earlier record, so the slot keeps the last
            // molecule with a nonzero count. Index -1 marks a descriptor of the whole molecule,
            // not of one atom.
            descriptors[bondCountDescriptorIndex] = new Descriptor(-1,m);
        }
    }
    
    private void setIonicDescriptors(Molecule m, double[] x) {
        LogPUtil.IonicDescriptor d = new LogPUtil.IonicDescriptor(m, ionizer);
        int ionicClass = -1;
        int size1 = 0;
        int size2 = 0;
        // The first matching branch wins. For example, 3 oxygen anions and 2 nitrogen anions give
        // class 0, which writes min(3, 2) = 2 to slot 141. Later classes are not checked.
        if(d.nitrogenAnionCount > 0 && d.oxygenAnionCount > 0) {
            ionicClass = 0;
            size1 = d.oxygenAnionCount;
            size2 = d.nitrogenAnionCount;
        } else if(d.oxygenAnionCount > 0 && d.nitrogenCationCount > 0) {
            ionicClass = 1;
            size1 = d.oxygenAnionCount;
            size2 = d.nitrogenCationCount;
        } else if(d.nitrogenAnionCount > 0 && d.oxygenCount > 0) {
            ionicClass = 2;
            size1 = d.oxygenCount;
            size2 = d.nitrogenAnionCount;
        } else if(d.nitrogenCationCount > 0 && d.phenolateOxygenCount > 0) {
            ionicClass = 3;
            size1 = d.phenolateOxygenCount;
            size2 = d.nitrogenCationCount;
        } else if(d.nitrogenAnionCount > 0 && d.phenolateOxygenCount > 0) {
            ionicClass = 4;
            size1 = d.phenolateOxygenCount;
            size2 = d.nitrogenAnionCount;
        } else if(d.nitrogenAnionCount > 0 && d.sulfurChargeCount > 0) {
            ionicClass = 5;
            size1 = d.sulfurChargeCount;
            size2 = d.nitrogenAnionCount;
        } else if(d.nitrogenAnionCount > 0 && d.protonatedNitrogenCount > 0) {
            ionicClass = 6;
            size1 = d.protonatedNitrogenCount;
            size2 = d.nitrogenAnionCount;
        } else if(d.nitrogenAnionCount > 0 && d.carbonCationCount > 0) {
            ionicClass = 7;
            size1 = d.carbonCationCount;
            size2 = d.nitrogenAnionCount;
        }
        if(ionicClass > -1) {
            x[ionicDescriptorIndices[ionicClass]] = Math.min(size1,size2);
            // Overwrites the record on every match, so the slot keeps the most recent molecule.
            descriptors[ionicDescriptorIndices[ionicClass]] = new Descriptor(-1,m);
        }
    }

    /**
     * Stores a molecule and an index of one of its atoms, which triggers the descriptor
     * for which this object was created.
     */
    public static class Descriptor {
        /**
         * The index is -1 when the descriptor belongs to the whole molecule.
         */
        public int atomIndex;
        public Molecule molecule;

        public Descriptor(int atomIndex, Molecule molecule) {
            this.atomIndex = atomIndex;
            this.molecule = molecule;
        }


    }


}
