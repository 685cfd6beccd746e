/*
 * Routes per-file transfer events to the one UI callback registered for that file's header id.
 * Each handler posts a task to the main thread through MainThreadRunner and looks up the listener
 * only when the task runs. Events for a file with no header, no id or no registered callback are
 * dropped. The adapter registers a callback while binding a row and unregisters it on recycle, and
 * a later registration for the same id replaces the earlier one. The manager also exposes the
 * TransformContext that the adapter uses to publish cancellations.
 */
package app.transfer;

import androidx.annotation.NonNull;

import app.hotspot.MainThreadRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import transfer.receiver.TransformContext;

import model.FileHeader;
import model.FileTransfer;

/**
 * 传输页面的消息转发
 */
public final class TransferManager implements TransferActions {
    /**
     * Keyed by header id, so there is at most one callback per file.
     */
    @NonNull
    private final Map<String, TransferManager.TransferCallback> listeners = new LinkedHashMap<>();
    @NonNull
    private final TransformContext transformContext;

    public TransferManager(@NonNull TransformContext transformContext) {
        this.transformContext = transformContext;
    }

    /**
     * The header and the listener are read inside the posted task, so a callback unregistered
     * before the task runs receives nothing.
     */
    @Override
    public void onFinish(@NonNull FileTransfer transFile) {
        MainThreadRunner.post(() -> {
            FileHeader header = transFile.getHeader();
            if (header != null && header.getId() != null) {
                TransferCallback listener = listeners.get(header.getId());
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    @Override
    public void onError(@NonNull FileTransfer transFile) {
        MainThreadRunner.post(() -> {
            FileHeader header = transFile.getHeader();
            if (header != null && header.getId() != null) {
                TransferCallback listener = listeners.get(header.getId());
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    @Override
    public void onCancel(@NonNull FileTransfer transFile) {
        MainThreadRunner.post(() -> {
            FileHeader header = transFile.getHeader();
            if (header != null && header.getId() != null) {
                TransferCallback listener = listeners.get(header.getId());
                if (listener != null) {
                    listener.cancel();
                }
            }
        });
    }

    @Override
    public void onChecking(@NonNull FileTransfer transFile) {
        MainThreadRunner.post(() -> {
            FileHeader header = transFile.getHeader();
            if (header != null && header.getId() != null) {
                TransferCallback listener = listeners.get(header.getId());
                if (listener != null) {
                    listener.onChecking();
                }
            }
        });
    }

    @Override
    public void onIconChanged(@NonNull FileTransfer transFile) {
        MainThreadRunner.post(() -> {
            FileHeader header = transFile.getHeader();
            if (header != null && header.getId() != null) {
                TransferCallback listener = listeners.get(header.getId());
                if (listener != null) {
                    listener.onIconChanged();
                }
            }
        });
    }

    @Override
    public void onProgress(@NonNull FileTransfer transFile) {
        MainThreadRunner.post(() -> {
            FileHeader header = transFile.getHeader();
            if (header != null && header.getId() != null) {
                TransferCallback listener = listeners.get(header.getId());
                if (listener != null) {
                    listener.onProgress();
                }
            }
        });
    }

    /**
     * Replaces any callback already stored under key.
     */
    public final void registerListener(@NonNull String key, @NonNull TransferCallback listener) {
        listeners.put(key, listener);
    }

    @NonNull
    public final TransformContext getTransformContext() {
        return transformContext;
    }

    /**
     * Removing a key that isn't present does nothing.
     */
    public final void unregisterListener(@NonNull String key) {
        listeners.remove(key);
    }

    /**
     * Per-row UI hooks. They take no argument because each instance already captures its holder
     * and file.
     */
    public interface TransferCallback {
        void onChecking();
        void onIconChanged();
        void onFinish();
        void cancel();
        void onProgress();
        void onError();

    }
}
