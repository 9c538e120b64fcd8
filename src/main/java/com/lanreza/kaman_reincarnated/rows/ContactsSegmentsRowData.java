/*
 * Holds the state for one segmented contacts row: the selected segment, the tint color and the
 * listener told of taps. ApplyUpdatesFromRowData copies all three from another instance, so a
 * rebound row takes over its selection as well as its look.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class ContactsSegmentsRowData extends Row<ContactsSegmentsRowData>
{
	
	/********************************************** Interfaces *******************************************/
	public interface SegmentsListener {
		void onCheckedChanged(ContactsSegmentsRow segments, ContactsSegmentsRowData data);
	}
	
	/********************************************** Variables ********************************************/
	public SegmentsListener			Listener;
	public int						SelectedIndex	= 0;
	public int						TintColor;
	
	
	@Override
	public void ApplyUpdatesFromRowData(ContactsSegmentsRowData Data)
	{
		Listener = Data.Listener;
		SelectedIndex = Data.SelectedIndex;
		TintColor = Data.TintColor;
	}
	
	
	public ContactsSegmentsRowData(int color, SegmentsListener listener)
	{
		// Every instance gets row id 0 and the row_contacts_segments layout, and SelectedIndex
		// starts at 0.
		super(0, R.layout.row_contacts_segments);
		Listener = listener;
		TintColor = color;
	}
	
}
