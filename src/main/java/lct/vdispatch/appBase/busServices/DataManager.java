/*
 * Sets up Realm once per process. init registers a default configuration at schema version 7 with
 * a migration, allows queries and writes on the UI thread, and registers CreditCard and Trip with
 * PrimaryKeyFactory under their objectId field. Migration upgrades older files one step at a time.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

public class DataManager {
    /**
     * Read and written only inside the synchronized init, so concurrent callers cannot both
     * initialize.
     */
    private static boolean sInitialized;

    public static synchronized void init(Context context) {
        if (sInitialized) return;
        // init realm
        Realm.init(context);
        // Realm.init must come before the configuration is set. The UI-thread flags keep Realm
        // from rejecting queries and write transactions that run on the main thread.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
            .schemaVersion(7)
            .migration(new Migration())
            .allowWritesOnUiThread(true)
            .allowQueriesOnUiThread(true)
            .build());
        // config
        PrimaryKeyFactory
            .getInstance()
            .manage(CreditCard.class, "objectId")
            .manage(Trip.class, "objectId");
        // Set last, so if any step above throws, the flag stays false and a later call retries.
        sInitialized = true;
    }

    private static class Migration implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            // Each step bumps oldVersion so one call runs every later step: a version 4 file gets
            // the Trip fields, then the Driver fields, then loses previousDriver.
            if (oldVersion < 5) {
                realm.getSchema().get("Trip")
                    .addField("cancelable", Boolean.class)
                    .addField("app_Version", int.class)
                    .addField("app_PayByCC_Brand", String.class)
                    .addField("app_PrePaymentFeePercent", double.class)
                    .addRealmObjectField("app_PrePaymentCreditCard", realm.getSchema().get("CreditCard"))
                    .addField("app_PrePaymentCC_Last4", String.class)
                    .addField("app_PrePaymentCC_ObjectID", Long.class)
                    .addField("app_PrePaymentID", String.class)
                    .addField("app_PrePaymentAmount", double.class)
                    .addField("paidFee", Double.class)
                    .addField("paidFeePercent", Double.class)
                    .addField("paidCC_Last4", String.class);
                oldVersion = 5;
            }
            if (oldVersion == 5) {
                realm.getSchema().get("Driver")
                    .addField("vehicleColor", String.class)
                    .addField("vehicleModel", String.class);
                oldVersion = 6;
            }
            if (oldVersion == 6) {
                realm.getSchema().get("Trip")
                    .removeField("previousDriver");
            }
        }
    }
}
