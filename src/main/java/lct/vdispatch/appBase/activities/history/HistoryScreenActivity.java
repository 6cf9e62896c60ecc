/*
 * Queries the current user's trips from the screen's Realm, sorted by createdAt descending, and
 * binds them through an inline ArrayAdapter that reuses row views. Each row fills four text views,
 * choosing time and price with fallbacks and taking the status text from TrackingTripActivity.
 * When the query finds nothing, the list shows the tvEmpty view instead.
 */
package lct.vdispatch.appBase.activities.history;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Sort;

import java.text.NumberFormat;
import java.util.List;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DateTimeHelper;

/**
 * The signed-in user's stored trips, newest first: places, time (departure, else booking),
 * status and price (final, else estimate).
 */
public class HistoryScreenActivity extends BaseActivity {

    private final NumberFormat mCurrencyFormat = AppNumberFormats.getCurrencyFormat();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        UserResponse user = UserService.getInstance().getCurrentUser();
        ListView lvTrips = (ListView) findViewById(R.id.lvTrips);
        lvTrips.setEmptyView(findViewById(R.id.tvEmpty));
        // The results belong to the Realm from getRealmForView, which BaseActivity closes in
        // onDestroy. The adapter can only read them while the screen exists.
        List<Trip> trips = getRealmForView().where(Trip.class).equalTo("userId", user.id).sort("createdAt", Sort.DESCENDING).findAll();
        lvTrips.setAdapter(new ArrayAdapter<Trip>(this, R.layout.item_history_trip, trips) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one, so rows are inflated only
                // until enough exist to fill the screen.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_history_trip, parent, false);
                Trip trip = getItem(position);
                String places = trip.getFromAddress();
                if (trip.getToAddress() != null) {
                    // A trip without a destination shows just its pickup address, e.g. "A" instead
                    // of "A → B".
                    places += " → " + trip.getToAddress();
                }
                // The departure time wins when set, otherwise the booking time. The value is
                // unboxed to a long before being formatted as a date and a time.
                long at = trip.getDepartureAt() != null ? trip.getDepartureAt() : trip.getCreatedAt();
                // When neither the final price nor the estimate is set, the price view is cleared
                // rather than showing a formatted zero.
                Double price = trip.getPrice() != null ? trip.getPrice() : trip.getEstimatePrice();
                ((TextView) view.findViewById(R.id.tvPlaces)).setText(places);
                ((TextView) view.findViewById(R.id.tvTime)).setText(DateTimeHelper.getDateFormatterForDisplay().print(at)
                        + " " + DateTimeHelper.getTimeFormatterForDisplay().print(at));
                ((TextView) view.findViewById(R.id.tvStatus)).setText(TrackingTripActivity.getStatusText(HistoryScreenActivity.this, trip.getStatus()));
                ((TextView) view.findViewById(R.id.tvPrice)).setText(price != null ? mCurrencyFormat.format(price) : null);
                return view;
            }
        });
    }
}
