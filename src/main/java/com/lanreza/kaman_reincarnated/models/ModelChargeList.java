/*
 * Gson container for the bank and gift arrays of a charge list.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelChargeList {
	@SerializedName("banks")
	public ModelBank[] Banks;

	@SerializedName("gifts")
	public ModelGift[] Gifts;
}
