/*
 * Tags file kinds with an integer code; APK is the only kind, and its code is 1.
 */
package app.filetype;

public enum FileType {
    APK(1);

    private final int value;

    FileType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
