/*
 * Robolectric tests of the transfer list. The first test binds two finished transfers and deletes
 * the second through its confirmation dialog. It checks that only that row and file go, then
 * rebinds a row to a transfer still in progress and checks that the delete button is hidden again.
 * The second test detaches and reattaches a TransferFragment. It checks that the recreated list
 * still shows the file that was set before the fragment's view was first made.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.Host;
import com.tl.appshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import model.FileInfo;
import model.FileTransfer;
import model.TaskState;
import model.TransferHeader;
import transfer.receiver.Peer;
import transfer.receiver.TransformContext;

@RunWith(RobolectricTestRunner.class)
public class TransferAdapterTest {

    /**
     * Builds a finished transfer backed by a real file whose content is its own name.
     * Peer.transfer gets the file name for both text arguments and the same bytes. The FileInfo
     * has a null sink, as on the sending side.
     */
    private static FileTransfer finished(File file) throws Exception {
        Files.write(file.toPath(), file.getName().getBytes());
        FileTransfer transfer = Peer.transfer(file.getName(), file.getName(), file.getName().getBytes());
        transfer.setFileInfo(new FileInfo(file, null));
        // Set to FINISH so the row offers its delete button.
        transfer.setState(TaskState.FINISH);
        return transfer;
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFinishedRowAndItsFile() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        File kept = new File(activity.getFilesDir(), "kept.apk");
        File deleted = new File(activity.getFilesDir(), "deleted.apk");
        TransferAdapter adapter = new TransferAdapter(new TransferManager(new TransformContext()), false, true);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        adapter.setTransFiles(List.of(finished(kept), finished(deleted)));
        // Rows are read only after the list holds two children.
        Host.idleUntil(() -> list.getChildCount() == 2);
        // Child 1 is the row for deleted.apk, the second transfer.
        View delete = list.getChildAt(1).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // The click only opens the confirmation dialog, so the file must still exist until the
        // positive button is pressed.
        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_file_tips),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(deleted.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes both the row and the file, and kept.apk is left as the only row.
        Host.idleUntil(() -> list.getChildCount() == 1 && !deleted.exists());
        assertEquals("kept.apk", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertTrue(kept.exists());

        // The finished row's holder, bound again to a file still transferring, shows no delete.
        adapter.setTransFiles(List.of(Peer.transfer("Sending", "sending.apk", new byte[1])));
        Host.idleUntil(() -> Host.row(list, "Sending") != null);
        // GONE rather than INVISIBLE means the button takes no space in an in-progress row.
        assertEquals(View.GONE, Host.row(list, "Sending").findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void aRecreatedTransferViewShowsTheFilesAgain() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // The header is set before the fragment has a view, so the list must be filled when the
        // view is created.
        TransferFragment fragment = new TransferFragment(new TransferManager(new TransformContext()), true);
        TransferHeader header = new TransferHeader();
        header.getFiles().add(Peer.transfer("A", "a.apk", new byte[1]));
        fragment.setTransformData(header);
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Detaching destroys the fragment's view and attaching builds a new one while the fragment
        // object stays, so the new RecyclerView has to receive the files again.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        RecyclerView list = fragment.requireView().findViewById(R.id.recyclerView);
        // Passes once a row showing A appears in the recreated list.
        Host.idleUntil(() -> Host.row(list, "A") != null);
    }
}
