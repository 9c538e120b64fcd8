/*
 * Token id and token string, filled by Gson from token_id and token or set by the constructor.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelAccessToken {
	@SerializedName("token_id")
	public int TokenID;

	@SerializedName("token")
	public String Token;

	public ModelAccessToken(int tokenID, String token) {
		TokenID = tokenID;
		Token = token;
	}
}
