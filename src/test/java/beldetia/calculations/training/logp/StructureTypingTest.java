/*
 * Checks atom typing and the structure handling it relies on. The areas covered are LogPUtil atom
 * ids, descriptor vectors and per-atom tables, charged-oxygen counts, nitro uncharging,
 * largest-fragment selection and SD data fields. The static smiles helper reads the first molecule
 * of a UTF-8 SMILES string, and the other logP and plug-in tests use it too.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The atom typing and the structure handling it rests on, through the project's own code.
 */
public class StructureTypingTest {

    public static Molecule smiles(String smiles) throws Exception {
        return new MolImporter(new ByteArrayInputStream(smiles.getBytes(StandardCharsets.UTF_8))).read();
    }

    /**
     * The molecule is aromatized before typing, and atom is a zero-based index into the SMILES
     * order.
     */
    private static int[] id(String smiles, int atom) throws Exception {
        Molecule m = smiles(smiles);
        m.aromatize();
        return LogPUtil.getAtomID(m, atom);
    }

    @Test
    public void atomIdsMatchTheTypingTables() throws Exception {
        assertArrayEquals(new int[] {3, 2593}, id("c1ccccc1", 0));
        assertArrayEquals(new int[] {3, 2598}, id("Cc1ccccc1", 1));
        assertArrayEquals(new int[] {4, 9}, id("CC", 0));
        assertArrayEquals(new int[] {3, 218}, id("C=C", 0));
        assertArrayEquals(new int[] {2, 7}, id("C#C", 0));
        assertArrayEquals(new int[] {3, 48}, id("CC(C)=O", 1));
        assertArrayEquals(new int[] {3, 9073}, id("c1ccncc1", 2));
        // a Kekulé input is perceived as aromatic too
        assertArrayEquals(new int[] {3, 2593}, id("C1=CC=CC=C1", 0));
    }

    @Test
    public void descriptorsAreEmptyOnlyForUntypedAtoms() throws Exception {
        AtomicContributionBasedTrainingModel model = new AtomicContributionBasedTrainingModel();
        // A typed molecule gives a 300-long vector, while a molecule with an atom the model cannot
        // type gives an empty array.
        assertEquals(300, model.getDescriptors(smiles("CCO"), false).length);
        double[] toluene = model.getDescriptors(smiles("Cc1ccccc1"), false);
        assertEquals(300, toluene.length);
        double sum = 0;
        for (double d : toluene) {
            sum += d;
        }
        // Toluene's vector must not be all zeros.
        assertTrue(sum > 0);
        assertEquals(0, model.getDescriptors(smiles("O=[Xe]=O"), false).length);
    }

    @Test
    public void perAtomDescriptorsTypeTheAtomsOfTheirOwnMolecule() throws Exception {
        // the sp2 nitrogen of a hydrazone next to an NH2
        assertEquals(1, new LogPVGModel().getDescriptorsByAtomId(smiles("CC=NN"), true)[2][172], 0);

        // an ionizer handed in for one molecule is not used for the next; here it would make the
        // mercury look bound to aromatic atoms
        LogPVGModel model = new LogPVGModel();
        Molecule phenol = smiles("c1ccccc1O");
        Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(phenol);
        model.getDescriptorsByAtomId(phenol, true, ionizer);
        assertArrayEquals(new LogPVGModel().getDescriptorsByAtomId(smiles("C[Hg]Cl"), true),
                model.getDescriptorsByAtomId(smiles("C[Hg]Cl"), true));
        // An empty molecule gives a table whose first entry is null.
        assertNull(model.getDescriptorsByAtomId(new Molecule(), false)[0]);
    }

    @Test
    public void chargedOxygenIsCountedByItsNeighbour() throws Exception {
        Molecule phenolate = smiles("[O-]c1ccccc1");
        phenolate.aromatize();
        // The charged oxygen counts as a phenolate oxygen when it sits on the ring. When it is
        // bound to another oxygen, as in CCO[O-], it counts as a general oxygen.
        LogPUtil.IonicDescriptor d = new LogPUtil.IonicDescriptor(phenolate, new Ionizer());
        assertEquals(1, d.phenolateOxygenCount);
        assertEquals(0, d.oxygenCount);
        d = new LogPUtil.IonicDescriptor(smiles("CCO[O-]"), new Ionizer());
        assertEquals(0, d.phenolateOxygenCount);
        assertEquals(1, d.oxygenCount);
    }

    @Test
    public void trainingPreprocessorUnchargesNitroGroups() throws Exception {
        Molecule m = new LogPTrainingPreProcessor().preprocess(smiles("C[N+]([O-])=O"));
        MolAtom n = m.getAtom(1);
        assertEquals(0, n.getCharge());
        assertEquals(0, m.getAtom(2).getCharge());
        // Atom 1 is the nitrogen and atoms 2 and 3 are the oxygens. After preprocessing, all three
        // are neutral, the nitrogen gains no hydrogen, and both N–O bonds are double.
        assertEquals(0, n.getImplicitHcount());
        assertEquals(2, n.getBond(1).getType());
        assertEquals(2, m.getAtom(3).getBond(0).getType());
    }

    @Test
    public void defaultModelKeepsTheLargestFragment() throws Exception {
        Molecule salt = smiles("[Na+].CCCC(=O)[O-]");
        Molecule largest = new LogPDefaultModel().getLargestFragment(salt);
        // The sodium ion is dropped, leaving the butanoate's six atoms with carbon first.
        assertEquals(6, largest.getAtomCount());
        assertEquals(6, largest.getAtom(0).getAtno());
    }

    @Test
    public void sdFileKeepsItsDataFields() throws Exception {
        MolImporter importer = new MolImporter(new FileInputStream("examples/logp-training.sdf"));
        Molecule first = importer.read();
        Molecule second = importer.read();
        importer.close();
        assertEquals("1.09", first.getProperty("logP"));
        assertEquals("1.81", second.getProperty("logP"));
        // The second record is a two-atom molecule whose first atom has three implicit hydrogens.
        assertEquals(2, second.getAtomCount());
        assertEquals(3, second.getAtom(0).getImplicitHcount());
    }
}
