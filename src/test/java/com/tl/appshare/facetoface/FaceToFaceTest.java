package com.tl.appshare.facetoface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.SocketFactory;

import app.hotspot.StorageHelper;
import app.list.AppInfoRegistry;

@RunWith(RobolectricTestRunner.class)
public class FaceToFaceTest {
    private final byte[] maps = new byte[300_000];
    private final byte[] chess = new byte[70_000];

    @Before
    public void setUp() throws Exception {
        AppInfoRegistry.instance.clear();
        Host.forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The scanner beeps on a read: the device plays any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Arrays.fill(maps, (byte) 7);
        Arrays.fill(chess, (byte) 9);
        Host.install("org.example.maps", "Maps", false, maps);
        Host.install("org.example.chess", "Chess", false, chess);
        Host.rescan();
    }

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
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, barcodeView.getWidth(), barcodeView.getHeight());
        Host.idleUntil(() -> barcodeView.getCameraInstance() != null && barcodeView.getCameraInstance().isCameraClosed() == false
                && ReflectionHelpers.getField(ReflectionHelpers.getField(barcodeView.getCameraInstance(), "cameraManager"), "camera") != null);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(barcodeView.getCameraInstance(), "cameraManager"), "camera");
        Host.idleUntil(() -> shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int cx = x - (size.width - side) / 2;
                int cy = y - (size.height - side) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                nv21[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        Host.idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(nv21);
            return barcodeView.getVisibility() != View.VISIBLE || !((View) barcodeView.getParent()).isShown();
        });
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
            boolean done = row.findViewById(R.id.progress).getVisibility() == View.GONE
                    && row.findViewById(R.id.cancel).getVisibility() == View.GONE;
            if (done && (row.findViewById(id).getVisibility() == View.VISIBLE) == (id == R.id.install)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void twoAppsGoFaceToFaceIntoTheReceiveFolder() throws Exception {
        ActivityController<ReceiverActivity> receiver = ReceiverActivityTest.startReceiver();
        String code = ReceiverActivityTest.scanCode(receiver.get());
        ActivityController<SenderActivity> senderController = Host.pickAndSend("Maps", "Chess");
        SenderActivity sender = senderController.get();
        sender.findViewById(R.id.face_to_face_share_layout).performClick();
        showToCamera(sender, code);

        ConnectivityManager connectivity = (ConnectivityManager) sender.getSystemService(Context.CONNECTIVITY_SERVICE);
        Host.idleUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        Network network = ShadowNetwork.newInstance(1);
        shadowOf(network).setSocketFactory(SocketFactory.getDefault());
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(network);

        Host.idleUntil(() -> finished(receiver.get(), R.id.install) == 2 && finished(sender, R.id.status) == 2);
        RecyclerView sent = sender.findViewById(R.id.recyclerView);
        File dir = new File(StorageHelper.INSTANCE.getDir(receiver.get()));
        assertArrayEquals(maps, Files.readAllBytes(new File(dir, "org.example.maps.apk").toPath()));
        assertArrayEquals(chess, Files.readAllBytes(new File(dir, "org.example.chess.apk").toPath()));
        for (int i = 0; i < 2; i++) {
            View row = sent.getChildAt(i);
            assertEquals(View.GONE, row.findViewById(R.id.install).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
        }
        senderController.pause().stop().destroy();
        receiver.pause().stop().destroy();
    }
}
