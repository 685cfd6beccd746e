/*
 * Runs the face-to-face share end to end: the sender picks apps on the launcher, opens the send
 * screen, reads a QR code through a simulated back camera, and joins a network whose sockets reach
 * this JVM. The helpers play the device's part in order: they feed camera frames until the scanner
 * hides, then bring up the network the sender asked for, so scan comes before networkUp. The
 * receiving end is the real receive screen or a ServerSocket on port 52000 that parses frames with
 * readFrame and answers with Peer frames.
 */
package com.tl.appshare.facetoface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.tl.appshare.Host;
import com.tl.appshare.R;
import com.tl.appshare.facetoface.receiver.ReceiverActivity;
import com.tl.appshare.facetoface.receiver.ReceiverActivityTest;
import com.tl.appshare.facetoface.sender.SenderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.SocketFactory;

import app.hotspot.StorageHelper;
import app.list.AppInfoRegistry;
import transfer.receiver.Peer;

@RunWith(RobolectricTestRunner.class)
public class FaceToFaceTest {
    /**
     * Filled with distinct byte values in setUp, so each received file can be compared with its
     * source byte for byte.
     */
    private final byte[] maps = new byte[300_000];
    private final byte[] chess = new byte[70_000];

    @Before
    public void setUp() throws Exception {
        AppInfoRegistry.instance.clear();
        // Cleared before any share, so the send screen's FileProvider reads this test's folders.
        Host.forgetFileProviderRoots();
        // Granted here so the send screen goes straight to scanning; the denial test revokes
        // location afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as facing back, so the scanner has a back camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // The scanner beeps on a read: the device plays any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Arrays.fill(maps, (byte) 7);
        Arrays.fill(chess, (byte) 9);
        Host.install("org.example.maps", "Maps", false, maps);
        Host.install("org.example.chess", "Chess", false, chess);
        Host.rescan();
    }

    /**
     * Checks the view itself before its children and searches depth-first, returning the first
     * match in child order or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The device's part of a scan: the back camera's preview shows the code until it is read.
     */
    private static void showToCamera(SenderActivity sender, String text) throws Exception {
        BarcodeView barcodeView = ((DecoratedBarcodeView) sender.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        TextureView texture = find(barcodeView, TextureView.class);
        // Robolectric never makes the texture's surface available: the run hands it one.
        Host.idleUntil(() -> texture.getSurfaceTextureListener() != null);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The listener is called by hand with the barcode view's size, as if the surface had come
        // up.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, barcodeView.getWidth(), barcodeView.getHeight());
        // camera() stays null until the scanner has a camera instance, so the wait also covers the
        // camera being opened.
        Host.idleUntil(() -> camera(barcodeView) != null && shadowOf(camera(barcodeView)).isPreviewing());
        Camera camera = camera(barcodeView);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code takes half the shorter side; a 640x480 preview would give a 240-pixel square.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a full luma plane of width times height bytes followed by half as many
        // chroma bytes, hence * 3 / 2. 128 leaves the chroma neutral, so the frame is grey scale.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Centres the code. With the 640x480 example, the offsets are 200 and 120, so x
                // from 200 to 439 and y from 120 to 359 fall inside it.
                int cx = x - (size.width - side) / 2;
                int cy = y - (size.height - side) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Only the luma plane is written: 0 for dark modules, and 255 for light modules
                // and the margin around the code.
                nv21[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        // Each round runs the main looper and feeds the same frame again, until the scanner hides
        // its view after reading the code.
        Host.idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(nv21);
            return !barcodeView.isShown();
        });
    }

    private static Camera camera(BarcodeView barcodeView) {
        CameraInstance instance = barcodeView.getCameraInstance();
        // The Camera is read from the instance's private cameraManager field by reflection.
        return instance == null ? null : ReflectionHelpers.<CameraManager>getField(instance, "cameraManager").getCamera();
    }

    /**
     * How many rows of the screen's transfer list show the view that marks a finished file: the
     * install button on the receiver, the status text gone on the sender.
     */
    private static int finished(android.app.Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        int count = 0;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts only once both its progress bar and its cancel button are gone.
            boolean done = row.findViewById(R.id.progress).getVisibility() == View.GONE
                    && row.findViewById(R.id.cancel).getVisibility() == View.GONE;
            // The id's view must be visible when id is R.id.install and not visible otherwise, so
            // on the sender a finished row has no status shown.
            if (done && (row.findViewById(id).getVisibility() == View.VISIBLE) == (id == R.id.install)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Opens the send screen for the apps and scans the code face to face.
     */
    private static ActivityController<SenderActivity> scan(String code, String... apps) throws Exception {
        ActivityController<SenderActivity> controller = Host.pickAndSend(apps);
        // This option first asks for location, as the denial test shows, and only then opens the
        // scanner.
        controller.get().findViewById(R.id.face_to_face_share_layout).performClick();
        showToCamera(controller.get(), code);
        return controller;
    }

    /**
     * The device's part once the sender asks for the hotspot's network: it comes up, with sockets
     * that the factory makes.
     */
    private static void networkUp(SenderActivity sender, SocketFactory sockets) {
        ConnectivityManager connectivity = (ConnectivityManager) sender.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The sender's request shows up as a registered network callback; only the first one
        // registered is told the network is available.
        Host.idleUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        Network joined = ShadowNetwork.newInstance(1);
        shadowOf(joined).setSocketFactory(sockets);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(joined);
    }

    private static ActivityController<SenderActivity> sendFaceToFace(String code, SocketFactory sockets,
                                                                    String... apps) throws Exception {
        ActivityController<SenderActivity> controller = scan(code, apps);
        networkUp(controller.get(), sockets);
        return controller;
    }

    @Test
    public void deniedLocationClosesTheSendScreenInsteadOfScanning() {
        // Revokes the location grant that setUp gave.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SenderActivity sender = Host.pickAndSend("Maps").get();
        sender.findViewById(R.id.face_to_face_share_layout).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(sender).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Answers the permission request the send screen made as a denial, with the request code
        // it used.
        sender.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Fails by timeout if the send screen never finishes.
        Host.idleUntil(sender::isFinishing);
    }

    @Test
    public void belowApi29TheSenderJoinsByConfigurationAndSendsToTheGateway() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // The sender takes its pre-Android 10 path; the real value is put back in finally so later
        // tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try (ServerSocket receiver = new ServerSocket()) {
            // Lets this test and the cancel test bind port 52000 one after the other.
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(52000));
            SenderActivity sender = scan("appshare://hotspot?ssid=Peer&password=12345678&keyMgmt=4&version=1", "Maps").get();
            WifiManager wifi = (WifiManager) sender.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
            // WifiConfiguration keeps the SSID and the key in double quotes, so the scanned values
            // must come back quoted.
            assertEquals("\"Peer\"", config.SSID);
            assertEquals("\"12345678\"", config.preSharedKey);
            // The code's keyMgmt=4 must end up as the WPA2_PSK bit of the configuration.
            assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK));

            // The device joins that network, whose gateway is this machine.
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID("Peer");
            shadowOf(wifi).setConnectionInfo(joined);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 127 | 1 << 24;
            shadowOf(wifi).setDhcpInfo(dhcp);
            // The connection and DHCP info are set before this broadcast, so the join it reports
            // already has its SSID and gateway.
            sender.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
            // Uses the default factory, so the sender's sockets are plain sockets of this JVM.
            networkUp(sender, SocketFactory.getDefault());
            try (Socket peer = receiver.accept()) {
                // With a 10 s read timeout, a sender that never writes fails the test instead of
                // hanging it.
                peer.setSoTimeout(10_000);
                assertEquals(1, readFrame(new DataInputStream(peer.getInputStream()))[0]);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void twoAppsGoFaceToFaceIntoTheReceiveFolder() throws Exception {
        // Starts the real receive screen and reads the text of the code it shows.
        ActivityController<ReceiverActivity> receiver = ReceiverActivityTest.startReceiver();
        String code = ReceiverActivityTest.scanCode(receiver.get());
        ActivityController<SenderActivity> senderController = sendFaceToFace(code, SocketFactory.getDefault(), "Maps", "Chess");
        SenderActivity sender = senderController.get();
        // Both screens must show two finished rows: install buttons on the receiver and no status
        // on the sender.
        Host.idleUntil(() -> finished(receiver.get(), R.id.install) == 2 && finished(sender, R.id.status) == 2);
        // Each file is named after its package in the receiver's storage folder.
        File dir = new File(StorageHelper.INSTANCE.getDir(receiver.get()));
        assertArrayEquals(maps, Files.readAllBytes(new File(dir, "org.example.maps.apk").toPath()));
        assertArrayEquals(chess, Files.readAllBytes(new File(dir, "org.example.chess.apk").toPath()));
        senderController.pause().stop().destroy();
        receiver.pause().stop().destroy();
    }

    /**
     * A slow network: sockets with small buffers, so that a sender waits for a reader that waits.
     */
    private static final SocketFactory SLOW_NETWORK = new SocketFactory() {
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = new Socket();
            // Set before connect, so the small buffer holds from the start. Together with the
            // receiver's 4096-byte buffer, little data is in flight while the test is not reading.
            socket.setSendBufferSize(4096);
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            // Only createSocket(String, int) is implemented; a sender that reaches any other
            // overload fails at once.
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Reads one frame of the sender; returns its type and, for a frame about a file, the path and
     * the bytes of the file that it carries.
     */
    private static Object[] readFrame(DataInputStream in) throws IOException {
        // A frame starts with a type byte and a big-endian long giving the length of the rest.
        int type = in.readByte();
        long length = in.readLong();
        if (type == 1) {
            // A type 1 frame has no path, so its whole body is skipped.
            in.skipNBytes(length);
            return new Object[]{type, null, 0L};
        }
        String path = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        // path.length() counts chars, which equals bytes for these ASCII paths. For a type 3 frame
        // of length L about "org.example.maps.apk" (20 chars), rest is L - 24 and the file bytes
        // are L - 40.
        long rest = length - 4 - path.length();
        in.skipNBytes(rest);
        return new Object[]{type, path, type == 3 ? rest - 16 : 0L};
    }

    private static View row(SenderActivity sender, String name) {
        return Host.row(sender.findViewById(R.id.recyclerView), name);
    }

    /**
     * The status that the row shows, or null while it shows none.
     */
    private static String status(SenderActivity sender, String name) {
        TextView status = row(sender, name).findViewById(R.id.status);
        // null while the status view is not visible, so the waits can check for a status to
        // appear.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    @Test
    public void cancelsCrossTheWireBothWaysAndACutConnectionFailsTheRest() throws Exception {
        // A large third app, so there is still Atlas data to send when the peer closes the
        // connection.
        Host.install("org.example.atlas", "Atlas", false, new byte[1_000_000]);
        Host.rescan();
        try (ServerSocket receiver = new ServerSocket()) {
            receiver.setReuseAddress(true);
            // Set before bind, so the accepted socket gets the small receive buffer.
            receiver.setReceiveBufferSize(4096);
            receiver.bind(new InetSocketAddress(52000));
            SenderActivity sender = sendFaceToFace("appshare://hotspot?ssid=Peer&password=12345678&keyMgmt=4&version=1",
                    SLOW_NETWORK, "Maps", "Chess", "Atlas").get();
            Socket peer = receiver.accept();
            peer.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The first frame is type 1, read whole.
            assertEquals(1, readFrame(in)[0]);
            // The wait ends once the Maps row exists and shows its cancel button.
            Host.idleUntil(() -> row(sender, "Maps") != null
                    && row(sender, "Maps").findViewById(R.id.cancel).getVisibility() == View.VISIBLE);
            row(sender, "Maps").findViewById(R.id.cancel).performClick();
            // The sender's own cancel shows at once, before the peer has replied.
            assertEquals(sender.getString(R.string.canceled), status(sender, "Maps"));

            // An error frame's path is skipped, so the cancel after it is read whole.
            Peer.pathFrame(new DataOutputStream(peer.getOutputStream()), 5, "org.example.maps.apk");
            // A type 4 frame about Chess comes from the peer and makes the sender mark Chess as
            // canceled.
            Peer.pathFrame(new DataOutputStream(peer.getOutputStream()), 4, "org.example.chess.apk");
            Host.idleUntil(() -> status(sender, "Chess") != null);
            assertEquals(sender.getString(R.string.canceled), status(sender, "Chess"));

            long mapsBytes = 0;
            Object[] frame;
            // Reads up to the first type 4 frame and adds up the Maps file bytes that the type 3
            // frames carried.
            while ((int) (frame = readFrame(in))[0] != 4) {
                mapsBytes += "org.example.maps.apk".equals(frame[1]) ? (long) frame[2] : 0;
            }
            // The type 4 frame is about Maps: the sender's cancel crossed the wire, and fewer than
            // 300,000 bytes of Maps were sent before it.
            assertEquals("org.example.maps.apk", frame[1]);
            assertTrue(mapsBytes < maps.length);
            // The frame after the Maps cancel carries Atlas data.
            frame = readFrame(in);
            assertEquals(3, frame[0]);
            assertEquals("org.example.atlas.apk", frame[1]);
            // Closing the socket while Atlas is being sent makes its row show the failure text.
            peer.close();
            Host.idleUntil(() -> status(sender, "Atlas") != null);
            assertEquals(sender.getString(R.string.trans_failed), status(sender, "Atlas"));
        }
    }
}
