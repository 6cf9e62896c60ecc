package lct.vdispatch.appBase.activities.bookCab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookCabActivityTest {

    private static VehicleTypeResponse vehicleType(int id, String name, Boolean disabled) {
        VehicleTypeResponse type = new VehicleTypeResponse();
        type.id = id;
        type.name = name;
        type.disabled = disabled;
        return type;
    }

    @Test
    public void opensWithStoredUserAndSettings() {
        AppTests.server();
        UserResponse user = new UserResponse();
        user.id = 7;
        user.name = "Ann Rider";
        user.email = "ann@example.com";
        user.access_token = "token-7";
        UserService.getInstance().saveCurrentUser(user);
        SettingsResponse settings = new SettingsResponse();
        settings.vehicle_types = new ArrayList<>();
        settings.vehicle_types.add(vehicleType(1, "Sedan", false));
        settings.vehicle_types.add(vehicleType(2, "Limo", true));
        settings.vehicle_types.add(vehicleType(3, "Van", false));
        UserService.getInstance().saveSettings(settings);

        BookCabActivity activity = Robolectric.buildActivity(BookCabActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ann Rider", ((TextView) activity.findViewById(R.id.name_edt_txt)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.vehicleTypesRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Van", ((TextView) list.getChildAt(1).findViewById(R.id.tvVehicleName)).getText().toString());
    }
}
