/*
 * Lets a rider choose a pickup and a drop-off place, shows them as markers on a Google map,
 * fetches a fare estimate for every vehicle type and hands the session data to the trip submission
 * screen. Places arrive by three paths: the place picker's activity result, a map tap that is
 * reverse-geocoded into a confirmation box, and a one-time reverse geocode of the last known
 * location that fills an empty pickup. Every place change goes through setFromPlace or setToPlace,
 * which drop the stored price, refresh the views and restart the estimate task. Estimate results
 * are kept per vehicle type id, so choosing another vehicle only re-reads them. A repeating
 * app-update task, started on resume and stopped on pause, draws nearby drivers and reschedules
 * itself using the stored settings interval.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.placePicker.PlacePicker;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.commonFragments.LocationConsumerFragment;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.ItemClickSupport;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fragment that owns the booking map screen and acts as the single click, map-ready and map-click
 * listener for its own views and map.
 */
public class BookCabFragment extends LocationConsumerFragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener {
    private static final String TAG = "BookCabFragment";
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to decide whether
     * the picked place becomes the pickup or the drop-off.
     */
    private static final int REQUEST_CHOOSE_FROM_ADDRESS = 1001;
    private static final int REQUEST_CHOOSE_TO_ADDRESS = 1002;

    private View mLyRideInfo;
    private View mLySetAddressBox;
    private View mLyFrom;
    private View mLyTo;
    private TextView mTvFromText;
    private TextView mTvToText;
    private TextView mTvSetAddressQuestion;
    private TextView mTvSetAddressValue;
    private TextView mTvEstimateFare;
    private ImageView mImgRefreshEstimatePrice;
    private TextView mTvRefreshEstimatePrice;
    private ImageView mImgClearFrom;
    private ImageView mImgClearTo;
    private ProgressBar mPgbEstimatePrice;
    private Button mBtnSetFromAddress;
    private Button mBtnSetToAddress;
    private Button mBtnCancelSetAddress;
    /**
     * Place resolved for the tapped map point. It is null while the lookup runs or after the box
     * is closed, so the set buttons cannot apply an address from an earlier point.
     */
    private PlaceInfo mSetAddressBoxPlaceInfo;

    private ImageView mImgSubmit;
    private VehicleTypesAdapter mVehicleTypeAdapter;
    private RecyclerView mVehicleTypesRecyclerView;
    private RelativeLayout mLyEstimateFare;

    /**
     * Session state holding pickup, drop-off, chosen vehicle, estimated price and the submitted
     * flag; it is saved in onSaveInstanceState and passed to the submit screen.
     */
    private BookCabSessionData mData;
    /**
     * Estimate results keyed by vehicle type id. Null means no estimate has finished or the last
     * one failed; an empty array means the call succeeded with no results, which startSubmit
     * reports as no drivers found.
     */
    private SparseArray<TripEstimateResponseModel.EstimateResult> mEstimateResults;
    /**
     * True after the last estimate failed; only in this state does a tap on the fare text or the
     * refresh icon start a retry.
     */
    private boolean mIsEstimateError;
    /**
     * Set when the camera could not yet be fitted to the chosen places, for example while the map
     * is not ready or the fragment is not resumed; onResume and onMapReady retry, and a successful
     * fit clears it.
     */
    private boolean mWillAdjustMapToAddresses;

    private GoogleMap mGoogleMap;
    /**
     * Makes the camera jump to the user's location only once. It is also set when the camera was
     * fitted to places, so a later location fix does not pull the view away.
     */
    private boolean mMovedMapToMyLocation;
    private Marker mSetAddressMarker;
    private Marker mFromMarker;
    private Marker mToMarker;
    /**
     * Driver markers keyed by driver id, so repeated updates move existing markers instead of
     * stacking new ones.
     */
    private HashMap<String, Marker> mNearDriverMarkers;
    private ArrayList<DriverResponse> mNearDrivers;

    /**
     * Created with the fragment, so its delayed runnables run on that thread; used for the next
     * app-update round and the delayed lookup-failure message.
     */
    private final Handler mHandler = new Handler();
    /**
     * Each of these holds the latest task of its kind so a new start or a lifecycle callback can
     * cancel it; each task clears its own field when it finishes, but only if it is still the
     * latest.
     */
    private AppUpdateAsyncTask mLastAppUpdateAsyncTask;
    private EstimateAsyncTask mLastEstimateAsyncTask;
    private GetPlaceForSetAddressBoxAsyncTask mLastGetPlaceForSetAddressBoxAsyncTask;

    /**
     * Runs every task on a fresh thread instead of AsyncTask's shared serial executor, so a slow
     * estimate, geocode or update request never queues behind another. Null commands are ignored.
     */
    private Executor mLongRunningExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            if (command != null) {
                new Thread(command).start();
            }
        }
    };

    /**
     * Allows the automatic pickup fill from the last known location only once per fragment
     * instance.
     */
    private boolean mCanStartAutomaticSelectFromAddress = true; // chi update 1 lan

    /**
     * Binds views and listeners, requests the map asynchronously, then restores or creates the
     * session data. Restored data marked as submitted clears both places for a fresh booking;
     * otherwise the restored values are pushed to the views.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_book_cab, container, false);

        // Bold font loaded from assets, applied only to the fare text.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Bold_2.ttf");

        mLyRideInfo = view.findViewById(R.id.lyRideInfo);
        mImgClearFrom = (ImageView) view.findViewById(R.id.imgClearFrom);
        mImgClearTo = (ImageView) view.findViewById(R.id.imgClearTo);
        mPgbEstimatePrice = (ProgressBar) view.findViewById(R.id.pgbEstimatePrice);
        mLyEstimateFare = (RelativeLayout) view.findViewById(R.id.lyPrice);
        mLySetAddressBox = view.findViewById(R.id.lySetAddressBox);
        mBtnSetFromAddress = (Button) view.findViewById(R.id.btnSetFromAddress);
        mBtnSetToAddress = (Button) view.findViewById(R.id.btnSetToAddress);
        mBtnCancelSetAddress = (Button) view.findViewById(R.id.btnCancelSetAddress);
        mTvSetAddressQuestion = (TextView) view.findViewById(R.id.tvSetAddressQuestion);
        mTvSetAddressValue = (TextView) view.findViewById(R.id.tvSetAddressValue);
        mTvEstimateFare = (TextView) view.findViewById(R.id.tvEstimateFare);
        mTvEstimateFare.setTypeface(tf);
        mImgRefreshEstimatePrice = (ImageView) view.findViewById(R.id.imgRefreshEstimatePrice);
        mTvRefreshEstimatePrice = (TextView) view.findViewById(R.id.tvRefreshEstimatePrice);
        mLyFrom = view.findViewById(R.id.lyFrom);
        mLyTo = view.findViewById(R.id.lyTo);
        mTvFromText = (TextView) view.findViewById(R.id.tvFromText);
        mTvToText = (TextView) view.findViewById(R.id.tvToText);

        mImgSubmit = (ImageView) view.findViewById(R.id.imgSubmit);

        // The price progress bar and refresh controls start hidden; updateEstimatePriceToViews and
        // the estimate task toggle them later.
        mPgbEstimatePrice.setVisibility(View.GONE);
        mImgRefreshEstimatePrice.setVisibility(View.GONE);
        mTvRefreshEstimatePrice.setVisibility(View.GONE);

        mVehicleTypesRecyclerView = (RecyclerView) view.findViewById(R.id.vehicleTypesRecyclerView);

        mVehicleTypeAdapter = new VehicleTypesAdapter(getActivity());
        mVehicleTypesRecyclerView.setAdapter(mVehicleTypeAdapter);
        // Choosing a vehicle sends no new request: the estimate already asked for every vehicle
        // type id, so its price is read from the stored results.
        ItemClickSupport.addTo(mVehicleTypesRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                mVehicleTypeAdapter.setSelectedPosition(position);
                // update price theo loai xe duoc chon
                updateEstimateValueForSelectedVehicle();
                updateEstimatePriceToViews();
            }
        });

        mImgClearFrom.setOnClickListener(this);
        mImgClearTo.setOnClickListener(this);
        mTvFromText.setOnClickListener(this);
        mTvToText.setOnClickListener(this);
        mBtnCancelSetAddress.setOnClickListener(this);
        mBtnSetFromAddress.setOnClickListener(this);
        mBtnSetToAddress.setOnClickListener(this);
        mImgSubmit.setOnClickListener(this);
        mTvEstimateFare.setOnClickListener(this);
        mImgRefreshEstimatePrice.setOnClickListener(this);

        // Starts with the set-address box closed and no lookup running; it must come after the
        // buttons are bound because it changes their visibility.
        initializeSetAddressBox(null);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Reset before the map is requested so onMapReady or the first location fix can still move
        // the camera to the user.
        mMovedMapToMyLocation = false;
        mapFragment.getMapAsync(this);

        if (savedInstanceState != null) {
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }

        if (mData != null) {
            // The trip screen was opened before this view was recreated, so both places are
            // cleared. With null places the estimate started by these setters only resets the
            // price state.
            if (mData.bookcab_fragment_submitted) {
                mData.bookcab_fragment_submitted = false;
                setFromPlace(null);
                setToPlace(null);

            } else {
                updateFromPlaceToViews();
                updateToPlaceToViews();
                updateEstimatePriceToViews();
            }

        } else {
            mData = new BookCabSessionData();
        }

        // Restoring with both places set but no stored price, for example when the saved state was
        // taken while an estimate was running, requests the estimate again at once.
        if (mData.estimatePrice == null && mData.fromPlace != null && mData.toPlace != null) {
            // can quick estimate
            startEstimatePrice();
        }

        return view;
    }

    /**
     * Returning from the submit screen clears only the drop-off, so the pickup stays for the next
     * booking. The flag is set in startSubmit right after the trip activity starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mData.bookcab_fragment_submitted) {
            mData.bookcab_fragment_submitted = false;
            setToPlace(null);
        }
    }

    /**
     * Restarts the driver-update loop if no task is tracked and retries the one-time pickup fill.
     * A deferred camera fit is retried 500 ms later, when tryAdjustViewPortOfMapViewToAddresses
     * can pass its isResumed check.
     */
    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(getActivity());
        // With false, any task still tracked blocks a new start; one starts only when the field is
        // null.
        startAppUpdateAsyncTask(false);
        tryStartAutomaticUpdateFromLocation();

        if (mWillAdjustMapToAddresses) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryAdjustViewPortOfMapViewToAddresses();
                }
            }, 500);
        }
    }

    /**
     * A delayed restart posted by a finished task can still fire after this, but
     * startAppUpdateAsyncTask starts nothing while the fragment is not resumed.
     */
    @Override
    public void onPause() {
        stopAppUpdateAsyncTask();
        super.onPause();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * Drops the map reference so map-dependent methods return early, detaches the recycler view
     * click support and stops the update loop.
     */
    @Override
    public void onDestroyView() {
        mGoogleMap = null;
        if (mVehicleTypesRecyclerView != null) {
            ItemClickSupport.removeFrom(mVehicleTypesRecyclerView);
        }
        stopAppUpdateAsyncTask();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The map reference and the update loop are dropped here as well, in case the fragment is
        // destroyed while its view was never torn down.
        mGoogleMap = null;
        stopAppUpdateAsyncTask();
        // An estimate still running must not reach the views of a fragment that is gone.
        if (mLastEstimateAsyncTask != null) {
            mLastEstimateAsyncTask.cancel(true);
            mLastEstimateAsyncTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, so a recreated screen keeps its places and price.
        outState.putSerializable("data", mData);
    }

    /**
     * Ignores cancelled pickers. The picked place replaces the matching endpoint. Results are
     * delivered before onResume, while isResumed is false, so the camera fit is normally deferred
     * to onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CHOOSE_FROM_ADDRESS) {
            PlaceInfo info = PlacePicker.getPlace(data);
            setFromPlace(info);
            if (!tryAdjustViewPortOfMapViewToAddresses()) {
                mWillAdjustMapToAddresses = true;
            }
        } else if (requestCode == REQUEST_CHOOSE_TO_ADDRESS) {
            PlaceInfo info = PlacePicker.getPlace(data);
            setToPlace(info);
            if (!tryAdjustViewPortOfMapViewToAddresses()) {
                mWillAdjustMapToAddresses = true;
            }
        }
    }

    // return true neu da adjust dung
    private boolean tryAdjustViewPortOfMapViewToAddresses() {
        // Returns false without moving when the map is not ready, the fragment is not resumed or
        // no place is set. Any failure in the camera calls is logged and also reported as false,
        // so the caller keeps the fit pending.
        try {
            if (mGoogleMap != null && isResumed()) {
                LatLng fromLatLng = null;
                LatLng toLatLng = null;
                if (mData.fromPlace != null) {
                    fromLatLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
                }
                if (mData.toPlace != null) {
                    toLatLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
                }

                if (fromLatLng == null && toLatLng == null) {
                    return false;
                }

                // With both endpoints the camera fits both, with 70 dp of padding. With one
                // endpoint it centres on that point, keeping the current zoom, or the default
                // zoom if the zoom is not positive.
                if (fromLatLng != null && toLatLng != null) {
                    // adjust view port
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(fromLatLng);
                    builder.include(toLatLng);
                    int padding = (int) Utils.dp2Px(70, getActivity());
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                    mGoogleMap.moveCamera(cu);

                } else if (fromLatLng != null) {
                    float zoom = Const.MAP_DEFAULT_ZOOM;
                    CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
                    if (cameraPosition != null && cameraPosition.zoom > 0) {
                        zoom = cameraPosition.zoom;
                    }
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fromLatLng, zoom));

                } else if (toLatLng != null) {
                    float zoom = Const.MAP_DEFAULT_ZOOM;
                    CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
                    if (cameraPosition != null && cameraPosition.zoom > 0) {
                        zoom = cameraPosition.zoom;
                    }
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng, zoom));
                }
                // Cleared only after a move succeeds, so a deferred fit is retried until one
                // works.
                mWillAdjustMapToAddresses = false;
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "AdjustViewPort", e);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // One dispatcher serves every view given this listener in onCreateView, chosen by view id.
        final int viewId = v.getId();
        if (viewId == R.id.imgSubmit) {
            startSubmit();

        } else if (viewId == R.id.imgClearFrom) {
            setFromPlace(null);

        } else if (viewId == R.id.imgClearTo) {
            setToPlace(null);

        } else if (viewId == R.id.btnSetFromAddress) {
            // The null check covers a box whose lookup has not finished; the box closes either
            // way.
            if (mSetAddressBoxPlaceInfo != null) {
                setFromPlace(mSetAddressBoxPlaceInfo);
            }
            initializeSetAddressBox(null);

        } else if (viewId == R.id.btnSetToAddress) {
            if (mSetAddressBoxPlaceInfo != null) {
                setToPlace(mSetAddressBoxPlaceInfo);
            }
            initializeSetAddressBox(null);

        } else if (viewId == R.id.btnCancelSetAddress) {
            initializeSetAddressBox(null);

        } else if (viewId == R.id.tvFromText) {
            startPlacePicker(REQUEST_CHOOSE_FROM_ADDRESS);

        } else if (viewId == R.id.tvToText) {
            startPlacePicker(REQUEST_CHOOSE_TO_ADDRESS);

        } else if (viewId == R.id.tvEstimateFare || viewId == R.id.imgRefreshEstimatePrice) {
            // A retry needs a failed last estimate, no estimate running and both places set;
            // otherwise taps on the fare text do nothing.
            if (mIsEstimateError) {
                if (mLastEstimateAsyncTask == null && mData.fromPlace != null && mData.toPlace != null) {
                    startEstimatePrice();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // A pin left from an earlier map is removed and forgotten, so the next tap adds a fresh
        // marker to this map.
        if (mSetAddressMarker != null) {
            mSetAddressMarker.remove();
            mSetAddressMarker = null;
        }

        try {
            // The my-location layer is enabled only with fine or coarse location permission,
            // because enabling it without permission throws a SecurityException.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.setOnMapClickListener(this);
            // Places restored before the map was ready get their markers now.
            updateFromPlaceToViews();
            updateToPlaceToViews();

            // A pending fit to the chosen places wins over centring on the user. The flag is set
            // first so a later location fix does not move the camera away.
            if (mWillAdjustMapToAddresses) {
                mMovedMapToMyLocation = true;
                tryAdjustViewPortOfMapViewToAddresses();
            } else {
                // Without a known location the camera stays where it is, and the first fix in
                // onLocationChanged centres it instead.
                Location location = getCurrentLocation();
                if (location != null) {
                    mMovedMapToMyLocation = true;
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Const.MAP_DEFAULT_ZOOM));
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "OnMapReady", e);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps before the map is ready, or after the view is destroyed, are ignored because the
        // pin needs a map.
        if (mGoogleMap == null) {
            return;
        }

        // A tapped point is centred and opened in the set-address box, which starts a
        // reverse-geocode lookup; a null point just closes the box.
        if (latLng != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            initializeSetAddressBox(latLng);
        } else {
            initializeSetAddressBox(null);
        }
    }

    @Override
    protected void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Only the first fix after the map is ready moves the camera. It also restarts the driver
        // update, cancelling any running one, and retries the one-time pickup fill.
        if (!mMovedMapToMyLocation && mGoogleMap != null && location != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Const.MAP_DEFAULT_ZOOM));
            mMovedMapToMyLocation = true;
            startAppUpdateAsyncTask(true);

            // update ve dia chi tu toa do
            tryStartAutomaticUpdateFromLocation();
        }
    }

    /**
     * Requires a pickup. With no price but a finished estimate, a non-empty result set means the
     * selected vehicle has no price and an empty one means no drivers; both block. With no
     * finished estimate, because there is no drop-off, the request is running or it failed,
     * submission goes ahead without a price.
     */
    private void startSubmit() {
        if (mData == null) {
            return;
        }

        if (mData.fromPlace == null) {
            Toast.makeText(getActivity(), R.string.book_cab_please_select_pickup, Toast.LENGTH_SHORT).show();
            return;

        } else {
            if (mData.estimatePrice == null) {
                if (mEstimateResults != null) {
                    if (mEstimateResults.size() > 0) {
                        Toast.makeText(getActivity(), R.string.book_cab_please_select_other_vehicle, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.cannot_found_drivers, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
        }

        // The chosen vehicle is copied into the session data just before it goes to the submit
        // screen. The submitted flag set afterwards makes onStart clear the drop-off on return.
        mData.vehicleType = mVehicleTypeAdapter.getSelectedVehicleType();
        startActivity(SubmitTripActivity.createIntent(getActivity(), mData));
        mData.bookcab_fragment_submitted = true;
    }

    /**
     * The picked place comes back through onActivityResult with the given request code. A failure
     * to start the picker is printed and ignored, leaving both places unchanged.
     */
    private void startPlacePicker(int requestCode) {
        try {
            final Intent intent = PlacePicker.createIntent(getActivity());
            startActivityForResult(intent, requestCode);
            PlacePicker.afterStartIntent(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any running estimate is cancelled first; a cancelled AsyncTask skips onPostExecute, so only
     * the latest request updates the views. With either place missing the price state is reset and
     * the plain label shown.
     */
    private void startEstimatePrice() {
        if (mLastEstimateAsyncTask != null) {
            mLastEstimateAsyncTask.cancel(true);
            mLastEstimateAsyncTask = null;
        }
        if (mData == null || mData.fromPlace == null || mData.toPlace == null) {
            if (mData != null) {
                mData.estimatePrice = null;
            }
            mEstimateResults = null;
            mIsEstimateError = false;
            updateEstimatePriceToViews();
            return;
        }

        // The principal and the model are passed to the task in this order; doInBackground casts
        // them by position.
        Principal principal = UserService.getInstance().getCurrentPrincipal(getActivity());
        PlaceInfo fromAddress = mData.fromPlace;
        PlaceInfo toAddress = mData.toPlace;
        TripEstimateRequestModel model = new TripEstimateRequestModel();
        model.init(getActivity());
        model.from_address = fromAddress.address;
        model.from_lat = fromAddress.lat;
        model.from_lon = fromAddress.lon;
        model.to_address = toAddress.address;
        model.to_lat = toAddress.lat;
        model.to_lon = toAddress.lon;
        // Every vehicle type id from the adapter is sent, so one call yields prices for all
        // vehicles and selection changes need no new request.
        model.vehicle_type_ids = mVehicleTypeAdapter.getVehicleTypeIds();

        mLastEstimateAsyncTask = new EstimateAsyncTask();
        mLastEstimateAsyncTask.executeOnExecutor(mLongRunningExecutor, principal, model);
    }

    /**
     * Any change, clearing with null included, drops the stored price, closes the set-address box
     * and starts a new estimate, which resets itself when a place is missing.
     */
    private void setToPlace(PlaceInfo to) {
        mData.toPlace = to;
        mData.estimatePrice = null;
        updateToPlaceToViews();
        updateEstimatePriceToViews();
        initializeSetAddressBox(null);

        startEstimatePrice(); // bat dau lay price
    }

    /**
     * Works like setToPlace, but for the pickup.
     */
    private void setFromPlace(PlaceInfo from) {
        mData.fromPlace = from;
        mData.estimatePrice = null;
        updateFromPlaceToViews();
        updateEstimatePriceToViews();
        initializeSetAddressBox(null);

        startEstimatePrice(); // bat dau lay price
    }

    /**
     * A null list removes every driver marker; see updateNearDriversToViews.
     */
    private void setNearDrivers(ArrayList<DriverResponse> nearDrivers) {
        mNearDrivers = nearDrivers;
        updateNearDriversToViews();
    }

    /**
     * Returns early before the views are bound. The text always updates, but the marker is created
     * or moved only when the map is ready, which is why onMapReady calls this again. Clearing
     * hides the marker instead of removing it, so it can be reused.
     */
    private void updateFromPlaceToViews() {
        if (mTvFromText == null) {
            return;
        }

        if (mData != null && mData.fromPlace != null) {
            mTvFromText.setText(mData.fromPlace.address);

            if (mGoogleMap != null) {
                LatLng latLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
                if (mFromMarker == null) {
                    final BitmapDescriptor fromIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_icon3);
                    MarkerOptions options = new MarkerOptions().position(latLng).draggable(true).icon(fromIcon);
                    mFromMarker = mGoogleMap.addMarker(options);
                } else {
                    mFromMarker.setPosition(latLng);
                    mFromMarker.setVisible(true);
                }
            }

        } else {
            mTvFromText.setText(null);
            if (mFromMarker != null) {
                mFromMarker.setVisible(false);
            }
        }
    }

    /**
     * Works like updateFromPlaceToViews, but for the drop-off, with its own icon.
     */
    private void updateToPlaceToViews() {
        if (mTvToText == null) {
            return;
        }

        if (mData != null && mData.toPlace != null) {
            mTvToText.setText(mData.toPlace.address);

            if (mGoogleMap != null) {
                LatLng latLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
                if (mToMarker == null) {
                    final BitmapDescriptor toIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_icon2);
                    MarkerOptions options = new MarkerOptions().position(latLng).draggable(true).icon(toIcon);
                    mToMarker = mGoogleMap.addMarker(options);
                } else {
                    mToMarker.setPosition(latLng);
                    mToMarker.setVisible(true);
                }
            }

        } else {
            mTvToText.setText(null);
            if (mToMarker != null) {
                mToMarker.setVisible(false);
            }
        }
    }

    /**
     * Example: results {1: 12.5, 3: 20.0} with vehicle 3 selected give estimatePrice 20.0. With
     * vehicle 2 selected the price is null, which startSubmit reports as a prompt to pick another
     * vehicle.
     */
    private void updateEstimateValueForSelectedVehicle() {
        if (mData == null) {
            return;
        }
        Double value = null;
        if (mVehicleTypeAdapter != null && mEstimateResults != null) {
            VehicleTypeResponse vehicleTypeResponse = mVehicleTypeAdapter.getSelectedVehicleType();
            if (vehicleTypeResponse != null) {
                TripEstimateResponseModel.EstimateResult result = mEstimateResults.get(vehicleTypeResponse.id);
                if (result != null) {
                    value = result.price;
                }
            }
        }
        mData.estimatePrice = value;
    }

    /**
     * With no price there are three states. A failed estimate shows the label and the refresh
     * controls; a finished estimate without a price for this vehicle shows the label followed by
     * the so_far string; no estimate yet shows the plain label. A price uses the app currency
     * format.
     */
    private void updateEstimatePriceToViews() {
        if (mTvEstimateFare == null || mData == null) {
            return;
        }
        // The progress bar is always hidden here; only the estimate task's onPreExecute shows it.
        mImgRefreshEstimatePrice.setVisibility(View.GONE);
        mTvRefreshEstimatePrice.setVisibility(View.GONE);
        mPgbEstimatePrice.setVisibility(View.GONE);

        if (mData.estimatePrice == null) {
            if (mIsEstimateError) {
                mTvEstimateFare.setText(getString(R.string.estimate_fare));
                mImgRefreshEstimatePrice.setVisibility(View.VISIBLE);
                mTvRefreshEstimatePrice.setVisibility(View.VISIBLE);
            } else {
                if (mEstimateResults != null) {
                    final String sSoFar = getString(R.string.so_far);
                    final String s = getString(R.string.estimate_fare) + ": " + sSoFar;
                    mTvEstimateFare.setText(s);
                } else {
                    mTvEstimateFare.setText(getString(R.string.estimate_fare));
                }
            }
        } else {
            final NumberFormat format = AppNumberFormats.getCurrencyFormat();
            String priceString = format.format(mData.estimatePrice);
            final String s = getString(R.string.estimate_fare) + ": " + priceString;
            mTvEstimateFare.setText(s);
        }
    }

    /**
     * Either way the previous lookup is cancelled and the three buttons are hidden until a result
     * arrives. A point opens the box in loading state, places or moves the pin and starts a
     * reverse geocode; null closes the box and hides the pin. A non-null point needs mGoogleMap to
     * create the pin, which onMapClick checks.
     */
    private void initializeSetAddressBox(LatLng latLng) {
        if (mLastGetPlaceForSetAddressBoxAsyncTask != null) {
            mLastGetPlaceForSetAddressBoxAsyncTask.cancel(true);
            mLastGetPlaceForSetAddressBoxAsyncTask = null;
        }
        mBtnSetFromAddress.setVisibility(View.INVISIBLE);
        mBtnSetToAddress.setVisibility(View.INVISIBLE);
        mBtnCancelSetAddress.setVisibility(View.INVISIBLE);

        if (latLng != null) {
            mTvSetAddressValue.setText(R.string.busy_loading);
            mLySetAddressBox.setVisibility(View.VISIBLE);
            if (mSetAddressMarker == null) {
                final BitmapDescriptor pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_pin);
                MarkerOptions options = new MarkerOptions().position(latLng).draggable(true).icon(pinIcon);
                mSetAddressMarker = mGoogleMap.addMarker(options);
            } else {
                mSetAddressMarker.setPosition(latLng);
                mSetAddressMarker.setVisible(true);
            }
            // Cleared so the set buttons cannot apply the previous point's address while this
            // lookup runs.
            mSetAddressBoxPlaceInfo = null;

            mLastGetPlaceForSetAddressBoxAsyncTask = new GetPlaceForSetAddressBoxAsyncTask();
            mLastGetPlaceForSetAddressBoxAsyncTask.executeOnExecutor(mLongRunningExecutor, latLng);

        } else {
            mLySetAddressBox.setVisibility(View.INVISIBLE);
            if (mSetAddressMarker != null) {
                mSetAddressMarker.setVisible(false);
            }
        }
    }

    /**
     * Makes the markers match the latest list: listed ids are created or moved and unlisted ids
     * are removed. Example: markers {a, b} and list [b, c] give b moved, c added and a removed.
     * Without a map nothing changes, and the list stays in mNearDrivers.
     */
    private void updateNearDriversToViews() {
        if (mGoogleMap == null) {
            return;
        }
        if (mNearDrivers == null) {
            if (mNearDriverMarkers != null) {
                for (Marker marker : mNearDriverMarkers.values()) {
                    marker.remove();
                }
                mNearDriverMarkers = null;
            }
            return;
        }
        if (mNearDriverMarkers == null) {
            mNearDriverMarkers = new HashMap<>();
        }

        // One icon descriptor is shared by every driver marker added in this pass.
        final BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_icon);

        final HashSet<String> keepingIds = new HashSet<>();
        for (DriverResponse driver : mNearDrivers) {
            keepingIds.add(driver.id);

            Marker marker = mNearDriverMarkers.get(driver.id);
            if (marker == null) {
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(driver.lat, driver.lon))
                        .icon(locationIcon);
                marker = mGoogleMap.addMarker(options);
                mNearDriverMarkers.put(driver.id, marker);
            } else {
                marker.setPosition(new LatLng(driver.lat, driver.lon));
            }
        }
        // The keys are copied first because removing from the HashMap while iterating its key set
        // would throw ConcurrentModificationException.
        final ArrayList<String> keys = new ArrayList<>(mNearDriverMarkers.keySet());
        for (String id : keys) {
            if (!keepingIds.contains(id)) {
                Marker marker = mNearDriverMarkers.remove(id);
                marker.remove();
            }
        }
    }

    /**
     * With cancelRunning true, any tracked task is cancelled and replaced. With false, a tracked
     * task, finished or not, stays and the second check returns, so nothing new starts. A task
     * only starts while the fragment is resumed.
     */
    private void startAppUpdateAsyncTask(boolean cancelRunning) {
        if (mLastAppUpdateAsyncTask != null) {
            if (cancelRunning) {
                mLastAppUpdateAsyncTask.cancel(true);
                mLastAppUpdateAsyncTask = null;
            } else {
                if (mLastAppUpdateAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
            }
        }
        if (mLastAppUpdateAsyncTask != null || !isResumed()) {
            return;
        }

        mLastAppUpdateAsyncTask = new AppUpdateAsyncTask();
        mLastAppUpdateAsyncTask.executeOnExecutor(mLongRunningExecutor);
    }

    /**
     * A cancelled task skips onPostExecute, so it will not schedule the next round; this is what
     * ends the loop.
     */
    private void stopAppUpdateAsyncTask() {
        if (mLastAppUpdateAsyncTask != null) {
            mLastAppUpdateAsyncTask.cancel(true);
            mLastAppUpdateAsyncTask = null;
        }
    }

    /**
     * chi cho phep tu dong set 1 lan
     */
    private void tryStartAutomaticUpdateFromLocation() {
        // The flag is cleared only once a last location exists, so calls before the first fix,
        // from onResume or onLocationChanged, can still trigger the fill later. The task runs on
        // AsyncTask's default serial executor.
        if (mCanStartAutomaticSelectFromAddress && isResumed()) {
            LocationManagerUtils mgr = LocationManagerUtils.getInstance();
            LatLng lastLatLng = mgr.getLastLatLng();
            if (lastLatLng != null) {
                mCanStartAutomaticSelectFromAddress = false;
                new AutomaticSetFromAddressBoxAsyncTask().execute();
            }
        }
    }

    /**
     * Reverse-geocodes the last known location off the main thread, since Geocoder lookups block.
     * The PlaceInfo keeps the exact coordinates instead of those of the returned address. It
     * yields null when there is no location or no address, or when updateFromAddress rejects it;
     * errors are printed.
     */
    private class AutomaticSetFromAddressBoxAsyncTask extends AsyncTask<Void, Void, PlaceInfo> {

        @Override
        protected PlaceInfo doInBackground(Void... params) {
            try {
                LocationManagerUtils mgr = LocationManagerUtils.getInstance();

                LatLng lastLatLng = mgr.getLastLatLng();
                if (lastLatLng == null) {
                    return null;
                }

                Geocoder geocoder = new Geocoder(App.getAppContext());
                List<Address> addresses = geocoder.getFromLocation(lastLatLng.latitude, lastLatLng.longitude, 1);
                if (addresses == null || addresses.size() == 0) {
                    return null;
                }

                Address address = addresses.get(0);
                if (address == null) {
                    return null;
                }
                PlaceInfo placeInfo = new PlaceInfo();
                if (placeInfo.updateFromAddress(address)) {
                    placeInfo.lat = lastLatLng.latitude;
                    placeInfo.lon = lastLatLng.longitude;
                    return placeInfo;
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PlaceInfo place) {
            // Nothing is set once the fragment is gone.
            if (place == null || !isAdded()) {
                return;
            }
            // The pickup is filled only if it is still empty, so a place chosen while the lookup
            // ran is not overwritten.
            if (mData != null && mData.fromPlace == null) {
                setFromPlace(place);
            }
        }
    }

    /**
     * Reverse-geocodes a tapped map point into a PlaceInfo for the set-address box, in the same
     * way as the automatic pickup lookup.
     */
    private class GetPlaceForSetAddressBoxAsyncTask extends AsyncTask<LatLng, Void, PlaceInfo> {

        @Override
        protected PlaceInfo doInBackground(LatLng... params) {
            try {
                Geocoder geocoder = new Geocoder(App.getAppContext());
                // The lookup is skipped, returning null, when the fragment is no longer attached
                // to an activity.
                if (params != null && params.length >= 1 && getActivity() != null) {
                    LatLng latLng = params[0];

                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (addresses == null || addresses.size() == 0) {
                        return null;
                    }

                    Address address = addresses.get(0);
                    if (address == null) {
                        return null;
                    }
                    PlaceInfo placeInfo = new PlaceInfo();
                    if (placeInfo.updateFromAddress(address)) {
                        placeInfo.lat = latLng.latitude;
                        placeInfo.lon = latLng.longitude;
                        return placeInfo;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PlaceInfo place) {
            // On failure the box is closed and a message shown after 500 ms, unless a newer tap or
            // a closed box has cancelled this task in the meantime.
            if (place == null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled() == false) {
                            try {
                                initializeSetAddressBox(null);
                                Toast.makeText(getActivity(), R.string.cannot_found_address, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 500);
            } else {
                // The result applies only if the box is still open; a closed box means the user
                // has moved on.
                if (mLySetAddressBox.getVisibility() == View.VISIBLE) {
                    mTvSetAddressValue.setText(place.address);
                    mBtnCancelSetAddress.setVisibility(View.VISIBLE);
                    mBtnSetFromAddress.setVisibility(View.VISIBLE);
                    mBtnSetToAddress.setVisibility(View.VISIBLE);
                    mSetAddressBoxPlaceInfo = place;
                }
            }
            // Clear the field only if it still points at this task; a newer lookup started since
            // then must stay tracked so it can be cancelled. A failed lookup stays tracked until
            // its message shows, so a newer tap or a cleared box can still cancel it.
            if (mLastGetPlaceForSetAddressBoxAsyncTask == this && place != null) {
                mLastGetPlaceForSetAddressBoxAsyncTask = null;
            }
        }
    }

    /**
     * Fetches the fare estimate for both places and all vehicle types. Parameters are the
     * principal, then the request model. The state is reset on the main thread before the blocking
     * Retrofit call runs on the background thread.
     */
    private class EstimateAsyncTask extends AsyncTask<Object, Void, TripEstimateResponseModel> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here lets this request's result fully replace earlier ones; while loading,
            // the fare label shows only a trailing colon.
            mData.estimatePrice = null;
            mEstimateResults = null;
            mIsEstimateError = false;
            mPgbEstimatePrice.setVisibility(View.VISIBLE);
            mImgRefreshEstimatePrice.setVisibility(View.INVISIBLE);
            mTvRefreshEstimatePrice.setVisibility(View.INVISIBLE);
            mTvEstimateFare.setText(getString(R.string.estimate_fare) + ":");
        }

        @Override
        protected TripEstimateResponseModel doInBackground(Object... params) {
            // Fewer than two parameters give null, which onPostExecute treats as a failed
            // estimate.
            if (params == null || params.length < 2) {
                return null;
            }
            try {
                Principal principal = (Principal) params[0];
                TripEstimateRequestModel model = (TripEstimateRequestModel) params[1];

                Call<TripEstimateResponseModel> call = PlexsussServiceFactory.create(principal).tripEstimate(model);
                // execute() runs the call synchronously on this background thread; a missing body
                // or an exception gives null.
                Response<TripEstimateResponseModel> response = call.execute();
                if (response != null) {
                    return response.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(TripEstimateResponseModel response) {
            if (mPgbEstimatePrice != null) {
                mPgbEstimatePrice.setVisibility(View.INVISIBLE);
            }

            // A null body, a failed call or any code other than OK is treated as an error. The fare
            // text then shows the refresh icon, and a tap retries.
            if (response == null || response.code != ResponseCodes.OK) {
                mIsEstimateError = true;
            }

            if (mIsEstimateError) {
                mEstimateResults = null;

            } else {
                // Results are keyed by vehicle_type_id, so a later entry for the same id replaces
                // an earlier one. A null results list leaves an empty array, which counts as
                // success with no prices.
                mEstimateResults = new SparseArray<>();
                if (response.results != null) {
                    for (TripEstimateResponseModel.EstimateResult result : response.results) {
                        mEstimateResults.put(result.vehicle_type_id, result);
                    }
                }
            }
            updateEstimateValueForSelectedVehicle();
            updateEstimatePriceToViews();
            if (mLastEstimateAsyncTask == this) {
                mLastEstimateAsyncTask = null;
            }
        }
    }

    /**
     * Periodic request that returns nearby drivers and app settings. It sends nothing without an
     * access token and includes the selected vehicle type id when one is selected.
     */
    private class AppUpdateAsyncTask extends AsyncTask<Void, Void, AppUpdateResponseModel> {

        @Override
        protected AppUpdateResponseModel doInBackground(Void... params) {
            try {
                App app = App.getAppContext();
                Principal principal = UserService.getInstance().getCurrentPrincipal(app);
                if (principal.access_token == null) {
                    return null;
                }

                AppUpdateRequestModel model = new AppUpdateRequestModel();
                model.init(app);

                VehicleTypeResponse vehicleTypeResponse = mVehicleTypeAdapter.getSelectedVehicleType();
                if (vehicleTypeResponse != null) {
                    model.vehicle_type_id = vehicleTypeResponse.id;
                }

                // Checked right before the network call, so a task cancelled while its model was
                // being built sends no request.
                if (isCancelled()) {
                    return null;
                }

                Call<AppUpdateResponseModel> call = PlexsussServiceFactory.create(principal).appUpdate(model);
                Response<AppUpdateResponseModel> response = call.execute();
                if (response != null) {
                    return response.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(AppUpdateResponseModel response) {
            // Drivers are replaced only on an OK code; other codes keep the current markers.
            if (response != null) {
                if (response.code == ResponseCodes.OK) {
                    setNearDrivers(response.drivers);
                }
            }
            if (response != null && response.settings != null) {
                String expiredToken = response.settings.device_push_token_expired;
                // When the server reports this device's current push token as expired, push
                // registration is requested again, passing true.
                if (!TextUtils.isEmpty(expiredToken) && TextUtils.equals(CloudMessagingHelper.getInstance().getToken(getActivity()), expiredToken)) {
                    CloudMessagingHelper.getInstance().registerPushNotification(getActivity(), true);
                }
                // Settings are saved only when is_all is set; otherwise the stored settings stay
                // as they were.
                if (response.settings.is_all) {
                    UserService.getInstance().saveSettings(response.settings);
                }
            }

            // The next round is scheduled only while resumed. The delay is app_update_timer_millis
            // from the stored settings, or 30000 ms without it; a stored 15000 gives a refresh
            // every 15 s. The delayed start cancels and replaces, so the loop keeps going.
            if (isResumed()) {
                final SettingsResponse settingsResponse = UserService.getInstance().getSettings();
                int millis = 30000;
                if (settingsResponse != null && settingsResponse.app_update_timer_millis != null) {
                    millis = settingsResponse.app_update_timer_millis.intValue();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAppUpdateAsyncTask(true);
                    }
                }, millis);
            }

            // Cleared only if this is still the latest task, so a later start with false from
            // onResume can begin a new loop.
            if (mLastAppUpdateAsyncTask == this) {
                mLastAppUpdateAsyncTask = null;
            }
        }
    }
}
