package transfer.receiver;

import model.Transform;

import app.transfer.TransferActions;

public interface ServerListener extends TransferActions {

    /**
     * Listen for headers
     *
     * @param transform the received transfer header
     */
    void onHeaderReceived(Transform transform);

    /**
     * Listen for server complete
     */
    void onServerStopped();

    /**
     * Listen for accept client connect
     */
    void onClientConnected();
}
