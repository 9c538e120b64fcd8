/*
 * Shows the study maps of one hierarchy or one book as a paged list, with a header button for
 * buying or downloading the whole bundle. When the fragment becomes visible it registers with the
 * event bus, the studymap repository and the download manager, and asks the repository for local
 * items. Those items come back through onMessage, which fills the list or syncs it; onPaused
 * removes the same registrations. Tapping a row opens PDF, video or exam content directly, from an
 * offline package, after a download prompt, or after a purchase. Download-manager and purchase
 * callbacks then update row status and ownership in place.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.OfflinePackageManager;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.WeakObjectRef;
import com.lanreza.kaman_reincarnated.core.actions.BundlePurchaseAction;
import com.lanreza.kaman_reincarnated.core.actions.MapDownloadAction;
import com.lanreza.kaman_reincarnated.core.actions.StudyMapViewAction;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.download.DownloadObserver;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;
import com.lanreza.kaman_reincarnated.fragments.PdfFragment;
import com.lanreza.kaman_reincarnated.fragments.VideoFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.PagedListFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelBundle;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelQuality;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.results.BundleContents;
import com.lanreza.kaman_reincarnated.results.ContentLists;
import com.lanreza.kaman_reincarnated.results.QualityListener;
import com.lanreza.kaman_reincarnated.rows.ButtonRow;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.StudyMapRow;
import com.lanreza.kaman_reincarnated.rows.StudyMapRowData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Either hierarchy or book chooses what is listed, and hierarchy wins wherever both are checked.
 * createItem reads book.ID when hierarchy is null, so one of the two must be set before items
 * arrive.
 */
public class StudyMapFragment extends PagedListFragment<ModelStudyMap, StudyMapRowData>
    implements SwipeRefreshLayout.OnRefreshListener, DownloadObserver, QualityListener, Labeled, BundlePurchaseAction.PurchaseListener, MessageListener, OfflinePackageManager.OnResourceDownloadListener, StudyMapRow.StudyMapRowListener
{
  /**
   * Public, set by whoever shows this fragment; saved with book under the tag "StudyFragment" and
   * restored from it in onVisibilityChanged.
   */
  public ModelHierarchy hierarchy = null;
  public ModelBook book = null;

    /**
     * The running bundle purchase; set in startPurchase and set back to null by each of the three
     * purchase callbacks.
     */
    BundlePurchaseAction purchaseAction;
  /**
   * Shared by offline-package loads and quality fetches; the callbacks that end either one dismiss
   * it.
   */
  protected AlertDialog progressDialog;
  /**
   * The video whose download qualities are being fetched; it is read again when the user picks a
   * quality in onQualities.
   */
  protected ModelStudyMap pendingStudyMap;
  /**
   * Created on the first updateBundleButton call and reused after that, so the header holds only
   * one button.
   */
  protected ButtonRow buttonRow;

  /**
   * For example, a hierarchy titled "Math" gives "Studymap Math", a book titled "X" gives
   * "Studymap Lib X", and with neither set the result is "Studymap".
   */
  @Override public String getLabel() {
    return "Studymap" + (hierarchy != null ? " "+hierarchy.Title : book != null ? " Lib "+book.Title : "");
  }

  @Override public void onVisibilityChanged(boolean visible) {
    // The objects come back in the order onSaveState added them: hierarchy first, then book.
    if(SavedStateHolder.getInstance().restoreTag("StudyFragment")) {
      Object[] objects = SavedStateHolder.getInstance().restoreObjects("StudyFragment");
      hierarchy = (ModelHierarchy) objects[0];
      book = (ModelBook) objects[1];
    }

    // These three registrations are undone in onPaused, so they are made again each time
    // visibility changes.
    EventBus.getInstance().addListener(SectionType.Education, this);
    StudymapRepository.getInstance().setListener(this);
    DownloadManager.getInstance().addDownloadListener(this);

    if(hierarchy != null) {
      // The loaded items are not returned here; they arrive later in onMessage as a LocalStudymap
      // event.
      StudymapRepository.getInstance().loadLocalStudymapsByHierarchy(hierarchy);
      // Only when visible is false is the hierarchy marked visited and a remote refresh requested;
      // that result comes back as a Synced or SyncedStudymap event.
      if(!visible) {
        EducationManager.getInstance().markHierarchyVisited(hierarchy);
        StudymapRepository.getInstance().refreshHierarchy(hierarchy);
      }
      setTitle(ArabicShaper.shape(hierarchy.Title), false);
      Application.trackContentList(hierarchy);
    } else if(book != null) {
      StudymapRepository.getInstance().loadLocalStudymapsByBook(book);
      setTitle(ArabicShaper.shape(book.Title), false);
    }

    // Builds or updates the header button before the base class handles visibility.
    updateBundleButton();

    super.onVisibilityChanged(visible);
  }

  /**
   * Swipe-to-refresh only reloads hierarchy lists. The refresh indicator is stopped in
   * onSyncedRows once sync results arrive.
   */
  @Override public void onRefresh() {
    if(hierarchy != null)
      StudymapRepository.getInstance().refreshHierarchy(hierarchy);
  }

  @Override public void onPaused() {
    EventBus.getInstance().removeListener(SectionType.Education, this);
    // Clears every purchase listener on the bus, not only this fragment's.
    EventBus.getInstance().clearListeners(SectionType.Purchases);
    DownloadManager.getInstance().removeDownloadListener(this);
    StudymapRepository.getInstance().clearListener(this);
    BitmapCache.getInstance().clearCache();
  }

  @Override public void onSaveState(Bundle outState) {
    SavedStateHolder.getInstance().saveTag("StudyFragment").addObject(hierarchy).addObject(book);
  }

  /**
   * Returns null for a model that belongs to another hierarchy or book, or whose PublishStatus is
   * below publishState. For example, with publishState 2 a model with status 1 gives null.
   * Hierarchy rows are unlocked when the model is free or the hierarchy is owned; book rows pass
   * the free flag plus an extra true argument.
   */
  @Override public StudyMapRowData createItem(ModelStudyMap _sourceModel) {
    StudyMapRowData rowData = null;

    if(hierarchy != null) {
      if(_sourceModel.HierarchyId == hierarchy.ID && _sourceModel.PublishStatus >= publishState)
        rowData = new StudyMapRowData(_sourceModel, backgroundColor, false, false, _sourceModel.isFreeView() || hierarchy.isOwned(), this);
    } else if(_sourceModel.BookId == book.ID && _sourceModel.PublishStatus >= publishState)
      rowData = new StudyMapRowData(_sourceModel, backgroundColor, false, false, _sourceModel.isFreeView(), true, this);

    return rowData;
  }

  @Override public void bindItems(ArrayList<Row> rows, boolean fullLayout) {
    // Marks the first and last rows for styling. A single row gets both flags, and an empty list
    // gets none.
    if(rows.size() >= 1) {
      ((StudyMapRowData) rows.get(0)).isFirstRow = true;
      ((StudyMapRowData) rows.get(rows.size() - 1)).isLastRow = true;
    }
  }

  protected void openStudyMap(final ModelStudyMap studyMap) {
    // A purchase is needed only when the map is not free, the hierarchy is absent or not owned,
    // and the map is not downloaded, not owned by itself and not found offline. In book lists
    // startPurchase then does nothing, because hierarchy is null.
    if(!studyMap.isFreeView() && (hierarchy == null || !hierarchy.isOwned()) && !studyMap.isLocalAvailable() && !studyMap.isOwned && !studyMap.isOfflineFound)
      startPurchase();
    else {
      // Book lists have no hierarchy title, so their views are tracked under this fallback.
      String classroomTitle = "Unknown";
      if(hierarchy != null && hierarchy.Title != null)
        classroomTitle = hierarchy.Title;

      // Source priority for tracking: a downloaded file beats an offline package, which beats
      // online.
      if (studyMap.isLocalAvailable())
        Application.trackContentView(classroomTitle, studyMap, "Download");
      else if (studyMap.isOfflineFound)
        Application.trackContentView(classroomTitle, studyMap, "Offline");
      else
        Application.trackContentView(classroomTitle, studyMap, "Online");

      if(studyMap.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.WhitePaper.getValue()) {
        // open PDF
        if(studyMap.isLocalAvailable()) {
          // The map is marked visited and its row redrawn before the viewer opens, so the list
          // shows the new status on return.
          StudymapRepository.getInstance().setVisitStatus(studyMap, VisitStatus.Visited.getValue());
          if(studyMap.ViewDataSource != null && studyMap.ViewDataSource.isPresenterViewAvailable())
            studyMap.ViewDataSource.getPresenterView().UpdateRowFromDataSource();

          final PdfFragment fragment = new PdfFragment();
          fragment.study = studyMap;
          getHostActivity().showFragment(fragment, 0, false);
        } else if(!studyMap.isOfflineFound) {
          DialogFactory.showDownloadPromptDialog(getActivity(), new DialogFactory.DownloadListener() {
            @Override
            public void onDownload() {
              KamanResources.startStudyMapAction(StudyMapFragment.this.getActivity(), studyMap, "");
            }
          });
        } else {
          // Offline package: a progress dialog is shown, and the result arrives in onDownloaded or
          // in onDownloadError(ModelStudyMap, String). The cast fixes the reference's type
          // parameter to the download-listener interface.
          StudymapRepository.getInstance().setVisitStatus(studyMap, VisitStatus.Visited.getValue());
          progressDialog = DialogFactory.showProgressDialog(getContext());
          OfflinePackageManager.getInstance().downloadOfflineResource(studyMap, new WeakObjectRef<>((OfflinePackageManager.OnResourceDownloadListener) this));
        }
      } else if(studyMap.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Video.getValue()) {
        // Only the case "not downloaded but found offline" loads a package. In every other case,
        // including not downloaded and not offline, VideoFragment is shown directly.
        if(!studyMap.isLocalAvailable() && studyMap.isOfflineFound) {
          if(studyMap.isOfflineFound) {
            progressDialog = DialogFactory.showProgressDialog(getContext());
            OfflinePackageManager.getInstance().downloadOfflineResource(studyMap, new WeakObjectRef<>(this));
          }
        } else {
          VideoFragment fragment = new VideoFragment();
          fragment.studyMap = studyMap;
          getHostActivity().showFragment(fragment, 0, false);
        }
      } else if(studyMap.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Exam.getValue()) {
        // Exams open through showFragment rather than pushFragment, and carry this fragment's
        // bar and title colours.
        if(studyMap.isLocalAvailable()) {
          final ExamListFragment fragment = new ExamListFragment();
          fragment.studyMap = studyMap;
          fragment.setBackgroundColor(getBackgroundColor());
          fragment.setTitleColor(getTitleColor());
          getHostActivity().showFragment(fragment);
        } else if(studyMap.isOfflineFound) {
          progressDialog = DialogFactory.showProgressDialog(getContext());
          OfflinePackageManager.getInstance().downloadOfflineResource(studyMap, new WeakObjectRef<>(this));
        } else {
          DialogFactory.showDownloadPromptDialog(getActivity(), new DialogFactory.DownloadListener() {
            @Override
            public void onDownload() {
              KamanResources.startStudyMapAction(StudyMapFragment.this.getActivity(), studyMap, "");
            }
          });
        }
      }
    }
  }
  /**
   * Taps on rows of other types, such as non-study-map rows, are ignored.
   */
  @Override public void onCellClick(Row row, View cell, int cellIndex, int time) {
    if(row instanceof StudyMapRowData) {
      openStudyMap(((StudyMapRowData) row).SourceModel);
    }
  }

  /**
   * Called when an offline-package resource is ready. Each branch sets isClearNeededOnEndDisplay,
   * a flag this code sets only on the offline path, before it shows the matching viewer.
   */
  @Override public void onDownloaded(ModelStudyMap _sourceModel, String filePath) {
    // The dialog is dismissed but the field keeps its reference, unlike in onQualities and
    // onError.
    if(progressDialog != null)
      progressDialog.dismiss();

    if(_sourceModel.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.WhitePaper.getValue()) {
      PdfFragment fragment = new PdfFragment();
      _sourceModel.isClearNeededOnEndDisplay = true;
      fragment.study = _sourceModel;
      getHostActivity().showFragment(fragment, 0, false);
    } else if(_sourceModel.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Video.getValue()) {
      VideoFragment fragment = new VideoFragment();
      _sourceModel.isClearNeededOnEndDisplay = true;
      fragment.studyMap = _sourceModel;
      getHostActivity().showFragment(fragment, 0, false);
    } else if(_sourceModel.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Exam.getValue()) {
      final ExamListFragment fragment = new ExamListFragment();
      _sourceModel.isClearNeededOnEndDisplay = true;
      fragment.studyMap = _sourceModel;
      fragment.setBackgroundColor(getBackgroundColor());
      fragment.setTitleColor(getTitleColor());
      getHostActivity().showFragment(fragment);
    }
  }

  @Override public void onDownloadError(ModelStudyMap studyMap, String filePath) {
    if(progressDialog != null)
      progressDialog.dismiss();
    // Fixed error message shown when the offline resource could not be loaded.
    DialogFactory.showMessageDialog(getContext(), "خطا", "فایل آفلاین برای این محتوا پیدا نشد", null);
  }

  /**
   * The row is cast without a type check, so long presses must come from StudyMapRowData rows.
   * Every non-null row counts as handled and returns true.
   */
  @Override public boolean onCellLongClick(final Row row, View cell, int cellIndex, int time) {
    if(row != null) {
      final ModelStudyMap studyMap = ((StudyMapRowData) row).SourceModel;

      // Downloaded maps only offer deletion; after the user confirms, the row is redrawn to show
      // the new state.
      if(studyMap.isLocalAvailable()) {
        DialogFactory.showConfirmDialog(getActivity(), "فایل قبلا دانلود شده.", "فایل دانلود شده پاک شود؟", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DownloadManager.getInstance().deleteStudyMap(studyMap);
            if(row.isPresenterViewAvailable())
              row.getPresenterView().UpdateRowFromDataSource();
          }
        }, null);
      } else if((!studyMap.isFreeView() && (this.hierarchy == null || !this.hierarchy.isOwned())) && !studyMap.isOwned)
        startPurchase();
      else {
        // PDFs and exams download at once with a null quality; only videos go through the quality
        // step.
        if(studyMap.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.WhitePaper.getValue())
          new MapDownloadAction(null, getActivity(), studyMap, null, KamanResources.studyMapTitle(studyMap), false).StartAction(null);
        else if(studyMap.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Video.getValue()) {
          // A video needs a quality choice before downloading. pendingStudyMap is read later in
          // onQualities, and the listener is set again so onQualities or onError reaches
          // this fragment.
          progressDialog = DialogFactory.showProgressDialog(getActivity());
          pendingStudyMap = studyMap;
          StudymapRepository.getInstance().setListener(this);
          StudymapRepository.getInstance().fetchDownloadSizes(pendingStudyMap);
        } else if(studyMap.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Exam.getValue())
          new MapDownloadAction(null, getActivity(), studyMap, null, KamanResources.studyMapTitle(studyMap), false).StartAction(null);
      }
      return true;
    }
    return false;
  }

  @Override public void onDownloadFinished(ModelDownload download) {

  }

  /**
   * Dialogs are skipped while state is being restored. The negative button does nothing; any other
   * button restarts the download with the true flag.
   */
  @Override public void onAlreadyFinished(final ModelDownload download) {
    Log.d("Nemo", "onDownloadAlreadyCompleted: " + download.Title);

    if(!SavedStateHolder.getInstance().restored) {
      DialogFactory.showResumeDownloadDialog(getActivity(), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          if (i == DialogInterface.BUTTON_NEGATIVE) {

          } else
            DownloadManager.getInstance().startDownload(download, true);
        }
      });
    }
  }

  /**
   * Besides the dialog, the matching row is reset to DownloadState.None so it no longer shows a
   * download in progress. itemsById is keyed by study-map ID.
   */
  @Override public void onInsufficientStorage(final ModelDownload download, long fileSize, long freeDiskSpace) {
    Log.d("Nemo", "onDownloadHasNotEnoughFreeSpace: " + download.Title);

    if(!SavedStateHolder.getInstance().restored)
      DialogFactory.showInsufficientSpaceDialog(getActivity(), freeDiskSpace, fileSize);

    ModelStudyMap existing = itemsById.get(download.StudymapID);
    if(existing != null) {
      existing.DownloadStatus = DownloadState.None.getValue();
      if(existing.ViewDataSource != null && existing.ViewDataSource.isPresenterViewAvailable())
        existing.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
    }
  }

  /**
   * Same resume prompt as onAlreadyFinished, for a download that is already running.
   */
  @Override public void onAlreadyDownloading(final ModelDownload download) {
    Log.d("Nemo", "onDownloadAlreadyStarted: " + download.Title);

    if(!SavedStateHolder.getInstance().restored) {
      DialogFactory.showResumeDownloadDialog(getActivity(), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          if (i == DialogInterface.BUTTON_NEGATIVE) {

          } else
            DownloadManager.getInstance().startDownload(download, true);
        }
      });
    }
  }

  /**
   * The error dialog is shown only outside state restore, but the row reset below always happens.
   */
  @Override public void onDownloadError(ModelDownload download, ModelError error) {
    Log.d("Nemo", "onDownloadFailed: " + error.getMessage());

    if(!SavedStateHolder.getInstance().restored)
      DialogFactory.showErrorDialog(getActivity(), error);

    ModelStudyMap existing = itemsById.get(download.StudymapID);
    if(existing != null) {
      existing.DownloadStatus = DownloadState.None.getValue();
      if(existing.ViewDataSource != null && existing.ViewDataSource.isPresenterViewAvailable())
        existing.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
    }
  }

  @Override public void onDownloadQueued(ModelDownload download) {

  }

  /**
   * Resets the removed map's row to no download; an ID that is not in the list is ignored.
   */
  @Override public void onDownloadRemoved(long studymapId) {
    ModelStudyMap existing = itemsById.get(studymapId);
    if(existing != null) {
      existing.DownloadStatus = DownloadState.None.getValue();
      if(existing.ViewDataSource != null && existing.ViewDataSource.isPresenterViewAvailable())
        existing.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
    }
  }

  /**
   * The model is looked up by ID in this fragment's own map, not taken from sender, and passed to
   * StudyMapViewAction.
   */
  @Override public void onStudyMapRequestResume(StudyMapRow studyMapRow, StudyMapRowData sender) {
    ModelStudyMap existing = itemsById.get(sender.SourceModel.ID);

    new StudyMapViewAction(null, getActivity(), existing).StartAction(null);
  }

  @Override public void onStudyMapRequestPause(StudyMapRow studyMapRow, StudyMapRowData sender) {
    ModelStudyMap existing = itemsById.get(sender.SourceModel.ID);
    DownloadManager.getInstance().pauseStudyMap(existing);
  }

  @Override public void onStudyMapRequestPlay(StudyMapRow studyMapRow, StudyMapRowData sender) {
    // RowID is turned into a Long and used as the itemsById key, so it must equal the study map's
    // ID for the lookup to succeed.
    openStudyMap(itemsById.get(Long.valueOf(sender.RowID)));
  }

  /**
   * Ends the quality fetch started by a video long press. A null array closes the dialog and shows
   * nothing.
   */
  @Override public void onQualities(final ModelQuality[] qualities) {
    if(progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if(qualities != null) {
      DialogFactory.showFileQualityDialog(getActivity(), qualities, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // pendingStudyMap is read when the user picks, so a newer long press replaces it; which
          // indexes the qualities array.
          new MapDownloadAction(null, getActivity(), pendingStudyMap, qualities[which].QualityKey, KamanResources.studyMapTitle(pendingStudyMap), false).StartAction(null);
        }
      });
    }
  }

  /**
   * Repository failures, such as a failed quality fetch, close the progress dialog and show the
   * error.
   */
  @Override public void onError(ModelError error) {
    if(progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    DialogFactory.showErrorDialog(getActivity(), error);
  }

  /**
   * A successful purchase unlocks the hierarchy; insufficient funds and failure both revoke
   * ownership below.
   */
  @Override
  public void onPurchased(ModelBundle bundle) {
    purchaseAction = null;
    refreshOwnership();
  }

  @Override public void onInsufficientFunds(ModelBundle bundle) {
    purchaseAction = null;
    revokeOwnership();
  }

  @Override public void onPurchaseFailed(ModelError error) {
    purchaseAction = null;
    revokeOwnership();
  }

    /**
     * Does nothing for book lists. It marks the hierarchy, each row and each row's model as owned,
     * redraws visible rows, updates the button label, and then refreshes the list.
     */
    protected void refreshOwnership() {
    if(hierarchy != null) {
      EducationManager.getInstance().setOwned(hierarchy, true);
      List<StudyMapRowData> studyMaps = (List) getItems();
      for(int i = 0; i < studyMaps.size(); i++) {
        StudyMapRowData studyMap = studyMaps.get(i);
        studyMap.isOwned = true;
        studyMap.SourceModel.isOwned = true;

        if(studyMap.isPresenterViewAvailable())
          studyMap.getPresenterView().UpdateRowFromDataSource();
      }

      updateBundleButton();

      refreshItems();
    }
  }

  /**
   * Mirror of refreshOwnership that sets every ownership flag to false.
   */
  protected void revokeOwnership() {
    if(hierarchy != null) {
      EducationManager.getInstance().setOwned(hierarchy, false);
      List<StudyMapRowData> studyMaps = (List) getItems();
      for(int i = 0; i < studyMaps.size(); i++) {
        StudyMapRowData studyMap = studyMaps.get(i);
        studyMap.isOwned = false;
        studyMap.SourceModel.isOwned = false;

        if(studyMap.isPresenterViewAvailable())
          studyMap.getPresenterView().UpdateRowFromDataSource();
      }

      updateBundleButton();

      refreshItems();
    }
  }

  /**
   * Three labels: an owned bundle gets a fixed download-all text, an unowned bundle gets a price
   * label from its tire data, and no tire or no hierarchy (every book list) gets a fixed free-use
   * text.
   */
  protected void updateBundleButton() {
    String title;

    if(hierarchy != null && hierarchy.isBundleTirePresent()) {
      if(hierarchy.isOwned())
        title = ArabicShaper.shape("دانلود کل مجموعه");
      else {
        title = KamanResources.priceGroupMessage(hierarchy.Bundle.TireData.Label);
      }
    } else
      title = ArabicShaper.shape("استفاده از مجموعه رایگان است");

    if(buttonRow == null) {
      // Inflated without attaching to the header, then added explicitly below.
      buttonRow = (ButtonRow) getLayoutInflater(null).inflate(R.layout.row_button, getHeader(), false);
      buttonRow.GrabChildren();
      buttonRow.PrepareWithParams(new ButtonRowData(0,  title));
      buttonRow.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          onBundleButtonClick();
        }
      });
      getHeader().addView(buttonRow);
    } else {
      ((ButtonRowData) buttonRow.DataSource).ButtonTitle = title;
      buttonRow.UpdateRowFromDataSource();
    }
  }


  protected void startPurchase() {
    // Needs a hierarchy with a Bundle; otherwise nothing happens, so book lists cannot start a
    // purchase here.
    if(hierarchy != null && hierarchy.Bundle != null) {
        // Clears purchase listeners on the bus before the new action starts; results reach this
        // fragment through the action's listener field.
        EventBus.getInstance().clearListeners(SectionType.Purchases);

        purchaseAction = new BundlePurchaseAction(null, getActivity(), hierarchy.Bundle);
        purchaseAction.listener = new WeakReference<>(this);
        purchaseAction.StartAction(null);
    }
  }

  /**
   * An owned hierarchy queues every item for download, an unowned one with a price tier starts a
   * purchase, and anything else does nothing.
   */
  protected void onBundleButtonClick() {
    if(hierarchy != null) {
      if (hierarchy.isOwned()) {
        DownloadManager.getInstance().queueHierarchy(getActivity(), hierarchy);
      } else if (hierarchy.isBundleTirePresent())
        startPurchase();
    }
  }

  /**
   * Stops the refresh indicator and copies the hierarchy's current ownership onto every row and
   * model before merging. If updateItems returns false, the list is rebuilt with refreshItems.
   */
  protected void onSyncedRows(List<ModelStudyMap> synchedMaps, List<ModelStudyMap> studyMaps) {
    getHostActivity().stopRefreshing();

    updateBundleButton();

    List<StudyMapRowData> items = (List) getItems();

    if(hierarchy != null) {
      for (int i = 0; i < items.size(); i++) {
        StudyMapRowData existing = items.get(i);
        existing.isOwned = hierarchy.isOwned();
        existing.SourceModel.isOwned = hierarchy.isOwned();
      }
    }

    if(!updateItems(synchedMaps, studyMaps)) {
      refreshItems();
    }
  }

  /**
   * Only Education events are handled. A LocalStudymap event replaces the list, and both sync
   * events go through onSyncedRows.
   */
  @Override public void onMessage(SectionType type, int event, Object payload) {
    if(type == SectionType.Education) {
      if(event == SyncTarget.LocalStudymap.getValue()) {
        // The list is cleared first, so loading the same local maps again does not duplicate rows.
        getItems().clear();
        updateBundleButton();
        addItems((ArrayList<ModelStudyMap>) payload);
      } else if(event == SyncTarget.Synced.getValue()) {
        ContentLists lists = (ContentLists) payload;
        onSyncedRows(lists.cachedStudyMaps, lists.studyMaps);
      } else if(event == SyncTarget.SyncedStudymap.getValue()) {
        BundleContents contents = (BundleContents) payload;

        onSyncedRows(contents.studyMaps, contents.cachedStudyMaps);

        // A SyncedStudymap payload with a bundle updates the button label again after the sync.
        if(contents.bundle != null)
          updateBundleButton();
      }
    }
  }
}
