/*
 * Sends a request built from action parameters and reports the outcome in a dialog. Every
 * parameter other than "url" and "method" is a reference resolved against the view's cells, and
 * the resolved values become request fields. A progress dialog kept in mWaitingDialog is shown
 * before sending and dismissed in either callback.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import android.app.AlertDialog;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelSuccessVerb;

import java.util.HashMap;
import java.util.Map;

public class ActionPost implements ModelHttpView.HttpViewAction
{
    /**
     * Shared between onPerformAction and the response callbacks so either callback can dismiss the
     * dialog. It is set to null after dismissing.
     */
    private AlertDialog mWaitingDialog;

    @Override
    public void onPerformAction(final ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> params, HashMap<String, Object> hookEventParams)
    {
        if (!params.containsKey("url") || !params.containsKey("method")) return;

        HashMap<String, String> parameters = new HashMap<>();

        try
        {
            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                if (entry == null) continue;
                if (!entry.getKey().equals("method") && !entry.getKey().equals("url"))
                {
                    // Each value must be a String reference; a non-String value or a failing
                    // lookup reaches the catch below, and no request is sent. Cells that resolve
                    // to null are left out of the fields.
                    Object value = ModelHttpView.Action.ExtractValueFromCell(activity_data, (String) entry.getValue());
                    if (value != null) parameters.put(entry.getKey(), value.toString());
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        mWaitingDialog = DialogFactory.showProgressDialog(activity.getActivity());

        String url = (params.get("url").toString().startsWith("http://") || params.get("url").toString().startsWith("https://")) ? params.get("url").toString() : ApiClient.getInstance().buildUrl(params.get("url").toString());
        // "method" must be an Integer and is passed straight to sendRequest.
        int method = (int) params.get("method");
        ApiClient.getInstance().sendRequest(method, url, parameters, ModelSuccessVerb.class, new ResponseListener<ModelSuccessVerb>()
                {
                    @Override
                    public void onResponseSuccess(ModelSuccessVerb value)
                    {
                        if (mWaitingDialog != null)
                        {
                            mWaitingDialog.dismiss();
                            mWaitingDialog = null;
                        }

                        // The success dialog shows the server message, or an empty body when there
                        // is none.
                        if (value.Message != null) DialogFactory.showMessageDialog(activity.getActivity(), "تبریک!", value.Message, null);
                        else DialogFactory.showMessageDialog(activity.getActivity(), "تبریک!", "", null);
                    }

                    @Override
                    public void onResponseError(ModelError error)
                    {
                        if (mWaitingDialog != null)
                        {
                            mWaitingDialog.dismiss();
                            mWaitingDialog = null;
                        }

                        DialogFactory.showErrorDialog(activity.getActivity(), error);
                    }
                }, null
        );
    }
}
