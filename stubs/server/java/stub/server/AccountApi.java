// Stand-in for the app's REST API (the real server cannot be had): accounts and the wallet.
// Sign-in (password digest or stored token), sign-out, devices, register, profile, avatar, password
// change and reset (codes go to the server log), partner numbers, parent partner, balance, bundle
// price and purchase (checked against the balance), charges, transactions, the bank charge (a
// billing stand-in that never gets paid) and the app version.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stub.server.BackendServer.ApiError;
import stub.server.BackendServer.Call;
import stub.server.BackendServer.Reply;
import stub.server.DataStore.Account;
import stub.server.DataStore.Bundle;
import stub.server.DataStore.Charge;
import stub.server.DataStore.Device;
import stub.server.DataStore.Partner;
import stub.server.DataStore.PartnerNumber;
import stub.server.DataStore.Purchase;
import stub.server.DataStore.ResetRequest;
import stub.server.DataStore.Session;
import stub.server.DataStore.Token;
import stub.server.DataStore.Transaction;

import static stub.server.BackendServer.nz;
import static stub.server.BackendServer.obj;
import static stub.server.BackendServer.verb;

final class AccountApi {

    private AccountApi() {
    }

    static void register(BackendServer s) {
        s.route("POST", "/signin", AccountApi::signIn);
        s.route("POST", "/signout", AccountApi::signOut);
        s.route("PUT", "/device/{duid}/dynamic", AccountApi::device);
        s.route("POST", "/avatar/user/{uid}", AccountApi::uploadAvatar);
        s.route("GET", "/avatar/user/{uid}", AccountApi::avatar);
        s.route("POST", "/student", AccountApi::registerStudent);
        s.route("POST", "/student/{uid}/change-password", AccountApi::changePassword);
        s.route("GET", "/verify/request/{type}/{phone}", AccountApi::requestReset);
        s.route("GET", "/verify/check/{rid}/{code}", AccountApi::checkReset);
        s.route("POST", "/verify/reset-password/{rid}/{code}", AccountApi::resetPassword);
        s.route("GET", "/student/{uid}/partner/all", AccountApi::partnerNumbers);
        s.route("POST", "/student/{uid}/partner/parent/remove", AccountApi::removeParent);
        s.route("POST", "/student/{uid}/partner/parent/{phone}", AccountApi::addParent);
        s.route("POST", "/student/{uid}/partner/{phone}/submit", AccountApi::submitPartner);
        s.route("GET", "/student/{uid}/balance", AccountApi::balance);
        s.route("GET", "/student/{uid}/purchase/{bid}/price", AccountApi::price);
        s.route("POST", "/student/{uid}/purchase/{bid}", AccountApi::purchase);
        s.route("GET", "/student/{uid}/transactions", AccountApi::transactions);
        s.route("GET", "/charges/list", AccountApi::charges);
        s.route("POST", "/increase/{uid}/latest/cancel", AccountApi::cancelLatestCharge);
        s.route("POST", "/increase/{uid}/bank/{bank}/raw/{amount}/os/{os}/osv/{osv}", AccountApi::bankCharge);
        s.route("GET", "/app/{os}/latest", AccountApi::appVersion);
        // Profile update: the role in the path must be the account's own.
        s.route("PUT", "/{role}/{uid}", AccountApi::updateProfile);
    }

    // ---- JSON ----

    static JsonObject userJson(DataStore store, Account a) {
        JsonObject o = obj("id", a.id, "email", nz(a.email), "phone", nz(a.phone),
                "firstname", nz(a.firstname), "lastname", nz(a.lastname), "birthday", nz(a.birthday),
                "state", nz(a.state), "city", nz(a.city), "gender", a.gender, "isSandbox", a.isSandbox);
        if ("teacher".equals(a.role)) {
            o.add("teacher", teacherData(a));
        } else if ("staff".equals(a.role)) {
            o.add("staff", obj("firstname", nz(a.firstname), "lastname", nz(a.lastname)));
        } else {
            o.add("student", obj("firstname", nz(a.firstname), "lastname", nz(a.lastname), "city", nz(a.city),
                    "state", nz(a.state), "birthday", nz(a.birthday), "study_year", a.studyYear,
                    "study_field", a.studyField, "gender", a.gender, "study_exams", a.studyExams));
        }
        if (a.parentPartner != null) o.add("parent_partner", partnerJson(a.parentPartner));
        return o;
    }

    static JsonObject teacherData(Account a) {
        return obj("firstname", nz(a.firstname), "lastname", nz(a.lastname), "brief_desc", nz(a.briefDesc),
                "global_msg", nz(a.globalMsg), "view_year", a.viewYear, "view_field", a.viewField, "zorder", a.zorder);
    }

    static JsonObject partnerJson(Partner p) {
        return obj("phone", nz(p.phone), "firstname", nz(p.firstname), "lastname", nz(p.lastname));
    }

    static JsonObject deviceJson(Device d) {
        return obj("id", d.id, "ostype", nz(d.ostype), "osv", nz(d.osv), "devtype", nz(d.devtype), "appv", nz(d.appv),
                "duid", nz(d.duid), "profile_field", d.profileField, "profile_year", d.profileYear,
                "profile_gender", d.profileGender);
    }

    // ---- Devices and sign-in ----

    /** Creates or updates the device named by duid from the device map the app sends. */
    static Device upsertDevice(Call c, String duid) {
        if (duid == null || duid.trim().isEmpty())
            throw new ApiError(1001, "MissingParameterException", "شناسه دستگاه فرستاده نشده است");
        Device d = c.store.deviceByDuid(duid);
        if (d == null) {
            d = new Device();
            d.id = DataStore.nextId(c.store.devices);
            d.duid = duid;
            c.store.devices.add(d);
        }
        if (c.form("devtype") != null) d.devtype = c.form("devtype");
        if (c.form("osv") != null) d.osv = c.form("osv");
        if (c.form("ostype") != null) d.ostype = c.form("ostype");
        if (c.form("appv") != null) d.appv = c.form("appv");
        if (c.form("pn_token") != null && !c.form("pn_token").equals(d.pnToken)) {
            d.pnToken = c.form("pn_token");
            c.server.log("device " + d.id + " (" + d.duid + ") push token " + d.pnToken);
        }
        d.profileField = intForm(c, "profile_field", d.profileField);
        d.profileYear = intForm(c, "profile_year", d.profileYear);
        d.profileGender = intForm(c, "profile_gender", d.profileGender);
        d.updatedAt = DataStore.now();
        return d;
    }

    static int intForm(Call c, String key, int fallback) {
        try {
            return c.form(key) == null ? fallback : Integer.parseInt(c.form(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Reply device(Call c) {
        return Reply.json(deviceJson(upsertDevice(c, c.param("duid"))));
    }

    /** #1 (username + password digest) and #2 (token_id + token) share /signin. */
    static Reply signIn(Call c) {
        DataStore store = c.store;
        Account account;
        Token token = null;
        if (c.form("token_id") != null) {
            long tokenId;
            try {
                tokenId = Long.parseLong(c.form("token_id").trim());
            } catch (NumberFormatException e) {
                tokenId = -1;
            }
            for (Token t : store.tokens)
                if (t.id == tokenId && t.token.equals(c.form("token"))) token = t;
            if (token == null)
                throw new ApiError(1011, "InvalidTokenException", "اعتبار ورود شما به پایان رسیده است. لطفا دوباره وارد شوید");
            account = store.account(token.userId);
            if (account == null)
                throw new ApiError(1011, "InvalidTokenException", "حساب کاربری پیدا نشد");
        } else {
            String username = c.requireForm("username");
            String password = c.requireForm("password");
            account = store.accountByLogin(username);
            if (account == null || account.password == null || !account.password.equalsIgnoreCase(password))
                throw new ApiError(1010, "AuthenticationException", "نام کاربری یا رمز عبور اشتباه است");
        }
        Device device = c.form("duid") != null ? upsertDevice(c, c.form("duid")) : null;
        if (device != null) device.userId = account.id;
        if (token == null) {
            token = new Token();
            token.id = DataStore.nextId(store.tokens);
            token.userId = account.id;
            token.token = DataStore.randomHex(20);
            token.deviceId = device != null ? device.id : 0;
            token.createdAt = DataStore.now();
            store.tokens.add(token);
        }
        // A live session on the request is re-bound rather than replaced, so a reply to a request
        // sent earlier under it cannot put an older session id back on the client.
        Session session = c.session;
        if (session == null) {
            session = new Session();
            session.id = DataStore.randomHex(16);
            store.sessions.put(session.id, session);
        }
        session.userId = account.id;
        session.tokenId = token.id;
        session.boundAt = DataStore.now();

        JsonObject user = userJson(store, account);
        user.add("accesstoken", obj("token_id", token.id, "token", token.token));
        if (device != null) user.add("device", deviceJson(device));
        Reply r = Reply.json(user);
        r.session = session.id;
        return r;
    }

    static Reply signOut(Call c) {
        Session s = c.session;
        if (s != null) {
            final long tokenId = s.tokenId;
            c.store.tokens.removeIf(t -> t.id == tokenId);
            c.store.sessions.remove(s.id);
        }
        return Reply.json(verb("signout", "از حساب خود خارج شدید"));
    }

    // ---- Register, profile, avatar, passwords ----

    static boolean isPhone(String phone) {
        return phone != null && phone.matches("\\d{11}");
    }

    static Reply registerStudent(Call c) {
        DataStore store = c.store;
        String phone = c.requireForm("phone");
        String password = c.requireForm("password");
        if (!isPhone(phone))
            throw new ApiError(1021, "InvalidPhoneException", "شماره همراه باید ۱۱ رقم باشد");
        if (!password.matches("[0-9a-fA-F]{40}"))
            throw new ApiError(1022, "InvalidPasswordException", "رمز عبور به شکل درست فرستاده نشده است");
        if (store.accountByLogin(phone) != null)
            throw new ApiError(1020, "DuplicateAccountException", "با این شماره همراه قبلا ثبت نام شده است");
        String email = nz(c.form("email")).trim();
        if (!email.isEmpty() && store.accountByLogin(email) != null)
            throw new ApiError(1020, "DuplicateAccountException", "با این پست الکترونیک قبلا ثبت نام شده است");
        Account a = new Account();
        a.id = DataStore.nextId(store.accounts);
        a.role = "student";
        a.phone = phone;
        a.email = email;
        a.password = password.toLowerCase(Locale.ROOT);
        applyProfile(c, a);
        a.createdAt = a.updatedAt = DataStore.now();
        // Whoever put this number forward first becomes the referrer.
        for (PartnerNumber p : store.partnerNumbers)
            if (phone.equals(p.phone) && p.userId != 0) {
                a.referrerId = p.userId;
                break;
            }
        store.accounts.add(a);
        c.server.log("registered account " + a.id + " phone " + phone);
        return Reply.json(userJson(store, a));
    }

    static void applyProfile(Call c, Account a) {
        if (c.form("firstname") != null) a.firstname = c.form("firstname");
        if (c.form("lastname") != null) a.lastname = c.form("lastname");
        if (c.form("city") != null) a.city = c.form("city");
        if (c.form("state") != null) a.state = c.form("state");
        if (c.form("birthday") != null) a.birthday = c.form("birthday");
        a.gender = intForm(c, "gender", a.gender);
        a.studyYear = intForm(c, "study_year", a.studyYear);
        a.studyField = intForm(c, "study_field", a.studyField);
        a.studyExams = intForm(c, "study_exams", a.studyExams);
        if (c.form("global_msg") != null) a.globalMsg = c.form("global_msg");
    }

    static Reply updateProfile(Call c) {
        Account a = c.requireUser(c.id("uid"));
        if (!c.param("role").equals(a.role))
            throw new ApiError(1013, "RoleMismatchException", "نقش کاربری " + c.param("role") + " با حساب شما یکی نیست");
        applyProfile(c, a);
        a.updatedAt = DataStore.now();
        return Reply.json(userJson(c.store, a));
    }

    static Reply uploadAvatar(Call c) {
        Account a = c.requireUser(c.id("uid"));
        byte[] image = c.files.get("file");
        if (image == null || image.length == 0)
            throw new ApiError(1001, "MissingParameterException", "تصویری فرستاده نشده است");
        c.store.avatars.put(a.id, image);
        a.updatedAt = DataStore.now();
        return Reply.json(userJson(c.store, a));
    }

    /** Public (Glide sends no X-Auth): the uploaded picture, else a generated one. */
    static Reply avatar(Call c) {
        long uid = c.id("uid");
        byte[] image = c.store.avatars.get(uid);
        if (image != null) return Reply.bytes(200, Media.imageType(image), image);
        if (c.store.account(uid) == null) return Reply.bytes(404, "text/plain; charset=UTF-8", "no such user".getBytes());
        return Reply.bytes(200, "image/png", Media.avatarPng(uid));
    }

    static Reply changePassword(Call c) {
        Account a = c.requireUser(c.id("uid"));
        String old = c.requireForm("password");
        String next = c.requireForm("newpass");
        if (!old.equalsIgnoreCase(a.password))
            throw new ApiError(1014, "WrongPasswordException", "رمز عبور فعلی اشتباه است");
        if (!next.matches("[0-9a-fA-F]{40}"))
            throw new ApiError(1022, "InvalidPasswordException", "رمز عبور جدید به شکل درست فرستاده نشده است");
        a.password = next.toLowerCase(Locale.ROOT);
        a.updatedAt = DataStore.now();
        return Reply.json(userJson(c.store, a));
    }

    static String inMinutes(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + minutes * 60_000L));
    }

    static Reply requestReset(Call c) {
        String phone = c.param("phone");
        Account a = c.store.accountByLogin(phone);
        if (a == null)
            throw new ApiError(1030, "AccountNotFoundException", "حسابی با این شماره همراه پیدا نشد");
        ResetRequest r = new ResetRequest();
        r.id = DataStore.nextId(c.store.resetRequests);
        r.userId = a.id;
        r.phone = phone;
        r.type = c.param("type");
        r.code = String.valueOf(DataStore.randomDigits(5));
        r.expiresAt = inMinutes(15);
        c.store.resetRequests.add(r);
        // Where a real server would text the code, this one writes it to its log.
        c.server.log("reset code for " + phone + ": " + r.code + " (request " + r.id + ", expires " + r.expiresAt + ")");
        return Reply.json(obj("id", r.id, "expires_at", r.expiresAt));
    }

    static ResetRequest liveReset(Call c) {
        long id = c.id("rid");
        for (ResetRequest r : c.store.resetRequests) {
            if (r.id != id) continue;
            if (r.used || r.expiresAt.compareTo(DataStore.now()) < 0)
                throw new ApiError(1032, "ExpiredCodeException", "کد بازیابی استفاده شده یا منقضی شده است. دوباره درخواست دهید");
            if (!r.code.equals(c.param("code")))
                throw new ApiError(1031, "WrongCodeException", "کد وارد شده اشتباه است");
            return r;
        }
        throw new ApiError(1033, "ResetNotFoundException", "درخواست بازیابی پیدا نشد");
    }

    static Reply checkReset(Call c) {
        ResetRequest r = liveReset(c);
        r.verified = true;
        return Reply.json(obj("id", r.id, "expires_at", r.expiresAt));
    }

    static Reply resetPassword(Call c) {
        ResetRequest r = liveReset(c);
        String password = c.requireForm("password");
        if (!password.matches("[0-9a-fA-F]{40}"))
            throw new ApiError(1022, "InvalidPasswordException", "رمز عبور به شکل درست فرستاده نشده است");
        Account a = c.store.account(r.userId);
        a.password = password.toLowerCase(Locale.ROOT);
        a.updatedAt = DataStore.now();
        r.used = true;
        // A new password ends the sign-ins kept by stored tokens.
        c.store.tokens.removeIf(t -> t.userId == a.id);
        return Reply.json(obj("id", r.id, "expires_at", r.expiresAt));
    }

    // ---- Partners ----

    static JsonObject partnerNumberJson(DataStore store, PartnerNumber p) {
        Account registered = store.accountByLogin(p.phone);
        JsonObject submitant = null;
        if (registered != null) {
            submitant = obj("active", registered.referrerId == p.userId ? 1 : 0, "firstname", nz(registered.firstname),
                    "lastname", nz(registered.lastname), "benefit", p.benefit);
        }
        return obj("id", p.id, "submitant", submitant, "user_id", p.userId, "phone", nz(p.phone));
    }

    static Reply submitPartner(Call c) {
        Account a = c.requireUser(c.id("uid"));
        String phone = c.param("phone");
        if (!isPhone(phone))
            throw new ApiError(1021, "InvalidPhoneException", "شماره همراه باید ۱۱ رقم باشد");
        if (phone.equals(a.phone))
            throw new ApiError(1042, "OwnNumberException", "نمی توانید شماره خودتان را معرفی کنید");
        for (PartnerNumber p : c.store.partnerNumbers)
            if (p.userId == a.id && phone.equals(p.phone)) return Reply.json(partnerNumberJson(c.store, p));
        PartnerNumber p = new PartnerNumber();
        p.id = DataStore.nextId(c.store.partnerNumbers);
        p.userId = a.id;
        p.phone = phone;
        p.createdAt = DataStore.now();
        c.store.partnerNumbers.add(p);
        return Reply.json(partnerNumberJson(c.store, p));
    }

    static Reply partnerNumbers(Call c) {
        Account a = c.requireUser(c.id("uid"));
        JsonArray arr = new JsonArray();
        for (PartnerNumber p : c.store.partnerNumbers)
            if (p.userId == a.id) arr.add(partnerNumberJson(c.store, p));
        return Reply.json(arr);
    }

    static Reply addParent(Call c) {
        Account a = c.requireUser(c.id("uid"));
        String phone = c.param("phone");
        if (!isPhone(phone))
            throw new ApiError(1021, "InvalidPhoneException", "شماره همراه باید ۱۱ رقم باشد");
        if (phone.equals(a.phone))
            throw new ApiError(1042, "OwnNumberException", "شماره ولی نمی تواند شماره خودتان باشد");
        Partner p = new Partner();
        p.phone = phone;
        Account known = c.store.accountByLogin(phone);
        p.firstname = known != null ? nz(known.firstname) : "";
        p.lastname = known != null ? nz(known.lastname) : "";
        a.parentPartner = p;
        a.updatedAt = DataStore.now();
        return Reply.json(partnerJson(p));
    }

    static Reply removeParent(Call c) {
        Account a = c.requireUser(c.id("uid"));
        if (a.parentPartner == null)
            throw new ApiError(1043, "PartnerNotFoundException", "شماره ولی ثبت نشده است");
        a.parentPartner = null;
        a.updatedAt = DataStore.now();
        return Reply.json(verb("remove", "شماره ولی حذف شد"));
    }

    // ---- Wallet ----

    static Reply balance(Call c) {
        Account a = c.requireUser(c.id("uid"));
        return Reply.json(obj("balance", c.store.balance(a.id), "add_credit", true, "hide_charge_button", c.store.hideChargeButton));
    }

    static Bundle purchasable(Call c, Account a) {
        Bundle b = c.store.bundle(c.id("bid"));
        if (b == null)
            throw new ApiError(1035, "BundleNotFoundException", "بسته مورد نظر پیدا نشد");
        if (c.store.owns(a, b))
            throw new ApiError(1036, "AlreadyPurchasedException", "این بسته را قبلا خریده اید");
        return b;
    }

    static Reply price(Call c) {
        Account a = c.requireUser(c.id("uid"));
        Bundle b = purchasable(c, a);
        return Reply.json(obj("price", b.tire.price, "label", nz(b.tire.label), "balance", c.store.balance(a.id)));
    }

    static Reply purchase(Call c) {
        Account a = c.requireUser(c.id("uid"));
        Bundle b = purchasable(c, a);
        long balance = c.store.balance(a.id);
        if (balance < b.tire.price)
            throw new ApiError(1034, "InsufficientBalanceException",
                    String.format(Locale.US, "موجودی شما (%d ریال) برای خرید این بسته (%d ریال) کافی نیست", balance, b.tire.price));
        Purchase p = new Purchase();
        p.userId = a.id;
        p.bundleId = b.id;
        p.price = b.tire.price;
        p.purchasedAt = DataStore.now();
        c.store.purchases.add(p);
        Transaction t = new Transaction();
        t.id = DataStore.nextId(c.store.transactions);
        t.userId = a.id;
        t.type = 3;
        t.quantity = "1";
        t.amount = b.tire.price;
        t.description = "خرید بسته " + nz(b.title);
        t.createdAt = p.purchasedAt;
        c.store.transactions.add(t);
        c.server.log("user " + a.id + " bought bundle " + b.id + " for " + b.tire.price);
        return Reply.json(verb("purchase", "بسته " + nz(b.title) + " خریداری شد"));
    }

    static Reply transactions(Call c) {
        Account a = c.requireUser(c.id("uid"));
        List<Transaction> list = c.store.ledger(a.id);
        list.sort((x, y) -> y.createdAt.compareTo(x.createdAt) != 0 ? y.createdAt.compareTo(x.createdAt) : Long.compare(y.id, x.id));
        JsonArray arr = new JsonArray();
        for (Transaction t : list)
            arr.add(obj("id", t.id, "type", t.type, "quantity", nz(t.quantity), "amount", DataStore.signedAmount(t),
                    "description", nz(t.description), "created_at", t.createdAt));
        return Reply.json(arr);
    }

    static Reply charges(Call c) {
        JsonArray banks = new JsonArray();
        for (DataStore.Bank b : c.store.banks) banks.add(obj("id", b.id, "title", b.title));
        JsonArray gifts = new JsonArray();
        for (DataStore.Gift g : c.store.gifts) gifts.add(ViewApi.giftJson(g));
        return Reply.json(obj("banks", banks, "gifts", gifts));
    }

    /**
     * The bank charge: a billing stand-in. It records the charge as pending and answers with a
     * page whose only way out is close://failed, so the payment never goes through and the balance
     * does not grow. Nothing here (or anywhere in the server) marks a charge paid.
     */
    static Reply bankCharge(Call c) {
        Account a = c.requireUser(c.id("uid"));
        DataStore.Bank bank = c.store.bank(c.id("bank"));
        if (bank == null)
            throw new ApiError(1050, "BankNotFoundException", "درگاه بانک پیدا نشد");
        long amount = c.id("amount");
        if (amount < 1000)
            throw new ApiError(1051, "InvalidAmountException", "حداقل مبلغ واریزی ۱۰۰۰ ریال است");
        Charge ch = new Charge();
        ch.id = DataStore.nextId(c.store.charges);
        ch.userId = a.id;
        ch.bankId = bank.id;
        ch.amount = amount;
        ch.os = c.param("os");
        ch.osv = c.param("osv");
        ch.status = "pending";
        ch.createdAt = DataStore.now();
        c.store.charges.add(ch);
        c.server.log("charge " + ch.id + " for user " + a.id + ": " + amount + " rials at " + bank.title + " (stand-in, stays unpaid)");
        return Reply.html(ViewApi.bankPage(bank, ch));
    }

    static Reply cancelLatestCharge(Call c) {
        Account a = c.requireUser(c.id("uid"));
        Charge latest = null;
        for (Charge ch : c.store.charges)
            if (ch.userId == a.id && "pending".equals(ch.status) && (latest == null || ch.id > latest.id)) latest = ch;
        if (latest == null) return Reply.json(verb("cancel", "تراکنش بازی وجود ندارد"));
        latest.status = "canceled";
        return Reply.json(verb("cancel", "تراکنش " + latest.id + " لغو شد"));
    }

    static Reply appVersion(Call c) {
        int os = (int) c.id("os");
        for (DataStore.AppVersion v : c.store.appVersions) {
            if (v.osType != os) continue;
            return Reply.json(obj("min_runnable_build", v.minRunnableBuild, "os_type", v.osType, "autoupdate", v.autoupdate,
                    "build", v.build, "download_url", nz(v.downloadUrl), "fail_message", nz(v.failMessage),
                    "version", nz(v.version), "update_url", nz(v.updateUrl), "update_message", nz(v.updateMessage)));
        }
        throw new ApiError(1060, "VersionNotFoundException", "نسخه ای برای این سیستم عامل ثبت نشده است");
    }
}
