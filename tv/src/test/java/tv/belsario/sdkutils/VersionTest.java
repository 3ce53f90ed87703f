package tv.belsario.sdkutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The webOS controllers pick 8-digit pairing when the TV's version is at least the configured
 * minimum, and fall back when the comparison throws IllegalArgumentException.
 */
public class VersionTest {

    @Test
    public void comparesPartByPartAsNumbers() {
        assertTrue(Version.isAGreaterThanOrEqualToB("5.0.0", "4.1.0"));
        assertTrue(Version.isAGreaterThanOrEqualToB("4.1.0", "4.1.0"));
        assertTrue(Version.isAGreaterThanOrEqualToB("4.10.0", "4.9.0"));
        assertFalse(Version.isAGreaterThanOrEqualToB("4.0.9", "4.1.0"));
        assertTrue(Version.isAGreaterThanOrEqualToB("4.1", "4.1.0"));
    }

    @Test
    public void badInputThrowsIllegalArgument() {
        // null is the version before the TV answered; "" is its answer without a deviceOSVersion.
        for (String[] pair : new String[][]{{null, "4.1.0"}, {"", "4.1.0"}, {"webOS 5", "4.1.0"}, {"5.0.0", "4..1"}}) {
            try {
                Version.isAGreaterThanOrEqualToB(pair[0], pair[1]);
                fail("No exception for " + pair[0] + " vs " + pair[1]);
            } catch (IllegalArgumentException expected) {
                // the callers' fallback
            }
        }
    }
}
