/*
 * Holds the state of one switch row: its title, its on/off status and the listener that SwitchRow
 * calls on a tap, bound to the row_switch layout. Besides the status helpers, it converts to and
 * from the HTTP view model. FromHttpCell builds a row from a cell's parameters, and ForHttpValue
 * reports a bound row's status back as text.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoSwitch;

public class SwitchRowData extends Row<SwitchRowData> {

    public String Title ;
    public NemoSwitch.NemoSwitchStatus Status ;
    public SwitchRow.SwitchRowListener Listener ;

    public SwitchRowData(int ID, String Title , NemoSwitch.NemoSwitchStatus InitialStatus , SwitchRow.SwitchRowListener Listener) {
        super(ID, R.layout.row_switch);
        this.Status = InitialStatus ;
        this.Title = Title ;
        this.Listener = Listener ;
    }

    public void ToggleStatus()
    {
           // Any status other than On, including null, becomes On.
           if(Status == NemoSwitch.NemoSwitchStatus.On)
               Status = NemoSwitch.NemoSwitchStatus.Off ;
           else
               Status = NemoSwitch.NemoSwitchStatus.On ;
    }

    public boolean isOn()
    {
           return Status == NemoSwitch.NemoSwitchStatus.On ;
    }

    public void setStatusFromBoolean(boolean isOn)
    {
        if(isOn == true)
           Status = NemoSwitch.NemoSwitchStatus.On ;
        else
            Status = NemoSwitch.NemoSwitchStatus.Off ;
    }

    @Override
    public void ApplyUpdatesFromRowData(SwitchRowData newData) {
               this.Status  = newData.Status ;
               this.Title   = newData.Title ;
               this.Listener= newData.Listener ;
    }


   /**
    * Returns null unless the cell has both "title" and "status". The status value is an index into
    * NemoSwitchStatus.values(), so 0 picks the first declared constant. The row gets the fixed ID
    * -10001 and no listener.
    */
   public static SwitchRowData FromHttpCell(ModelHttpView.Cell cell)
   {
       SwitchRowData result = null ;
       if(cell.Params.containsKey("title") && cell.Params.containsKey("status"))
       {
           result = new SwitchRowData(-10001,
                   cell.Params.get("title").toString() ,
                   NemoSwitch.NemoSwitchStatus.values()[(int)cell.Params.get("status")],
                   null) ;

           // zorder is optional; without it Order keeps the value the Row base gives it.
           if(cell.Params.containsKey("zorder"))
           {
                result.Order = (Integer) cell.Params.get("zorder") ;
           }
       }

       return result ;
   }

    /**
     * Gives "1" for an On switch, "0" for any other status, and an empty string when the cell is
     * not bound to a SwitchRowData.
     */
    public static String ForHttpValue(ModelHttpView.Cell cell)
    {
        String result = "" ;
        if(cell.DataSourceRef != null && cell.DataSourceRef instanceof SwitchRowData )
        {
                result = (((SwitchRowData) cell.DataSourceRef).Status == NemoSwitch.NemoSwitchStatus.On) ? "1" : "0" ;
        }
        return  result ;
    }
}
