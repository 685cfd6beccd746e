package transfer.receiver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import model.FileHeader;
import model.FileTransfer;
import model.TransferHeader;

/**
 * The sending end of the wire, for the tests: frames written by hand as Sender writes them, each a
 * type byte, an 8-byte payload length and the payload.
 */
public final class Peer implements AutoCloseable {
    public static final int PORT = 52000;
    private final Socket socket;
    private final DataOutputStream out;
    public final DataInputStream in;

    public Peer() throws IOException {
        socket = new Socket("127.0.0.1", PORT);
        socket.setSoTimeout(10_000);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        in = new DataInputStream(socket.getInputStream());
    }

    /**
     * True while something listens on the port: a socket bound there with address reuse fails only
     * then.
     */
    public static boolean listening() {
        try (ServerSocket probe = new ServerSocket()) {
            probe.setReuseAddress(true);
            probe.bind(new java.net.InetSocketAddress(PORT));
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public static FileTransfer transfer(String name, String path, byte[] content) throws NoSuchAlgorithmException {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            md5.append(String.format("%02x", b));
        }
        FileTransfer transfer = new FileTransfer();
        transfer.setHeader(new FileHeader(name, path, content.length, 1, md5.toString()));
        return transfer;
    }

    public void header(FileTransfer... files) throws IOException {
        TransferHeader header = new TransferHeader();
        header.setFileCount(files.length);
        header.getFiles().addAll(java.util.List.of(files));
        frame(1, new Gson().toJson(header).getBytes(UTF_8));
    }

    /**
     * One chunk of the file at path, with the byte count that follows it.
     */
    public void chunk(String path, byte[] chunk, long remaining) throws IOException {
        byte[] name = path.getBytes(UTF_8);
        out.writeByte(3);
        out.writeLong(name.length + 20 + chunk.length);
        out.writeInt(name.length);
        out.write(name);
        out.writeLong(remaining);
        out.writeLong(chunk.length);
        out.write(chunk);
        out.flush();
    }

    /**
     * A frame whose payload is only the path, as cancel (4) and error (5) frames are.
     */
    public void pathFrame(int type, String path) throws IOException {
        pathFrame(out, type, path);
    }

    public static void pathFrame(DataOutputStream out, int type, String path) throws IOException {
        byte[] name = path.getBytes(UTF_8);
        out.writeByte(type);
        out.writeLong(name.length + 4);
        out.writeInt(name.length);
        out.write(name);
        out.flush();
    }

    public void frame(int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeLong(payload.length);
        out.write(payload);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
