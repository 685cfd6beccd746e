/*
 * Runs the receive screen against a Peer that writes frames by hand and checks where received
 * files end up, both in the list and in the receive folder. Each test starts a ready screen in
 * startReceiver and connects a Peer. The Peer sends the header frame before any other frame, then
 * the test waits on a row's status, cancel or install view. The 10-byte apk is split into two
 * 5-byte chunks wherever a half-received file is needed.
 */
package transfer.receiver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tl.appshare.Host;
import com.tl.appshare.R;
import com.tl.appshare.facetoface.receiver.ReceiverActivity;
import com.tl.appshare.facetoface.receiver.ReceiverActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.hotspot.StorageHelper;
import model.FileTransfer;

/**
 * The receive screen against a hand-written sending peer.
 */
@RunWith(RobolectricTestRunner.class)
public class FileReceiverTest {
    /**
     * Ten bytes, so a chunk of five with five remaining leaves a file exactly half received.
     */
    private final byte[] apk = "0123456789".getBytes();
    private ReceiverActivity activity;
    private File dir;

    @Before
    public void startReceiver() {
        Host.forgetFileProviderRoots();
        activity = ReceiverActivityTest.startReceiver().get();
        // The receiver writes files into this folder; tests check sizes and deletions here.
        dir = new File(StorageHelper.INSTANCE.getDir(activity));
    }

    /**
     * The row may be null until the list shows one with that name, hence the null checks in the
     * waits.
     */
    private View row(String name) {
        return Host.row(activity.findViewById(R.id.recyclerView), name);
    }

    /**
     * Waits until the row exists, its status view is shown, and its text equals the given string
     * resource.
     */
    private void waitForStatus(String name, int text) {
        Host.idleUntil(() -> row(name) != null && row(name).findViewById(R.id.status).getVisibility() == View.VISIBLE
                && ((TextView) row(name).findViewById(R.id.status)).getText().toString().equals(activity.getString(text)));
    }

    private void waitForInstall(String name) {
        Host.idleUntil(() -> row(name) != null && row(name).findViewById(R.id.install).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cancelOnTheReceiverStopsTheFileAndTellsThePeerAndTheReverse() throws Exception {
        try (Peer peer = new Peer()) {
            peer.header(Peer.transfer("A", "ä.apk", apk), Peer.transfer("B", "b.apk", apk));
            // Half of ä.apk arrives, five of ten bytes with five remaining, so the row shows its
            // cancel button.
            peer.chunk("ä.apk", "01234".getBytes(), 5);
            Host.idleUntil(() -> row("A") != null && row("A").findViewById(R.id.cancel).getVisibility() == View.VISIBLE);
            row("A").findViewById(R.id.cancel).performClick();
            waitForStatus("A", R.string.canceled);
            // Cancelling on the receiver must send a cancel frame back: type 4, then a payload
            // length made of the 4-byte path length plus the path, as Peer.pathFrame writes it.
            assertEquals(4, peer.in.readByte());
            // Lengths count the path's UTF-8 bytes: six for five characters.
            assertEquals(4 + 6, peer.in.readLong());
            assertEquals(6, peer.in.readInt());
            assertEquals("ä.apk", new String(peer.in.readNBytes(6), UTF_8));

            // The rest of ä.apk sent after the cancel must be dropped, so the file stays at five
            // bytes; a cancel frame from the peer for b.apk must mark B canceled.
            peer.chunk("ä.apk", "56789".getBytes(), 0);
            peer.pathFrame(4, "b.apk");
            waitForStatus("B", R.string.canceled);
            assertEquals(5, new File(dir, "ä.apk").length());
        }
    }

    @Test
    public void aWrongMd5OrACutConnectionFailsTheFileAndDeletesIt() throws Exception {
        // The header carries the MD5 of other content than the bytes sent, so the full chunk with
        // 0 remaining must fail the check.
        FileTransfer wrong = Peer.transfer("Wrong", "wrong.apk", "another content".getBytes());
        try (Peer peer = new Peer()) {
            peer.header(wrong, Peer.transfer("Cut", "cut.apk", apk));
            peer.chunk("wrong.apk", apk, 0);
            waitForStatus("Wrong", R.string.trans_failed);
            // Half of cut.apk is written before the socket closes at the end of the try block;
            // waiting for five bytes on disk makes the later deletion check meaningful.
            peer.chunk("cut.apk", "01234".getBytes(), 5);
            Host.idleUntil(() -> new File(dir, "cut.apk").length() == 5);
        }
        waitForStatus("Cut", R.string.trans_failed);
        assertFalse(new File(dir, "wrong.apk").exists());
        assertFalse(new File(dir, "cut.apk").exists());
    }

    @Test
    public void installOpensThePackageInstallerOnTheReceivedFile() throws Exception {
        try (Peer peer = new Peer()) {
            peer.header(Peer.transfer("A", "a.apk", apk));
            peer.chunk("a.apk", apk, 0);
            waitForInstall("A");
        }
        row("A").findViewById(R.id.install).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is offered through the file provider's received root under its own name.
        assertEquals("content://com.tl.appshare.fileprovider/received/a.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anUnknownFrameTypeIsSkippedByItsLength() throws Exception {
        try (Peer peer = new Peer()) {
            peer.header(Peer.transfer("A", "a.apk", apk));
            // Type 9 is not a known frame, so its 50 bytes must be skipped by the length field for
            // the following chunk to line up.
            peer.frame(9, new byte[50]);
            peer.chunk("a.apk", apk, 0);
            waitForInstall("A");
        }
    }

    @Test
    public void aFileNameOutsideTheReceiveFolderIsRefused() throws Exception {
        try (Peer peer = new Peer()) {
            // A path with .. points into the receive folder's parent; the file must fail, the
            // receiver must close the connection (read returns -1), and nothing may be written
            // outside.
            peer.header(Peer.transfer("A", "../outside.apk", apk));
            peer.chunk("../outside.apk", apk, 0);
            waitForStatus("A", R.string.trans_failed);
            assertEquals(-1, peer.in.read());
        }
        assertFalse(new File(dir, "../outside.apk").exists());
    }

    @Test
    public void aFrameForAnUnknownFileFailsTheReceive() throws Exception {
        try (Peer peer = new Peer()) {
            peer.header(Peer.transfer("A", "a.apk", apk));
            // A chunk for a path the header never named fails the announced file and ends the
            // connection.
            peer.chunk("other.apk", apk, 0);
            waitForStatus("A", R.string.trans_failed);
            assertEquals(-1, peer.in.read());
        }
    }
}
