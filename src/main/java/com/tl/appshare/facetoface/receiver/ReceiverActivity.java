/*
 * Runs the receiving side of a face-to-face share. Once permissions are granted, it starts a
 * hotspot through HotspotController and shows the network name, password and a QR code that
 * encodes them. It then opens a ReceiveServer on port 52000. TransferListener turns server events
 * into UI changes: the first client connection hides the QR area and mounts a TransferFragment,
 * the header that follows is submitted to it, and per-file events go straight to that fragment.
 * The same TransformContext instance is given to the server and to the fragment's TransferManager,
 * and onDestroy stops whichever of hotspot and server was created.
 */
package com.tl.appshare.facetoface.receiver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.tl.appshare.R;

import app.list.AppInfo;

import java.io.File;
import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import model.FileTransfer;
import model.TransferHeader;

import transfer.receiver.ReceiveServer;
import transfer.receiver.ServerListener;
import transfer.receiver.TransformContext;

import permission.PermissionRequester;

import share.ShareFactory;
import share.ShareSender;

import app.transfer.TransferFragment;
import app.transfer.TransferManager;

import app.list.FileUtils;
import app.hotspot.HotspotController;
import app.hotspot.HotspotManager;
import app.hotspot.MainThreadRunner;

public final class ReceiverActivity extends AppCompatActivity {
    /**
     * Companion has no members besides its constructors; this single instance is created when the
     * class is initialised.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Each view field is a kotlin Lazy that runs findViewById on its first getValue and caches the
     * result, so the getters below must not run before setContentView in onCreate; after that,
     * each lookup happens once.
     */
    private final Lazy qrcodeView;

    private final Lazy qrcodeLayout;

    private final Lazy ssidTextView;

    private final Lazy passwordTextView;

    private final Lazy tipsTextView;

    private final Lazy container;

    private final Lazy loading;

    /**
     * Null until the first client connects; every forwarding callback in TransferListener checks
     * it and drops events that arrive before then.
     */
    private TransferFragment receiveFragment;

    /**
     * Assigned only in onStarted after the QR code is drawn, so it stays null if permission is
     * denied, the hotspot fails, the credentials are empty or building the QR screen throws; every
     * stop call checks it for that reason.
     */
    private ReceiveServer transferSession;

    /**
     * One instance per activity, shared by the ReceiveServer and by the TransferManager inside
     * receiveFragment.
     */
    private TransformContext transferConfig = new TransformContext();

    private final TransferListener listener = new TransferListener();

    /**
     * Created on the first granted permission result and reused afterwards, so onDestroy stops the
     * same controller that was started.
     */
    private HotspotController hotspotHelper;

    /**
     * Used below Android Q; from Q on, LOCATION_PERMISSIONS is used instead and only fine location
     * is requested.
     */
    private static final String[] PERMISSIONS;

    private static final String[] LOCATION_PERMISSIONS;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Bridges ReceiveServer events to the UI: the two events that change views are posted through
     * MainThreadRunner, while per-file events are passed to the fragment without posting.
     */
    private final class TransferListener implements ServerListener {
        @Override
        public void onServerStopped() {
            // A server that stopped, or never started listening, can receive nothing: the screen
            // closes, as it does when the hotspot fails.
            finish();
        }

        @Override
        public void onHeaderReceived(TransferHeader transform) {
            // Posted, so the view changes in showTransform go through MainThreadRunner rather than
            // running on the calling thread.
            MainThreadRunner.post(() -> showTransform(ReceiverActivity.this, transform));
        }

        @Override
        public void onClientConnected() {
            MainThreadRunner.post(() -> showReceiveView(ReceiverActivity.this));
        }

        @Override
        public void onFinish(FileTransfer transFile) {
            // Same pattern in each per-file callback below: the field is read once into a local,
            // and the event is skipped while no fragment exists.
            TransferFragment receiveFragment = ReceiverActivity.this.receiveFragment;
            if (receiveFragment != null) {
                receiveFragment.onFinish(transFile);
            }
        }

        @Override
        public void onError(FileTransfer transFile) {
            TransferFragment receiveFragment = ReceiverActivity.this.receiveFragment;
            if (receiveFragment != null) {
                receiveFragment.onError(transFile);
            }
        }

        @Override
        public void onCancel(FileTransfer transFile) {
            TransferFragment receiveFragment = ReceiverActivity.this.receiveFragment;
            if (receiveFragment != null) {
                receiveFragment.onCancel(transFile);
            }
        }

        @Override
        public void onChecking(FileTransfer transFile) {
            TransferFragment receiveFragment = ReceiverActivity.this.receiveFragment;
            if (receiveFragment != null) {
                receiveFragment.onChecking(transFile);
            }
        }

        @Override
        public void onIconChanged(FileTransfer transFile) {
            TransferFragment receiveFragment = ReceiverActivity.this.receiveFragment;
            if (receiveFragment != null) {
                receiveFragment.onIconChanged(transFile);
            }
        }

        @Override
        public void onProgress(FileTransfer transFile) {
            TransferFragment receiveFragment = ReceiverActivity.this.receiveFragment;
            if (receiveFragment != null) {
                receiveFragment.onProgress(transFile);
            }
        }

        /**
         * Swaps the QR screen for the transfer screen: the QR area and tips are hidden, and the
         * spinner and fragment container are shown; the spinner stays up until showTransform hides
         * it when the header arrives.
         */
        private void showReceiveView(ReceiverActivity activity) {
            activity.getQrcodeLayout().setVisibility(View.GONE);
            activity.getTipsTextView().setVisibility(View.GONE);
            activity.getLoading().setVisibility(View.VISIBLE);
            activity.getContainer().setVisibility(View.VISIBLE);
            if (activity.receiveFragment == null) {
                // The fragment is built only on the first connection, and later connections reuse
                // it. Its TransferManager gets the same TransformContext instance that is passed
                // to ReceiveServer.Companion.start.
                activity.receiveFragment = new TransferFragment(new TransferManager(activity.transferConfig), false);
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                // commitNow runs the replace synchronously instead of scheduling it, so the
                // fragment sits in R.id.container before this method returns.
                transaction.replace(R.id.container, activity.receiveFragment).commitNow();
            }
        }

        /**
         * The spinner is hidden even when no fragment exists yet, in which case the header is
         * dropped.
         */
        private void showTransform(ReceiverActivity activity, TransferHeader transform) {
            activity.getLoading().setVisibility(View.GONE);
            TransferFragment receiveFragment = activity.receiveFragment;
            if (receiveFragment != null) {
                receiveFragment.submitData(transform);
            }
        }
    }

    /**
     * Only wraps each view lookup in a Lazy; no view is looked up here, since the layout is not
     * set until onCreate.
     */
    public ReceiverActivity() {
        class QrcodeViewProvider extends Lambda<ImageView> implements Function0<ImageView> {
            QrcodeViewProvider() {
                super(0);
            }

            @Override
            public final ImageView invoke() {
                return ReceiverActivity.this.findViewById(R.id.qrcode);
            }
        }
        this.qrcodeView = LazyKt.lazy(new QrcodeViewProvider());
        class QrcodeLayoutProvider extends Lambda<View> implements Function0<View> {
            QrcodeLayoutProvider() {
                super(0);
            }

            @Override
            public final View invoke() {
                return ReceiverActivity.this.findViewById(R.id.qrcode_layout);
            }
        }
        this.qrcodeLayout = LazyKt.lazy(new QrcodeLayoutProvider());
        class SsidProvider extends Lambda<TextView> implements Function0<TextView> {
            SsidProvider() {
                super(0);
            }

            @Override
            public final TextView invoke() {
                return ReceiverActivity.this.findViewById(R.id.ssid);
            }
        }
        this.ssidTextView = LazyKt.lazy(new SsidProvider());
        class PasswordProvider extends Lambda<TextView> implements Function0<TextView> {
            PasswordProvider() {
                super(0);
            }

            @Override
            public final TextView invoke() {
                return ReceiverActivity.this.findViewById(R.id.password);
            }
        }
        this.passwordTextView = LazyKt.lazy(new PasswordProvider());
        class TipsProvider extends Lambda<TextView> implements Function0<TextView> {
            TipsProvider() {
                super(0);
            }

            @Override
            public final TextView invoke() {
                return ReceiverActivity.this.findViewById(R.id.tips);
            }
        }
        this.tipsTextView = LazyKt.lazy(new TipsProvider());
        class ContainerProvider extends Lambda<View> implements Function0<View> {
            ContainerProvider() {
                super(0);
            }

            @Override
            public final View invoke() {
                return ReceiverActivity.this.findViewById(R.id.container);
            }
        }
        this.container = LazyKt.lazy(new ContainerProvider());
        class LoadingProvider extends Lambda<View> implements Function0<View> {
            LoadingProvider() {
                super(0);
            }

            @Override
            public final View invoke() {
                return ReceiverActivity.this.findViewById(R.id.loading);
            }
        }
        this.loading = LazyKt.lazy(new LoadingProvider());
    }

    private final View getContainer() {
        return (View) this.container.getValue();
    }

    private final View getLoading() {
        return (View) this.loading.getValue();
    }

    private final TextView getPasswordTextView() {
        return (TextView) this.passwordTextView.getValue();
    }

    private final View getQrcodeLayout() {
        return (View) this.qrcodeLayout.getValue();
    }

    private final ImageView getQrcodeView() {
        return (ImageView) this.qrcodeView.getValue();
    }

    private final TextView getSsidTextView() {
        return (TextView) this.ssidTextView.getValue();
    }

    private final TextView getTipsTextView() {
        return (TextView) this.tipsTextView.getValue();
    }

    /**
     * Shows the up arrow, which onOptionsItemSelected maps to back, and sets the title to
     * R.string.receive; nothing happens if the theme provides no action bar.
     */
    private final void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.receive);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag stays on the window for the activity's lifetime, so the display does not sleep
        // while waiting for a client or during a transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_receiver);
        setupActionBar();
        // The whole receive flow starts from this call; nothing else in the activity starts the
        // hotspot.
        requestRequiredPermissions();
    }

    private final void requestRequiredPermissions() {
        // On API 23 to 28, HotspotManager's own permission set must already be granted; otherwise
        // it is requested and the activity closes at once, so this instance never reaches the
        // hotspot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !HotspotManager.getInstance(this).getPermissions().isGranted(this)) {
            HotspotManager.getInstance(this).getPermissions().request(this);
            finish();
            return;
        }
        // Example: API 29 asks only ACCESS_FINE_LOCATION, while API 26 also asks
        // WRITE_EXTERNAL_STORAGE. Arrays.copyOf hands PermissionRequester its own array, not the
        // shared static one.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? LOCATION_PERMISSIONS : PERMISSIONS;
        new PermissionRequester(this).request(Arrays.copyOf(permissions, permissions.length)).onResult(granted -> onPermissionResult(this, granted));
    }

    /**
     * Denial closes the screen. On grant, the hotspot is started and its callback drives the rest;
     * onFailed and onStopped behave the same, stopping any server and finishing.
     */
    private static final void onPermissionResult(ReceiverActivity activity, Boolean granted) {
        if (granted.booleanValue()) {
            if (activity.hotspotHelper == null) {
                activity.hotspotHelper = new HotspotController();
            }
            final HotspotController hotspotController = activity.hotspotHelper;
            if (hotspotController != null) {
                hotspotController.start(activity, new HotspotController.HotspotCallback() {
                    @Override
                    public void onFailed() {
                        ReceiveServer transferSession = activity.transferSession;
                        if (transferSession != null) {
                            transferSession.stop();
                        }
                        activity.finish();
                    }

                    @Override
                    public void onStopped() {
                        ReceiveServer transferSession = activity.transferSession;
                        if (transferSession != null) {
                            transferSession.stop();
                        }
                        activity.finish();
                    }

                    @Override
                    public void onStarted(String ssid, String password, int pskType) {
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        try {
                            // With an empty or null ssid or password, the QR area and tips are not
                            // made visible here and no server is started.
                            if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
                                activity.getSsidTextView().setText(ssid);
                                activity.getPasswordTextView().setText(password);
                                String tips = activity.getResources().getString(R.string.send_app_share_tips);
                                SpannableString spannableString = new SpannableString(tips);
                                // The clickable part starts two characters after the '?'
                                spannableString.setSpan(new ShareAppSpan(), StringsKt.indexOf(tips, '?', 0, false) + 2, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                activity.getTipsTextView().setText(spannableString);
                                // LinkMovementMethod is what lets the ClickableSpan receive taps
                                // inside the TextView.
                                activity.getTipsTextView().setMovementMethod(LinkMovementMethod.getInstance());
                                activity.getQrcodeLayout().setVisibility(View.VISIBLE);
                                activity.getTipsTextView().setVisibility(View.VISIBLE);
                                // The query carries ssid, password, keyMgmt and version in that
                                // order, each value percent-encoded by appendQueryParameter; for
                                // example, pskType 4 becomes keyMgmt=4, and version is always 1.
                                String uri = Uri.parse("appshare://hotspot?").buildUpon().appendQueryParameter("ssid", ssid).appendQueryParameter("password", password).appendQueryParameter("keyMgmt", String.valueOf(pskType)).appendQueryParameter("version", "1").build().toString();
                                ImageView imageView = activity.getQrcodeView();
                                // Encodes the URI as a 500 by 500 pixel QR bitmap with a margin
                                // hint of 2; encodeBitmap throws WriterException on failure, which
                                // the catch below turns into finish.
                                imageView.setImageBitmap(barcodeEncoder.encodeBitmap(uri, BarcodeFormat.QR_CODE, 500, 500, MapsKt.mapOf(TuplesKt.to(EncodeHintType.MARGIN, 2))));
                                // The server is created only after the QR code is drawn. Any
                                // exception while building the tips, URI or bitmap skips it and
                                // closes the screen, since the receiver never listens on port 52000.
                                activity.transferSession = ReceiveServer.Companion.start(activity, 52000, activity.listener, activity.transferConfig);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.finish();
                        }
                    }
                });
            }
        } else {
            // A denied result ends the screen on every API level, with neither hotspot nor server
            // started.
            activity.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled here, and it acts like the back key; other items go
        // to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Either field may still be null if permission was denied or the hotspot never reported a
        // start, hence the checks; the hotspot is stopped before the server.
        super.onDestroy();
        HotspotController hotspotController = this.hotspotHelper;
        if (hotspotController != null) {
            hotspotController.stop(this);
        }
        ReceiveServer receiveServer = this.transferSession;
        if (receiveServer != null) {
            receiveServer.stop();
        }
    }

    /**
     * Tapping the tips link packages this app's own installed APK as an AppInfo and passes it to
     * the ShareSender from ShareFactory as a one-item list.
     */
    private static final class ShareAppSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            try {
                // getPackageInfo can throw the checked NameNotFoundException; the catch rethrows
                // it unchanged through sneakyThrow instead of wrapping it.
                PackageInfo packageInfo = widget.getContext().getPackageManager().getPackageInfo(widget.getContext().getPackageName(), 0);
                AppInfo appInfo = new AppInfo();
                appInfo.setName(packageInfo.applicationInfo.loadLabel(widget.getContext().getPackageManager()).toString());
                appInfo.setApplicationInfo(packageInfo.applicationInfo);
                appInfo.setVersion(packageInfo.versionName);
                appInfo.setSourceDir(packageInfo.applicationInfo.sourceDir);
                appInfo.setPackageName(packageInfo.packageName);
                // File.length returns 0 when the path is missing or unreadable, so the size then
                // shows as zero rather than failing.
                long length = new File(appInfo.getSourceDir()).length();
                appInfo.setSizeBytes(length);
                appInfo.setSizeText(FileUtils.formatSize(length));
                ShareSender shareSender = ShareFactory.instance.getShareImpl();
                Context context = widget.getContext();
                shareSender.share(context, CollectionsKt.listOf(appInfo));
            } catch (Throwable throwable) {
                // sneakyThrow never returns; the throw here only marks this path as ending.
                throw sneakyThrow(throwable);
            }
        }

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Fine location appears in both sets, so each branch of requestRequiredPermissions asks
        // for it.
        PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"};
        LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
    }
}
