package beldetia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the toolkit's decrypter of bundled resources. It decodes nothing: encrypted
 * resources cannot be read here.
 */
public class DesEncrypter {

    public static InputStream decrypt(InputStream in, String key) throws IOException {
        throw new IOException("Encrypted resources cannot be read here.");
    }
}
