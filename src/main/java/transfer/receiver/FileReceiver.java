/*
 * Reads one peer's framed messages from an accepted socket and turns them into transfer state: a
 * JSON header listing the files, thumbnails, file chunks written to disk, and cancel or error
 * notices, each reported to the ServerListener. The run loop owns the socket's input and reads
 * until the stream ends or a read fails, while a Sender task started from run owns the output and
 * writes cancel messages queued from the TransformContext subject. Files are matched by the header
 * path each message carries, so a header message must arrive before any chunk, thumbnail, cancel
 * or error message. When the loop ends, sinks and socket are closed, the Sender is told to stop,
 * and any file still transferring is failed.
 */
package transfer.receiver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import analytics.Analytics;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.list.FileUtils;

import log.Logger;

import model.FileInfo;
import model.FileTransfer;
import model.TaskState;
import model.TaskThumbnail;
import model.TransferHeader;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import app.hotspot.FileHashUtil;
import app.hotspot.StorageHelper;
import app.hotspot.ThreadPools;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class FileReceiver implements Runnable {

    public static final Companion Companion = new Companion();

    /**
     * Queue item for the Sender: type -1 stops it, type 4 carries the file whose cancel is sent,
     * and any other type is ignored.
     */
    private static class Message {
        private final int type;
        private final FileTransfer file;

        public Message(int type, FileTransfer file) {
            this.type = type;
            this.file = file;
        }

        public FileTransfer getFile() {
            return file;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Writes outgoing messages on its own thread so the reading loop never blocks on output;
     * messages reach it only through the queue.
     */
    private final class Sender implements Runnable {

        private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
        private BufferedSink buffer;

        /**
         * The queue is unbounded, so put does not wait for space; an interrupt is rethrown
         * unchecked.
         */
        public void sendMessage(Message msg) {
            try {
                queue.put(msg);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }

        @Override
        public void run() {
            try {
                // The output buffer is opened only here, so it stays null until this task runs,
                // which the finally block allows for.
                OutputStream outputStream = FileReceiver.getSocket(FileReceiver.this).getOutputStream();
                buffer = Okio.buffer(Okio.sink(outputStream));
                while (true) {
                    // take blocks until a message arrives; the loop ends only on a -1 message or
                    // when a write throws.
                    Message msg = queue.take();
                    switch (msg.getType()) {
                        case -1:
                            return;
                        case 4:
                            // cancel message
                            FileTransfer data = msg.getFile();
                            if (data != null) {
                                writeCancelFile(data);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            } finally {
                Logger.info(TAG, "Sender in Receiver terminal.");
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
            }
        }

        /**
         * The cancel frame uses the same layout as incoming messages: type byte 4, a long payload
         * length, then the length-prefixed path. For a path "a.txt" (5 UTF-8 bytes) the length
         * written is 4 + 5 = 9.
         */
        private void writeCancelFile(FileTransfer data) throws IOException {
            buffer.writeByte(4);
            long headerContentLength = Objects.requireNonNull(data.getHeader()).getPath().getBytes(StandardCharsets.UTF_8).length + 4L;
            buffer.writeLong(headerContentLength);
            writeString(data.getHeader().getPath());
            // Flushing sends the cancel at once instead of leaving it in the buffer until more
            // output arrives.
            buffer.flush();
        }

        /**
         * The prefix is the UTF-8 byte count, not the character count, so paths with multi-byte
         * characters read back correctly.
         */
        private void writeString(String value) throws IOException {
            buffer.writeInt(value.getBytes(StandardCharsets.UTF_8).length);
            buffer.writeString(value, StandardCharsets.UTF_8);
        }
    }

    private static final String TAG = "Receiver";

    private final Context context;
    private final Socket socket;
    private final ServerListener serverListener;
    private final TransformContext transformContext;

    /**
     * Null until a header message arrives; a later header replaces it.
     */
    private TransferHeader transform;
    private final Sender sender = new Sender();
    /**
     * Set in run; every handler reads its payload from this same source.
     */
    private BufferedSource buffer;

    /**
     * Holds the cancel subscription, disposed when run ends so cancels stop reaching a stopped
     * Sender.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public static Socket getSocket(FileReceiver receiver) {
        return receiver.socket;
    }

    public FileReceiver(Context context,
                        Socket socket,
                        ServerListener serverListener,
                        TransformContext transformContext
    ) throws SocketException {
        this.context = context;
        this.socket = socket;
        this.serverListener = serverListener;
        this.transformContext = transformContext;
        // If the peer sends nothing for ten seconds a read throws, run ends, and files still
        // transferring are failed.
        socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(10));
        socket.setKeepAlive(true);
        // Each file published on the shared subject becomes a cancel message; subscribing here
        // means cancels published before run starts wait in the queue until the Sender runs.
        addDisposable(transformContext.getPublishSubject().subscribe(it ->
                sender.sendMessage(new Message(4, it))
        ));
    }

    private void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * The exception ends the whole run loop and the connection, not just the current message.
     */
    private void fail(String reason) {
        Logger.info(TAG, "fail: " + reason);
        throw new RuntimeException("receive file fail: " + reason);
    }

    /**
     * Names are length-prefixed: an int byte count, then that many UTF-8 bytes.
     */
    private String readFileName() throws IOException {
        int fileNameLength = buffer.readInt();
        return buffer.readString(fileNameLength, StandardCharsets.UTF_8);
    }

    private void logInfo(String log) {
        Logger.info(TAG, log);
    }

    /**
     * Deletes any partly written output before marking the file as failed.
     */
    private void failTransfer(FileTransfer file) {
        if (file.getFileInfo() != null) {
            if (file.getFileInfo().getFile() != null) {
                FileUtils.deleteRecursively(file.getFileInfo().getFile().getAbsolutePath());
            }
        }
        file.setState(TaskState.ERROR);
        serverListener.onError(file);
    }

    private void finishTransfer(FileTransfer file) {
        file.setState(TaskState.FINISH);
        serverListener.onFinish(file);
    }

    /**
     * A cancel from the peer sets CANCEL, so receiveFileChunk skips any later chunks for that
     * file.
     */
    private void handleCancel() throws IOException {
        String fileName = readFileName();
        FileTransfer data = null;
        for (FileTransfer transfer : transform.getFiles()) {
            if (Objects.equals(transfer.getHeader() != null ? transfer.getHeader().getPath() : null, fileName)) {
                data = transfer;
                break;
            }
        }
        if (data == null) {
            fail("parse cancel fail, can not find fileName.");
        }
        Objects.requireNonNull(data);
        data.setState(TaskState.CANCEL);
        serverListener.onCancel(data);
    }

    /**
     * The peer reports a failure for one file; its partial output is deleted the same way as a
     * local failure.
     */
    private void handleError() throws IOException {
        String fileName = readFileName();
        FileTransfer data = null;
        for (FileTransfer transfer : transform.getFiles()) {
            if (Objects.equals(transfer.getHeader() != null ? transfer.getHeader().getPath() : null, fileName)) {
                data = transfer;
                break;
            }
        }
        if (data == null) {
            fail("parse error fail, can not find fileName.");
        }
        Objects.requireNonNull(data);
        failTransfer(data);
    }

    /**
     * Payload layout: int name length, name bytes, long boundary, long chunk length, then the
     * chunk bytes; length counts all of them.
     */
    private void receiveFileChunk(long length) throws IOException {
        int fileNameLength = buffer.readInt();
        String fileName = buffer.readString(fileNameLength, StandardCharsets.UTF_8);
        FileTransfer data = null;
        for (FileTransfer transfer : transform.getFiles()) {
            if (Objects.equals(transfer.getHeader() != null ? transfer.getHeader().getPath() : null, fileName)) {
                data = transfer;
                break;
            }
        }
        if (data == null) {
            fail("parse file fail, can not find fileName.");
        }
        Objects.requireNonNull(data);
        if (data.getState() != TaskState.TRANSFERRING) {
            // skip the chunk of a file that is no longer transferring
            buffer.skip(length - 4 - fileNameLength);
            return;
        }

        // Bytes of the file that come after this chunk; zero marks the last chunk.
        long boundaryLength = buffer.readLong();
        long chunkLength = buffer.readLong();

        // The first chunk that reaches here for a file creates its output file in the receive
        // directory.
        if (data.getFileInfo() == null) {
            String dir = StorageHelper.INSTANCE.getDir(context);
            logInfo("dir " + dir);
            File outputFile = new File(dir, fileName);
            // Rejects names such as "../x" that resolve outside the receive directory.
            if (!isInsideDir(new File(dir, ""), outputFile)) {
                fail("parse file fail, fileName is outside the receive dir.");
            }
            // An existing file is replaced; the sink is also opened without append, which
            // truncates it.
            if (outputFile.exists()) {
                outputFile.delete();
                outputFile.createNewFile();
            }
            data.setFileInfo(new FileInfo(outputFile, Okio.sink(outputFile, false)));
        }

        long progress = 0;
        long chunkProgress = 0;
        // Each read appends to this buffer and the sink write drains the same number of bytes from
        // it.
        Buffer chunkBuffer = new Buffer();
        if (data.getFileInfo() != null) {
            Sink sink = data.getFileInfo().getSink();
            if (sink != null) {
                while (chunkProgress < chunkLength && progress != -1) {
                    // Reads at most what remains of this chunk so the next message's bytes are
                    // left in the source; -1 means the stream ended mid-chunk, and run's next read
                    // then fails with EOF.
                    progress = buffer.read(chunkBuffer, chunkLength - chunkProgress);
                    if (progress == -1) {
                        break;
                    }
                    chunkProgress += progress;
                    sink.write(chunkBuffer, progress);
                    sink.flush();
                    // Percent of the file received so far. Example: size 1000, boundary 400, 100
                    // of a 200-byte chunk still unread gives (1000 - 500) / 1000 * 100 = 50.
                    data.setProgress((int) (((float) (data.getHeader().getSize() - (boundaryLength + (chunkLength - chunkProgress)))) / ((float) data.getHeader().getSize()) * 100));
                    serverListener.onProgress(data);
                }
            }
        }
        // the whole file has arrived once nothing remains in this chunk or after it
        if (boundaryLength == 0 && chunkLength - chunkProgress == 0) {
            // The MD5 check runs on the io scheduler so this loop keeps reading other files
            // meanwhile; a matching hash sets FINISH and any mismatch or exception sets ERROR.
            data.setState(TaskState.CHECKING);
            serverListener.onChecking(data);
            final FileTransfer receivedData = data;
            // This subscription is not added to disposables, so the check completes even after the
            // connection closes.
            Observable.just(receivedData).subscribeOn(Schedulers.io()).subscribe(it -> {
                        String md5 = FileHashUtil.fileMd5(receivedData.getFileInfo().getFile());
                        if (Objects.equals(md5, Objects.requireNonNull(receivedData.getHeader()).getMd5())) {
                            finishTransfer(receivedData);
                        } else {
                            failTransfer(receivedData);
                        }
                    },
                    throwable -> {
                        Logger.error(TAG, "", throwable);
                        failTransfer(receivedData);
                    }
            );
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The added separator keeps
     * "/recv" from matching "/recvX/file".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * length is the JSON byte count; the parsed header's file list is what every later message is
     * matched against.
     */
    private void handleHeader(long length) throws IOException {
        logInfo("header length " + length);
        String header = buffer.readString(length, StandardCharsets.UTF_8);
        logInfo("header: " + header);
        this.transform = new Gson().fromJson(header, TransferHeader.class);
        serverListener.onHeaderReceived(this.transform);
    }

    /**
     * Payload layout: int name length, name, int image size, image bytes; the outer length is not
     * used.
     */
    private void handleThumb() throws IOException {
        String fileName = readFileName();
        FileTransfer data = null;
        for (FileTransfer transfer : transform.getFiles()) {
            if (Objects.equals(transfer.getHeader() != null ? transfer.getHeader().getPath() : null, fileName)) {
                data = transfer;
                break;
            }
        }
        if (data == null) {
            fail("get thumb fail, can not find fileName.");
        }
        int thumbSize = buffer.readInt();
        logInfo("thumb size " + thumbSize);
        byte[] bytes = buffer.readByteArray(thumbSize);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Objects.requireNonNull(data);
        data.setThumbnail(new TaskThumbnail(new BitmapDrawable(context.getResources(), bitmap)));
        serverListener.onIconChanged(data);
    }

    @Override
    public void run() {
        Logger.info(TAG, "run " + socket.getInetAddress() + " " + socket.getLocalAddress() + " "
                + socket.getLocalSocketAddress() + " "
                + socket.getRemoteSocketAddress()
        );
        try {
            InputStream inputStream = socket.getInputStream();
            if (inputStream != null) {
                // The Sender runs on the shared pool only once input is available.
                ThreadPools.executor.submit(sender);
                buffer = Okio.buffer(Okio.source(inputStream));
                // each message: type byte, length long, then the payload
                while (true) {
                    // At end of stream readByte throws EOFException, which is how a completed
                    // session ends this loop.
                    byte type = buffer.readByte();
                    long length = buffer.readLong();
                    // Type codes: 1 header, 2 thumbnail, 3 chunk, 4 cancel, 5 error.
                    switch (type) {
                        case 1:
                            handleHeader(length);
                            break;
                        case 3:
                            receiveFileChunk(length);
                            break;
                        case 2:
                            handleThumb();
                            break;
                        case 4:
                            handleCancel();
                            break;
                        case 5:
                            handleError();
                            break;
                        default:
                            // skip unknown message types
                            buffer.skip(length);
                            break;
                    }
                }
            } else {
                fail("inputStream is null.");
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
            // An EOF means the peer closed the connection after its messages, so it is logged as
            // success; other exceptions are only logged.
            if (e instanceof EOFException) {
                logInfo("receiver finish");
                Analytics.instance.logEvent("server_receive_success");
            }
        } finally {
            // close resources
            try {
                // Sinks are closed before the socket so data written to each output file is
                // flushed.
                if (this.transform != null) {
                    for (FileTransfer file : this.transform.getFiles()) {
                        if (file.getFileInfo() != null && file.getFileInfo().getSink() != null) {
                            file.getFileInfo().getSink().close();
                        }
                    }
                }
                if (this.buffer != null) {
                    this.buffer.close();
                }
                socket.close();
                // The -1 message ends the Sender, which then closes its output buffer.
                sender.sendMessage(new Message(-1, null));
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
        }
        // fail the files that were still transferring
        disposables.dispose();
        if (this.transform != null) {
            for (FileTransfer file : this.transform.getFiles()) {
                // Only TRANSFERRING files are failed; files in CHECKING are left to their MD5
                // task.
                if (file.getState() == TaskState.TRANSFERRING) {
                    failTransfer(file);
                }
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at runtime, so the original exception is thrown unchanged.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
