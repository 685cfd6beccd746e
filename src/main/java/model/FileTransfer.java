package model;

/**
 * One file of a transfer. Gson sends the header, state and progress; the local file and the
 * thumbnail stay on their side (the thumbnail has a frame of its own).
 */
public final class FileTransfer {
    private FileHeader header;
    private transient FileInfo fileInfo;
    private transient TaskThumbnail thumbnail;
    private volatile TaskState state = TaskState.TRANSFERRING;
    private volatile int progress;

    public FileHeader getHeader() {
        return header;
    }

    public void setHeader(FileHeader header) {
        this.header = header;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public TaskThumbnail getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(TaskThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
