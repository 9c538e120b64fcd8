/*
 * Builds and immediately shows the app's modal dialogs: notices, confirmations, a login form,
 * quality lists and picker fragments. Most methods follow one pattern: return null without showing
 * anything when the Context or activity is null; otherwise create an AlertDialog, pass most
 * visible text through ArabicShaper.shape, attach buttons, call show() and return the dialog so
 * the caller can keep or dismiss it. Button results reach callers either through Android click
 * listeners passed in or through the three small callback interfaces at the end. formatFileSize is
 * the only helper without UI and supplies the sizes in the insufficient-space message. No state is
 * kept between calls.
 */
package com.lanreza.kaman_reincarnated.core.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.OfflinePackageManager;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelOfflinePackage;
import com.lanreza.kaman_reincarnated.models.ModelQuality;
import com.lanreza.kaman_reincarnated.models.ModelUser;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless holder of static factory methods. Each dialog is created and shown in the same call,
 * so callers must invoke these on the UI thread with a Context that can still host a window.
 */
public class DialogFactory {
    /**
     * The neutral button starts an ACTION_VIEW intent for a fixed web address using the captured
     * context, so that context must still be able to start activities when the user taps it. The
     * negative button only cancels.
     */
    public static AlertDialog showWebsiteDialog(final Context context) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setMessage(ArabicShaper.shape("کمان افلاین نیست! برای سفارش افلاین ویدیو های کمان و دریافت فلش مموری های درسی به سایت کمان مراجعه کنید"));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("وب سایت کمان"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://learning-site.example"));
                context.startActivity(intent);
            }
        });
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Lists every book of every offline package held by the OfflinePackageManager singleton, one
     * line per book as the title, two spaces and the study-year name in parentheses. If no
     * packages or books exist, the message is empty but the dialog is still shown.
     */
    public static AlertDialog showOfflineBooksDialog(Context context) {
        if (context == null)
            return null;

        StringBuilder sb = new StringBuilder();
        // Nested iteration keeps package order, then book order within each package. The whole
        // list is shaped once as a single string.
        for (ModelOfflinePackage offlinePackage :
                OfflinePackageManager.getInstance().offlinePackages) {
            for (ModelBook book : offlinePackage.Books) {
                sb.append(book.Title + "  (" + KamanResources.studyYearName(book.Year) + ")\n");
            }
        }

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("عنوان های زیر بدون نیاز به اینترنت در دسترس است."));
        dlg.setMessage(ArabicShaper.shape(sb.toString()));

        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Single-book variant: the title and year name go into the dialog title. The book must be
     * non-null because its fields are read directly.
     */
    public static AlertDialog showOfflineBookDialog(Context context, ModelBook book) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape(book.Title + "(" + KamanResources.studyYearName(book.Year) + ")"));
        dlg.setMessage(ArabicShaper.shape("به صورت افلاین در دسترس است و نیاز به اتصال انترنت ندارد!"));

        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Login and register actions are delegated entirely to the caller's listeners. Only the
     * negative button is handled here, and it just cancels.
     */
    public static AlertDialog showRegisterOrLoginDialog(Context context, Dialog.OnClickListener loginListener, Dialog.OnClickListener registerListener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setMessage(ArabicShaper.shape("برای ادامه وارد آکادمی شوید!"));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("ورود"), loginListener);
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("ثبت نام"), registerListener);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Builds a two-field form in code: a plain-text username field and a masked password field,
     * stacked vertically inside the dialog's custom view. The result is reported only through the
     * LoginListener, which receives raw field text. Empty fields are passed on unchanged, with no
     * validation here.
     */
    public static AlertDialog showLoginDialog(Context context, final LoginListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("لطفا تمام قسمت ها را پر کنید"));

        final EditText userNameEt = new EditText(context);
        final EditText passwordEt = new EditText(context);
        userNameEt.setInputType(InputType.TYPE_CLASS_TEXT);
        userNameEt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD makes the field hide its
        // characters. The class flag is needed for the variation to take effect.
        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // One listener serves both buttons and tells them apart by which. BUTTON_POSITIVE reports
        // the two field values through onLogin, and any other button reports onCancel. Either way
        // the dialog is cancelled afterwards. The listener is called without a null check, so
        // callers pass a non-null one.
        Dialog.OnClickListener buttonListener = new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    listener.onLogin(userNameEt.getText().toString(), passwordEt.getText().toString());
                } else {
                    listener.onCancel();
                }
                dialog.cancel();
            }
        };

        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), buttonListener);
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("ورود"), buttonListener);

        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams userNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        userNameEt.setHint(ArabicShaper.shape("شماره همراه یا پست الکترونیک"));
        // Pre-fills the username with the last login name stored in AppSettings when one exists.
        // Otherwise only the hint shows.
        if (AppSettings.getInstance().getLastLoginUsername() != null)
            userNameEt.setText(AppSettings.getInstance().getLastLoginUsername());
        userNameEt.setLayoutParams(userNameParams);

        passwordEt.setHint(ArabicShaper.shape("رمز عبور"));
        passwordEt.setLayoutParams(passwordParams);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(userNameEt);
        linearLayout.addView(passwordEt);

        dlg.setView(linearLayout);
        dlg.show();

        return dlg;
    }

    /**
     * Uses ProgressDialog.show with no message, indeterminate set to true and cancelable set to
     * true, so the user can back out of it. The caller keeps the returned dialog in order to
     * dismiss it when the work ends.
     */
    public static AlertDialog showProgressDialog(Context context) {
        if (context == null)
            return null;

        return ProgressDialog.show(context, ArabicShaper.shape("لطفا صبر کنید..."), null, true, true);
    }

    /**
     * The caller's listener is attached to the single neutral button. Both title and message are
     * shaped, so they must be non-null strings.
     */
    public static AlertDialog showMessageDialog(Context context, String title, String message, Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape(title));
        dlg.setMessage(ArabicShaper.shape(message));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), listener);
        dlg.show();

        return dlg;
    }

    public static AlertDialog showPasswordMismatchDialog(Context context) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle("خطا!");
        dlg.setMessage(ArabicShaper.shape("تکرار رمز عبور با خودش یکسان نیست!"));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Fills the two %d placeholders with balance and price as whole numbers. For example, balance
     * 5000 and price 12000 produce a message containing 5000 and 12000 in that order. Both
     * callbacks are optional: a null BalanceListener makes the buttons only close the dialog.
     */
    public static AlertDialog showInsufficientBalanceDialog(Context context, int balance, int price, final BalanceListener balanceListener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("موجودی شما کافی نیست!"));
        dlg.setMessage(ArabicShaper.shape(String.format("موجودی شما %d ریال و قیمت محصول %d ریال است",
                balance, price)));
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("افزایش موجودی حساب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (balanceListener != null)
                    balanceListener.onIncreaseBalance();
            }
        });
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (balanceListener != null)
                    balanceListener.onCancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Title and message are set as given, while only the two button labels are shaped. okListener
     * and cancelListener receive the positive and negative clicks.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, Dialog.OnClickListener okListener, Dialog.OnClickListener cancelListener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("خب"), okListener);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), cancelListener);
        dlg.show();

        return dlg;
    }

    /**
     * Shows balance and price in the message and passes the positive click to the caller's
     * listener. The negative button only cancels, so callers get no callback for a decline.
     */
    public static AlertDialog showPurchaseConfirmDialog(Context context, int balance, int price,
                                                        Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("تایید خرید"));
        dlg.setMessage(ArabicShaper.shape(ArabicShaper.shape(String.format("موجودی شما %d ریال و قیمت محصول %d ریال است، خرید انجام شود؟",
                balance, price))));

        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("خب"), listener);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Returns false, after showing a message dialog, when there is no active network info or it
     * is neither CONNECTED nor CONNECTING. Every other path returns true and shows nothing.
     */
    public static boolean checkNetworkConnection(Context context) {
        if (context == null)
            return false;

        // The dialog object is built before the connectivity check, but it is only configured and
        // shown on the failure path.
        final AlertDialog connectionDialog = new AlertDialog.Builder(context).create();
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        // A null NetworkInfo means no active network and maps to a null state, which matches
        // neither allowed state and so takes the failure branch. CONNECTING counts as available so
        // that a network still coming up is not reported as offline.
        NetworkInfo.State state = info != null ? info.getState() : null;
        if (state != NetworkInfo.State.CONNECTED && state != NetworkInfo.State.CONNECTING) {
            connectionDialog.setMessage(ArabicShaper.shape("به نظر میرسد اتصال به اینترنت برقرار نیست!"));
            connectionDialog.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            connectionDialog.show();

            return false;
        }

        return true;
    }

    /**
     * Plain confirmation after a successful purchase. Its one neutral button only cancels.
     */
    public static AlertDialog showPurchaseCompleteDialog(Context context) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setMessage(ArabicShaper.shape("خرید انجام شد!"));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Tells the user the product was already owned and no charge was made. It is purely
     * informational with a single neutral button.
     */
    public static AlertDialog showAlreadyPurchasedDialog(Context context) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("تبریک!"));
        dlg.setMessage(ArabicShaper.shape("این محصول قبلا توسط شما خریداری شده بود. مبلغی از  حساب شما کسر نشد"));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * error and its Wrapper must be non-null. When the wrapper's Type equals
     * "ValidationException", the wrapper message becomes the title and the body joins every string
     * of every array in ValidationErrors, each followed by a newline, in the map's iteration
     * order. For example, one entry holding ["required", "invalid"] gives "required\ninvalid\n".
     * Any other type shows only the wrapper message as the body.
     */
    public static AlertDialog showErrorDialog(Context context, ModelError error) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        if (error.Wrapper.Type.equals("ValidationException")) {
            dlg.setTitle(ArabicShaper.shape(error.Wrapper.Message));
            String message = "";
            // An empty ValidationErrors map leaves the body as an empty string, so only the title
            // is visible.
            for (String[] ss : error.Wrapper.ValidationErrors.values()) {
                for (int i = 0; i < ss.length; i++) {
                    message += ss[i] + "\n";
                }
            }
            dlg.setMessage(message);
        } else {
            dlg.setMessage(ArabicShaper.shape(error.Wrapper.Message));
        }
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Both sizes are turned into readable text by formatFileSize before they fill the two %s
     * placeholders, free space first and needed space second.
     */
    public static AlertDialog showInsufficientSpaceDialog(Context context, long freeSpace, long needSpace) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("خطا!"));
        dlg.setMessage(ArabicShaper.shape(String.format("فضای مورد نیاز کافی نیست. فضای خالی شما %s و فضای مورد نیاز %s است!"
                , formatFileSize(freeSpace), formatFileSize(needSpace))));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Builds a list dialog rather than buttons: labels keep the order of files, so the which index
     * the listener receives is the position of the chosen ModelQuality in the array. An empty
     * array gives an empty list.
     */
    public static AlertDialog showFileQualityDialog(Context context, ModelQuality[] files, Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ArabicShaper.shape("کیفیت فایل دانلود، فضای موجود شما:"));
        CharSequence[] labels = new CharSequence[files.length];
        for (int i = 0; i < files.length; i++) {
            labels[i] = ArabicShaper.shape(files[i].Label);
        }
        builder.setItems(labels, listener);
        dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Same list construction as the file-quality dialog with a different title. The listener's
     * which is again the index into files.
     */
    public static AlertDialog showVideoQualityDialog(Context context, ModelQuality[] files, Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ArabicShaper.shape("کیفیت فایل ویدیو"));
        CharSequence[] labels = new CharSequence[files.length];
        for (int i = 0; i < files.length; i++) {
            labels[i] = ArabicShaper.shape(files[i].Label);
        }
        builder.setItems(labels, listener);
        dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * The same caller listener is attached to the neutral and negative buttons, so it must check
     * which (BUTTON_NEUTRAL or BUTTON_NEGATIVE) to decide whether to restart the download.
     */
    public static AlertDialog showResumeDownloadDialog(Context context, Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("این فایل  در حال دانلود است"));
        dlg.setMessage(ArabicShaper.shape("آیا دانلود از ابتدا دوباره شروع شود؟"));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), listener);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), listener);
        dlg.show();

        return dlg;
    }

    /**
     * Identical wiring to the resume prompt but for a file already downloaded. The listener again
     * tells the two buttons apart by which.
     */
    public static AlertDialog showRedownloadDialog(Context context, Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("این فایل قبلا دانلود شده"));
        dlg.setMessage(ArabicShaper.shape("آیا دانلود از ابتدا دوباره شروع شود؟"));
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("خب"), listener);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), listener);
        dlg.show();

        return dlg;
    }

    /**
     * Only the positive button reaches the caller's listener, which is expected to perform the
     * exit. The negative button just cancels.
     */
    public static AlertDialog showExitDialog(Context context, Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("خروج از برنامه"));
        dlg.setMessage(ArabicShaper.shape("با خروج از برنامه تمام دانلودها متوقف میشود. از برنامه خارج میشوید؟"));
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("خارج شو"), listener);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, ArabicShaper.shape("بگذریم"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlg.show();

        return dlg;
    }

    public static AlertDialog showWelcomeDialog(Context context, ModelUser user) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("تبریک!"));
        dlg.setMessage(ArabicShaper.shape(String.format("خوش آمدی %s %s",
                user.Firstname, user.Lastname)));
        // Uses dismiss rather than cancel, so any cancel listener on the dialog is not triggered
        // when the user taps the button. The user's Firstname and Lastname fill the two %s
        // placeholders in that order.
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("خب"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Adapts a single list to the picker's multi-column input: strings becomes the only column and
     * selectedIndex becomes a one-element selection array. The listener is assigned before show so
     * that no result is missed.
     */
    public static NemoPickerDialog showSingleChoicePicker(FragmentActivity activity, String title, String[] strings, int selectedIndex,
                                                          NemoPickerDialog.NemoPickerListener listener) {
        if (activity == null)
            return null;

        ArrayList<String[]> data = new ArrayList<String[]>();
        data.add(strings);

        NemoPickerDialog pickerDialog = new NemoPickerDialog().Prepare(title,
                ArabicShaper.shape("خب"),
                ArabicShaper.shape("بگذریم"), data, null, new int[]{selectedIndex});
        pickerDialog.Listener = listener;
        // The fragment is added through the activity's support FragmentManager under the tag
        // "NemoPicker". The multi-choice variant uses the same tag.
        pickerDialog.show(activity.getSupportFragmentManager(), "NemoPicker");

        return pickerDialog;
    }

    /**
     * Each array in datas is one column. selectedIndices supplies one starting index per column
     * and is passed through unchanged.
     */
    public static NemoPickerDialog showMultiChoicePicker(FragmentActivity activity, String title,
                                                         List<String[]> datas,
                                                         int[] selectedIndices,
                                                         NemoPickerDialog.NemoPickerListener listener) {
        if (activity == null)
            return null;

        NemoPickerDialog pickerDialog = new NemoPickerDialog().Prepare(title,
                ArabicShaper.shape("خب"),
                ArabicShaper.shape("بگذریم"), datas, null, selectedIndices);
        pickerDialog.Listener = listener;
        pickerDialog.show(activity.getSupportFragmentManager(), "NemoPicker");

        return pickerDialog;
    }

    /**
     * Has only a positive button, so the caller's listener is the single way the dialog reports
     * its closing.
     */
    public static AlertDialog showTimeExpiredDialog(Context context, Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("خسته نباشید"));
        dlg.setMessage(ArabicShaper.shape("وقت آزمون به پایان رسید!"));
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("خب"), listener);
        dlg.show();

        return dlg;
    }

    /**
     * Message and button texts come from the caller and are set unshaped. One listener serves both
     * buttons and distinguishes them by which.
     */
    public static AlertDialog showNewVersionDialog(Context context,
                                                   String message, String okText, String cancelText,
                                                   Dialog.OnClickListener listener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(ArabicShaper.shape("نسخه جدید کمان"));
        dlg.setMessage(message);
        dlg.setButton(Dialog.BUTTON_POSITIVE, okText, listener);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, cancelText, listener);
        dlg.show();

        return dlg;
    }

    public static AlertDialog showDownloadPromptDialog(Context context, final DownloadListener downloadListener) {
        if (context == null)
            return null;

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setMessage(ArabicShaper.shape("نمایش آنلاین فایل در حال حاضر میسر نیست. فایل دانلود شود؟"));
        // Download is reported only when downloadListener is non-null. The neutral button has an
        // empty handler, so declining just closes the dialog without any callback.
        dlg.setButton(Dialog.BUTTON_POSITIVE, ArabicShaper.shape("دانلود"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (downloadListener != null)
                    downloadListener.onDownload();
            }
        });
        dlg.setButton(Dialog.BUTTON_NEUTRAL, ArabicShaper.shape("بگذریم"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlg.show();

        return dlg;
    }

    /**
     * Uses decimal steps of 1000 with integer division and stops at Mb. For example, 1500 gives "1
     * Kb", 2,500,000 gives "2 Mb", and 5,000,000,000 gives "5000 Mb". The comparison is strict, so
     * exactly 1000 stays in bytes, and zero or negative sizes are always shown in bytes.
     */
    public static String formatFileSize(long size) {
        String del = " بایت";
        long a = size;
        if (a > 1000) {
            a = a / 1000;
            del = " Kb";
            if (a > 1000) {
                a = a / 1000;
                del = " Mb";
            }
        }

        return String.format("%d%s", a, del);
    }

    /**
     * Callback for showLoginDialog. onLogin receives the raw text of the username and password
     * fields, and onCancel is called for any other button.
     */
    public interface LoginListener {
        void onCancel();

        void onLogin(String username, String password);
    }

    /**
     * Callback for the insufficient-balance dialog. onIncreaseBalance is called on the positive
     * button and onCancel on the negative one.
     */
    public interface BalanceListener {
        void onCancel();

        void onIncreaseBalance();
    }

    /**
     * Callback for the download prompt, called only when the user chooses to download.
     */
    public interface DownloadListener {
        void onDownload();
    }
}
