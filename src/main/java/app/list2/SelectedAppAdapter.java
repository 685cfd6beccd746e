/*
 * Shows a list of AppInfo rows with icon, name, size and a delete button. Pressing delete removes
 * that entry from the list passed to the constructor, redraws the whole list, and then reports the
 * removed app to the listener.
 */
package app.list2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.R;

import java.util.List;

import app.list.AppInfo;
import app.list.GlideHelper;

public final class SelectedAppAdapter extends RecyclerView.Adapter<SelectedAppAdapter.SelectedAppViewHolder> {
    private final OnAppRemovedListener listener;
    private final Context context;

    /**
     * The caller's list, changed in place by removeApp.
     */
    private final List<AppInfo> appList;

    public SelectedAppAdapter(Context context, List<AppInfo> appList, OnAppRemovedListener listener) {
        this.context = context;
        this.appList = appList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    /**
     * Order matters: the list is changed and redrawn before the listener runs, so the listener
     * sees the list without the app. The listener is called without a null check.
     */
    private static final void removeApp(SelectedAppAdapter adapter, AppInfo appInfo, View view) {
        // List.remove(Object) removes the first element equal to appInfo.
        adapter.appList.remove(appInfo);
        adapter.notifyDataSetChanged();
        adapter.listener.onAppRemoved(appInfo);
    }

    @Override
    public void onBindViewHolder(SelectedAppViewHolder holder, int position) {
        final AppInfo appInfo = appList.get(position);
        holder.getNameView().setText(appInfo.getName());
        holder.getSizeView().setText(appInfo.getSizeText());
        GlideHelper.with(context)
                .load(appInfo.getApplicationInfo())
                .into(holder.getIconView());
        // Captures the AppInfo, not the position, so a tap removes the bound item even after
        // earlier rows were removed.
        holder.getDeleteButton().setOnClickListener(view -> {
            removeApp(this, appInfo, view);
        });
    }

    @Override
    public SelectedAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected, parent, false);
        return new SelectedAppViewHolder(view);
    }

    /**
     * Looks up the four child views once per inflated row so rebinding needs no more lookups.
     */
    public static final class SelectedAppViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;

        private final TextView nameView;

        private final TextView sizeView;

        private final ImageView deleteView;

        public SelectedAppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imageView);
            nameView = itemView.findViewById(R.id.name);
            sizeView = itemView.findViewById(R.id.size);
            deleteView = itemView.findViewById(R.id.delete);
        }

        public final ImageView getDeleteButton() {
            return deleteView;
        }

        public final ImageView getIconView() {
            return iconView;
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getSizeView() {
            return sizeView;
        }
    }

    public interface OnAppRemovedListener {
        void onAppRemoved(AppInfo appInfo);
    }
}
