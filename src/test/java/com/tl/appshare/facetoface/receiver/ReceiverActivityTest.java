/*
 * Drives the receive screen under Robolectric and checks how it starts a local hotspot, shows the
 * hotspot's credentials as text and as a QR code, runs a receive server on Peer.PORT, and tears
 * both down. startReceiver and scanCode are public so other test classes can reuse them to reach a
 * ready screen and read its code. Denied permissions, a failed hotspot and an occupied port must
 * each close the screen. A server stopped before it runs must let its thread end. The last test
 * connects a Peer and follows one file from its header to an installable row.
 */
package com.tl.appshare.facetoface.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tl.appshare.Host;
import com.tl.appshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import hotspot.ShadowHotspotWifiManager;
import model.FileTransfer;
import transfer.receiver.Peer;
import transfer.receiver.ReceiveServer;
import transfer.receiver.ServerListener;
import transfer.receiver.TransformContext;

@RunWith(RobolectricTestRunner.class)
public class ReceiverActivityTest {

    /**
     * Opens the receive screen with location granted and waits for its code and server.
     */
    public static ActivityController<ReceiverActivity> startReceiver() {
        // Location must be granted before setup, because setup runs the whole create-to-resume
        // sequence in which the screen checks it; without the grant the screen requests it
        // instead, as deniedLocationClosesTheScreen shows.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ReceiverActivity> controller = Robolectric.buildActivity(ReceiverActivity.class).setup();
        // The code and the server may come up after setup returns, so this waits for both the
        // visible QR layout and a bound port; callers can then read the code or connect a Peer at
        // once.
        Host.idleUntil(() -> controller.get().findViewById(R.id.qrcode_layout).getVisibility() == View.VISIBLE
                && Peer.listening());
        return controller;
    }

    /**
     * The text of the QR code that the screen shows.
     */
    public static String scanCode(ReceiverActivity activity) throws Exception {
        // Reads back the image the screen set on the QR view; the cast requires it to have been
        // set as a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills the array row by row with a stride equal to the width, which is the ARGB
        // layout RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing binarises the luminance and decodes the QR symbol; if no code is found it throws,
        // which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private static String text(ReceiverActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void grantedLocationStartsTheHotspotItsCodeAndServerUntilTheScreenCloses() throws Exception {
        ActivityController<ReceiverActivity> controller = startReceiver();
        ReceiverActivity activity = controller.get();
        String ssid = text(activity, R.id.ssid);
        String password = text(activity, R.id.password);
        // The QR text must carry exactly the SSID and password shown as text, so any difference
        // between the two displays fails here.
        assertTrue(ssid.startsWith("AndroidShare_"));
        assertEquals("appshare://hotspot?ssid=" + ssid + "&password=" + password + "&keyMgmt=4&version=1",
                scanCode(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tips).getVisibility());
        // The shadowed hotspot must be up while the screen is open.
        assertTrue(ShadowHotspotWifiManager.isRunning());

        // Destroying the screen must stop the hotspot by the time destroy returns, while the port
        // is awaited because the server may release it later.
        controller.pause().stop().destroy();
        assertFalse(ShadowHotspotWifiManager.isRunning());
        Host.idleUntil(() -> !Peer.listening());
    }

    @Test
    public void deniedLocationClosesTheScreen() {
        // Location is not granted here, so setup leaves a pending permission request instead of
        // starting the hotspot.
        ReceiverActivity activity = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // At the default SDK level only fine location is requested; compare the two-permission
        // request below API 29.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        // Robolectric delivers no answer by itself, so the denial is handed to the activity with
        // the request code it used.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idleUntil(activity::isFinishing);
        assertFalse(ShadowHotspotWifiManager.isRunning());
    }

    @Test
    public void belowApi29WriteSettingsComesFirstThenLocationAndStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 so the activity takes its pre-29 path; the finally block
        // restores it because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
            // With the write-settings app op errored, the screen must open the system
            // write-settings page for this package and close itself.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ERRORED);
            ReceiverActivity refused = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
            Intent settings = shadowOf(refused).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.tl.appshare", settings.getDataString());
            assertTrue(refused.isFinishing());

            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            ReceiverActivity asking = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
            // Once write settings is allowed, location and storage are asked for in one request,
            // in this order, and the screen stays open awaiting the answer.
            assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    List.of(shadowOf(asking).getLastRequestedPermission().requestedPermissions));
            assertFalse(asking.isFinishing());

            // Granting both lets startReceiver reach a ready screen; the QR text is then checked
            // only at its start and end.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityController<ReceiverActivity> controller = startReceiver();
            String ssid = text(controller.get(), R.id.ssid);
            assertTrue(ssid.startsWith("AndroidShare_"));
            assertTrue(scanCode(controller.get()).startsWith("appshare://hotspot?ssid=" + ssid + "&password="));
            assertTrue(scanCode(controller.get()).endsWith("&keyMgmt=4&version=1"));
            controller.pause().stop().destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aHotspotFailureClosesTheScreenWithoutAServer() {
        // The next hotspot request is made to fail, so the screen must close without ever showing
        // the code or binding the port.
        ShadowHotspotWifiManager.failNextRequest();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReceiverActivity activity = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
        Host.idleUntil(activity::isFinishing);
        assertEquals(View.GONE, activity.findViewById(R.id.qrcode_layout).getVisibility());
        assertFalse(Peer.listening());
    }

    @Test
    public void aBusyPortClosesTheScreen() throws Exception {
        // Binding Peer.PORT first, with address reuse, leaves the receive server no port, which
        // must close the screen; this socket is released only after the screen is destroyed.
        try (ServerSocket busy = new ServerSocket()) {
            busy.setReuseAddress(true);
            busy.bind(new InetSocketAddress(Peer.PORT));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ActivityController<ReceiverActivity> controller = Robolectric.buildActivity(ReceiverActivity.class).setup();
            Host.idleUntil(controller.get()::isFinishing);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aServerStoppedBeforeItRunsNeverListens() throws Exception {
        // Every method of this listener does nothing and returns null, which is enough for a
        // server that is never meant to report anything.
        ServerListener listener = (ServerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServerListener.class}, (proxy, method, args) -> null);
        // PORT + 1 keeps this server clear of the port the screen tests use.
        ReceiveServer server = new ReceiveServer(RuntimeEnvironment.getApplication(), Peer.PORT + 1, listener,
                new TransformContext());
        // The stop comes before the thread starts, so run must return instead of waiting for
        // connections; join is bounded to five seconds so a server that keeps running fails the
        // test rather than hanging it.
        server.stop();
        Thread run = new Thread(server);
        run.start();
        run.join(5_000);
        assertFalse(run.isAlive());
    }

    @Test
    public void aConnectedPeerGetsTheTransferListFilledByItsHeader() throws Exception {
        ActivityController<ReceiverActivity> controller = startReceiver();
        ReceiverActivity activity = controller.get();
        byte[] apk = "the apk bytes".getBytes();
        // Peer.transfer puts the MD5 of these bytes into the header, so one whole chunk with 0
        // bytes remaining should complete the file.
        FileTransfer file = Peer.transfer("Notes", "org.example.notes.apk", apk);
        try (Peer peer = new Peer()) {
            // The header follows the connection at once, before the screen has shown the list.
            peer.header(file);
            peer.chunk("org.example.notes.apk", apk, 0);
            // Receiving must swap the code and tips for the transfer list once loading ends.
            Host.idleUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE
                    && activity.findViewById(R.id.container).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.qrcode_layout).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.tips).getVisibility());
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            // The install button shows on the single row only when the file is complete.
            Host.idleUntil(() -> list.getChildCount() == 1
                    && list.getChildAt(0).findViewById(R.id.install).getVisibility() == View.VISIBLE);
            assertEquals("Notes", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
            // 13 B is the length of "the apk bytes", as the header reported it.
            assertEquals("13 B", ((TextView) list.getChildAt(0).findViewById(R.id.fileSize)).getText().toString());
        }
        // The peer is closed before the screen is torn down.
        controller.pause().stop().destroy();
    }
}
