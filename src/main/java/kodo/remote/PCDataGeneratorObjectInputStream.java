/*
 * Object input stream that also holds a PCDataGenerator, so objects read from it can fetch the
 * generator through getPCDataGenerator.
 */
package kodo.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import kodo.enhance.PCDataGenerator;

/**
 * Maintains a reference to the PCDataGenerator for the object
 *
  */
class PCDataGeneratorObjectInputStream
    extends ObjectInputStream {

    private final PCDataGenerator _gen;

    public PCDataGeneratorObjectInputStream(PCDataGenerator gen, InputStream in)
        throws IOException {
        super(in);
        // Set after super(in); the field is final, so the generator cannot change afterwards.
        _gen = gen;
    }

    public PCDataGenerator getPCDataGenerator() {
        return _gen;
    }
}
