/*
 * Each Devicemodel is bound to a device_row view: name, description, status text, a switch that is
 * on when connStatus is 1, and a logo. A switch change goes to the ItemClickListener with the
 * row's current position and the new state. The adapter does not touch the model, whose fields are
 * final, so showing a new state needs new rows. Logos come either from the app's assets or through
 * the shared Volley queue.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.teltevia.android.web2rk.NetworkCall.APIRequests;
import com.teltevia.android.web2rk.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Rows of the device list. Only a user's toggle of a row's switch reaches the ItemClickListener.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    static final String ASSET_PREFIX = "file:///android_asset/";
    Context context;
    List<Devicemodel> devicemodels;
    ItemClickListener itemClickListener;

    public DeviceAdapter(Context context, List<Devicemodel> devicemodels, ItemClickListener itemClickListener) {
        this.context = context;
        this.devicemodels = devicemodels;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.device_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Devicemodel devicemodel = devicemodels.get(position);
        holder.name.setText(devicemodel.getDisplayName());
        holder.desc.setText(devicemodel.getDesc());
        holder.status.setText(devicemodel.getStatusText());
        // Detached before setChecked so that setting a recycled row's state cannot fire the
        // listener left over from its previous row.
        holder.connectSwitch.setOnCheckedChangeListener(null);
        holder.connectSwitch.setChecked(devicemodel.getConnStatus() == 1);
        holder.connectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read at toggle time rather than bind time, so the index follows
                // the row if the list has shifted since binding.
                itemClickListener.onItemClick(holder.getAdapterPosition(), buttonView, isChecked);
            }
        });
        loadLogo(devicemodel.getLogoUrl(), holder.logo);
    }

    private void loadLogo(String logoUrl, final ImageView logo) {
        // Cleared first so a recycled row does not keep showing the previous row's logo while
        // loading, or when the url is empty.
        logo.setImageBitmap(null);
        if (logoUrl.startsWith(ASSET_PREFIX)) {
            try (InputStream is = context.getAssets().open(logoUrl.substring(ASSET_PREFIX.length()))) {
                logo.setImageBitmap(BitmapFactory.decodeStream(is));
            } catch (IOException e) {
                // An asset that cannot be opened or decoded leaves the logo blank.
                e.printStackTrace();
            }
        } else if (!logoUrl.isEmpty()) {
            // Width and height of 0 decode at full size. The null error listener means a failed
            // download leaves the logo blank.
            APIRequests.getRequestQueue(context).add(new ImageRequest(logoUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    logo.setImageBitmap(bitmap);
                }
            }, 0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888, null));
        }
    }

    @Override
    public int getItemCount() {
        return devicemodels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name, desc, status;
        Switch connectSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.device_logo);
            name = itemView.findViewById(R.id.device_name);
            desc = itemView.findViewById(R.id.device_desc);
            status = itemView.findViewById(R.id.device_status);
            connectSwitch = itemView.findViewById(R.id.device_switch);
        }
    }
}
