/*
 * Opens a new list screen for a server-described route, after filling placeholders in the route
 * from the account, the device and the triggering hook event. onPerformAction splits the route on
 * "/" and looks each segment up in RoutePlaceholders. Plain segments are copied through and
 * bracketed ones are dropped. The {hook} placeholder reads the bracketed segment after it, so
 * mHookEventParams must be set for the current call before the loop runs.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import android.graphics.Color;

import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.fragments.HttpListViewFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.models.ModelDevice;
import com.lanreza.kaman_reincarnated.models.ModelUser;

import java.util.HashMap;

public class ActionNavigate implements ModelHttpView.HttpViewAction
{
    /**
     * Returns the text that replaces one placeholder segment. It receives the whole route, all
     * split segments and the placeholder's own index among them.
     */
    private interface RoutePlaceholder
    {
        String getValue(String route, String[] segments, int index);
    }

    /**
     * Hook event parameters of the current call, stored here so the {hook} placeholder object can
     * read them during substitution.
     */
    HashMap<String, Object> mHookEventParams;

    /**
     * Keys are whole segments including the braces, so "{year}" matches only when it fills a
     * segment by itself. A placeholder that returns null is appended by the StringBuilder as the
     * text "null".
     */
    public HashMap<String, RoutePlaceholder> RoutePlaceholders = new HashMap<String, RoutePlaceholder>()
    {{
        put("{hook}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                // fetch the hook-key
                if (segments.length - 1 > index)
                {
                    // The following segment must be wrapped in brackets, e.g. "[cid]" gives key
                    // "cid", and the stored value must be a String. Without such a segment or a
                    // matching key, null is returned.
                    String key = segments[index + 1];
                    if (key.startsWith("[") && key.endsWith("]"))
                    {
                        key = key.substring(1, key.length() - 1);
                        if (mHookEventParams.containsKey(key))
                        {
                            // replace with the hook-param value
                            return (String) mHookEventParams.get(key);
                        }
                    }
                }
                return null;
            }
        });
        put("{year}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                return String.valueOf(AccountManager.getInstance().getProfileYear());
            }
        });
        put("{field}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                return String.valueOf(AccountManager.getInstance().getProfileField());
            }
        });
        put("{gender}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                return String.valueOf(AccountManager.getInstance().getGender());
            }
        });
        put("{duid}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                return ModelDevice.getOfflineDevice().DeviceUID;
            }
        });
        put("{osv}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                return ModelDevice.getOfflineDevice().OSVersion;
            }
        });
        put("{city}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                // City and state are read only for a signed-in user; otherwise the result is null.
                return AccountManager.getInstance().isLoggedIn() ? AccountManager.getInstance().getUser().City : null;
            }
        });
        put("{state}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                return AccountManager.getInstance().isLoggedIn() ? AccountManager.getInstance().getUser().State : null;
            }
        });
        put("{role}", new RoutePlaceholder()
        {
            @Override
            public String getValue(String route, String[] segments, int index)
            {
                // Roles are checked in the order student, teacher, staff, so the first match wins.
                // A signed-in user with none of these roles, and anyone signed out, gets "guest".
                if (AccountManager.getInstance().isLoggedIn())
                {
                    ModelUser user = AccountManager.getInstance().getUser();
                    if (user.isStudent())
                        return "student";
                    else if (user.isTeacher())
                        return "teacher";
                    else if (user.isStaff())
                        return "staff";
                }

                return "guest";
            }
        });
    }};

    @Override
    public void onPerformAction(ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> route_info, HashMap<String, Object> hookEventParams)
    {
        // If any of title, color or route is missing, the action does nothing.
        if (!route_info.containsKey("title") || !route_info.containsKey("color") || !route_info.containsKey("route"))
            return;

        // push a new list fragment configured with the resolved route
        HttpListViewFragment newController = new HttpListViewFragment();
        // The color is hex without the leading "#", e.g. "3F51B5" becomes "#3F51B5".
        int color = Color.parseColor("#" + route_info.get("color"));
        String route = (String) route_info.get("route");
        StringBuilder routeBuilder = new StringBuilder();
        // Splitting "/list/{hook}/[cid]/items" gives "", "list", "{hook}", "[cid]", "items". The
        // empty first part still counts toward index, so {hook} sits at index 2 and reads
        // segments[3].
        String[] routeParts = route.split("/");

        // This must be set before the loop, since the {hook} placeholder reads it during
        // substitution.
        this.mHookEventParams = hookEventParams;

        int index = 0;
        for (String part : routeParts)
        {
            if (!part.isEmpty())
            {
                if (RoutePlaceholders.containsKey(part))
                {
                    routeBuilder.append("/").append(RoutePlaceholders.get(part).getValue(route, routeParts, index));
                }
                else if (!part.startsWith("[") && !part.endsWith("]"))
                {
                    routeBuilder.append("/").append(part);
                }
            }

            index++;
        }

        // Each kept segment gets a leading "/", so a route of only empty parts gives an empty
        // path.
        newController.prepareArguments(routeBuilder.toString(), (String) route_info.get("title"), color);
        activity.showFragment((ModeFragment) newController, true);
    }
}
