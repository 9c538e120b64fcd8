/*
 * Sets up process-wide services when the app starts, and offers static helpers that report each
 * event both to Firebase Analytics and to a Google Analytics tracker. onCreate fills the static
 * fields first. It then sets up resources, styles, storage, the API client, the database,
 * downloads, the bitmap cache and offline packages. After that it swaps the system typefaces for a
 * bundled asset font, pins the locale to English and subscribes to five EventBus sections. The
 * static helpers read tracker and analytics, so they depend on onCreate having run. onMessage
 * turns authentication, registration and purchase messages into analytics user data, a sign-up
 * event or a dialog.
 */
package com.lanreza.kaman_reincarnated.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.internal.IconFontDescriptorWrapper;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.OfflinePackageManager;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.PurchaseEvent;
import com.lanreza.kaman_reincarnated.core.events.RegistrationEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.UsageEventRepository;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;
import com.lanreza.kaman_reincarnated.models.ModelUser;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.NemoStyles;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Application extends android.app.Application implements MessageListener {

    /**
     * Tracker built from the kaman_tracker XML in onCreate and null until then; every tracking
     * helper except logMessage uses it.
     */
    public static Tracker tracker;
    /**
     * Firebase instance assigned in onCreate; used by the helpers that log Firebase events and by
     * onMessage to set the user ID and user properties.
     */
    public static FirebaseAnalytics analytics;
    public static String packageName;
    /**
     * Application context stored in onCreate; its resources receive the forced English
     * configuration below.
     */
    public static Context appContext;
    /**
     * Typeface descriptor of the FontAwesome module, found by looking up fa_user once Iconify has
     * the module registered.
     */
    public static IconFontDescriptorWrapper iconFont;


    /**
     * The screen name is set on the tracker before the view hit is sent, so this hit and later
     * hits from the same tracker carry that name.
     */
    public static void trackScreen(String value) {
        Application.tracker.setScreenName(value);
        Application.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Logs one content view to both channels with the same label, title + ":" + studyMap.Title;
     * for example, title "Physics" and a map titled "Waves" give "Physics:Waves". The content type
     * string serves as Firebase content_type and as the tracker category.
     */
    public static void trackContentView(String title, ModelStudyMap studyMap, String source) {
        final Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(studyMap.ID));
        params.putString("item_name", title + ":" + studyMap.Title);
        params.putString("content_type", studyMap.getContentTypeString());


        // Book comes from BookTitle, or else from the parent book's title. When neither is set the
        // parameter is left out, unlike trackContentList, which falls back to "Unknown".
        if (studyMap.BookTitle != null) params.putString("Book", studyMap.BookTitle);
        else if (studyMap.ParentBook != null && studyMap.ParentBook.Title != null)
            params.putString("Book", studyMap.ParentBook.Title);

        params.putString("Source", source);
        Application.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

        // Analytics
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setAction("Content View")
                .setCategory(studyMap.getContentTypeString())
                .setLabel(title + ":" + studyMap.Title)
                .set("ID", String.valueOf(studyMap.ID));
        Application.tracker.send(builder.build());
    }

    /**
     * Logs a list view of a hierarchy to both channels. The book name found below is both the
     * Firebase Book parameter and the tracker category, and getBundleTirePrice supplies the price
     * parameter as a string.
     */
    public static void trackContentList(ModelHierarchy hierarchy) {
        final Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(hierarchy.ID));
        params.putString("item_name", hierarchy.Title);
        params.putString("price", hierarchy.getBundleTirePrice());

        // Starts as "Unknown", so both the Book parameter and the tracker category always get a
        // non-null value.
        String bookName = "Unknown";
        if (hierarchy.BookTitle != null) bookName = hierarchy.BookTitle;
        else if (hierarchy.ParentBook != null && hierarchy.ParentBook.Title != null)
            bookName = hierarchy.ParentBook.Title;

        params.putString("Book", bookName);
        Application.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);

        // Analytics
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setAction("Content List View")
                .setCategory(bookName)
                .setLabel(hierarchy.Title)
                .set("ID", String.valueOf(hierarchy.ID));
        Application.tracker.send(builder.build());
    }

    /**
     * Adds a line to the FirebaseCrash log, which goes out with a later crash report; nothing is
     * sent to the tracker.
     */
    public static void logMessage(String message) {
        FirebaseCrash.log(message);
    }

    /**
     * Reports the exception to FirebaseCrash and also sends a non-fatal exception hit. The hit's
     * description is getMessage(), which is null for exceptions made without a message.
     */
    public static void reportException(Exception exception) {
        FirebaseCrash.report(exception);

        // Analytics
        Application.tracker.send(new HitBuilders.ExceptionBuilder().setDescription(exception.getMessage()).setFatal(false).build());
    }

    /**
     * Sends one share as a Firebase SHARE event and as a tracker social hit, with the same action,
     * target and network in both.
     */
    public static void trackShare(String action, String target, String network) {
        final Bundle params = new Bundle();
        params.putString("Network", network);
        params.putString("Target", target);
        params.putString("Action", action);
        Application.analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);

        // Analytics
        final HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder()
                .setAction(action)
                .setNetwork(network)
                .setTarget(target);

        Application.tracker.send(builder.build());
    }

    /**
     * Records a spend as an int price with currency "Rial" in Firebase, and as a Commerce
     * "Purchase" event on the tracker whose value is the same price.
     */
    public static void trackPurchase(int price) {
        final Bundle params = new Bundle();
        params.putInt("price", price);
        params.putString(FirebaseAnalytics.Param.CURRENCY, "Rial");
        Application.analytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params);

        // Analytics
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setAction("Purchase")
                .setValue(price)
                .setCategory("Commerce");
        Application.tracker.send(builder.build());
    }


    @Override
    public void onCreate() {
        // Static fields are filled before any other setup, so helpers called after this point find
        // them set.
        super.onCreate();
        // This local GoogleAnalytics shadows the static analytics field; Application.analytics
        // below refers to the Firebase instance.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Application.appContext = getApplicationContext();
        Application.packageName = this.getPackageName();
        Application.analytics = FirebaseAnalytics.getInstance(this);
        Application.tracker = analytics.newTracker(R.xml.kaman_tracker);

        // FontAwesome is registered with Iconify before findTypefaceOf, which searches the
        // registered modules for the icon's font.
        Iconify
                .with(new FontAwesomeModule());

        Application.iconFont = Iconify.findTypefaceOf(FontAwesomeIcons.fa_user);

        // Order: resources and styles first, then storage, the API client and the database, then
        // downloads, the bitmap cache and offline packages. The usage event at the end is saved
        // only after all of these have run.
        KamanResources.loadResources(getApplicationContext());
        KamanStyles.init(getApplicationContext());
        NemoStyles.getInstance().init(getApplicationContext());

        OfflineStorage.getInstance().initialize(getApplicationContext());
        ApiClient.getInstance().init(getApplicationContext());
        DatabaseManager.getInstance().initialize(getApplicationContext());

        DownloadManager.getInstance().init(getApplicationContext());
        BitmapCache.getInstance().init(getApplicationContext());
        OfflinePackageManager.getInstance().init(getApplicationContext());

        // Points DEFAULT, MONOSPACE, SERIF and SANS_SERIF at the same asset font. On Lollipop and
        // later each call installs an equivalent one-entry font map, so the four calls have the
        // effect of one.
        FontOverrider.overrideFont(this, "DEFAULT", "Al-Jazeera-Arabic-Regular.ttf");
        FontOverrider.overrideFont(this, "MONOSPACE", "Al-Jazeera-Arabic-Regular.ttf");
        FontOverrider.overrideFont(this, "SERIF", "Al-Jazeera-Arabic-Regular.ttf");
        FontOverrider.overrideFont(this, "SANS_SERIF", "Al-Jazeera-Arabic-Regular.ttf");

        // Forces English for Locale.getDefault() and for this app's resources, whatever the device
        // language is.
        Locale loc = new Locale(Locale.ENGLISH.getLanguage());
        Locale.setDefault(loc);
        Configuration configuration = new Configuration();

        // setLocale exists only from API 17 (JELLY_BEAN_MR1); older versions need the public
        // locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(loc);
        else configuration.locale = loc;

        // Applies the English configuration to the application context's resources, using the base
        // context's display metrics.
        Application.appContext.getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        // With dry run off, tracker hits are actually dispatched.
        GoogleAnalytics.getInstance(this).setDryRun(false);

        // Subscribes to five sections, but onMessage acts only on Authentication, Registration and
        // Purchases; Application and Transactions messages arrive and are ignored.
        EventBus.getInstance().addListener(SectionType.Application, this);
        EventBus.getInstance().addListener(SectionType.Authentication, this);
        EventBus.getInstance().addListener(SectionType.Registration, this);
        EventBus.getInstance().addListener(SectionType.Purchases, this);
        EventBus.getInstance().addListener(SectionType.Transactions, this);

        // Save a usage
        UsageEventRepository.getInstance().saveEvent(ModelUsageEvent.CreateAppOpened());
    }

    @Override
    public void onMessage(SectionType section, int id, Object value) {
        if (section == SectionType.Authentication) {
            // On login, the Firebase user ID becomes "user_" plus the numeric ID, formatted with
            // Locale.UK so the digits stay ASCII; ID 42 gives "user_42". Role, year and field then
            // become user properties.
            if (id == AccountEvent.Authenticated.getValue()) {
                final ModelUser user = AccountManager.getInstance().getUser();
                Application.analytics.setUserId(String.format(Locale.UK, "user_%d", AccountManager.getInstance().getUser().ID));
                Application.analytics.setUserProperty("Role", user.getRole());
                Application.analytics.setUserProperty("Year", user.getYear());
                Application.analytics.setUserProperty("Field", user.getField());
            }
        } else if (section == SectionType.Registration) {
            if (id == RegistrationEvent.Registered.getValue()) {
                final Bundle params = new Bundle();
                // The sign-up method is always "AndroidApp" for registrations reported here.
                params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "AndroidApp");
                Application.analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
            }
        } else if (section == SectionType.Purchases) {
            // After a CharkhoonePurchaseConsumeSuccess message, a fixed Persian message is shown
            // in a dialog, with the application itself passed as the context.
            if (id == PurchaseEvent.CharkhoonePurchaseConsumeSuccess.getValue()) {
                DialogFactory.showMessageDialog(this, "حساب کاربری شما شارژ شد.", "", null);
            }
        }
    }

    /**
     * Replaces system typefaces by writing Typeface's private static fields through reflection.
     */
    public static final class FontOverrider {

        /**
         * Loads the asset file as a Typeface and installs it under defaultFontNameToOverride. A
         * missing asset makes createFromAsset throw before any font is changed.
         */
        public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            setSystemFont(defaultFontNameToOverride, customFontTypeface);
        }

        protected static void setSystemFont(String fontName, Typeface typeface) {
            // From Lollipop on, fontName is not used. The private sSystemFontMap is replaced by a
            // new map holding only "sans-serif" mapped to the typeface, so no other family name
            // remains in it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    final Map<String, Typeface> fontMap = new HashMap<>();
                    fontMap.put("sans-serif", typeface);
                    final Field field = Typeface.class.getDeclaredField("sSystemFontMap");
                    field.setAccessible(true);
                    field.set(null, fontMap);
                    return;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // Before Lollipop, the static Typeface field named by fontName, such as DEFAULT or
                // SERIF, is set directly.
                try {
                    final Field field = Typeface.class.getDeclaredField(fontName);
                    field.setAccessible(true);
                    field.set(null, typeface);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
