package beldetia.formats;

import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the structure toolkit's importer. Reads MDL molfiles and SD files (each data
 * field becomes a property) or SMILES lines ("SMILES [name]"); parsing is handed on to CDK.
 */
public class MolImporter {

    private final BufferedReader reader;
    private final boolean molfiles;

    /**
     * Reads the whole stream and closes it, as close() would.
     */
    public MolImporter(InputStream in) throws IOException {
        String text;
        try (in) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        molfiles = text.contains("M  END");
        reader = new BufferedReader(new StringReader(text));
    }

    /**
     * @return the next molecule, or null at the end of the input
     */
    public Molecule read() throws IOException {
        return molfiles ? readMolfile() : readSmiles();
    }

    private Molecule readSmiles() throws IOException {
        String line = reader.readLine();
        while (line != null && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }
        String smiles = line.trim().split("\\s+")[0];
        // A reaction (A>B>C) is read as one structure of all its parts and marked as a reaction.
        try {
            return Molecule.fromCdk(new SmilesParser(SilentChemObjectBuilder.getInstance())
                    .parseSmiles(smiles.replaceAll(">+", ".").replaceAll("^\\.|\\.$", "")), smiles.contains(">"));
        } catch (CDKException e) {
            throw new IOException("Cannot read SMILES: " + smiles, e);
        }
    }

    private Molecule readMolfile() throws IOException {
        StringBuilder block = new StringBuilder();
        String line = reader.readLine();
        while (line != null && !line.startsWith("M  END")) {
            block.append(line).append('\n');
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }
        block.append("M  END\n");
        Molecule m;
        try (MDLV2000Reader mdl = new MDLV2000Reader(new StringReader(block.toString()))) {
            m = Molecule.fromCdk(mdl.read(new AtomContainer()), false);
        } catch (CDKException e) {
            throw new IOException("Cannot read molfile: " + e.getMessage(), e);
        }
        // SD data fields ("> <key>" and value lines) up to the record separator
        line = reader.readLine();
        while (line != null && !line.startsWith("$$$$")) {
            int open = line.indexOf('<');
            int close = line.indexOf('>', open + 1);
            if (line.startsWith(">") && open > 0 && close > open) {
                String key = line.substring(open + 1, close);
                StringBuilder value = new StringBuilder();
                line = reader.readLine();
                while (line != null && !line.trim().isEmpty() && !line.startsWith("$$$$")) {
                    value.append(value.length() > 0 ? "\n" : "").append(line);
                    line = reader.readLine();
                }
                m.setProperty(key, value.toString());
                continue;
            }
            line = reader.readLine();
        }
        return m;
    }

    public void close() throws IOException {
        reader.close();
    }
}
