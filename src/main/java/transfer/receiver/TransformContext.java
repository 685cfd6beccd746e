package transfer.receiver;

import model.FileTransfer;

import x6.b_2;

public class TransformContext {
    private final b_2<FileTransfer> publishSubject = b_2.H();

    public b_2<FileTransfer> getPublishSubject() {
        return publishSubject;
    }
}
