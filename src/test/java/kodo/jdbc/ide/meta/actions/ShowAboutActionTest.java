package kodo.jdbc.ide.meta.actions;

import com.belridex.license.LicenseException;

import org.junit.Test;

/**
 * The about dialog shows the licence of the configuration, so its demo
 * stops with the licence message when no licence key is set.
 */
public class ShowAboutActionTest {

    @Test(expected = LicenseException.class)
    public void testDemoNeedsLicence () {
        // The test passes only if the demo throws LicenseException.
        ShowAboutAction.main (new String[0]);
    }
}
