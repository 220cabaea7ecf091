/*
 * Checks that an enum type declared as persistence capable is rejected in two ways: when its
 * metadata is looked up through a persistence manager, and when the enhancer is run on its mapping
 * file. Each test passes only if a UserException is thrown; reaching the line after the call fails
 * the test.
 */
package kodo.meta.noenhance;

import java.io.IOException;

import javax.jdo.PersistenceManager;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.enhance.JDOEnhancer;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.runtime.KodoHelper;
import kodo.test.KodoTestCase;
import kodo.util.UserException;

/**
 * Tests enhancement of an enum type specified as a persistence
 * capable class.
 *
 */
public class TestRegisteredEnums extends KodoTestCase {

    public void testKodoMetaData() {
        PersistenceManager pm = getPM();
        try {
            KodoHelper.getMetaData(pm, RegisteredEnum.class);
            fail("should not be possible to load metadata for enum type");
        } catch (UserException ue) {
        }
    }

    public void testEnhancement() throws IOException {
        JDOConfiguration conf = new JDOConfigurationImpl();
        JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl(conf);
        try {
            // Builds a fresh configuration and repository for this run and resolves the mapping
            // resource path through the system class loader.
            JDOEnhancer.run(conf, new String[]{
                "kodo/meta/noenhance/RegisteredEnum.jdo"
                },
                repos, null,
                ClassLoader.getSystemClassLoader(), null, true, true);
            fail("should not be possible to enhance enum type");
        } catch (UserException ue) {
        }
    }
}
