/*
 * RecyclerView adapter that lists the enabled vehicle types from the user's settings and
 * highlights one as selected. The constructor filters the settings list and preselects the first
 * entry. setSelectedPosition moves the selection and rebinds every row. Each ViewHolder loads its
 * thumbnail with Glide and colours its background by comparing its item to the shared selection by
 * reference.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

class VehicleTypesAdapter extends RecyclerView.Adapter<VehicleTypesAdapter.ViewHolder> {

    private final ArrayList<VehicleTypeResponse> mVehicleTypes;
    /**
     * Read once when the adapter is built; the holders also use it to build thumbnail URLs.
     */
    private final SettingsResponse mSettings = UserService.getInstance().getSettings();
    /**
     * Stays null when no type is enabled; populate compares it by identity, not equals.
     */
    private VehicleTypeResponse mSelectedVehicleType;

    VehicleTypesAdapter(Context context) {
        ArrayList<VehicleTypeResponse> vehicleTypes;
        if (mSettings.vehicle_types != null) {
            vehicleTypes = new ArrayList<>(mSettings.vehicle_types.size());
            for (VehicleTypeResponse response: mSettings.vehicle_types) {
                // A null disabled flag drops the type just like true does, so only an explicit
                // false keeps it; flags [false, null, true] keep only the first.
                if (response.disabled != null && !response.disabled) {
                    vehicleTypes.add(response);
                }
            }
        } else {
            vehicleTypes = new ArrayList<>();
        }
        mVehicleTypes = vehicleTypes;

        // The first enabled type is preselected so getSelectedVehicleType is non-null whenever the
        // list has entries.
        if (mVehicleTypes.size() > 0) {
            mSelectedVehicleType = mVehicleTypes.get(0);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vehicle_type_info, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VehicleTypeResponse vehicleType = mVehicleTypes.get(position);
        holder.populate(vehicleType);
    }

    @Override
    public int getItemCount() {
        return mVehicleTypes.size();
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions, such as -1 or the size, are ignored and leave the selection
        // unchanged.
        if (position >= 0 && position < mVehicleTypes.size()) {
            mSelectedVehicleType = mVehicleTypes.get(position);
            // A full refresh repaints both the previously selected row and the new one.
            notifyDataSetChanged();
        }
    }

    public VehicleTypeResponse getSelectedVehicleType() {
        return mSelectedVehicleType;
    }

    /**
     * IDs come out in the same order as the displayed rows.
     */
    public ArrayList<Integer> getVehicleTypeIds() {
        ArrayList<Integer> ids = new ArrayList<>(mVehicleTypes.size());
        for (VehicleTypeResponse response: mVehicleTypes) {
            ids.add(response.id);
        }
        return ids;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mImgIcon;
        TextView mTvName;

        ViewHolder(View itemView) {
            super(itemView);

            mTvName = itemView.findViewById(R.id.tvVehicleName);
            mImgIcon = itemView.findViewById(R.id.imgVehicleThumbnail);
        }

        void populate(VehicleTypeResponse vehicleType) {
            String url = PlexussUtils.getVehicleThumbnailUrl(vehicleType.thumbnail, mSettings);

            if (!TextUtils.isEmpty(url)) {
                Glide.with(itemView.getContext())
                        .load(url)
                        .placeholder(R.drawable.ic_vehicle_default)
                        .into(mImgIcon);
            } else {
                // Clearing stops an earlier load into this recycled view from later overwriting
                // the fallback icon.
                Glide.with(mImgIcon.getContext())
                        .clear(mImgIcon);
                mImgIcon.setImageResource(R.drawable.car_icon);
            }

            mTvName.setText(vehicleType.name);

            if (vehicleType == mSelectedVehicleType) {
                itemView.setBackgroundColor(Color.parseColor("#009697"));
            } else {
                // Colour 0 is fully transparent, which removes a highlight left on a recycled row.
                itemView.setBackgroundColor(0);
            }
        }

    }
}
