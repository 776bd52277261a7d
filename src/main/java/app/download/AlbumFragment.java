/*
 * Shows the media files in the default save directory as a grid, and lets the user switch folders,
 * select items, and share or delete them. initView wires the views and the adapter, then calls
 * initData. initData loads images and then videos on a worker thread and posts the result back to
 * the UI thread to fill the adapter. Selection is tracked twice: each AlbumItem carries a selected
 * flag, and selectedPositions holds adapter indices that share and delete read. Every
 * getActivity() cast assumes the host is an AlbumActivity, which supplies the loading and delete
 * progress runnables.
 */
package app.download;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.album.AlbumFolder;
import app.album.AlbumItem;

import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.AlbumActivity;
import com.mt.downloader.ui.adapter.AlbumAdapter;
import com.mt.downloader.ui.main.AdFragment;
import com.mt.downloader.ui.main.DetailActivity;
import com.mt.downloader.ui.main.MultiFragment;
import com.mt.downloader.utils.FileUtils;
import com.mt.downloader.utils.MediaPathUtils;
import com.mt.downloader.utils.ShareHelper;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.FolderWindow;
import com.mt.framework.application.FrameworkApplication;
import com.wbtake.downloader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.social.HtmlEmptyListener;

import app.media.AlbumLoader;
import model.DownloadItem;
import com.chad.library.adapter.base.BaseQuickAdapter;
import app.billing.CachedLinkStore;
import app.billing.ResourceUtil;
import config.AppConfig;
import thread.ThreadUtils;
import recycler.RecyclerUtils;

/**
 * The fragment of album activity
 */

public class AlbumFragment extends AdFragment {
    public RecyclerView recyclerView;
    public TextView emptyView;
    public AlbumAdapter adapter;
    public AlbumLoader albumLoader;
    public FolderWindow folderWindow;

    public ImageView arrowView;
    public TextView titleView;
    public ViewGroup choiceLayout;
    public ImageView choiceIcon;
    public TextView chosenCountView;
    /**
     * Adapter indices of checked items, kept in click order; removeRange sorts them only when
     * deleting.
     */
    public List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Rebuilt on each openDetail call to mirror the adapter contents as DownloadItems.
     */
    public List<DownloadItem> selectedItems = new ArrayList<>();

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.album_fragment;
    }

    @Override
    public void initView() {
        getElementView(R.id.fl_recycle).setOnClickListener(this);
        arrowView = getElementView(R.id.iv_arrow);
        titleView = getElementView(R.id.tv_title);
        getElementView(R.id.ll_title).setOnClickListener(this);
        choiceLayout = getElementView(R.id.fl_choice);
        choiceIcon = getElementView(R.id.iv_choices);
        chosenCountView = getElementView(R.id.tv_chosen);
        emptyView = getElementView(R.id.tv_empty);
        getElementView(R.id.fl_delete).setOnClickListener(this);
        getElementView(R.id.fl_close).setOnClickListener(this);
        getElementView(R.id.fl_share).setOnClickListener(this);
        choiceLayout.setOnClickListener(this);

        adapter = new AlbumAdapter(R.layout.album_item);
        // A long press only enters edit mode. Once edit mode is on, the press is not consumed, and
        // edit mode is left only through the close button.
        adapter.setOnItemLongClickListener((itemAdapter, view, position) -> {
            if (!adapter.isEditMode()) {
                // The flag returned by toggleEditMode is passed to setEditMode, which decides
                // whether the edit controls are shown.
                setEditMode(adapter.toggleEditMode());
                return true;
            }
            return false;
        });
        adapter.setOnItemClickListener((itemAdapter, view, position) -> {
            openDetail(itemAdapter, view, position);
        });
        // Child clicks reach toggleSelection, which ignores every child except the per-item choice
        // box.
        adapter.setOnItemChildClickListener((itemAdapter, view, position) -> {
            toggleSelection(itemAdapter, view, position);
        });
        recyclerView = getElementView(R.id.rv);
        // The RECYCLE_GV layout type and the value 4 are handed to RecyclerUtils, which configures
        // the grid.
        RecyclerUtils.setup(mContext.get(), recyclerView, RecyclerUtils.LayoutType.RECYCLE_GV, 4);
        recyclerView.setAdapter(adapter);

        initData();
    }

    /**
     * The progress runnable is posted with a 500 ms delay, and loadAlbums removes it when loading
     * ends. A load that finishes in under half a second therefore never shows the progress UI.
     */
    public final void initData() {
        emptyView.postDelayed(((AlbumActivity) getActivity()).getLoadProgressRunnable(), 500L);
        albumLoader = AlbumLoader.getInstance(FrameworkApplication.getApplication());
        ThreadUtils.execute(() -> {
            loadAlbums();
        });
    }

    /**
     * Runs off the UI thread. Images are added before videos, so the grid lists every image ahead
     * of every video. Adapter, view and activity calls are posted to the UI thread through
     * emptyView.
     */
    private void loadAlbums() {
        String saveDir = MediaPathUtils.getDefaultSaveDir();
        List<AlbumItem> albums = new ArrayList<>();
        albums.addAll(albumLoader.loadImages(mContext.get(), saveDir));
        albums.addAll(albumLoader.loadVideos(mContext.get(), saveDir));
        emptyView.post(() -> {
            ((AlbumActivity) getActivity()).dismissLoading();
            emptyView.removeCallbacks(((AlbumActivity) getActivity()).getLoadProgressRunnable());
            // An empty result leaves the adapter untouched, and completeRecyclerView then swaps in
            // the empty view.
            if (!albums.isEmpty()) adapter.setList(albums);
            completeRecyclerView();
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_title:
                showFolderWindow();
                break;
            case R.id.fl_close:
                // In edit mode, close clears the selection and leaves edit mode instead of
                // finishing. The adapter's check-all state is reset only when every item was
                // selected.
                if (adapter.isEditMode()) {
                    if (adapter.isAllSelected()) adapter.setAllChecked(false);
                    choiceIcon.setImageResource(R.drawable.bg_icon_choices_normal);
                    if (selectedPositions.size() > 0) {
                        selectedPositions.clear();
                        updateChosenCount();
                    }
                    adapter.toggleEditMode();
                    setEditMode(false);
                } else {
                    finish();
                }
                break;
            case R.id.fl_delete:
                deleteSelected();
                break;
            case R.id.fl_share:
                // Maps each selected index to its file path. Nothing is shared when no item is
                // selected.
                List<String> paths = new ArrayList<>();
                for (int i = 0; i < selectedPositions.size(); i++) {
                    paths.add(adapter.getData().get(selectedPositions.get(i)).path);
                }
                if (paths.size() > 0) ShareHelper.shareMultiple(getActivity(), MultiFragment.REQUEST_CODE_SHARE, paths);
                break;
            case R.id.fl_choice:
                // Toggles select-all. The index list is rebuilt to match the adapter, so with 3
                // items, selecting all yields [0, 1, 2] and deselecting yields an empty list.
                boolean isAll = !adapter.isAllSelected();
                adapter.setAllChecked(isAll);
                selectedPositions.clear();
                if (isAll) {
                    for (int i = 0, size = adapter.getData().size(); i < size; i++) {
                        selectedPositions.add(i);
                    }
                } else {
                    selectedPositions.clear();
                }
                choiceIcon.setImageResource(isAll ? R.drawable.bg_icon_choices_select : R.drawable.bg_icon_choices_normal);
                updateChosenCount();
                break;
            default:
                break;
        }
    }

    /**
     * The counter is hidden at zero and shown otherwise. Its text is the formatted string with the
     * current count.
     */
    public final void updateChosenCount() {
        chosenCountView.setVisibility(selectedPositions.size() > 0 ? View.VISIBLE : View.GONE);
        chosenCountView.setText(ResourceUtil.getString(getActivity(), R.string.tip_item_selected, selectedPositions.size()));
    }

    /**
     * Edit mode replaces the title bar with the counter, delete, share and select-all controls.
     * Leaving edit mode reverses the swap.
     */
    public final void setEditMode(boolean show) {
        chosenCountView.setVisibility(show ? View.VISIBLE : View.GONE);
        getElementView(R.id.ll_title).setVisibility(show ? View.GONE : View.VISIBLE);
        getElementView(R.id.fl_delete).setVisibility(show ? View.VISIBLE : View.GONE);
        getElementView(R.id.fl_share).setVisibility(show ? View.VISIBLE : View.GONE);
        choiceLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when no item is selected. Otherwise it asks for confirmation, showing the
     * count, before touching any file.
     */
    public final void deleteSelected() {
        if (selectedPositions.size() > 0) {
            String message = ResourceUtil.getString(getActivity(), R.string.tip_confirm_multi_delete, selectedPositions.size());
            InsApplication.getInsApplication().showConfirmDialog(getActivity(), message, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object data) {
                    // The delete progress runnable is delayed 500 ms and removed in removeRange,
                    // so short deletions show no progress UI. The file deletion runs on a worker
                    // thread.
                    chosenCountView.postDelayed(((AlbumActivity) getActivity()).getDeleteProgressRunnable(), 500L);
                    ThreadUtils.execute(() -> deleteFilesThenRemove());
                }

                @Override
                public void onCancel() {
                }

                // Deletes each selected file on the worker thread and tracks the lowest and
                // highest index, using -1 as "none yet". For selection [5, 2, 7], from becomes 2
                // and to becomes 7. Adapter changes are posted back to the UI thread.
                private void deleteFilesThenRemove() {
                    int fromPosition = -1;
                    int toPosition = -1;
                    for (int position : selectedPositions) {
                        if (fromPosition == -1) fromPosition = position;
                        else fromPosition = Math.min(position, fromPosition);
                        toPosition = Math.max(position, toPosition);
                        FileUtils.deleteFiles(adapter.getData().get(position).path);
                    }
                    int finalFromPosition = fromPosition;
                    int finalToPosition = toPosition;
                    emptyView.post(() -> {
                        removeRange(finalFromPosition, finalToPosition);
                    });
                }

                // Indices are sorted and removed from the highest down, so each removal leaves the
                // smaller indices still pointing at their items. For [5, 2, 7], the order is 7,
                // then 5, then 2. Removing in ascending order would shift later items and remove
                // the wrong ones.
                private void removeRange(int fromPosition, int toPosition) {
                    Collections.sort(selectedPositions);
                    for (int i = selectedPositions.size() - 1; i > -1; i--) {
                        int position = selectedPositions.get(i);
                        adapter.getData().remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                    chosenCountView.removeCallbacks(((AlbumActivity) getActivity()).getDeleteProgressRunnable());
                    ((AlbumActivity) getActivity()).dismissLoading();
                    selectedPositions.clear();
                    updateChosenCount();
                    completeRecyclerView();
                    InsApplication.getInsApplication().showAdPageReward(getActivity());
                    // Dropping the window makes the next showFolderWindow build a new FolderWindow
                    // instead of reusing this one.
                    folderWindow = null;
                }
            });
        }
    }

    /**
     * Creates the folder popup lazily on first use and reuses it afterwards, calling startAnim
     * before showing it again. The arrow turns to 180 while the popup is open, and the dismiss
     * callback turns it back to 0.
     */
    public final void showFolderWindow() {
        if (folderWindow == null) {
            folderWindow = new FolderWindow(mContext.get());
            folderWindow.setChooseFolderCallBack(new FolderWindow.FolderCallback() {
                @Override
                public void onFolderChosen(AlbumFolder folder) {
                    // Null folders and folders without images are ignored, so the grid is never
                    // replaced with an empty list from here.
                    if (folder != null && folder.images != null && folder.images.size() > 0) {
                        titleView.setText(folder.name);
                        // Replaces the adapter contents in place with the chosen folder's items
                        // and refreshes the whole grid.
                        adapter.getData().clear();
                        adapter.getData().addAll(folder.images);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void dismiss() {
                    rotateArrow(0);
                }
            });
            folderWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            folderWindow.showAsDropDown(titleView);
        } else {
            folderWindow.startAnim();
            folderWindow.showAsDropDown(titleView);
        }
        rotateArrow(180);
    }

    /**
     * Setting the pivot to the view's centre makes the arrow rotate in place rather than around
     * its top-left corner.
     */
    public final void rotateArrow(int degree) {
        arrowView.setPivotX(arrowView.getWidth() / 2);
        arrowView.setPivotY(arrowView.getHeight() / 2);
        arrowView.setRotation(degree);
    }

    /**
     * Shows either the grid or the empty view, based on the adapter size. The ad layout is shown
     * only alongside a non-empty grid.
     */
    public final void completeRecyclerView() {
        if (adapter.getData().size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            setAdLayoutVisible(false);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            setAdLayoutVisible(true);
        }
    }

    /**
     * Passes the whole grid to the detail screen, not just the tapped item. Each entry becomes a
     * DownloadItem with the same path and in the same order, so the position extra indexes the
     * matching item. The list goes through the AppConfig cache under EXTRA_DATA_LIST rather than
     * through the intent. Nothing happens when the grid is empty.
     */
    private void openDetail(BaseQuickAdapter<?, ?> itemAdapter, View v, int position) {
        List<AlbumItem> albums = adapter.getData();
        if (albums.size() > 0) {
            selectedItems = new ArrayList<>();
            for (AlbumItem albumItem : albums) {
                DownloadItem item = new DownloadItem();
                item.setFilePath(albumItem.path);
                selectedItems.add(item);
            }
            AppConfig.getInstance().getCache().put(DetailActivity.EXTRA_DATA_LIST, selectedItems);
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra(DetailActivity.EXTRA_DATA_INDEX, position);
            intent.putExtra(DetailActivity.INTENT_COME_FROM, 1);
            startNewActivityForResult(intent, MultiFragment.REQUEST_CODE_DETAIL);
        }
    }

    private void toggleSelection(BaseQuickAdapter<?, ?> itemAdapter, View v, int position) {
        if (v.getId() == R.id.fl_choice) {
            AlbumItem albumItem = adapter.getData().get(position);
            albumItem.selected = !albumItem.selected;
            // Boxing to an Integer makes the remove call below use remove(Object), which removes
            // this value. Passing the int would call remove(int), which removes by index and would
            // drop the wrong entry or throw.
            Integer integer = new Integer(position);
            if (albumItem.selected) selectedPositions.add(integer);
            else {
                selectedPositions.remove(integer);
            }
            // Mirrors the item's flag onto the choice view so that its selected-state drawable
            // matches.
            v.setSelected(albumItem.selected);
            updateChosenCount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the listener on each resume. The fragment finishes whenever the callback reports
        // a non-empty result.
        CachedLinkStore.bindListener(choiceIcon, new HtmlEmptyListener() {
            @Override
            public void isEmptyWithHtml(boolean empty) {
                if (!empty) finish();
            }
        });
    }
}
