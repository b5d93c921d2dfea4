/*
 * Decodes every object from the file named first, then prints each one and re-encodes it through
 * FastConfigEncoder to standard output. All decoding finishes before any encoding starts.
 */
import com.fenvetro.evolution.utils.configencoder.ConfigDecoder;
import com.fenvetro.evolution.utils.configencoder.ConfigEncoder;
import com.fenvetro.evolution.utils.configencoder.FastConfigEncoder;

import java.beans.ExceptionListener;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

// Reads every object from the config file named first, prints each, and writes them all again to standard output.
public class RoundTrip {

    public static void main(String[] args) throws Exception {
        ConfigDecoder decoder = new ConfigDecoder(new FileInputStream(args[0]));
        // Rethrowing replaces the decoder's default print-and-continue listener, so a parse or
        // close error stops the program.
        decoder.setExceptionListener(new ExceptionListener() {
            public void exceptionThrown(Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<Object> objects = new ArrayList<Object>();
        try {
            // The loop stops only when readObject throws IndexOutOfBoundsException, which is taken
            // to mean that no objects remain.
            while (true) {
                objects.add(decoder.readObject());
            }
        } catch (IndexOutOfBoundsException end) {
            decoder.close();
        }
        ConfigEncoder encoder = new FastConfigEncoder(System.out);
        for (Object o : objects) {
            System.out.println(o);
            encoder.writeObject(o);
        }
        encoder.close();
    }
}
