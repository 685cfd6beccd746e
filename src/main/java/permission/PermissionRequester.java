/*
 * Registers a one-shot launcher with the activity's ActivityResultRegistry under a fresh key,
 * launches it with the chosen permissions and reports one boolean. Call request first, then
 * onResult. The launcher unregisters itself as soon as its result arrives.
 */
package permission;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Asks for runtime permissions at any point of the activity's life.
 */
public final class PermissionRequester {
    /**
     * Shared by every instance, so each registration gets a distinct key, such as permissions0 and
     * then permissions1.
     */
    private static final AtomicInteger nextKey = new AtomicInteger();
    private final ComponentActivity activity;
    private String[] permissions;
    private ActivityResultLauncher<String[]> launcher;

    public PermissionRequester(ComponentActivity activity) {
        this.activity = activity;
    }

    public PermissionRequester request(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Launches the request; the consumer gets true when every permission is granted.
     */
    public void onResult(Consumer<Boolean> consumer) {
        // Registering without a LifecycleOwner keeps the launcher registered until unregister is
        // called.
        launcher = activity.getActivityResultRegistry().register("permissions" + nextKey.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                    launcher.unregister();
                    // An empty result map, as from a cancelled request, counts as refused.
                    consumer.accept(!results.isEmpty() && !results.containsValue(false));
                });
        launcher.launch(permissions);
    }
}
