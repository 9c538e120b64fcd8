/*
 * Opens the "url" parameter in whichever app handles a view intent for it, and does nothing when
 * "url" is missing.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import android.content.Intent;
import android.net.Uri;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;

import java.util.HashMap;

public class ActionOpenURL implements ModelHttpView.HttpViewAction
{
    @Override
    public void onPerformAction(ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> params, HashMap<String, Object> hookEventParams)
    {
        if (!params.containsKey("url")) return;

        // The value must be a String and is parsed as given, with no base address added.
        String url = (String) params.get("url");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.getActivity().startActivity(i);
    }
}
