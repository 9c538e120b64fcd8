/*
 * Lists account outcomes, each with a fixed integer code from getValue, covering sign-in, profile,
 * password, reset, number submission, parent-partner, sign-out and avatar results. Code 11 is
 * skipped, so from FetchedSubmittedNumbers on a code no longer equals ordinal plus one.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum AccountEvent {
    Authenticated(1),
    Failed(2),
    ProfileUpdated(3),
    ProfileUpdateFailed(4),
    PasswordUpdated(5),
    PasswordUpdateFailed(6),
    ResetPasswordRequest(7),
    ResetPasswordFailed(8),
    ResetPasswordChecked(9),
    ResetPasswordSuccess(10),

    FetchedSubmittedNumbers(12),
    CheckNumberSubmit(13),
    SubmitNumber(14),

    ParentPartnerAdded(15),
    ParentPartnerRemoved(16),
    ParentPartnerAddFailed(17),
    ParentPartnerRemoveFailed(18),

    SignedOut(19),
    SubmitNumberFailed(20),
    CheckNumberSubmitFailed(21),

    AvatarUpdated(22),
    AvatarUpdateFailed(23),
    ;
    private int value;

    AccountEvent(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
