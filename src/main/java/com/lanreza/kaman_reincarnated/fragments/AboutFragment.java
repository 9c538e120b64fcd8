/*
 * Builds a share-and-invite screen from two sources: a fixed set of rows (intro text, header, and
 * buttons to open or share to Instagram and Telegram) and cells from a server-provided view stored
 * in aboutView. A signed-in user also gets a button to introduce a friend's number and one status
 * row per number already submitted. onVisibilityChanged subscribes to the event bus, requests the
 * server view and the submitted numbers, and both replies rebuild the whole list through
 * getInitialItems. Button taps are routed by row ID in onCellClick. Results of number submission
 * arrive later as Authentication events in onMessage.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.ItemsCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxItem;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.HttpViewResponseHandler;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelSubmittedPhoneNumberStatus;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.SimpleTextRowData;
import com.lanreza.kaman_reincarnated.rows.SubmittedPhoneStatusRowData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AboutFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, HttpViewResponseHandler.ViewCallback, SubmittedPhoneStatusRowData.ResendInviteSMSListener {
    /**
     * Each value is used as the RowID of a button row and matched in onCellClick. The values must
     * stay distinct from each other and from -10001, the ID checked for server cells, or taps fall
     * into the first matching branch.
     */
    public enum ShareOption {
        ShareInstagram(1),
        ShareNumber(2),
        ShareTelegram(3),
        Register(4),
        Login(5),
        OpenInstagram(6);

        private int value;

        ShareOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Filled by buildCells each time the list is rebuilt, and read by touchCell so a tapped server
     * row can be matched back to the cell that produced it.
     */
    private HashMap<Row, ModelHttpView.Cell> cells = new HashMap<>();
    /**
     * Null until the first response arrives, and set back to null by onError.
     */
    private ModelHttpView aboutView;
    /**
     * The numbers this user has introduced, from the last FetchedSubmittedNumbers event.
     */
    private ModelSubmittedPhoneNumberStatus[] submittedNumbers;
    @Override
    public String getLabel() {
        return "Share US!";
    }
    /**
     * Progress dialog shown while the Instagram share image downloads; the image callback
     * dismisses it and sets this field back to null on both success and failure.
     */
    private AlertDialog dialog;
    @Override
    public ArrayList<Row> getInitialItems() {
        // The order values leave gaps (10 to 50). The signed-in rows below use 55 and 56 so they
        // can sit after the Telegram button at 50.
        ItemList itemList = new ItemList()
                .addItem(null)
                .appendItem(new SimpleTextRowData("با اشتراک گذاشتن نیلا در شبکه های اجتماعی و معرفی به دوستان، ما را در ارایه خدمات هرچه با کیفیت تر و ارزان تر یاری نمایید").withOrder(10))
                .addItem(new KamanDefaultHeaderData("معرفی نیلا به دوستان", getBackgroundColor()).withOrder(20))
                .appendItem(new ButtonRowData(ShareOption.OpenInstagram.getValue(), "صفحه نیلا در Instagram").withOrder(30))
                .appendItem(new ButtonRowData(ShareOption.ShareInstagram.getValue(), "معرفی نیلا در صفحه instagram").withOrder(40))
                .appendItem(new ButtonRowData(ShareOption.ShareTelegram.getValue(), "معرفی نیلا در Telegram ").withOrder(50));

        // The extra rows below are added straight to this list, so they become part of the list
        // that buildCells and the caller receive.
        ArrayList<Row> list = itemList.getItems();
        // A signed-in user introduces a friend's number from the contacts and sees the numbers
        // introduced so far.
        if (AccountManager.getInstance().isLoggedIn()) {
            // Every submitted-number row gets the same order value, 56. Until the first
            // FetchedSubmittedNumbers event arrives, only this button is added.
            list.add(new ButtonRowData(ShareOption.ShareNumber.getValue(), "معرفی شماره همراه دوستان").withOrder(55));
            if (submittedNumbers != null)
                for (ModelSubmittedPhoneNumberStatus status : submittedNumbers)
                    list.add(new SubmittedPhoneStatusRowData(status, this).withOrder(56));
        }
        // Merges the server view's cells into the same list. aboutView is null here on the first
        // build, before any reply, and after onError.
        HttpViewResponseHandler.buildCells(list, getHostActivity(), aboutView, cells);

        return list;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Registered on every visibility change and removed in onPaused, so Authentication events
        // are handled only while the fragment is active.
        EventBus.getInstance().addListener(SectionType.Notification, this);
        EventBus.getInstance().addListener(SectionType.Authentication, this);
        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        // As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
        setTitleColor(-1);
        setForegroundColor(-1);
        getHostActivity().setActionBarListener(this);
        scrollEnabled = false;
        getHostActivity().updateActionBar(this, visible);
        // Fetched again on every visibility change; the reply comes back through showView or
        // onError.
        ApiClient.getInstance().fetch("/view/android/about", ModelHttpView.class, new HttpViewResponseHandler(this, "AboutFragment"));
        // The reply does not come back here. It arrives as a FetchedSubmittedNumbers event in
        // onMessage, which stores it and rebuilds the list.
        if (AccountManager.getInstance().isLoggedIn())
            AccountManager.getInstance().fetchSubmittedNumbers();
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Notification, this);
        EventBus.getInstance().removeListener(SectionType.Authentication, this);
    }

    @Override
    public void onSaveState(Bundle bundle) {
    }

    @Override
    public void onRestoreState(Bundle bundle) {
    }

    @Override
    public void onViewDestroyed() {
    }

    @Override
    public void onCellClick(Row row, View view, int index, int viewType) {

        // A null row is ignored. Otherwise exactly one branch runs, chosen by comparing RowID
        // against the ShareOption values and the server-cell ID.
        if (row != null) {
            if (row.RowID == ShareOption.OpenInstagram.getValue()) {
                if (AppSettings.getInstance().isPackageEnabled("com.instagram.android")) {
                    // The app's launch intent is redirected to its URL handler activity, with the
                    // profile URL as data, so Instagram opens the page itself rather than its
                    // start screen.
                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                    i.setComponent(new ComponentName("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity"));
                    i.setData(Uri.parse("http://instagram.com/_u/example_page"));
                    i.setPackage("com.instagram.android");
                    Application.trackShare("View", "Nila Home", "Instagram");
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), ArabicShaper.shape("نرم افزار اینستاگرام نصب نیست!"), Toast.LENGTH_SHORT).show();
                }
            } else if (row.RowID == ShareOption.ShareInstagram.getValue()) {
                if (AppSettings.getInstance().isPackageEnabled("com.instagram.android")) {
                    // The dialog is shown before the asynchronous image request. The callback may
                    // run after the user has left the screen, which is why it checks the field
                    // before dismissing.
                    dialog = DialogFactory.showProgressDialog(getActivity());
                    ApiClient.getInstance().loadImage("/instagram/android_image", null, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            if (bitmap != null) {
                                if (AboutFragment.this.dialog != null) {
                                    AboutFragment.this.dialog.dismiss();
                                    AboutFragment.this.dialog = null;
                                }
                                // The downloaded bitmap is written to offline storage, and the
                                // returned value is resolved to a full path. That path is then
                                // wrapped as a file Uri and attached as the shared stream.
                                String shareFilePath = OfflineStorage.getInstance().saveBitmap(bitmap);
                                String file = OfflineStorage.getInstance().getAvatarPath(shareFilePath);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/*");
                                shareIntent.setPackage("com.instagram.android");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        "ببین. این اپلیکیشن رو از لینک زیر دانلود کن. هم فیلم تدریس کل درسها با جزوه و تمرین و آزمون توشه " +
                                                "و همین اینکه رایگانه. حالشو ببر." + '\n' + "http://app.example");
                                startActivity(shareIntent);
                            } else {
                                if (AboutFragment.this.dialog != null) {
                                    AboutFragment.this.dialog.dismiss();
                                    AboutFragment.this.dialog = null;
                                }
                                Application.trackShare("Share", "Main Picture", "Instagram");
                                DialogFactory.showMessageDialog(getActivity(), "خطا!", "ارتباط برای دریافت تصویر برقرار نشد. لطفا دوباره تلاش کنید", null);
                            }
                        }
                    });

                } else {
                    Toast.makeText(getActivity().getApplicationContext(), ArabicShaper.shape("نرم افزار اینستاگرام نصب نیست!"), Toast.LENGTH_SHORT).show();
                }
            } else if (row.RowID == ShareOption.ShareTelegram.getValue()) {
                // The text share goes to the Telegram package directly, so no chooser is shown. If
                // the app is missing, the user gets a toast instead.
                if (AppSettings.getInstance().isPackageEnabled("org.telegram.messenger")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.setPackage("org.telegram.messenger");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            "ببین. این اپلیکیشن رو از لینک زیر دانلود کن. هم فیلم تدریس کل درسها با جزوه و تمرین و آزمون توشه " +
                                    "و همین اینکه رایگانه. حالشو ببر." + '\n' + "http://app.example");
                    Application.trackShare("View", "Nila Home", "Telegram");
                    getActivity().startActivity(shareIntent);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), ArabicShaper.shape("نرم افزار تلگرام نصب نیست!"), Toast.LENGTH_SHORT).show();
                }
            } else if (row.RowID == ShareOption.ShareNumber.getValue()) {
                // The picked contact's number is read from the first item's iconName, and an empty
                // pick does nothing. The submission result comes back later as a SubmitNumber,
                // SubmitNumberFailed or CheckNumberSubmitFailed event.
                getHostActivity().pickContact(new ItemsCallback() {
                    @Override
                    public void onItemsChanged(ArrayList<ToolboxItem> items) {
                        if (items.size() > 0) {
                            AppSettings.getInstance().showToast("در حال بررسی شماره");
                            AccountManager.getInstance().submitPartnerNumber(items.get(0).iconName);
                        }
                    }
                });
            } else if (row.RowID == -10001L) {
                // rows built from the server-provided view
                HttpViewResponseHandler.touchCell(getHostActivity(), row, aboutView, cells);
            }
        }

    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        // Attaching this fragment to the action bar hides the host toolbox, and detaching calls
        // the host's dismiss.
        getHostActivity().hideToolbox();

    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String title) {
        getHostActivity().onActionBarIconClick(actionBar, title);

    }

    @Override
    public void onMessage(SectionType section, int event, Object extra) {
        if (section == SectionType.Notification) {

        } else if (section == SectionType.Authentication) {
            // After sign-in, the list is reloaded at once so the share-number button appears. The
            // submitted numbers follow later in their own event, which triggers a second reload.
            if (event == AccountEvent.Authenticated.getValue()) {
                AccountManager.getInstance().fetchSubmittedNumbers();
                reload();
            } else if (event == AccountEvent.CheckNumberSubmitFailed.getValue()) {
                // For the failure events, extra is cast to ModelError, so the sender must pass
                // that type with these event codes.
                DialogFactory.showErrorDialog(getActivity(), (ModelError) extra);
            } else if (event == AccountEvent.FetchedSubmittedNumbers.getValue()) {
                // extra must be a ModelSubmittedPhoneNumberStatus array. The reload rebuilds the
                // rows so one status row appears per entry.
                submittedNumbers = (ModelSubmittedPhoneNumberStatus[]) extra;
                reload();
            } else if (event == AccountEvent.SubmitNumber.getValue()) {
                // A successful submission triggers a re-fetch, so the new number appears through
                // the FetchedSubmittedNumbers path and not by a local edit.
                AccountManager.getInstance().fetchSubmittedNumbers();
                DialogFactory.showMessageDialog(getActivity(), "تبریک!", "شماره معرفی شده ثبت گردید و لینک ثبت نام برای او ارسال شد. فقط کافیست دوست شما لینک ارسالی را مشاهده کند تا هدیه نیلا به حسابتان واریز شود. همچنین در صورت ثبت نام دوست شما مبلغ ۵٪ از شارژ برای شما واریز خواهد شد", null);
            } else if (event == AccountEvent.SubmitNumberFailed.getValue()) {
                DialogFactory.showErrorDialog(getActivity(), (ModelError) extra);
            }
        }
    }

    @Override
    public void onResendInvite(String mobileNumber) {
        AppSettings.getInstance().showToast("در حال بررسی شماره");
        AccountManager.getInstance().submitPartnerNumber(mobileNumber);
    }

    @Override
    public ModeFragment getFragment() {
        return this;
    }

    @Override
    public void showView(ModelHttpView view) {
        // The list is always rebuilt from scratch, and notifyRangeChanged covers all rows, not a
        // diff.
        this.aboutView = view;
        setItems(getInitialItems());
        refreshItems();
        notifyRangeChanged(0, getItems().size());
    }

    @Override
    public void onError(ModelError error) {
        // The field is cleared before the rebuild, so the rebuilt list is made without any earlier
        // server view. The fixed rows and submitted-number rows are still shown.
        aboutView = null;
        setItems(getInitialItems());
        refreshItems();
        notifyRangeChanged(0, getItems().size());
    }
}
