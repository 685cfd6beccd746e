/*
 * Holds a transfer row's views, each looked up once by id when the holder is created, together
 * with the FileTransfer last bound to it. The adapter changes the views through the getters and
 * reads the bound file back on recycle to unregister its callback.
 */
package app.transfer;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.R;

import model.FileTransfer;

public final class TransferViewHolder extends RecyclerView.ViewHolder {

  private final TextView nameText;
  private final TextView fileSizeText;
  private final ImageView thumbView;
  private final ProgressBar progressBar;

  private final TextView progressText;
  private final ImageView cancelButton;
  private final TextView installButton;
  private final TextView statusText;
  private final ImageView deleteButton;
  /**
   * Null until the first bind, then set on every bind; it is not cleared on recycle.
   */
  private FileTransfer transFile;

  /**
   * findViewById returns null for an id the inflated layout lacks, so the layout must contain all
   * nine ids for the adapter's calls to succeed.
   */
  public TransferViewHolder(@NonNull View itemView) {
    super(itemView);
    nameText = itemView.findViewById(R.id.name);
    fileSizeText = itemView.findViewById(R.id.fileSize);
    thumbView = itemView.findViewById(R.id.thumb);
    progressBar = itemView.findViewById(R.id.progress);
    progressText = itemView.findViewById(R.id.progress_text);
    cancelButton = itemView.findViewById(R.id.cancel);
    installButton = itemView.findViewById(R.id.install);
    statusText = itemView.findViewById(R.id.status);
    deleteButton = itemView.findViewById(R.id.delete);
  }

  public final ImageView getCancelButton() {
    return cancelButton;
  }

  public final ImageView getDeleteButton() {
    return deleteButton;
  }

  public final TextView getFileSizeText() {
    return fileSizeText;
  }

  public final TextView getInstallButton() {
    return installButton;
  }

  public final TextView getNameText() {
    return nameText;
  }

  public final TextView getProgressText() {
    return progressText;
  }

  public final ProgressBar getProgressBar() {
    return progressBar;
  }

  public final TextView getStatusText() {
    return statusText;
  }

  public final ImageView getThumbView() {
    return thumbView;
  }

  /**
   * Read in onViewRecycled to find the header id whose callback must be removed.
   */
  public final FileTransfer getTransFile() {
    return transFile;
  }

  public final void setTransFile(FileTransfer transFile) {
    this.transFile = transFile;
  }
}
