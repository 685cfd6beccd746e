/*
 * Shares one subject on which files to cancel are published; each FileReceiver subscribes and
 * sends its peer a cancel.
 */
package transfer.receiver;

import model.FileTransfer;

import io.reactivex.subjects.PublishSubject;

public class TransformContext {
    private final PublishSubject<FileTransfer> publishSubject = PublishSubject.create();

    public PublishSubject<FileTransfer> getPublishSubject() {
        return publishSubject;
    }
}
