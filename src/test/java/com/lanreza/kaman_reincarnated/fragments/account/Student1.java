package com.lanreza.kaman_reincarnated.fragments.account;

import com.google.gson.Gson;
import com.lanreza.kaman_reincarnated.fragments.Backend;

import stub.console.Device;
import stub.server.DataStore;

/** The seeded student 1 (09120000001 / 1234): signs in through the app, and puts its server record back after a test. */
final class Student1 {
    static final String PHONE = "09120000001", PASSWORD = "1234";
    private final String saved;

    private Student1() {
        synchronized (store()) { saved = new Gson().toJson(store().account(1)); }
    }

    /** Keeps the server's record of student 1 as it is now, for {@link #restore()}. */
    static Student1 keep() {
        return new Student1();
    }

    void restore() {
        synchronized (store()) {
            store().accounts.set(store().accounts.indexOf(store().account(1)), new Gson().fromJson(saved, DataStore.Account.class));
            store().avatars.remove(1L);
        }
    }

    static DataStore store() {
        return Device.server().store();
    }

    static DataStore.Account account() {
        synchronized (store()) { return store().account(1); }
    }

    /** Signs in on the first screen and opens the profile settings (the gear). */
    static void signInAndOpenSettings(Device d) {
        Backend.signIn(d, PHONE, PASSWORD);
        d.tap("{fa-gear}");
    }
}
