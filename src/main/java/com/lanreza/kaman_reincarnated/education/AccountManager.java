/*
 * Keeps the signed-in user in one shared instance and wraps every account, wallet, purchase,
 * partner, profile and password-reset call to the server. Each call builds an endpoint, sends it
 * through ApiClient and returns nothing; the outcome reaches the rest of the app as an EventBus
 * event. On success the event carries the parsed model, and on failure it carries the ModelError.
 * The user field is the shared state: sign-in sets it, sign-out and some failures clear it, and
 * the partner and profile calls change it. Most endpoints are built from user.ID, so a signed-in
 * user is needed first. Of those calls, only fetchBalance, fetchBundlePrice, purchaseBundle and
 * cancelLatestIncrease check isLoggedIn themselves.
 */
package com.lanreza.kaman_reincarnated.education;

import android.util.Log;

import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.PurchaseEvent;
import com.lanreza.kaman_reincarnated.core.events.RegistrationEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.WalletEvent;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.util.Hashing;
import com.lanreza.kaman_reincarnated.models.ModelAccessToken;
import com.lanreza.kaman_reincarnated.models.ModelBalance;
import com.lanreza.kaman_reincarnated.models.ModelBundle;
import com.lanreza.kaman_reincarnated.models.ModelChargeList;
import com.lanreza.kaman_reincarnated.models.ModelDevice;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelPassword;
import com.lanreza.kaman_reincarnated.models.ModelPrice;
import com.lanreza.kaman_reincarnated.models.ModelSubmittedPhoneNumberStatus;
import com.lanreza.kaman_reincarnated.models.ModelSuccessVerb;
import com.lanreza.kaman_reincarnated.models.ModelTransaction;
import com.lanreza.kaman_reincarnated.models.ModelUser;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AccountManager {
    /**
     * Null means nobody is signed in; isLoggedIn and every profile getter branch on this.
     */
    protected ModelUser user;

    /**
     * Handle returned by the latest transactions fetch, kept so that the next fetch can cancel it.
     */
    private Object pendingRequest;

    /**
     * The JVM initializes this nested class only on its first use, so INSTANCE is created lazily,
     * exactly once, when getInstance is first called.
     */
    static class InstanceHolder {
        static final AccountManager INSTANCE = new AccountManager();
    }

    public static synchronized AccountManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private so that the holder's INSTANCE is the only AccountManager.
     */
    private AccountManager() {
    }

    public boolean isLoggedIn() {
        return this.user != null;
    }

    public ModelUser getUser() {
        return this.user;
    }

    /**
     * Only a signed-in student supplies the year; a signed-out user, or a signed-in user who is
     * not a student, gets the offline device's ProfileYear instead.
     */
    public int getProfileYear() {
        return isLoggedIn() && this.user.isStudent() ? this.user.Student.Year :
            ModelDevice.getOfflineDevice().ProfileYear;
    }

    /**
     * The year is whichever value getProfileYear picked, from the student or from the device.
     */
    public boolean isProfileYearValid() {
        return KamanResources.isValidOptionCount(this.getProfileYear());
    }

    /**
     * Uses the same student-or-device fallback as getProfileYear.
     */
    public int getProfileField() {
        return isLoggedIn() && this.user.isStudent() ? this.user.Student.Field :
            ModelDevice.getOfflineDevice().ProfileField;
    }

    /**
     * Unlike the year and field, there is no device fallback: a guest or non-student always gets
     * 0.
     */
    public int getExams() {
        return isLoggedIn() && this.user.isStudent() ? this.user.Student.Exams : 0;
    }

    /**
     * Needs no student check, so any signed-in user's Gender wins over the device's ProfileGender.
     */
    public int getGender() {
        return isLoggedIn() ? this.user.Gender : ModelDevice.getOfflineDevice().ProfileGender;
    }

    /**
     * Sends the username, the SHA-1 hash of the password, the device's update fields and
     * remember-me=true to /signin. Success and failure are handled asynchronously by the listener
     * below.
     */
    public void signIn(String username, String password) {
        HashMap<String,String> data = new HashMap<>();
        try {
            ModelDevice device = ModelDevice.getOfflineDevice();

            data.put("username", username);
            // Only the hash is sent, never the plain password. A NoSuchAlgorithmException is
            // logged here, and the request below is still sent with whatever entries were added
            // before it.
            data.put("password", com.lanreza.kaman_reincarnated.core.util.Hashing.sha1(password));
            // The device state travels with the credentials, so the server sees the current device
            // at sign-in.
            data.putAll(device.getUpdateHashMap());
            data.put("remember-me", "true");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Orbis", "Could not create sha1 hash: " + e.getLocalizedMessage());
        }
        ApiClient
            .getInstance()
            .get("/signin", data, ModelUser.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleUser((ModelUser)o);
                }

                // Sets the user before dispatching Authenticated, so listeners that call getUser
                // or isLoggedIn already see the new session. The sync starts only after listeners
                // have been told.
                public void handleUser(ModelUser user) {
                    AccountManager.this.user = user;
                    // Stores the server's PhoneNumber, not the username that was typed.
                    AppSettings.getInstance().setLastLoginUsername(AccountManager.this.user.PhoneNumber);
                    // A response without a token leaves any previously stored token untouched.
                    if (user.AccessToken != null) {
                        AppSettings.getInstance().saveAccessToken(user.AccessToken);
                    }
                    if (user.Device != null) {
                        // Merges the server's copy of the device into the local offline device,
                        // which the profile getters fall back on.
                        ModelDevice.getOfflineDevice().ApplyUpdatesFromRemoteDevice(user.Device);
                    }
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.Authenticated.getValue(),
                        user
                    );
                    AppSettings.getInstance().setEverAuthenticated(true);
                    SyncManager.getInstance().sync();
                }

                @Override
                public void onResponseError(ModelError error) {
                    // Clears the user on failure, even if someone was signed in, so isLoggedIn
                    // turns false before Failed is dispatched.
                    AccountManager.this.user = null;
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.Failed.getValue(),
                        error
                    );
                }
            });
    }

    /**
     * Repeats signIn's flow, but the credentials are the stored token's TokenID (as a decimal
     * string) and Token instead of a username and hashed password.
     */
    public void signInWithToken(ModelAccessToken token) {
        HashMap<String,String> data = new HashMap<>();
        ModelDevice device = ModelDevice.getOfflineDevice();

        data.put("token_id", Integer.toString(token.TokenID));
        data.put("token", token.Token);
        data.putAll(device.getUpdateHashMap());

        ApiClient
            .getInstance()
            .get("/signin", data, ModelUser.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleUser((ModelUser)o);
                }

                // Runs the same success sequence as signIn: set the user, remember the phone, save
                // any new token, merge the device, dispatch Authenticated, flag
                // ever-authenticated, then sync.
                public void handleUser(ModelUser user) {
                    AccountManager.this.user = user;
                    AppSettings.getInstance().setLastLoginUsername(AccountManager.this.user.PhoneNumber);
                    if (user.AccessToken != null) {
                        AppSettings.getInstance().saveAccessToken(user.AccessToken);
                    }
                    if (user.Device != null) {
                        ModelDevice.getOfflineDevice().ApplyUpdatesFromRemoteDevice(user.Device);
                    }
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.Authenticated.getValue(),
                        user
                    );
                    AppSettings.getInstance().setEverAuthenticated(true);
                    SyncManager.getInstance().sync();
                }

                @Override
                public void onResponseError(ModelError error) {
                    AccountManager.this.user = null;
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.Failed.getValue(),
                        error
                    );
                }
            });
    }

    /**
     * Chooses the start-up path. With a saved token, sign-in is attempted; with none, only the
     * device is refreshed, and the user stays null.
     */
    public void signInFromStoredToken() {
        ModelAccessToken token = AppSettings.getInstance().getAccessToken();
        if (token != null) {
            this.signInWithToken(token);
        } else {
            this.refreshDevice();
        }
    }

    /**
     * Posts the device's update fields to /device/<device uid>/dynamic, then merges the returned
     * device and starts a sync. Errors are ignored and no event is dispatched.
     */
    public void refreshDevice() {
        ModelDevice device = ModelDevice.getOfflineDevice();
        // Formatting with Locale.UK keeps the endpoint in ASCII characters, whatever the phone's
        // locale.
        String endpoint = String.format(
            Locale.UK,
            "/device/%s/dynamic",
            AppSettings.getInstance().getDeviceUid()
        );
        ApiClient
            .getInstance()
            .post(endpoint, device.getUpdateHashMap(), ModelDevice.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleDevice((ModelDevice)o);
                }

                public void handleDevice(ModelDevice device) {
                    ModelDevice.getOfflineDevice().ApplyUpdatesFromRemoteDevice(device);
                    SyncManager.getInstance().sync();
                }

                @Override
                public void onResponseError(ModelError error) {

                }
            });
    }

    /**
     * Hands the file at path to ApiClient.downloadFile for /avatar/user/<id> and reads a ModelUser
     * back. This needs a signed-in user because of user.ID.
     */
    public void uploadAvatar(String path) {
        String endpoint = String.format(
            Locale.UK,
            "/avatar/user/%s",
            String.format(Locale.UK, "%d", this.user.ID)
        );
        ApiClient
            .getInstance()
            .downloadFile(endpoint, new File(path), ModelUser.class, null, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleUser((ModelUser)o);
                }

                // Dispatches AvatarUpdated with a null payload, then evicts the cached bitmap for
                // the returned user's ID, so the next avatar load cannot reuse the old image.
                public void handleUser(ModelUser user) {
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.AvatarUpdated.getValue(),
                        null
                    );
                    BitmapCache.getInstance().evictAvatar(user.ID);
                }

                @Override
                public void onResponseError(ModelError error) {
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.AvatarUpdateFailed.getValue(),
                        error
                    );
                }
            });
    }

    /**
     * Clears the local session before contacting the server, and passes no listener, so the
     * /signout result is never examined. SignedOut is dispatched at once rather than after the
     * server replies.
     */
    public void signOut() {
        this.user = null;
        AppSettings.getInstance().saveAccessToken((ModelAccessToken)null);
        ApiClient
            .getInstance()
            .get("/signout", (Map)null, (Class)null, (ResponseListener)null);
        EventBus.getInstance().dispatch(
            SectionType.Authentication,
            AccountEvent.SignedOut.getValue(),
            null
        );
    }

    /**
     * Does nothing, and dispatches no event, when nobody is signed in.
     */
    public void fetchBalance() {
        if (this.isLoggedIn()) {
            String endpoint = String.format(
                Locale.UK,
                "/student/%s/balance",
                String.format(Locale.UK, "%d", this.user.ID)
            );
            ApiClient.getInstance().fetch(endpoint, ModelBalance.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleBalance((ModelBalance)o);
                }

                public void handleBalance(ModelBalance balance) {
                    EventBus.getInstance().dispatch(
                        SectionType.Transactions,
                        WalletEvent.BalanceFetched.getValue(),
                        balance
                    );
                }

                @Override
                public void onResponseError(ModelError error) {
                    // Only error code 1012 ends the session here. The user is cleared before
                    // BalanceFetchFailed is sent, and SignedOut follows it, so both sets of
                    // listeners see the logged-out state.
                    if (error.Wrapper.Code == 1012) {
                        AccountManager.this.user = null;
                    }
                    EventBus.getInstance().dispatch(
                        SectionType.Transactions,
                        WalletEvent.BalanceFetchFailed.getValue(),
                        error
                    );
                    if (error.Wrapper.Code == 1012) {
                        EventBus.getInstance().dispatch(
                            SectionType.Authentication,
                            AccountEvent.SignedOut.getValue(),
                            null
                        );
                    }
                }
            });
        }
    }

    /**
     * Fetches /student/<user id>/purchase/<bundle id>/price. Like fetchBalance, it is silent when
     * signed out.
     */
    public void fetchBundlePrice(final ModelBundle bundle) {
        if (this.isLoggedIn()) {
            String endpoint = String.format(
                Locale.UK,
                "/student/%s/purchase/%s/price",
                String.format(Locale.UK, "%d", this.user.ID),
                String.format(Locale.UK, "%d", bundle.ID)
            );
            ApiClient.getInstance().fetch(endpoint, ModelPrice.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handlePrice((ModelPrice)o);
                }

                public void handlePrice(ModelPrice price) {
                    EventBus.getInstance().dispatch(
                        SectionType.Purchases,
                        PurchaseEvent.PriceFetched.getValue(),
                        price
                    );
                }

                @Override
                public void onResponseError(ModelError error) {
                    EventBus.getInstance().dispatch(
                        SectionType.Purchases,
                        PurchaseEvent.PriceFetchFailed.getValue(),
                        error
                    );
                }
            });
        }
    }

    /**
     * Requests the purchase of the bundle. Listeners receive Purchased or PurchaseFailed; nothing
     * is sent when signed out.
     */
    public void purchaseBundle(final ModelBundle bundle) {
        if (this.isLoggedIn()) {
            String endpoint = String.format(
                Locale.UK,
                "/student/%s/purchase/%s",
                String.format(Locale.UK, "%d", this.user.ID),
                String.format(Locale.UK, "%d", bundle.ID)
            );
            ApiClient
                .getInstance()
                .get(endpoint, null, ModelSuccessVerb.class, new ResponseListener() {
                    @Override
                    public void onResponseSuccess(Object o) {
                        this.handleVerb((ModelSuccessVerb)o);
                    }

                    public void handleVerb(ModelSuccessVerb verb) {
                        EventBus.getInstance().dispatch(
                            SectionType.Purchases,
                            PurchaseEvent.Purchased.getValue(),
                            verb
                        );
                        // The purchase is tracked after the Purchased event and only when the
                        // bundle carries TireData; otherwise it goes untracked.
                        if (bundle.TireData != null) {
                            Application.trackPurchase((int) bundle.TireData.Price);
                        }
                    }

                    @Override
                    public void onResponseError(ModelError error) {
                        EventBus.getInstance().dispatch(
                            SectionType.Purchases,
                            PurchaseEvent.PurchaseFailed.getValue(),
                            error
                        );
                    }
                });
        }
    }

    /**
     * Puts the number straight into the path, unencoded. getInstance() here is this same object,
     * so a signed-in user is required.
     */
    public void submitPartnerNumber(String number) {
        String endpoint = String.format(
            Locale.UK,
            "/student/%s/partner/%s/submit",
            String.format(Locale.UK, "%d", AccountManager.getInstance().getUser().ID),
            number
        );
        ApiClient
            .getInstance()
            .get(
                endpoint,
                null,
                ModelSubmittedPhoneNumberStatus.class,
                new ResponseListener() {
                    @Override
                    public void onResponseSuccess(Object o) {
                        this.handleStatus((ModelSubmittedPhoneNumberStatus)o);
                    }

                    public void handleStatus(ModelSubmittedPhoneNumberStatus status) {
                        EventBus.getInstance().dispatch(
                            SectionType.Authentication,
                            AccountEvent.SubmitNumber.getValue(),
                            status
                        );
                    }

                    @Override
                    public void onResponseError(ModelError error) {
                        EventBus.getInstance().dispatch(
                            SectionType.Authentication,
                            AccountEvent.SubmitNumberFailed.getValue(),
                            error
                        );
                    }
                }
            );
    }

    /**
     * Success dispatches the whole array as one payload. Failures are swallowed, so listeners get
     * no event on error.
     */
    public void fetchSubmittedNumbers() {
        String endpoint = String.format(
            Locale.UK,
            "/student/%s/partner/all",
            String.format(Locale.UK, "%d", AccountManager.getInstance().getUser().ID)
        );
        ApiClient
            .getInstance()
            .fetch(
                endpoint,
                ModelSubmittedPhoneNumberStatus[].class,
                new ResponseListener() {
                    @Override
                    public void onResponseSuccess(Object o) {
                        this.handleStatuses((ModelSubmittedPhoneNumberStatus[])o);
                    }

                    public void handleStatuses(ModelSubmittedPhoneNumberStatus[] status) {
                        EventBus.getInstance().dispatch(
                            SectionType.Authentication,
                            AccountEvent.FetchedSubmittedNumbers.getValue(),
                            status
                        );
                    }

                    @Override
                    public void onResponseError(ModelError error) {}
                }
            );
    }

    /**
     * On success, the returned partner is stored on the current user before ParentPartnerAdded is
     * dispatched, so listeners read the updated user.
     */
    public void addParentPartner(String number) {
        String endpoint = String.format(
            Locale.UK,
            "/student/%s/partner/parent/%s",
            String.format(Locale.UK, "%d", AccountManager.getInstance().getUser().ID),
            number
        );
        ApiClient
            .getInstance()
            .get(endpoint, null, ModelUser.ModelUserPartner.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handlePartner((ModelUser.ModelUserPartner)o);
                }

                public void handlePartner(ModelUser.ModelUserPartner partner) {
                    AccountManager.this.user.ParentPartner = partner;
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.ParentPartnerAdded.getValue(),
                        partner
                    );
                }

                @Override
                public void onResponseError(ModelError error) {
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.ParentPartnerAddFailed.getValue(),
                        error
                    );
                }
            });
    }

    /**
     * Clears ParentPartner only after the server confirms. A failed call leaves the local partner
     * in place.
     */
    public void removeParentPartner() {
        String endpoint = String.format(
            Locale.UK,
            "/student/%s/partner/parent/remove",
            String.format(Locale.UK, "%d", AccountManager.getInstance().getUser().ID)
        );
        ApiClient
            .getInstance()
            .get(endpoint, null, ModelSuccessVerb.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleVerb((ModelSuccessVerb)o);
                }

                public void handleVerb(ModelSuccessVerb verb) {
                    AccountManager.this.user.ParentPartner = null;
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.ParentPartnerRemoved.getValue(),
                        null
                    );
                }

                @Override
                public void onResponseError(ModelError error) {
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.ParentPartnerRemoveFailed.getValue(),
                        error
                    );
                }
            });
    }

    /**
     * Only creates the account. The user field is left as it is and nothing is signed in; callers
     * must sign in separately after Registered arrives.
     */
    public void register(HashMap<String, String> data) {
        ApiClient
            .getInstance()
            .get("/student", data, ModelUser.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleUser((ModelUser)o);
                }

                public void handleUser(ModelUser user) {
                    EventBus.getInstance().dispatch(
                        SectionType.Registration,
                        RegistrationEvent.Registered.getValue(),
                        user
                    );
                }

                @Override
                public void onResponseError(ModelError error) {
                    EventBus.getInstance().dispatch(
                        SectionType.Registration,
                        RegistrationEvent.RegisterFailed.getValue(),
                        error
                    );
                }
            });
    }

    public void updateProfile(HashMap<String, String> data) {
        // The role picks the path prefix: a student's checks win first, then a teacher's, and
        // anything else goes to staff. For example, a teacher with ID 42 posts to /teacher/42.
        String userType = this.user.isStudent() ? "student" : this.user.isTeacher() ? "teacher" : "staff";
        String endpoint = String.format(
            Locale.UK,
            "/%s/%s",
            userType,
            String.format(Locale.UK, "%d", this.user.ID)
        );
        ApiClient
            .getInstance()
            .post(endpoint, data, ModelUser.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleUser((ModelUser)o);
                }

                public void handleUser(ModelUser user) {
                    // Merges into the existing ModelUser object, so anyone holding the reference
                    // from getUser sees the change. Only when no user is set is the response
                    // adopted. The event carries the response object, not the merged user.
                    if (AccountManager.this.user != null) {
                        AccountManager.this.user.UpdateFromRemote(user);
                    } else {
                        AccountManager.this.user = user;
                    }
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.ProfileUpdated.getValue(),
                        user
                    );
                }

                @Override
                public void onResponseError(ModelError error) {
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.ProfileUpdateFailed.getValue(),
                        error
                    );
                }
            });
    }

    /**
     * The charge list is reported under the wallet's bank events, BanksFetched and
     * BankFetchedError. It needs no signed-in user.
     */
    public void fetchCharges() {
        String endpoint = "/charges/list";
        ApiClient.getInstance().fetch(endpoint, ModelChargeList.class, new ResponseListener() {
            @Override
            public void onResponseSuccess(Object o) {
                this.handleCharges((ModelChargeList) o);
            }

            public void handleCharges(ModelChargeList list) {
                EventBus.getInstance().dispatch(
                    SectionType.Transactions,
                    WalletEvent.BanksFetched.getValue(),
                    list
                );
            }

            @Override
            public void onResponseError(ModelError error) {
                EventBus.getInstance().dispatch(
                    SectionType.Transactions,
                    WalletEvent.BankFetchedError.getValue(),
                    error
                );
            }
        });
    }

    // Cancels the previously tracked request before tracking the new one
    private void setPendingRequest(Object request) {
        // The previous handle is passed to cancelRequest before being replaced, so at most one
        // transactions request is tracked at a time.
        if (this.pendingRequest != null) {
            ApiClient.getInstance().cancelRequest(this.pendingRequest);
        }
        this.pendingRequest = request;
    }

    /**
     * Routes the request through setPendingRequest, so calling this twice in a row cancels the
     * first call's request through ApiClient.cancelRequest.
     */
    public void fetchTransactions() {
        String endpoint = String.format(
            Locale.UK,
            "/student/%s/transactions",
            String.format(Locale.UK, "%d", this.user.ID)
        );
        this.setPendingRequest(
            ApiClient.getInstance().fetch(
                endpoint,
                ModelTransaction[].class,
                new ResponseListener() {
                    @Override
                    public void onResponseSuccess(Object o) {
                        this.handleTransactions((ModelTransaction[])o);
                    }

                    public void handleTransactions(ModelTransaction[] transactions) {
                        EventBus.getInstance().dispatch(
                            SectionType.Transactions,
                            WalletEvent.FetchedTransactions.getValue(),
                            transactions
                        );
                    }

                    @Override
                    public void onResponseError(ModelError error) {
                        EventBus.getInstance().dispatch(
                            SectionType.Transactions,
                            WalletEvent.FetchFailed.getValue(),
                            error
                        );
                    }
                }
            )
        );
    }

    /**
     * Both responses are ignored and no event is dispatched, so callers cannot learn from this
     * class whether the cancel succeeded.
     */
    public void cancelLatestIncrease() {
        if (this.isLoggedIn()) {
            String endpoint = String.format(
                Locale.UK,
                "/increase/%s/latest/cancel",
                String.format(Locale.UK, "%d", this.user.ID)
            );
            ApiClient
                .getInstance()
                .get(endpoint, null, ModelSuccessVerb.class, new ResponseListener() {
                    @Override
                    public void onResponseSuccess(Object o) {
                        this.handleVerb((ModelSuccessVerb)o);
                    }

                    public void handleVerb(ModelSuccessVerb verb) {

                    }

                    @Override
                    public void onResponseError(ModelError error) {

                    }
                });
        }
    }

    /**
     * Both passwords are sent as SHA-1 hashes. Unlike signIn, a missing algorithm is rethrown as a
     * RuntimeException, so no request is made. The returned user goes only into the event; the
     * stored user is not replaced.
     */
    public void changePassword(String oldPassword, String newPassword) {
        HashMap<String, String> data = new HashMap<>();
        String endpoint = String.format(
            Locale.UK,
            "/student/%s/change-password",
            String.format(Locale.UK, "%d", this.user.ID)
        );

        try {
            data.put("password", Hashing.sha1(oldPassword));
            data.put("newpass", Hashing.sha1(newPassword));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        ApiClient
            .getInstance()
            .get(endpoint, data, ModelUser.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object o) {
                    this.handleUser((ModelUser)o);
                }

                public void handleUser(ModelUser user) {
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.PasswordUpdated.getValue(),
                        user
                    );
                }

                @Override
                public void onResponseError(ModelError error) {
                    EventBus.getInstance().dispatch(
                        SectionType.Authentication,
                        AccountEvent.PasswordUpdateFailed.getValue(),
                        error
                    );
                }
            });
    }

    /**
     * First step of the reset flow. The ModelPassword that arrives with ResetPasswordRequest must
     * be passed to checkResetCode and resetPassword, which build their paths from its ID.
     */
    public void requestPasswordReset(String phoneNumber) {
        String endpoint = String.format(Locale.UK, "/verify/request/4/%s", phoneNumber);
        ApiClient.getInstance().fetch(endpoint, ModelPassword.class, new ResponseListener() {
            @Override
            public void onResponseSuccess(Object o) {
                this.handlePassword((ModelPassword)o);
            }

            public void handlePassword(ModelPassword password) {
                EventBus.getInstance().dispatch(
                    SectionType.Authentication,
                    AccountEvent.ResetPasswordRequest.getValue(),
                    password
                );
            }

            @Override
            public void onResponseError(ModelError error) {
                EventBus.getInstance().dispatch(
                    SectionType.Authentication,
                    AccountEvent.ResetPasswordFailed.getValue(),
                    error
                );
            }
        });
    }

    /**
     * Second step: the user-entered code goes into the path beside the reset ID. On success,
     * listeners get ResetPasswordChecked.
     */
    public void checkResetCode(String code, ModelPassword password) {
        String endpoint = String.format(
            Locale.UK,
            "/verify/check/%s/%s",
            String.format(Locale.UK, "%d", password.ID),
            code
        );
        ApiClient.getInstance().fetch(endpoint, ModelPassword.class, new ResponseListener() {
            @Override
            public void onResponseSuccess(Object o) {
                this.handlePassword((ModelPassword)o);
            }

            public void handlePassword(ModelPassword p) {
                EventBus.getInstance().dispatch(
                    SectionType.Authentication,
                    AccountEvent.ResetPasswordChecked.getValue(),
                    p
                );
            }

            @Override
            public void onResponseError(ModelError error) {
                // All three reset steps report failure as ResetPasswordFailed, so the event type
                // alone does not say which step failed.
                EventBus.getInstance().dispatch(
                    SectionType.Authentication,
                    AccountEvent.ResetPasswordFailed.getValue(),
                    error
                );
            }
        });
    }

    /**
     * Final step: sends data with the reset ID and the code already checked. Success is reported
     * as ResetPasswordSuccess.
     */
    public void resetPassword(
        HashMap<String,String> data, ModelPassword password, String resetCode
    ) {
        String endpoint = String.format(
            Locale.UK,
            "/verify/reset-password/%s/%s",
            String.format(Locale.UK, "%d", password.ID),
            resetCode
        );
        ApiClient.getInstance().get(endpoint, data, ModelPassword.class, new ResponseListener() {
            @Override
            public void onResponseSuccess(Object o) {
                this.handlePassword((ModelPassword)o);
            }

            public void handlePassword(ModelPassword p) {
                EventBus.getInstance().dispatch(
                    SectionType.Authentication,
                    AccountEvent.ResetPasswordSuccess.getValue(),
                    p
                );
            }

            @Override
            public void onResponseError(ModelError error) {
                EventBus.getInstance().dispatch(
                    SectionType.Authentication,
                    AccountEvent.ResetPasswordFailed.getValue(),
                    error
                );
            }
        });
    }
}
