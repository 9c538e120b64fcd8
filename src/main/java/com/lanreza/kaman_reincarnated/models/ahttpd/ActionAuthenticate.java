/*
 * Handles an authenticate action from a server-described view by showing the login prompt. The
 * prompt gets a callback Action whose StartAction refreshes the hosting view only when the action
 * parameters carry "success" set to "refresh".
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.actions.Action;
import com.lanreza.kaman_reincarnated.core.actions.LoginPromptAction;

import java.util.HashMap;

public class ActionAuthenticate implements ModelHttpView.HttpViewAction
{
    @Override
    public void onPerformAction(final ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, final HashMap<String, Object> params, final HashMap<String, Object> hookEventParams)
    {
        LoginPromptAction prompt = new LoginPromptAction(new Action(null, activity.getActivity())
        {
            // The "success" value is cast before the comparison, so when present it must be a
            // String.
            @Override
            public void StartAction(Action action)
            {
                // refresh the hosting view when requested
                if (params.containsKey("success") && ((String ) params.get("success")).equals("refresh"))
                {
                    activity.refresh();
                }
            }

            // Cancelling leaves the hosting view as it is.
            @Override
            public void Canceled(Action action)
            {

            }

        }, activity.getActivity());

        prompt.StartAction(null);
    }
}
