/*
 * Checks the app's Realm migration. The test asserts that the default configuration is at schema
 * version 7, then runs its migration on a DynamicRealm from version 4 and inspects the fields that
 * result.
 */
package lct.vdispatch.appBase.busServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;

import lct.vdispatch.appBase.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void migrationWalksAVersion4StoreThroughEveryStep() {
        AppTests.server();
        RealmConfiguration config = Realm.getDefaultConfiguration();
        assertEquals(7, config.getSchemaVersion());
        DynamicRealm realm = new DynamicRealm();
        // previousDriver is added first so the test can see a migration step remove it, while
        // cancelable, paidCC_Last4 and Driver.vehicleModel must be added on the way to version 7.
        RealmObjectSchema trip = realm.getSchema().get("Trip").addField("previousDriver", String.class);
        config.getMigration().migrate(realm, 4, config.getSchemaVersion());
        assertTrue(trip.hasField("cancelable") && trip.hasField("paidCC_Last4"));
        assertTrue(realm.getSchema().get("Driver").hasField("vehicleModel"));
        assertFalse(trip.hasField("previousDriver"));
    }
}
