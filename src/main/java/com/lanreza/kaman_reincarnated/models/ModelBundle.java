/*
 * Bundle data filled by Gson; ModelBook flattens it into its bundle columns and keeps the owner
 * and tire only as strings.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelBundle {
	@SerializedName("title")
	public String Title;

	@SerializedName("id")
	public int ID;

	@SerializedName("owner")
	public ModelOwner OwnerData;

	@SerializedName("tire")
	public ModelTire TireData;
	
	@SerializedName("owned")
	public boolean isOwned;
}
