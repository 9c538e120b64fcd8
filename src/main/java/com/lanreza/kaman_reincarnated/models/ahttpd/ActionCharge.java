/*
 * Starts a payment for a server-described view. It reads an amount and a bank id from the action
 * parameters, taking each either as a literal value or as a reference to a cell, then opens a web
 * page for the charge. Missing input or no signed-in user sends the flow to the login prompt
 * instead. When the bank comes from a cell, the "bank-data" list maps bank titles to ids.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import android.os.Build;

import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.actions.LoginPromptAction;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.fragments.WebFragment;

import java.util.HashMap;
import java.util.Locale;

public class ActionCharge implements ModelHttpView.HttpViewAction
{
    /**
     * Holds the most recent login prompt started by this action.
     */
    LoginPromptAction mAuthTask;

    @Override
    public void onPerformAction(ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> params, HashMap<String, Object> hookEventParams)
    {
        // Unless all three keys are present, the action does nothing.
        if (!params.containsKey("amount") || !params.containsKey("bank") || !params.containsKey("bank-data")) return;

        // Both start at 0, which is also the value left after any parse or lookup failure. Either
        // failure therefore ends at the login prompt check below.
        int amount = 0;
        int bank = 0;

        Object amount_ = params.get("amount");
        if (amount_ instanceof Integer)
        {
            amount = (int) amount_;
        }
        else if (amount_ instanceof String)
        {
            String tmp = amount_.toString();
            // A value containing ":" is treated as a cell reference and resolved through
            // ExtractValueFromCell. A value without it must be a plain decimal number such as
            // "50000".
            if (tmp.contains(":"))
            {
                try
                {
                    Object value = ModelHttpView.Action.ExtractValueFromCell(activity_data, tmp);
                    if (value == null)
                        amount = 0;
                    else amount = Integer.valueOf(value.toString());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    amount = 0;
                }
            }
            else
            {
                try
                {
                    amount = Integer.valueOf(tmp);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    amount = 0;
                }
            }
        }

        Object bank_ = params.get("bank");
        if (bank_ instanceof Integer)
        {
            bank = (int) bank_;
        }
        else if (bank_ instanceof String)
        {
            String tmp = bank_.toString();
            if (tmp.contains(":"))
            {
                try
                {
                    Object value = ModelHttpView.Action.ExtractValueFromCell(activity_data, tmp);
                    if (value == null)
                        bank = 0;
                    else
                    {
                        String bank_title = value.toString();
                        // The cell holds a bank title, which is matched against the "title" of
                        // each "bank-data" entry. For example, title "B" with entries {title "A",
                        // id 3} and {title "B", id 7} gives bank 7. Entries must be HashMaps with
                        // an Integer "id", and if none matches, bank stays 0.
                        Object[] banks = (Object[]) params.get("bank-data");
                        for (Object bankItem : banks)
                        {
                            HashMap item = (HashMap) bankItem;
                            if (bank_title.equals(item.get("title").toString()))
                            {
                                bank = (int) item.get("id");
                                break;
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                try
                {
                    bank = Integer.valueOf(tmp);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // A non-positive amount, an unresolved bank or no signed-in user each lead to the login
        // prompt instead of the payment page.
        if (amount <= 0 || bank == 0 || !AccountManager.getInstance().isLoggedIn())
        {
            mAuthTask = new LoginPromptAction(null, activity.getActivity());
            mAuthTask.StartAction(null);
            return;
        }

        // Locale.US keeps the numbers in ASCII digits. For example, user 12, bank 7, amount 50000,
        // isEnabled false and SDK 28 give "/increase/12/bank/7/raw/50000/os/Android/osv/API28".
        // When isEnabled is true, the os segment becomes "AndroidTab".
        String url = String.format(Locale.US, "/increase/%d/bank/%d/raw/%d/os/%s/osv/%s", AccountManager.getInstance().getUser().ID, bank, amount, "Android" + ((activity.isEnabled()) ? "Tab" : ""), String.format("API%d", Build.VERSION.SDK_INT));
        // buildUrl turns the relative path into a full address, and isEnabled also picks 0 or 1 as
        // the second argument.
        activity.showFullscreenFragment(new WebFragment().configure(ApiClient.getInstance().buildUrl(url), true, true), (activity.isEnabled()) ? 0 : 1, null);
    }
}
