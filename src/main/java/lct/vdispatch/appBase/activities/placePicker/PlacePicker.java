/*
 * Each search runs as an AsyncTask that asks the Geocoder for up to ten matches and keeps those
 * with usable coordinates. The results fill two parallel lists: mPlaces holds the PlaceInfo
 * objects and mAdapter their address strings, so a tapped row's position indexes the matching
 * place. A new search cancels the one still running. The progress bar and no-result label are
 * switched at the start and end of each run.
 */
package lct.vdispatch.appBase.activities.placePicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.KeyboardUtils;

/**
 * Looks up a typed address with the device's geocoder, lists the results and returns the chosen
 * one as a PlaceInfo (read it with getPlace).
 */
public class PlacePicker extends BaseActivity {
    private EditText mEtAddress;
    private ProgressBar mPgbSearching;
    private TextView mTvNoResult;
    private ArrayAdapter<String> mAdapter;
    /**
     * Refilled in the same order and in the same step as the adapter's rows, which keeps row
     * positions and indexes here in step.
     */
    private final ArrayList<PlaceInfo> mPlaces = new ArrayList<>();
    /**
     * The search still running, or null once it has finished. A task clears it only if no newer
     * search has replaced it.
     */
    private SearchAsyncTask mLastSearchAsyncTask;

    public static Intent createIntent(Context context) {
        return new Intent(context, PlacePicker.class);
    }

    public static void afterStartIntent(Activity activity) {
        // Zero for both animations turns off the transition of the activity switch that has just
        // been requested.
        activity.overridePendingTransition(0, 0);
    }

    public static PlaceInfo getPlace(Intent data) {
        return data != null ? (PlaceInfo) data.getSerializableExtra("place") : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);

        mEtAddress = (EditText) findViewById(R.id.etAddress);
        mPgbSearching = (ProgressBar) findViewById(R.id.pgbSearching);
        mTvNoResult = (TextView) findViewById(R.id.tvNoResult);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lvPlaces = (ListView) findViewById(R.id.lvPlaces);
        lvPlaces.setAdapter(mAdapter);
        lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("place", mPlaces.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    public void btnSearch_Clicked(View view) {
        String text = mEtAddress.getText().toString().trim();
        // Blank or whitespace-only text starts no search and leaves the current results as they
        // are.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        KeyboardUtils.hideKeyboard(this);
        // Only the newest search may fill the list.
        if (mLastSearchAsyncTask != null) {
            // cancel(true) may interrupt the geocoder call. A cancelled AsyncTask does not run
            // onPostExecute, so its results never reach the list.
            mLastSearchAsyncTask.cancel(true);
        }
        mLastSearchAsyncTask = new SearchAsyncTask();
        mLastSearchAsyncTask.execute(text);
    }

    private class SearchAsyncTask extends AsyncTask<String, Void, ArrayList<PlaceInfo>> {

        @Override
        protected void onPreExecute() {
            mPgbSearching.setVisibility(View.VISIBLE);
            mTvNoResult.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<PlaceInfo> doInBackground(String... params) {
            ArrayList<PlaceInfo> places = new ArrayList<>();
            try {
                // Asks for at most 10 addresses. The lookup can block on the network, which is why
                // it runs here in the background.
                List<Address> addresses = new Geocoder(PlacePicker.this).getFromLocationName(params[0], 10);
                if (addresses != null) {
                    for (Address address : addresses) {
                        // A result without coordinates cannot be a pickup or a destination.
                        PlaceInfo place = new PlaceInfo();
                        // Also requires updateFromAddress to succeed. For example, 10 results of
                        // which 3 lack a longitude give at most 7 rows.
                        if (address.hasLatitude() && address.hasLongitude() && place.updateFromAddress(address)) {
                            places.add(place);
                        }
                    }
                }
            } catch (Exception e) {
                // The geocoder's service is unreachable: shown as no result.
                e.printStackTrace();
            }
            // Never null; a failed lookup returns the empty list, which onPostExecute shows as no
            // result.
            return places;
        }

        @Override
        protected void onPostExecute(ArrayList<PlaceInfo> places) {
            mPgbSearching.setVisibility(View.GONE);
            mPlaces.clear();
            mPlaces.addAll(places);
            mAdapter.clear();
            for (PlaceInfo place : places) {
                mAdapter.add(place.address);
            }
            mTvNoResult.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
            // Another search may have started since this one; in that case the newer task is kept
            // so the next search can still cancel it.
            if (mLastSearchAsyncTask == this) {
                mLastSearchAsyncTask = null;
            }
        }
    }
}
