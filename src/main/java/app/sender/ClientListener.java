package app.sender;

import model.FileTransfer;
import model.TransferHeader;

/**
 * Sender's events; all but onTransferStart come from the sending thread.
 */
public interface ClientListener {
    void onTransferStart(TransferHeader header);

    void connect();

    void onProgress(FileTransfer file);

    void onFinish(FileTransfer file);

    void onError(FileTransfer file);

    void onCancel(FileTransfer file);
}
