package model;

import java.io.File;

import okio.Sink;

/**
 * The local file of a transfer; the receiver writes through sink, the sender has none.
 */
public final class FileInfo {
    private final File file;
    private final Sink sink;

    public FileInfo(File file, Sink sink) {
        this.file = file;
        this.sink = sink;
    }

    public File getFile() {
        return file;
    }

    public Sink getSink() {
        return sink;
    }
}
