/*
 * Starts licensing with PurchaseManagerTest.KEY and expects the refusal to mark the licence as
 * failed only once the main looper runs, not during licenseStart itself.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class LicenseManagerTest extends EngineTest
{
    @Test
    public void refusalFailsTheLicenceOnceItArrives() {
        assertFalse(libActivity.hasLicenseFailed());
        libActivity.licenseStart("user", PurchaseManagerTest.KEY);
        assertFalse(libActivity.hasLicenseFailed());
        ShadowLooper.idleMainLooper();
        assertTrue(libActivity.hasLicenseFailed());
    }
}
