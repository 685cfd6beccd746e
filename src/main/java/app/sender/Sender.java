/*
 * Connects to a receiver over TCP, builds share items from the app registry and streams them as
 * frames, each a type byte, then a long payload length, then the payload. The frames go out in
 * order: a JSON header, PNG thumbnails, then file chunks. A background Receiver reads frames from
 * the same socket and marks a file cancelled when the peer sends a cancel frame for its path.
 * Cancellations published through the TransformContext subject are queued and written as cancel
 * frames between chunks and after the last file. run drives the whole session, closes the buffer,
 * socket and reader, reports files still transferring as errors and disposes the subscription.
 */
package app.sender;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import analytics.Analytics;

import app.list.AppInfoRegistry;

import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.hotspot.ThreadPools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.SocketFactory;

import log.Logger;

import model.FileHeader;
import model.FileInfo;
import model.FileTransfer;
import model.TaskState;
import model.TaskThumbnail;
import model.TransferHeader;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import transfer.receiver.TransformContext;

public final class Sender implements Runnable {

  private static final String TAG = "Sender";
  /**
   * Frame type codes, written as the first byte of each frame; the file-error frame uses the
   * literal 5 in both the writer and the Receiver.
   */
  private static final int HEADER = 1;
  private static final int TASK_THUMBNAIL = 2;
  private static final int FILE = 3;
  private static final int CANCEL = 4;
  /**
   * Upper bound on bytes read per FILE frame, so a 20000-byte file goes out as chunks of 8192,
   * 8192 and 3616.
   */
  private static final long BUFFER_SIZE = 8192L;
  private static final int MAX_PROGRESS = 100;
  private static final int PORT = 52000;
  /**
   * Applied in run as the socket read timeout, not a connect timeout; the Receiver loop swallows
   * the resulting SocketTimeoutException and reads again.
   */
  private static final int SOCKET_CONNECTION_TIMEOUT = 10000;

  private final Context context;
  private final ClientListener clientListener;
  private final TransformContext transformContext;
  private final SocketFactory socketFactory;
  private final String host;
  private Socket socket;
  private List<FileTransfer> files;
  /**
   * Filled once by prepareHeader and serialized by writeHeader; the Receiver also searches its
   * file list to resolve cancel paths.
   */
  private final TransferHeader header = new TransferHeader();

  private Receiver receiver;
  private BufferedSink buffer;
  private final CompositeDisposable subscriptions = new CompositeDisposable();
  /**
   * Filled by the subscription callback on the publishing thread and drained by flushCancelFiles
   * on the sending thread.
   */
  private final List<FileTransfer> cancelFiles = Collections.synchronizedList(new ArrayList<>());

  /**
   * Constructor.
   *
   * @param context          context
   * @param clientListener   ClientListener
   * @param transformContext TransformContext
   * @param socketFactory    Socket Factory
   * @param host             ip
   */
  public Sender(Context context, ClientListener clientListener, TransformContext transformContext, SocketFactory socketFactory, String host) {
    this.context = context;
    this.clientListener = clientListener;
    this.transformContext = transformContext;
    this.socketFactory = socketFactory;
    this.host = host;

    Disposable disposable = transformContext.getPublishSubject().subscribe(fileTransfer -> {
      // Locks the same monitor as flushCancelFiles, so an add cannot fall between its copy and
      // clear and be lost.
      synchronized (Sender.this) {
        cancelFiles.add(fileTransfer);
      }
    });
    addSubscription(disposable);
  }

  /**
   * Constructor.
   *
   * @param context          context
   * @param clientListener   ClientListener
   * @param transformContext TransformContext
   */
  public Sender(Context context, ClientListener clientListener, TransformContext transformContext) {
    // With no factory and a null host, run calls new Socket(null, PORT), which java.net resolves
    // to the loopback address.
    this(context, clientListener, transformContext, null, null);
  }

  private void addSubscription(Disposable disposable) {
    subscriptions.add(disposable);
  }

  private Bitmap drawableToBitmap(Drawable drawable) {
    // Sized from the intrinsic dimensions; Bitmap.createBitmap throws for a drawable that reports
    // zero or -1, such as one with no intrinsic size.
    Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bmp;
  }

  private void prepareHeader() {
    List<FileTransfer> f = files;
    if (f != null) {
      header.setFileCount(f.size());
      // Appends rather than replaces, so the header lists each item once only if this runs once
      // per Sender; the listener is notified even when files is null.
      header.getFiles().addAll(f);
      log("sendFileCount " + f.size());
    }
    clientListener.onTransferStart(header);
  }

  private void log(String msg) {
    Logger.debug(TAG, msg);
  }

  /**
   * Frame type 4 carries only the path; for a 7-byte path the payload length is 11.
   */
  private void writeCancelFile(FileTransfer f) throws IOException {
    buffer.writeByte(CANCEL);
    // int length prefix of the path + path
    long length = f.getHeader().getPath().getBytes(UTF_8).length + 4L;
    // The length covers only the payload after this long, which lets the reader skip frames it
    // does not handle.
    buffer.writeLong(length);
    writeString(f.getHeader().getPath());
  }

  private void writeFileError(FileTransfer f) throws IOException {
    // Same layout as a cancel frame under type 5; the Receiver here skips type 5 unread.
    buffer.writeByte(5);
    long length = f.getHeader().getPath().getBytes(UTF_8).length + 4L;
    buffer.writeLong(length);
    writeString(f.getHeader().getPath());
  }

  private void sendFiles() throws IOException {
    if (files != null) {
      for (FileTransfer f : files) {
        FileInfo fileInfo = f.getFileInfo();

        if (fileInfo == null) {
          // These checks throw out of sendFiles and end the whole session in run's catch, unlike
          // read failures, which are handled per file below.
          throw new IllegalArgumentException("fileInfo is null");
        }
        FileHeader header = f.getHeader();
        if (header == null) {
          throw new IllegalArgumentException("header is null.");
        }
        // Opening the source sits outside the inner try, so a missing file also escapes to run
        // rather than being reported as a per-file error.
        try (Source source = Okio.source(fileInfo.getFile())) {
          long toSend = header.getSize();
          try {
            long readCount = 0L;
            Buffer chunk = new Buffer();
            // Stops when the header size is sent, the source is exhausted, or the state leaves
            // TRANSFERRING, for example after the Receiver marks it CANCEL.
            while (toSend > 0L && readCount != -1L) {
              // Drained before every chunk so cancel frames interleave with file data instead of
              // waiting for the end.
              flushCancelFiles();

              TaskState status = f.getState();
              if (status != TaskState.TRANSFERRING) {
                break;
              }

              readCount = source.read(chunk, Math.min(BUFFER_SIZE, toSend));
              if (readCount != -1) {
                buffer.writeByte(FILE);
                // path length prefix (4) + remaining size (8) + chunk size (8) + path + chunk
                long len = header.getPath().getBytes(UTF_8).length + 20 + readCount;
                buffer.writeLong(len);

                writeString(header.getPath());
                toSend -= readCount;
                // Written after subtraction, so it is the count still to come after this chunk and
                // the last chunk carries 0.
                buffer.writeLong(toSend);
                buffer.writeLong(readCount);
                buffer.write(chunk, readCount);
                buffer.flush();
                // Size 20000 after the first 8192-byte chunk gives 0.4096, stored as 40.
                float progress = (float) (header.getSize() - toSend) / header.getSize();

                f.setProgress((int) (progress * MAX_PROGRESS));
                clientListener.onProgress(f);
              }
            }
            // A file shorter than its header size ends with toSend above zero, stays TRANSFERRING
            // and is reported as ERROR at the end of run.
            if (toSend == 0L) {
              TaskState status = f.getState();
              if (status == TaskState.TRANSFERRING) {
                f.setState(TaskState.FINISH);
                clientListener.onFinish(f);
              }
            }
          } catch (Exception e) {
            Logger.error(TAG, "sendFile", e);
            f.setState(TaskState.ERROR);
            clientListener.onError(f);
            // If the socket is already broken this write throws and ends the loop over the
            // remaining files.
            writeFileError(f);
          }
        }
      }
    }
    // Sends cancellations that arrived after the last chunk or when there were no files.
    flushCancelFiles();
  }

  private void writeHeader() throws IOException {
    buffer.writeByte(HEADER);
    log("write header.");
    String jsonHeader = new Gson().toJson(header);
    // The prefix is the UTF-8 byte count; the logged length below is the character count, which
    // matches only for ASCII text.
    buffer.writeLong(jsonHeader.getBytes(UTF_8).length);
    log("write header length " + jsonHeader.length());
    buffer.writeString(jsonHeader, UTF_8);
    log("write header: " + jsonHeader);
  }

  private void writeString(String str) throws IOException {
    // 4-byte length prefix, the UTF-8 byte count, followed by the text.
    buffer.writeInt(str.getBytes(UTF_8).length);
    buffer.writeString(str, UTF_8);
  }

  private void sendThumbnails() throws IOException {
    // Only items whose thumbnail has a drawable get a thumbnail frame; items without one are
    // skipped silently.
    if (files != null) {
      List<FileTransfer> fl = files.stream()
          .filter(fileTransfer -> {
            TaskThumbnail thumbnail = fileTransfer.getThumbnail();
            return thumbnail != null && thumbnail.getDrawable() != null;
          }).collect(Collectors.toList());

      for (FileTransfer f : fl) {
        FileHeader header = f.getHeader();
        if (header == null) {
          throw new IllegalArgumentException("header is null.");
        }
        buffer.writeByte(TASK_THUMBNAIL);
        log("write thumb type");
        Bitmap bitmap;
        Drawable d = f.getThumbnail().getDrawable();
        if (d instanceof BitmapDrawable) {
          bitmap = ((BitmapDrawable) d).getBitmap();
        } else {
          bitmap = drawableToBitmap(d);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bitmapData = byteArrayOutputStream.toByteArray();

        // path length prefix (4) + image size (4) + path + image
        final long total = header.getPath().getBytes(UTF_8).length + 8 + bitmapData.length;
        buffer.writeLong(total);
        log("write thumb info total length " + total);
        writeString(header.getPath());
        buffer.writeInt(bitmapData.length);
        log("write thumb size " + bitmapData.length);
        buffer.write(bitmapData, 0, bitmapData.length);
        log("write thumb");
      }
    }
  }

  private void flushCancelFiles() throws IOException {
    // An unlocked fast-path check; the copy, clear and writes all happen under the lock, so a
    // publishing thread blocks while cancel frames are written.
    if (!cancelFiles.isEmpty()) {
      synchronized (this) {
        List<FileTransfer> fl = new ArrayList<>();
        fl.addAll(cancelFiles);
        cancelFiles.clear();
        for (FileTransfer f : fl) {
          writeCancelFile(f);
        }
      }
    }
  }

  @Override
  public void run() {
    // Rebuilt from the registry on each run; items whose share item has no header are dropped
    // before counting.
    files = AppInfoRegistry.instance.getAppInfos().stream()
        .map(appInfo -> appInfo.buildShareItem(context))
        .filter(fileTransfer -> fileTransfer.getHeader() != null)
        .collect(Collectors.toList());

    try {
      Logger.debug(TAG, "socketFactory " + socketFactory);
      // Without a factory the given host is used; with one the connection goes to the address in
      // the setting appshare.receiver.host, by default the hotspot's fixed address.
      socket = socketFactory == null
          ? new Socket(host, PORT)
          : socketFactory.createSocket(System.getProperty("appshare.receiver.host", "192.168.43.1"), PORT);
      Analytics.instance.logEvent("sender_connect_success");
      socket.setSoTimeout(SOCKET_CONNECTION_TIMEOUT);
      socket.setKeepAlive(true);
      OutputStream outputStream = socket.getOutputStream();
      Logger.debug(TAG, "socket " + socket + ", file size " + (files == null ? null : files.size()));

      // Started before anything is written, so cancel frames from the peer are handled while the
      // header and files are sent.
      receiver = new Receiver();
      ThreadPools.executor.submit(receiver);
      clientListener.connect();

      // The header and thumbnails reach the socket at the first chunk flush or, with no chunks,
      // when this buffer is closed in finally; flushing outputStream does not drain it.
      buffer = Okio.buffer(Okio.sink(outputStream));
      // write buffer
      prepareHeader();
      writeHeader();
      sendThumbnails();
      sendFiles();
      outputStream.flush();
      Analytics.instance.logEvent("sender_send_success");
    } catch (Exception e) {
      Logger.error(TAG, "", e);
    } finally {
      try {
        // Closing the buffer flushes pending frames; closing the socket then ends any blocked
        // Receiver read, and the Receiver stops after its current frame.
        if (buffer != null) {
          buffer.close();
        }
        if (socket != null) {
          socket.close();
        }
        if (receiver != null) {
          receiver.close();
        }
      } catch (Exception e) {
        Logger.error(TAG, "", e);
      }
    }
    // Covers every way a file can be left in progress: an exception, a short file or a dropped
    // connection.
    header.getFiles().stream()
        .filter(fileTransfer -> fileTransfer.getState() == TaskState.TRANSFERRING)
        .forEach(fileTransfer -> {
          fileTransfer.setState(TaskState.ERROR);
          clientListener.onError(fileTransfer);
        });
    subscriptions.dispose();
  }

  private final class Receiver implements Runnable {
    /**
     * Set by close from the sending thread; the loop checks it only between frames.
     */
    private boolean closed;
    private BufferedSource buffer;

    private String readString() throws IOException {
      int len = buffer.readInt();
      return buffer.readString(len, UTF_8);
    }

    private void handleCancel() throws IOException {
      // The frame length is not used; the payload is read as one length-prefixed path, and a path
      // matching no file is ignored.
      String path = readString();
      Optional<FileTransfer> cancelFile = header.getFiles().stream()
          .filter(fileTransfer -> {
            FileHeader fileHeader = fileTransfer.getHeader();
            return Objects.equals(fileHeader == null ? null : fileHeader.getPath(), path);
          })
          .findFirst();
      cancelFile.ifPresent(f -> {
        f.setState(TaskState.CANCEL);
        clientListener.onCancel(f);
      });
    }

    public void close() throws IOException {
      closed = true;
      if (buffer != null) {
        buffer.close();
      }
    }

    @Override
    public void run() {
      try {
        InputStream inputStream = socket.getInputStream();
        buffer = Okio.buffer(Okio.source(inputStream));
        try {
          // Ends on close or on any non-timeout failure, such as end of stream or a closed socket,
          // which is logged.
          while (!closed) {
            try {
              byte type = buffer.readByte();
              long length = buffer.readLong();
              Sender.this.log("type " + type + ", length " + length);
              switch (type) {
                case CANCEL:
                  handleCancel();
                  break;
                // Type 5 and unknown types are skipped by their declared length, keeping the
                // stream aligned on frame boundaries.
                case 5:
                  buffer.skip(length);
                  break;
                default:
                  buffer.skip(length);
              }
            } catch (SocketTimeoutException ignored) {
            }
          }
        } catch (Exception e) {
          Logger.error(TAG, "", e);
        } finally {
          if (buffer != null) {
            buffer.close();
          }
        }
        Sender.this.log("Receiver in Sender terminal.");
      } catch (IOException e) {
        // Passes the IOException from getInputStream or close up unchecked, since Runnable.run
        // cannot declare it.
        throw this.<RuntimeException>rethrow(e);
      }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
