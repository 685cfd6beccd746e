/*
 * Shows a mixed RecyclerView list where each AppInfo flagged isSystem is rendered as a native ad
 * row (view type 1) and the others as selectable app rows (view type 2). getItemViewType,
 * onCreateViewHolder and onBindViewHolder rely on the same isSystem flag: the type chooses the
 * layout and holder class, and binding casts the holder on that flag. Tapping an app row flips the
 * selection stored in the AppInfo and reports it to the listener, while ad rows take an ad from
 * the NativeAdManager singleton by position.
 */
package app.list2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.tl.appshare.R;

import java.util.List;

import app.list.AppInfo;
import app.list.GlideHelper;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * The caller's list itself; the adapter reads it on every count and bind.
     */
    private List<AppInfo> apps;

    private Activity activity;

    private OnAppSelectedListener listener;



    public AppListAdapter(Activity activity, List<AppInfo> apps, OnAppSelectedListener listener) {
        this.apps = apps;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with onCreateViewHolder, which inflates the ad layout only for type 1.
        if (this.apps.get(position).isSystem()) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final AppInfo appInfo = apps.get(position);
        if (appInfo.isSystem()) {
            // The cast holds because this row's view type came from the same isSystem flag.
            AdViewHolder viewHolder = (AdViewHolder) holder;
            // Fifteen positions share one ad slot: positions 0 to 14 request ad 0, and position 31
            // requests ad 2.
            UnifiedNativeAd nativeAd = app.ads.NativeAdManager.getInstance().getNativeAd(position / 15);
            bindNativeAd(viewHolder, nativeAd);
        } else {
            final AppViewHolder viewHolder = (AppViewHolder) holder;
            viewHolder.nameView.setText(appInfo.getName());
            viewHolder.sizeView.setText(appInfo.getSizeText());
            viewHolder.timeView.setText(appInfo.getVersion());
            viewHolder.itemView.setTag(position);
            // Recycled views may carry another row's state, so selection is restored from the
            // model on every bind.
            viewHolder.itemView.setSelected(appInfo.isSelected());
            // A fresh listener replaces the one from the view's previous row and captures this
            // row's AppInfo.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model is toggled first, so the view and the listener both see the new
                    // state.
                    appInfo.setSelected(!appInfo.isSelected());
                    v.setSelected(appInfo.isSelected());
                    if (listener != null)
                        listener.onAppSelected(appInfo);
                }
            });
            GlideHelper.with(activity)
                    .load(appInfo.getApplicationInfo())
                    .into(viewHolder.iconView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates the ad layout; any other type gets an app row.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 1) {
            final View view = LayoutInflater.from(activity).inflate(R.layout.item_ad, parent, false);
            holder = new AdViewHolder(view);
        } else {
            final View view = LayoutInflater.from(activity).inflate(R.layout.item_app, parent, false);
            holder = new AppViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onClick(View v) {
        v.setSelected(!v.isSelected());
    }

    public interface OnAppSelectedListener {
        void onAppSelected(AppInfo appInfo);
    }

    class AppViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;

        private TextView nameView;

        private TextView sizeView;

        private TextView timeView;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imageView);
            nameView = itemView.findViewById(R.id.name);
            sizeView = itemView.findViewById(R.id.size);
            timeView = itemView.findViewById(R.id.time);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;

        private TextView titleView;

        private TextView timeView;

        private UnifiedNativeAdView adView;

        private MediaView mediaView;

        public AdViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.name);
            timeView = itemView.findViewById(R.id.time);
            adView = itemView.findViewById(R.id.ad_layout);
            mediaView = itemView.findViewById(R.id.mediaView);
        }
    }

    /**
     * Fills an ad row and registers its views with the UnifiedNativeAdView before attaching the
     * ad.
     */
    private void bindNativeAd(AdViewHolder holder, UnifiedNativeAd nativeAd) {
        if (nativeAd == null) {
            // A missing ad hides the whole ad layout and leaves its views untouched.
            holder.adView.setVisibility(View.GONE);
            return;
        }
        holder.adView.setVisibility(View.VISIBLE);

        holder.titleView.setText(nativeAd.getHeadline());
        // Registering each asset view ties it to the ad view along with its text.
        holder.adView.setHeadlineView(holder.titleView);

        holder.timeView.setText(nativeAd.getBody());
        holder.adView.setBodyView(holder.timeView);

        com.google.android.gms.ads.formats.NativeAd.Image icon = nativeAd.getIcon();
        // Exactly one of icon and media is shown; INVISIBLE keeps the hidden one's space so the
        // row height stays stable.
        if (icon != null) {
            holder.iconView.setImageDrawable(icon.getDrawable());
            holder.mediaView.setVisibility(View.INVISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.adView.setIconView(holder.iconView);
        } else {
            holder.mediaView.setMediaContent(nativeAd.getMediaContent());
            holder.mediaView.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.mediaView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.INVISIBLE);
            holder.adView.setMediaView(holder.mediaView);
        }

        // Attached last, after every asset view is registered.
        holder.adView.setNativeAd(nativeAd);
    }
}
