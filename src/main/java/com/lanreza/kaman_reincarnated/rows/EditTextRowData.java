/*
 * Holds the state for one editable text row: placeholder, current text, input kind, optional icon,
 * keyboard action and listener. The Row base is given EditTextRow.class as the view to show it. A
 * row is built either through one of three constructors or from a server-described cell via
 * FromHttpCell. ForHttpValue later reads the typed text back through the cell's DataSourceRef.
 * ApplyUpdatesFromRowData copies the six fields declared here from a newer instance, leaving
 * isClickable and Order as they were.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class EditTextRowData extends Row<EditTextRowData> {
    public String Placeholder = null;
    public EditTextRowType Type;
    public String CurrentString = null;
    public EditTextRow.EditTextRowListener Listener = null;
    public String AwesomeIcon = "";
    public EditTextAction Action = EditTextAction.Next;

    public enum EditTextRowType {
        Username,
        Password,
        CommonString,
        Numbers,
        Email,
        PhoneNumber
    };

    public enum EditTextAction {
        Next,
        Done
    };

    /**
     * Placeholder and default text both pass through ArabicShaper.shape before they are stored. In
     * this form AwesomeIcon stays "" and Action stays Next.
     */
    public EditTextRowData(int id, String placeholder,String defaultString, EditTextRowType type,EditTextRow.EditTextRowListener listener) {
        super(id,EditTextRow.class);
        Placeholder = ArabicShaper.shape(placeholder);
        Type = type;
        CurrentString = ArabicShaper.shape(defaultString);
        Listener = listener;
        isClickable = true;
    }

    public EditTextRowData(int id, String placeholder,String defaultString,String awesomeIcon ,EditTextRowType type,EditTextRow.EditTextRowListener listener) {
        super(id,EditTextRow.class);
        Placeholder = ArabicShaper.shape(placeholder);
        Type = type;
        CurrentString = ArabicShaper.shape(defaultString);
        Listener = listener;
        AwesomeIcon = awesomeIcon;
        isClickable = true;
    }

    public EditTextRowData(int id, String placeholder,String defaultString,String awesomeIcon ,EditTextRowType type,EditTextAction action,EditTextRow.EditTextRowListener listener) {
        super(id,EditTextRow.class);
        Placeholder = ArabicShaper.shape(placeholder);
        Type = type;
        CurrentString = ArabicShaper.shape(defaultString);
        Listener = listener;
        AwesomeIcon = awesomeIcon;
        isClickable = true;
        Action = action;
    }

    @Override
    public void ApplyUpdatesFromRowData(EditTextRowData data) {
        Placeholder = data.Placeholder;
        Type = data.Type;
        CurrentString = data.CurrentString;
        Listener = data.Listener;
        AwesomeIcon = data.AwesomeIcon;
        Action = data.Action;
    }

    public static EditTextRowData FromHttpCell(ModelHttpView.Cell cell){
        EditTextRowData result = null;

        // All five keys must be present, otherwise the method returns null, so callers must handle
        // a null row.
        if(cell.Params.containsKey("placeholder")
                && cell.Params.containsKey("type")
                && cell.Params.containsKey("value")
                && cell.Params.containsKey("awesome")
                && cell.Params.containsKey("action")
                ){
            // Every row built here gets the fixed id -10001 and a null listener. The icon value is
            // wrapped in braces, so "fa-user" becomes "{fa-user}". "type" and "action" are enum
            // ordinals, so type 1 gives Password and action 1 gives Done. An out-of-range number
            // throws ArrayIndexOutOfBoundsException, and a value that is not an Integer throws
            // ClassCastException.
            result = new EditTextRowData(
                    -10001,
                    (String)cell.Params.get("placeholder"),
                    (String)cell.Params.get("value"),
                    "{" + cell.Params.get("awesome")+"}",
                    EditTextRowType.values()[(Integer)cell.Params.get("type")],
                    EditTextAction.values()[(Integer)cell.Params.get("action")],
                    null);

            // "zorder" is optional; Order is set only when the key exists.
            if(cell.Params.containsKey("zorder"))
                result.Order = (Integer)cell.Params.get("zorder");
        }

        return result;

    }

    public static String ForHttpValue(ModelHttpView.Cell cell){
        // Returns "" when the cell has no ref or holds a ref of another type; otherwise it returns
        // the row's CurrentString, which may itself be null.
        return (cell.DataSourceRef != null && cell.DataSourceRef instanceof EditTextRowData ) ? ((EditTextRowData)cell.DataSourceRef).CurrentString : "";
    }

}
