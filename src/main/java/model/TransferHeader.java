package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The first frame of a transfer, as JSON: the files that follow.
 */
public final class TransferHeader {
    private int fileCount;
    private List<FileTransfer> files = new ArrayList<>();

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public List<FileTransfer> getFiles() {
        return files;
    }
}
