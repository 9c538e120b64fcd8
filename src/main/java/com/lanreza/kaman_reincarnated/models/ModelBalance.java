/*
 * Balance amount and two display flags, filled by Gson from balance, add_credit and
 * hide_charge_button.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelBalance {
	@SerializedName("balance")
	public int Balance;

	@SerializedName("add_credit")
	public boolean AddCreditEnabled;

	@SerializedName("hide_charge_button")
	public boolean HideChargeButton;
}
