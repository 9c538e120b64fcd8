/*
 * Version record filled by Gson: build codes, an OS type, an autoupdate flag, a version string,
 * download and update URLs, and failure and update messages. Nothing here acts on them.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelAppVersion {
	@SerializedName("min_runnable_build")
	public int MinRunnableBuildCode;

	@SerializedName("os_type")
	public int OSType;

	@SerializedName("autoupdate")
	public boolean Autoupdate;

	@SerializedName("build")
	public int BuildCode;

	@SerializedName("download_url")
	public String DownloadURL;

	@SerializedName("fail_message")
	public String FailMessage;

	@SerializedName("version")
	public String Version;

	@SerializedName("update_url")
	public String UpdateURL;

	@SerializedName("update_message")
	public String UpdateMessage;
}
