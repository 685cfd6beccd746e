package transfer.receiver;

import model.TransferHeader;

import app.transfer.TransferActions;

public interface ServerListener extends TransferActions {

    /**
     * Listen for headers
     *
     * @param transform the received transfer header
     */
    void onHeaderReceived(TransferHeader transform);

    /**
     * Listen for server complete
     */
    void onServerStopped();

    /**
     * Listen for accept client connect
     */
    void onClientConnected();
}
