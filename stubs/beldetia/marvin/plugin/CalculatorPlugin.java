package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in for the calculator host's plug-in base class: input checks and standardization,
 * number formatting, result access and the licence check. The licence check always refuses:
 * no licence can be had here.
 */
public abstract class CalculatorPlugin {

    protected boolean keepHydrogens = false;
    private int precision = 2;
    private Molecule displayMolecule;

    public abstract String getProductName();

    public abstract void setParameters(Properties params) throws PluginException;

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    public abstract Object getResult(Object type, int index) throws PluginException;

    /**
     * Checks the molecule, then hands a standardized copy (through createModifiedInputMolecule)
     * to the plug-in; that copy is also kept as the display molecule.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        Molecule copy = mol.cloneMoleculeWithDocument();
        standardize(copy);
        copy = createModifiedInputMolecule(copy);
        displayMolecule = copy;
        setInputMolecule(copy);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getAtomCount() == 0) {
            throw new PluginException("No molecule is given.");
        }
    }

    public void standardize(Molecule mol) {
    }

    protected Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        return mol;
    }

    /**
     * The licence of the product named by getProductName cannot be had here, so this always
     * refuses.
     */
    public void checkLicense() throws PluginException {
        throw new PluginException("No licence for " + getProductName() + ": the calculation is refused.");
    }

    /**
     * R-group atoms are read as atoms without an element.
     */
    public boolean isRgrouped(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 0) {
                return true;
            }
        }
        return false;
    }

    public void setDoublePrecision(String digits) {
        precision = digits == null || digits.length() == 0 ? 2 : Integer.parseInt(digits.trim());
    }

    public String format(double value) {
        return Double.isNaN(value) ? "NaN" : String.format(Locale.ROOT, "%." + precision + "f", value);
    }

    /**
     * One line per row, each value formatted and padded to the given width.
     */
    public String format(double[][] values, int width) {
        StringBuilder sb = new StringBuilder();
        for (double[] row : values) {
            for (int i = 0; i < row.length; i++) {
                sb.append(i > 0 ? " " : "").append(String.format("%" + width + "s", format(row[i])));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public void checkType(String type, String[] known) throws PluginException {
        for (String k : known) {
            if (k.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /**
     * The input molecule is the display molecule here, so indices map to themselves.
     */
    public int getAtomIndex(int i) {
        return i;
    }

    public int getAtomCount() {
        return displayMolecule == null ? 0 : displayMolecule.getAtomCount();
    }

    public Molecule getDisplayMolecule() {
        return displayMolecule.cloneMoleculeWithDocument();
    }

    /**
     * keepHydrogens is never set by this host, so there are no explicit hydrogens to restore.
     */
    public void restoreExplicitHydrogens(Molecule mol) {
    }

    /**
     * Ionic groups are kept in the form given; the plug-ins' own standardization follows.
     */
    public void standardizeIonicGroups(Molecule mol) {
    }

    public String getTypeString(Object type) {
        return type.toString();
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    public int getResultCount(Object type) {
        return 1;
    }

    public Object getResult(Object type, String args) throws PluginException {
        return getResult(type, 0);
    }

    public Object getResult(String args) throws PluginException {
        return getResult(getResultTypes()[0], args);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        return result instanceof Double ? format(((Double) result).doubleValue()) : String.valueOf(result);
    }

    public Molecule getResultMolecule() throws PluginException {
        return getDisplayMolecule();
    }

    protected Molecule getImageMolecule() throws PluginException {
        return getDisplayMolecule();
    }

    public String getErrorMessage() {
        return "";
    }
}
