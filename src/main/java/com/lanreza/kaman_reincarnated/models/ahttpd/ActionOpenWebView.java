/*
 * Shows a web page inside the app. It reads "url" plus optional "post" and "addressbar" flags,
 * configures a WebFragment, records the screen for tracking and shows it.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.fragments.WebFragment;

import java.util.HashMap;

public class ActionOpenWebView implements ModelHttpView.HttpViewAction
{
    @Override
    public void onPerformAction(ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> params, HashMap<String, Object> hookEventParams)
    {
        if (!params.containsKey("url")) return;

        String url = (String) params.get("url");
        // "post" defaults to false and "addressbar" to true; when present, they must be Booleans.
        boolean post = (params.containsKey("post")) ? (boolean) params.get("post") : false;
        boolean addressBar = (params.containsKey("addressbar")) ? (boolean) params.get("addressbar") : true;

        WebFragment webView = new WebFragment().configure(url, post, addressBar);
        Application.trackScreen("OpenWebView: " + params.get("url"));
        activity.showFragment(webView, 1, true);
    }
}
