/*
 * Models a server-described screen that Gson fills from JSON. The screen holds an adapter of
 * cells, and each cell names a row class, a factory method and its action hooks. Each cell builds
 * its live Row by reflection through CreateDataSource and keeps it in DataSourceRef. ConnectHooks
 * then listens on that row and runs the cell's matching hook actions, and each action finds its
 * handler by key in the shared static ActionsDictionary. ExtractValueFromCell reads another cell's
 * current value through a reflective getter on that cell's row, so the row must be created first.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ModelHttpView
{

    /**
     * Handler contract for one action key; cellParams receives the Action's own JSON params, and
     * customHookParams receives whatever the caller passed, such as the params a row sent with a
     * hook.
     */
    public interface HttpViewAction
    {
        void onPerformAction(final ToolboxCallback activity,
                             final ModelHttpView base,
                             final Cell cell,
                             HashMap<String, Object> cellParams,
                             HashMap<String, Object> customHookParams);
    }

    public static class Action
    {
        @SerializedName("action")
        public String ActionKey;

        /**
         * Row hook id this action answers; ConnectHooks compares it with the id a row forwards.
         */
        @SerializedName("hook_id")
        public int CustomHookID;

        @SerializedName("params")
        public HashMap<String, Object> Params;

        /**
         * Looks up the handler for ActionKey in the shared dictionary and hands it this action's
         * Params; a key with no registered handler does nothing.
         */
        public void PerformAction(final ToolboxCallback activity,
                                  final ModelHttpView base,
                                  final Cell cell,
                                  HashMap<String, Object> customHookParams)
        {
            if (ActionsDictionary.containsKey(ActionKey) == true)
                ActionsDictionary.get(ActionKey).onPerformAction(activity, base, cell, Params, customHookParams);
        }

        /**
         * Resolves a reference of the form "id" or "id:method" to a value from that cell's live
         * row. Example: "7" finds cell 7 and calls ForHttpValue(cell) on its row's class, while
         * "7:Foo" calls Foo(cell) instead. More than two parts, an unknown id or a cell whose row
         * was never created give null; a non-numeric id throws NumberFormatException.
         */
        public static Object ExtractValueFromCell(final ModelHttpView base,
                                                  final String value) throws IllegalAccessException,
                                                                             NoSuchMethodException,
                                                                             InvocationTargetException
        {
            // String.split drops trailing empty strings, so "7:" yields one part and falls back to
            // ForHttpValue.
            String[] subValues = value.split(":");
            Object resultObject = null;

            if (subValues.length == 2 || subValues.length == 1)
            {
                Cell targetCell = base.FindCellWithID((int) Integer.valueOf(subValues[0]));

                if (targetCell != null && targetCell.DataSourceRef != null)
                {
                    String methodName = subValues.length == 2 && subValues[1] != null && subValues[1].equals("") == false ?
                            subValues[1] : "ForHttpValue";

                    // getMethod finds only public methods, static ones included; for a static
                    // method such as AddCreditRowData.ForHttpValue the invoke receiver is ignored.
                    // A method absent from the row class throws NoSuchMethodException.
                    Method method = targetCell.DataSourceRef.getClass().getMethod(methodName, Cell.class);
                    resultObject = method.invoke(targetCell.DataSourceRef, targetCell);

                    if (resultObject != null)
                        return resultObject;
                }

            }

            return resultObject;
        }
    }

    /**
     * Hook actions of a cell, keyed in JSON as touch, long_touch and cell_hook; cell_hook may hold
     * several actions, each tied to one row hook id.
     */
    public static class Hooks
    {
        @SerializedName("touch")
        public Action onCellTouched;

        @SerializedName("long_touch")
        public Action onCellLongTouched;

        @SerializedName("cell_hook")
        public Action[] onCellHooks;
    }

    public static class Cell
    {
        /**
         * Compared by FindCellWithID against an int id, which is widened to long.
         */
        @SerializedName("id")
        public long ID;

        @SerializedName("classname")
        public String ClassName;

        @SerializedName("method")
        public String Method;

        @SerializedName("params")
        public HashMap<String, Object> Params;

        @SerializedName("hooks")
        public Hooks Hooks;

        /// realtime cell object
        public Row DataSourceRef;

        /**
         * Loads the class named ClassName from the rows package under Application.packageName. It
         * then calls that class's public static factory taking a Cell: the one named by Method, or
         * FromHttpCell when Method is null. Example: ClassName "AddCreditRowData" with no method
         * invokes AddCreditRowData.FromHttpCell(cell). Lookup failures surface as the declared
         * reflection exceptions.
         */
        private static Row CreateDataSource(Cell from) throws ClassNotFoundException,
                                                              IllegalAccessException,
                                                              NoSuchMethodException,
                                                              InvocationTargetException

        {
            Row resultRow = null;
            Class rowClass = Class.forName(Application.packageName + ".rows." + from.ClassName);

            if (rowClass != null)
            {
                Method method = from.Method == null ? rowClass.getMethod("FromHttpCell", Cell.class) :
                        rowClass.getMethod(from.Method, Cell.class);

                if (method != null)
                    resultRow = (Row) method.invoke(null, from);
            }

            return resultRow;
        }

        /**
         * Registers one listener on the row. Each forwarded hook runs, in array order, every
         * cell_hook action whose CustomHookID equals the hook id, passing the row's params as the
         * custom hook params. A cell without hooks ignores every hook.
         */
        public static void ConnectHooks(final Row row,
                                        final ModelHttpView view,
                                        final ToolboxCallback activity,
                                        final Cell httpCell)
        {
            row.forwardHooks(new Row.ActionListener()
            {
                @Override
                public void onAction(int hookId, Row sender, RowPresenter presenter, HashMap<String, Object> params)
                {
                    if (httpCell.Hooks == null || httpCell.Hooks.onCellHooks == null)
                        return;

                    for (Action action : httpCell.Hooks.onCellHooks)
                        if (action.CustomHookID == hookId)
                            action.PerformAction(activity, view, httpCell, params);
                }
            });
        }

        /**
         * Stores the built row in DataSourceRef, where ExtractValueFromCell and the rows'
         * ForHttpValue methods read it; call this before extracting values from the cell.
         */
        public Row CreateDataSource() throws ClassNotFoundException,
                                             IllegalAccessException,
                                             NoSuchMethodException,
                                             InvocationTargetException
        {
            DataSourceRef = CreateDataSource(this);

            return DataSourceRef;
        }
    }

    public static class Adapter
    {
        @SerializedName("paginate")
        public boolean Paginate;

        @SerializedName("cells")
        public Cell[] Cells;
    }

    @SerializedName("adapter")
    public Adapter DataSource;

    @SerializedName("fragment")
    public String FragmentClassName;

    /**
     * Linear scan that needs DataSource and its Cells array to be set; when ids repeat the first
     * match wins, and null means no cell matched.
     */
    public Cell FindCellWithID(final int id)
    {
        for (Cell cell : DataSource.Cells)
            if (cell.ID == id)
                return cell;

        return null;
    }

    /**
     * Shared by every view; a later put replaces an existing key, and an absent key makes
     * Action.PerformAction a no-op.
     */
    public static HashMap<String, HttpViewAction> ActionsDictionary = new HashMap<>();

    static
    {
        ActionsDictionary.put("rate", new ActionRate());
        ActionsDictionary.put("navigate", new ActionNavigate());
        ActionsDictionary.put("intent", new ActionOpenIntent());
        ActionsDictionary.put("browser", new ActionOpenURL());
        ActionsDictionary.put("webview", new ActionOpenWebView());
        ActionsDictionary.put("pick", new ActionPick());
        ActionsDictionary.put("post", new ActionPost());
        ActionsDictionary.put("charge", new ActionCharge());
        ActionsDictionary.put("authenticate", new ActionAuthenticate());
    }

}
