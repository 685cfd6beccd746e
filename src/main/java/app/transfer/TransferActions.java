/*
 * Six per-file transfer events, each given the affected FileTransfer; TransferFragment implements
 * them by forwarding each one to TransferManager, which implements them too.
 */
package app.transfer;

import androidx.annotation.NonNull;

import model.FileTransfer;

/**
 * 任务事件
 */
public interface TransferActions {
    void onFinish(@NonNull FileTransfer transFile);
    void onError(@NonNull FileTransfer transFile);
    void onCancel(@NonNull FileTransfer transFile);
    void onChecking(@NonNull FileTransfer transFile);
    void onIconChanged(@NonNull FileTransfer transFile);
    void onProgress(@NonNull FileTransfer transFile);
}
