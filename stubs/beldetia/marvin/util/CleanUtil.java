package beldetia.marvin.util;

import beldetia.struc.Molecule;

/**
 * Stand-in for the structure toolkit's clean-up tool.
 */
public class CleanUtil {

    /**
     * Structures here carry no drawn stereo bonds, so there is no wiggly bond to set; the
     * molecule is left as it is.
     */
    public static void setCTWigglyBond(Molecule mol) {
    }
}
