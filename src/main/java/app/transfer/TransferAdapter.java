/*
 * Binds each FileTransfer to one row. The row shows the file's name, size and thumbnail, and the
 * state decides which of the status text, buttons and progress views are visible. Each bind
 * registers a callback with TransferManager under the file's header id, so later transfer events
 * redraw that row. Recycling the row unregisters the callback. The cancel button marks the task
 * cancelled and emits the file on the transform context's publish subject. The delete button
 * removes the row after confirmation and deletes the file on a background executor. The install
 * button launches the package installer once the transfer has finished.
 */
package app.transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.R;

import app.hotspot.ThreadPools;
import app.list.FileUtils;

import java.util.ArrayList;
import java.util.List;

import model.FileTransfer;
import model.TaskState;

public final class TransferAdapter extends RecyclerView.Adapter<TransferViewHolder> {
    /**
     * Delivers the per-file callbacks registered in onBindViewHolder and supplies the transform
     * context whose subject receives cancel requests.
     */
    @NonNull
    private final TransferManager transformManager;
    /**
     * The adapter's own list, replaced whole by setTransFiles; while it is null getItemCount
     * reports zero rows, so no bind reads it.
     */
    @Nullable
    private List<FileTransfer> transFiles;
    /**
     * When true, showFinished does not make the install button visible.
     */
    private final boolean installHidden;

    /**
     * When true, showFinished shows the delete button; every other show method sets it GONE.
     */
    private final boolean deleteVisible;

    // deleteVisible defaults to false
    public TransferAdapter(@NonNull TransferManager transformManager, boolean installHidden) {
        this(transformManager, installHidden, false);
    }

    public TransferAdapter(@NonNull TransferManager transformManager, boolean installHidden, boolean deleteVisible) {
        this.transformManager = transformManager;
        this.installHidden = installHidden;
        this.deleteVisible = deleteVisible;
    }

    /**
     * A status-only layout: every control and the progress views are hidden and the status text
     * reads canceled.
     */
    private void showCanceled(TransferViewHolder holder) {
        holder.getDeleteButton().setVisibility(View.GONE);
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setText(R.string.canceled);
        holder.getCancelButton().setVisibility(View.GONE);
        holder.getInstallButton().setVisibility(View.GONE);
        holder.getProgressText().setVisibility(View.GONE);
        holder.getProgressBar().setVisibility(View.GONE);
    }

    /**
     * The same status-only layout as canceled, with the checking text; no progress is shown while
     * the file is checked.
     */
    private void showChecking(TransferViewHolder holder) {
        holder.getDeleteButton().setVisibility(View.GONE);
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setText(R.string.checking);
        holder.getCancelButton().setVisibility(View.GONE);
        holder.getInstallButton().setVisibility(View.GONE);
        holder.getProgressText().setVisibility(View.GONE);
        holder.getProgressBar().setVisibility(View.GONE);
    }

    private void openApkInstaller(@NonNull TransferViewHolder holder, @NonNull FileTransfer file) {
        Context context = holder.itemView.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file.getFileInfo().getFile()
            );
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file.getFileInfo().getFile()),
                    "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }

    /**
     * The status-only layout again, with the failure text.
     */
    private void showError(TransferViewHolder holder) {
        holder.getDeleteButton().setVisibility(View.GONE);
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setText(R.string.trans_failed);
        holder.getInstallButton().setVisibility(View.GONE);
        holder.getCancelButton().setVisibility(View.GONE);
        holder.getProgressText().setVisibility(View.GONE);
        holder.getProgressBar().setVisibility(View.GONE);
    }

    /**
     * Hides cancel, status and progress. The install button is shown unless installHidden is set,
     * and the delete button is shown only when deleteVisible is set.
     */
    private void showFinished(TransferViewHolder holder) {
        if (!installHidden) {
            holder.getInstallButton().setVisibility(View.VISIBLE);
        }
        holder.getCancelButton().setVisibility(View.GONE);
        holder.getStatusText().setVisibility(View.GONE);
        holder.getProgressText().setVisibility(View.GONE);
        holder.getProgressBar().setVisibility(View.GONE);
        if (deleteVisible) {
            holder.getDeleteButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows cancel, the bar and the percentage label; the values themselves are written separately
     * by updateProgress.
     */
    private void showTransferring(@NonNull TransferViewHolder holder) {
        holder.getDeleteButton().setVisibility(View.GONE);
        holder.getCancelButton().setVisibility(View.VISIBLE);
        holder.getProgressText().setVisibility(View.VISIBLE);
        holder.getProgressBar().setVisibility(View.VISIBLE);
        holder.getStatusText().setVisibility(View.GONE);
        holder.getInstallButton().setVisibility(View.GONE);
    }

    /**
     * Animates the bar on N and later, where the two-argument setProgress exists. The label shows
     * the same value followed by a percent sign, so a progress of 42 gives "42%".
     */
    private void updateProgress(TransferViewHolder holder, FileTransfer file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.getProgressBar().setProgress(file.getProgress(), true);
        } else {
            holder.getProgressBar().setProgress(file.getProgress());
        }
        holder.getProgressText().setText(file.getProgress() + "%");
    }

    /**
     * Fills the row from the file at position, picks the layout for the current state, wires the
     * three buttons and registers a callback under the header id. The manager keeps one callback
     * per key, so a later bind of the same id replaces the earlier one.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull TransferViewHolder holder, int position) {
        FileTransfer file = transFiles.get(position);
        // Stored so that onViewRecycled can find the id to unregister.
        holder.setTransFile(file);
        holder.getNameText().setText(file.getHeader() == null ? null : file.getHeader().getName());
        holder.getFileSizeText().setText(FileUtils.formatSize(file.getHeader().getSize()));
        holder.getThumbView().setImageDrawable(file.getThumbnail() == null ? null : file.getThumbnail().getDrawable());
        // A state not listed here leaves the visibility as the previous bind of this recycled view
        // left it.
        switch (file.getState()) {
            case CHECKING:
                showChecking(holder);
                break;
            case TRANSFERRING:
                showTransferring(holder);
                updateProgress(holder, file);
                break;
            case FINISH:
                showFinished(holder);
                break;
            case ERROR:
                showError(holder);
                break;
            case CANCEL:
                showCanceled(holder);
                break;
        }
        // The state is checked when the button is clicked, not when the row is bound, so a click
        // does nothing unless the transfer has finished.
        holder.getInstallButton().setOnClickListener((view) -> {
            if (file.getState() == TaskState.FINISH) {
                openApkInstaller(holder, file);
            }
        });
        // Updates the row at once rather than waiting for a cancel event, then emits the file on
        // the transform context's publish subject.
        holder.getCancelButton().setOnClickListener((view) -> {
            file.setState(TaskState.CANCEL);
            showCanceled(holder);
            transformManager.getTransformContext().getPublishSubject().onNext(file);
        });
        // Nothing is removed until the user confirms. On OK, the entry leaves the list and the
        // views are notified first, then the file on disk is deleted on the shared executor, off
        // the main thread.
        holder.getDeleteButton().setOnClickListener(view -> {
            AlertDialog dialog = new AlertDialog.Builder(view.getContext()).setMessage(R.string.delete_file_tips)
                    .setPositiveButton(R.string.ok, (d, which) -> {
                        d.dismiss();
                        transFiles.remove(file);
                        notifyItemRemoved(position);
                        // Every row after the removed one moves up by one, so those rows are
                        // rebound and their click handlers capture their new positions.
                        notifyItemRangeChanged(position, getItemCount() - position);
                        ThreadPools.executor.submit(() -> {
                            // If the file info or its file is missing, the path is null and
                            // nothing is deleted.
                            String path = file.getFileInfo() == null || file.getFileInfo().getFile() == null ? null : file.getFileInfo().getFile().getAbsolutePath();
                            if (path != null) {
                                FileUtils.deleteRecursively(path);
                            }
                        });
                    }).setNegativeButton(R.string.cancel, (d, which) -> {
                        d.dismiss();
                    }).create();
            dialog.show();
        });
        // These callbacks redraw this holder with the file captured at bind time; TransferManager
        // invokes them from tasks posted to the main thread.
        transformManager.registerListener(file.getHeader().getId(), new TransferManager.TransferCallback() {
            @Override
            public void onChecking() {
                showChecking(holder);
            }

            @Override
            public void onIconChanged() {
                // Reads the thumbnail again, since only the file object holds the new one.
                holder.getThumbView().setImageDrawable(file.getThumbnail() == null ? null : file.getThumbnail().getDrawable());
            }

            @Override
            public void onProgress() {
                updateProgress(holder, file);
            }

            @Override
            public void onFinish() {
                showFinished(holder);
            }

            @Override
            public void cancel() {
                showCanceled(holder);
            }

            @Override
            public void onError() {
                showError(holder);
            }

        });
    }

    @NonNull
    @Override
    public TransferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated without attaching it to the parent, because RecyclerView attaches
        // it itself.
        return new TransferViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_tranform_file, parent, false
        ));
    }

    /**
     * Drops the callback, so events for the old file no longer redraw a holder that may now show a
     * different file.
     */
    @Override
    public void onViewRecycled(@NonNull TransferViewHolder holder) {
        super.onViewRecycled(holder);
        FileTransfer file = holder.getTransFile();
        if (file != null) {
            if (file.getHeader() != null) {
                transformManager.unregisterListener(file.getHeader().getId());
            }
        }
    }

    /**
     * Copies the caller's list, so later changes to that list don't alter the rows without a
     * notify, then redraws every row.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setTransFiles(@NonNull List<FileTransfer> dataList) {
        transFiles = new ArrayList<>(dataList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return transFiles == null ? 0 : transFiles.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
