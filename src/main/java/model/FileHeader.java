package model;

import java.util.UUID;

/**
 * What the receiver learns of a file before its bytes. path is the file's name on the wire, which
 * every frame carries; id keys the transfer list's row callbacks.
 */
public final class FileHeader {
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final String path;
    private final long size;
    private final int type;
    private final String md5;

    public FileHeader(String name, String path, long size, int type, String md5) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.type = type;
        this.md5 = md5;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }
}
