/*
 * Builds and starts an Android Intent from action parameters. "intent" gives the initial action,
 * and optional keys set the data, MIME type, action, target package and extras. The data keys are
 * applied in the order parse, file, parts, so the last one present wins.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import android.content.Intent;
import android.net.Uri;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ActionOpenIntent implements ModelHttpView.HttpViewAction
{
    @Override
    public void onPerformAction(ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> params, HashMap<String, Object> hookEventParams)
    {
        if (!params.containsKey("intent")) return;
        // "intent" is required; without it nothing starts.
        Intent intent = new Intent(params.get("intent").toString());

        if (params.containsKey("parse"))
        {
            intent.setData(Uri.parse(params.get("parse").toString()));
        }

        if (params.containsKey("file"))
        {
            intent.setData(Uri.fromFile(new File(params.get("file").toString())));
        }

        if (params.containsKey("parts") && params.get("parts") instanceof String[])
        {
            String[] parts = (String[]) params.get("parts");
            // "parts" must be a String array of exactly three items: scheme, scheme-specific part
            // and fragment. Any other length is ignored.
            if (parts.length == 3) intent.setData(Uri.fromParts(parts[0], parts[1], parts[2]));
        }

        if (params.containsKey("type"))
        {
            // setDataAndType keeps the data set above, which setType alone would clear.
            intent.setDataAndType(intent.getData(), params.get("type").toString());
        }

        if (params.containsKey("action"))
        {
            // This replaces the action given under "intent".
            intent.setAction(params.get("action").toString());
        }

        if (params.containsKey("package"))
        {
            Object packageName = params.get("package");
            if (packageName != null) intent.setPackage(packageName.toString());
        }

        if (params.containsKey("extras"))
        {
            // "extras" must be a map of names to values. Only String, Float, Integer, Long and
            // Boolean values are added; other types are skipped.
            HashMap<String, Object> extrasFactory = (HashMap<String, Object>) params.get("extras");
            Object val;

            try
            {
                for (Map.Entry<String, Object> entry : extrasFactory.entrySet())
                {
                    if (entry == null) continue;
                    if (entry.getValue() instanceof String)
                    {
                        val = entry.getValue();
                        intent.putExtra(entry.getKey(), (String) val.toString());
                    }
                    else if (entry.getValue() instanceof Float)
                    {
                        val = entry.getValue();
                        intent.putExtra(entry.getKey(), (Float) val);
                    }
                    else if (entry.getValue() instanceof Integer)
                    {
                        val = entry.getValue();
                        intent.putExtra(entry.getKey(), (Integer) val);
                    }
                    else if (entry.getValue() instanceof Long)
                    {
                        val = entry.getValue();
                        intent.putExtra(entry.getKey(), (Long) val);
                    }
                    else if (entry.getValue() instanceof Boolean)
                    {
                        val = entry.getValue();
                        intent.putExtra(entry.getKey(), (Boolean) val);
                    }
                }
            }
            catch (Exception ex)
            {
                // An error while copying extras is logged, and the intent is still started with
                // the extras added so far.
                ex.printStackTrace();
            }
        }

        activity.getActivity().startActivity(intent);
    }
}
