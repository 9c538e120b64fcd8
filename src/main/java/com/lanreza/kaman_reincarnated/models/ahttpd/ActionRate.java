package com.lanreza.kaman_reincarnated.models.ahttpd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;

import java.util.HashMap;

public class ActionRate implements ModelHttpView.HttpViewAction
{
    @Override
    public void onPerformAction(ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> params, HashMap<String, Object> hookEventParams)
    {
        Uri uri = Uri.parse("market://details?id=" + ((params.containsKey("app")) ? (String) params.get("app") : ""));

        // open the store page in its own task, kept out of the history
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            // If no installed app handles market: addresses, the exception is caught and nothing
            // is shown.
            activity.getActivity().startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            // not found or no action
        }
    }
}
