/*
 * Describes an offline package. Gson fills the video, exam, document and book arrays, while ID and
 * the storage path, directory and content URI carry no JSON annotation.
 */
package com.lanreza.kaman_reincarnated.models;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class ModelOfflinePackage {
    public int ID;
    public String SDStoragePath;
    public File StorageDirectory;
    public Uri ContentResolverURI;

    @SerializedName("videos")
    public ModelOfflineResource[] Videos;
    @SerializedName("exams")
    public ModelOfflineResource[] Exams;
    @SerializedName("documents")
    public ModelOfflineResource[] Documents;
    @SerializedName("books")
    public ModelBook[] Books;
}
