/*
 * Lets the user send the apps held in AppInfoRegistry, either through a system share or face to
 * face by scanning a code shown by the receiver and joining its Wi-Fi. onCreate binds the views
 * and click handlers. A face-to-face tap swaps the chooser for the scanner and asks for location
 * permission; a grant starts ScanController. The scan result is parsed into Wi-Fi credentials, and
 * a WifiClient chosen by SDK level connects with them. That client reports transfer events through
 * clientListener, which forwards them to a single TransferFragment; the same TransformContext goes
 * to both the client and the fragment's TransferManager.
 */
package com.tl.appshare.facetoface.sender;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.tl.appshare.R;

import analytics.Analytics;

import app.hotspot.MainThreadRunner;

import app.list.AppInfoRegistry;

import app.sender.ClientListener;

import app.transfer.TransferFragment;
import app.transfer.TransferManager;

import app.wifi.ScanController;
import app.wifi.WifiApi21Client;
import app.wifi.WifiClient;
import app.wifi.WifiSpecifierClient;

import event.ShareEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

import log.Logger;

import model.FileTransfer;
import model.TransferHeader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permission.PermissionRequester;

import share.ShareFactory;

import transfer.receiver.TransformContext;

public final class SenderActivity extends AppCompatActivity {

  public static final Companion Companion = new Companion();
  /**
   * Only fine location is requested; a refusal closes the screen instead of showing the scanner.
   */
  private static final String[] PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
  /**
   * Null until the permission is granted, so every lifecycle method that forwards to it checks for
   * null first.
   */
  private ScanController scanController;
  /**
   * Set only once a scan result gets as far as choosing a client; onDestroy disconnects it if it
   * is set.
   */
  private WifiClient wifiClient;
  private DecoratedBarcodeView barcodeScannerView;
  private View selectLayout;
  private TextView systemSend;
  private TextView faceToFaceSend;
  private View systemSendLayout;
  private View faceToFaceSendLayout;
  private SharedPreferences preferences;
  /**
   * Null until the first onTransferStart; progress, finish, error and cancel events that arrive
   * earlier are dropped.
   */
  private TransferFragment transferFragment;
  /**
   * The same instance is handed to the Wi-Fi client and to the TransferManager built for the
   * fragment.
   */
  private TransformContext transformContext = new TransformContext();
  // Fragment container, looked up on first use
  private final Lazy containerDelegate = LazyKt.lazy(() -> findViewById(R.id.container));
  /**
   * Handed to whichever WifiClient is created; only onTransferStart is posted to the main thread,
   * and the other callbacks reach the fragment on the thread that calls them.
   */
  private final ClientListener clientListener = new ClientListener() {
    @Override
    public void onTransferStart(final TransferHeader transform) {
      final SenderActivity activity = SenderActivity.this;
      // Posted because the view change and the fragment transaction below must run on the main
      // thread.
      MainThreadRunner.post(() -> showTransferFragment(activity, transform));
    }

    @Override
    public void connect() {
    }

    @Override
    public void onFinish(final FileTransfer transFile) {
      TransferFragment transferFragment = SenderActivity.this.transferFragment;
      if (transferFragment != null) {
        transferFragment.onFinish(transFile);
      }
    }

    @Override
    public void onError(final FileTransfer transFile) {
      TransferFragment transferFragment = SenderActivity.this.transferFragment;
      if (transferFragment != null) {
        transferFragment.onError(transFile);
      }
    }

    @Override
    public void onCancel(final FileTransfer transFile) {
      TransferFragment transferFragment = SenderActivity.this.transferFragment;
      if (transferFragment != null) {
        transferFragment.onCancel(transFile);
      }
    }

    @Override
    public void onProgress(final FileTransfer transFile) {
      TransferFragment transferFragment = SenderActivity.this.transferFragment;
      if (transferFragment != null) {
        transferFragment.onProgress(transFile);
      }
    }

    // Shows the transfer screen once; later transfers reuse the same fragment
    private void showTransferFragment(final SenderActivity activity, final TransferHeader transform) {
      getContainer(activity).setVisibility(View.VISIBLE);
      if (activity.transferFragment == null) {
        // commitNow runs the transaction synchronously, so the fragment is attached before this
        // method returns; setTransformData runs only here, so headers from later transfers are not
        // passed on.
        activity.transferFragment = new TransferFragment(new TransferManager(activity.transformContext), true);
        TransferFragment transferFragment = activity.transferFragment;
        transferFragment.setTransformData(transform);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, transferFragment).commitNow();
      }
    }
  };

  public static final class Companion {
    private Companion() {
    }
  }

  private static final View getContainer(final SenderActivity activity) {
    return activity.getContainerView();
  }

  private final void requestLocationPermission(final Bundle savedInstanceState) {
    // The result callback captures savedInstanceState so the scanner can later be started with the
    // state from onCreate.
    new PermissionRequester(this).request(Arrays.copyOf(PERMISSIONS, PERMISSIONS.length)).onResult((granted) -> onLocationPermissionResult(this, savedInstanceState, granted));
  }

  private static final void onLocationPermissionResult(final SenderActivity activity, final Bundle savedInstanceState, final Boolean granted) {
    if (granted.booleanValue()) {
      activity.startScanner(savedInstanceState);
    } else {
      activity.finish();
    }
  }

  private final View getContainerView() {
    return (View) this.containerDelegate.getValue();
  }

  private final void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.send);
    }
  }

  private final void setupClickListeners(final Bundle savedInstanceState) {
    this.systemSendLayout.setOnClickListener((view) -> onSystemShareClick(this, view));
    // savedInstanceState is captured from onCreate and travels through the permission request into
    // ScanController.init.
    this.faceToFaceSendLayout.setOnClickListener((view) -> onFaceToFaceClick(this, savedInstanceState, view));
  }

  private static final void onSystemShareClick(final SenderActivity activity, final View view) {
    AppInfoRegistry appInfoRegistry = AppInfoRegistry.instance;
    // With no apps selected the tap does nothing, and no analytics event is logged.
    if (appInfoRegistry.count() > 0) {
      final Map<String, String> map = new HashMap<>();
      map.put("event_id", "send_page_system_share");
      map.put("share_count", "" + appInfoRegistry.count());
      Analytics.instance.logParams(map);
      // Preferences are loaded on the first tap only and then kept in the field.
      if (activity.preferences == null) {
        activity.preferences = activity.getSharedPreferences("default", Context.MODE_PRIVATE);
      }
      // Example: with one app the share starts at once. With three apps and the flag unset, the
      // tip dialog appears; the flag is saved before show, so the tip appears only once even if it
      // is dismissed. Only its OK button starts the share, so closing it any other way shares
      // nothing.
      if (appInfoRegistry.count() > 1) {
        SharedPreferences sharedPreferences = activity.preferences;
        if (sharedPreferences != null) {
          // Sharing several apps explains itself once before handing off to the system share
          if (!sharedPreferences.getBoolean("share_multi_tips", false)) {
            final Dialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.share_multi_tips).setPositiveButton(R.string.ok, (dialogInterface, which) -> onMultiShareConfirmed(activity, dialogInterface, which)).create();
            sharedPreferences.edit().putBoolean("share_multi_tips", true).apply();
            dialog.show();
            return;
          }
        }
      }
      // The registry's list is copied into a new ArrayList before it is handed to the share
      // implementation.
      ShareFactory.instance.getShareImpl().share(activity, new ArrayList<>(appInfoRegistry.getAppInfos()));
    }
  }

  private static final void onMultiShareConfirmed(final SenderActivity activity, final DialogInterface dialogInterface, final int which) {
    ShareFactory.instance.getShareImpl().share(activity, new ArrayList<>(AppInfoRegistry.instance.getAppInfos()));
  }

  private static final void onFaceToFaceClick(final SenderActivity activity, final Bundle savedInstanceState, final View view) {
    Analytics.instance.logEvent("send_page_facetoface_share");
    // Acts only while the chooser is visible; once it is gone, further taps do not request the
    // permission again.
    if (activity.selectLayout.getVisibility() == View.VISIBLE) {
      activity.selectLayout.setVisibility(View.GONE);
      activity.barcodeScannerView.setVisibility(View.VISIBLE);
      activity.requestLocationPermission(savedInstanceState);
    }
  }

  private final void bindViews() {
    this.selectLayout = findViewById(R.id.send_select_layout);
    this.systemSend = findViewById(R.id.system_share);
    this.systemSend.getPaint().setFakeBoldText(true);
    this.faceToFaceSend = findViewById(R.id.face_to_face_share);
    this.faceToFaceSend.getPaint().setFakeBoldText(true);
    this.barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
    // Kept invisible until face-to-face sending is chosen.
    this.barcodeScannerView.setVisibility(View.INVISIBLE);
    this.systemSendLayout = findViewById(R.id.system_share_layout);
    this.faceToFaceSendLayout = findViewById(R.id.face_to_face_share_layout);
  }

  private final void startScanner(final Bundle savedInstanceState) {
    // The listener is set before init and start so no result can arrive without a handler. resume
    // is called here because onResume already ran while the field was null.
    this.scanController = new ScanController(this, this.barcodeScannerView);
    this.scanController.setOnResultListener((result) -> onScanResult(this, result));
    this.scanController.init(getIntent(), savedInstanceState);
    this.scanController.start();
    this.scanController.resume();
  }

  // The scanned code carries the receiver's hotspot credentials as query parameters
  private static final void onScanResult(final SenderActivity activity, final String result) {
    try {
      Logger.info("SenderActivity", "result received");
      // The scanner is hidden whatever the result, before any check.
      activity.barcodeScannerView.setVisibility(View.GONE);
      if (TextUtils.isEmpty(result)) {
        activity.finish();
        return;
      }
      Analytics.instance.logEvent("send_page_capture_success");
      Uri uri = Uri.parse(result);
      String ssid = uri.getQueryParameter("ssid");
      String password = uri.getQueryParameter("password");
      String keyMgmt = uri.getQueryParameter("keyMgmt");
      uri.getQueryParameter("version");
      // Android Q and later use WifiSpecifierClient, older versions WifiApi21Client; both get the
      // same listener and TransformContext.
      activity.wifiClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new WifiSpecifierClient(activity, activity.clientListener, activity.transformContext) : new WifiApi21Client(activity, activity.clientListener, activity.transformContext);
      // A missing or non-numeric keyMgmt makes parseInt throw; the catch below closes the screen,
      // as for an empty result, since the scanner is already hidden and no connection is tried.
      activity.wifiClient.connect(ssid, password, Integer.parseInt(keyMgmt));
    } catch (Exception e) {
      e.printStackTrace();
      activity.finish();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // FLAG_KEEP_SCREEN_ON
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The keep-screen-on flag is added before super.onCreate and stays for the activity's whole
    // life.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sender);
    setupActionBar();
    bindViews();
    setupClickListeners(savedInstanceState);
    // Paired with the unregister in onDestroy; while registered, any ShareEvent closes this
    // screen.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Teardown destroys the scanner, stops event delivery and disconnects any Wi-Fi client, each
    // step skipped if its object was never created.
    ScanController scanController = this.scanController;
    if (scanController != null) {
      scanController.destroy();
    }
    EventBus.getDefault().unregister(this);
    WifiClient wifiClient = this.wifiClient;
    if (wifiClient != null) {
      wifiClient.disconnect();
    }
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // The scanner view gets each key event first, and the default handling runs only if it does
    // not consume it; bindViews has set the field by the time keys arrive.
    return this.barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void onMessageEvent(final ShareEvent event) {
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The action bar's up arrow acts exactly like the back key.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    ScanController scanController = this.scanController;
    if (scanController != null) {
      scanController.pause();
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results are forwarded only once the scanner exists; before that, super alone handles them.
    ScanController scanController = this.scanController;
    if (scanController != null) {
      scanController.onPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ScanController scanController = this.scanController;
    if (scanController != null) {
      scanController.resume();
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Scanner state is saved only if scanning was started; otherwise only the default state is
    // stored.
    ScanController scanController = this.scanController;
    if (scanController != null) {
      scanController.saveState(outState);
    }
  }
}
