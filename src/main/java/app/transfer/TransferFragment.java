package app.transfer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.R;

import app.hotspot.DensityUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import decoration.SpacingDecoration;

import model.FileTransfer;
import model.TransferHeader;

/**
 * Shows one transfer header's files. Transfer events reaching the fragment are relayed to the same
 * TransferManager that the adapter registers its row callbacks with.
 */
public final class TransferFragment extends Fragment implements TransferActions {

    /**
     * Resolved on first access and cached until the next view is created. requireView throws if
     * this is first read before the view exists, so the first read happens in onViewCreated.
     */
    @NonNull
    private Lazy<RecyclerView> recyclerViewLazy = LazyKt.lazy(new RecyclerViewFinder());

    /**
     * Kotlin Lazy initializer; the arity 0 passed to Lambda matches Function0's zero arguments.
     */
    class RecyclerViewFinder extends Lambda<RecyclerView> implements Function0<RecyclerView> {

        RecyclerViewFinder() {
            super(0);
        }

        @NonNull
        public final RecyclerView invoke() {
            return requireView().findViewById(R.id.recyclerView);
        }
    }

    /**
     * The first call must come after the view exists, because the initializer calls requireView.
     */
    private final RecyclerView getRecyclerView() {
        return recyclerViewLazy.getValue();
    }

    private final TransferManager transformManager;
    private final boolean installHidden;
    private TransferAdapter transformAdapter;
    /**
     * Header stored by setTransformData and shown in setupRecyclerView; it is not shown until the
     * view is set up or submitData is called.
     */
    private TransferHeader pendingData;

    public TransferFragment(@NonNull TransferManager transformManager, boolean installHidden) {
        this.transformManager = transformManager;
        this.installHidden = installHidden;
    }

    /**
     * Creates the adapter, then submits any pending data. submitData dereferences the adapter, so
     * it can only run after this point.
     */
    private void setupRecyclerView() {
        transformAdapter = new TransferAdapter(transformManager, installHidden);
        getRecyclerView().setLayoutManager(new LinearLayoutManager(requireContext()));
        // Four spacing values, each 16dp converted to pixels for the current screen density.
        getRecyclerView().addItemDecoration(new SpacingDecoration(
                DensityUtils.dpToPx(16.0F, getContext()),
                DensityUtils.dpToPx(16.0F, getContext()),
                DensityUtils.dpToPx(16.0F, getContext()),
                DensityUtils.dpToPx(16.0F, getContext())
        ));
        getRecyclerView().setAdapter(transformAdapter);
        submitData(pendingData);
    }

    /**
     * Only stores the header; nothing is drawn until the view is created or submitData is called.
     */
    public void setTransformData(TransferHeader data) {
        this.pendingData = data;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh Lazy for each new view, so a recreated view is not looked up through the
        // RecyclerView cached from the previous one.
        recyclerViewLazy = LazyKt.lazy(new RecyclerViewFinder());
        setupRecyclerView();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void submitData(@Nullable TransferHeader data) {
        // Null data leaves the current list unchanged.
        if (data != null) {
            transformAdapter.setTransFiles(data.getFiles());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transform, container, false);
    }

    /**
     * Each event goes straight to the manager, which routes it to the row registered for that
     * file.
     */
    @Override
    public void onFinish(@NonNull FileTransfer transFile) {
        transformManager.onFinish(transFile);
    }

    @Override
    public void onError(@NonNull FileTransfer transFile) {
        transformManager.onError(transFile);
    }

    @Override
    public void onCancel(@NonNull FileTransfer transFile) {
        transformManager.onCancel(transFile);
    }

    @Override
    public void onChecking(@NonNull FileTransfer transFile) {
        transformManager.onChecking(transFile);
    }

    @Override
    public void onIconChanged(@NonNull FileTransfer transFile) {
        transformManager.onIconChanged(transFile);
    }

    @Override
    public void onProgress(@NonNull FileTransfer transFile) {
        transformManager.onProgress(transFile);
    }
}
