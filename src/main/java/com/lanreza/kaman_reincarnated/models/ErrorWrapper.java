/*
 * Error body mapped by Gson: a message, a numeric code, a type, and validation messages listed per
 * field name.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ErrorWrapper {
	@SerializedName("message")
	public String Message;

	@SerializedName("code")
	public int Code;

	@SerializedName("type")
	public String Type;

	@SerializedName("validation")
	public HashMap<String, String[]> ValidationErrors;
}
