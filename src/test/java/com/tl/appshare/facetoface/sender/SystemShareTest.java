/*
 * Checks sharing APKs through the system chooser, both from the send screen with one or several
 * picked apps and from the receive screen's tip link for this app's own APK. Each share must start
 * an ACTION_CHOOSER wrapping an APK-typed send intent with a read grant. Its content URIs on the
 * app's file provider must read back byte for byte as the installed files. installApps resets the
 * app registry and the file provider roots before each test, then installs two apps with known
 * contents.
 */
package com.tl.appshare.facetoface.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tl.appshare.Host;
import com.tl.appshare.R;
import com.tl.appshare.facetoface.receiver.ReceiverActivity;
import com.tl.appshare.facetoface.receiver.ReceiverActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.list.AppInfoRegistry;

@RunWith(RobolectricTestRunner.class)
public class SystemShareTest {
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * Different contents of different lengths let each read-back tell the two apps apart.
     */
    private final byte[] maps = "maps apk".getBytes();
    private final byte[] chess = "chess apk, a longer one".getBytes();

    @Before
    public void installApps() throws Exception {
        AppInfoRegistry.instance.clear();
        Host.forgetFileProviderRoots();
        Host.install("org.example.maps", "Maps", false, maps);
        Host.install("org.example.chess", "Chess", false, chess);
        Host.rescan();
    }

    private static Intent chooser(Activity activity) {
        // The chooser may start after the click returns, so this waits for it;
        // getNextStartedActivity then consumes it, so each started chooser is inspected once.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(APK, shared.getType());
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return shared;
    }

    private static byte[] read(Uri uri) throws Exception {
        // Only URIs of this app's file provider are accepted; the bytes are then read through the
        // content resolver, as a receiving app would read them.
        assertEquals("com.tl.appshare.fileprovider", uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void oneAppGoesToTheChooserAsACopyAndTheSendScreenCloses() throws Exception {
        SenderActivity activity = Host.pickAndSend("Maps").get();
        activity.findViewById(R.id.system_share_layout).performClick();
        Intent shared = chooser(activity);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named after the app's label rather than its package, and it must read
        // back equal to the installed bytes.
        assertEquals("Maps.apk", uri.getLastPathSegment());
        assertArrayEquals(maps, read(uri));
        // The click must also log the system-share event under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains("send_page_system_share")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalAppsShowTheTipOnceAndNothingSelectedDoesNothing() throws Exception {
        SenderActivity first = Host.pickAndSend("Maps", "Chess").get();
        first.findViewById(R.id.system_share_layout).performClick();
        // Two picked apps first raise a tip dialog, and nothing may start until its positive
        // button is pressed.
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.share_multi_tips),
                ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        Host.idleUntil(() -> true);
        assertNull(shadowOf(first).peekNextStartedActivity());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent shared = chooser(first);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        List<byte[]> contents = new ArrayList<>();
        // Streams come in pick order, Maps then Chess.
        for (Uri uri : shared.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            contents.add(read(uri));
        }
        assertArrayEquals(maps, contents.get(0));
        assertArrayEquals(chess, contents.get(1));

        // A second send screen with the selection still in the registry must not show the tip
        // again, so the latest dialog is still the first one, and it goes straight to the chooser.
        SenderActivity again = Robolectric.setupActivity(SenderActivity.class);
        again.findViewById(R.id.system_share_layout).performClick();
        assertEquals(tip, ShadowDialog.getLatestDialog());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, chooser(again).getAction());

        // With the registry emptied, nothing is selected: the click starts nothing and the screen
        // stays open.
        AppInfoRegistry.instance.clear();
        SenderActivity none = Robolectric.setupActivity(SenderActivity.class);
        none.findViewById(R.id.system_share_layout).performClick();
        Host.idleUntil(() -> true);
        assertNull(shadowOf(none).peekNextStartedActivity());
        assertFalse(none.isFinishing());
    }

    @Test
    public void theReceiveScreensLinkSharesThisAppsOwnApk() throws Exception {
        ActivityController<ReceiverActivity> controller = ReceiverActivityTest.startReceiver();
        ReceiverActivity activity = controller.get();
        TextView tips = activity.findViewById(R.id.tips);
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The link's span runs from where it starts to the end of the tip text, and that tail
        // reads "Share it now".
        assertEquals("Share it now", text.subSequence(text.getSpanStart(links[0]), text.length()).toString());
        links[0].onClick(tips);
        Uri uri = chooser(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // The app's own APK is shared under its label and must equal the file at its sourceDir.
        assertEquals("App Share.apk", uri.getLastPathSegment());
        String ownApk = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).sourceDir;
        assertArrayEquals(Files.readAllBytes(Paths.get(ownApk)), read(uri));
        controller.pause().stop().destroy();
    }
}
