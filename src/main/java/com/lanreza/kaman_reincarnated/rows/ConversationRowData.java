/*
 * Wraps a ModelConversation for display in one of four row layouts, with a shaped message and a
 * sender label computed ahead of time. The static factories choose the layout. The constructor and
 * ApplyUpdatesFromRowData derive FarsiMessage and SenderName the same way, so the label follows
 * the conversation whenever the data is replaced.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelConversation;

public class ConversationRowData extends Row<ConversationRowData>
{
	
	/********************************************** Variables ********************************************/
	public ModelConversation		Conversation;
	public String					FarsiMessage;
	public String					SenderName;
	
	
	@Override
	public void ApplyUpdatesFromRowData(ConversationRowData Data)
	{
		Conversation = Data.Conversation;
		// This recomputes the derived text from the new Conversation instead of copying
		// Data.FarsiMessage and Data.SenderName; both are built from Conversation, so the result
		// matches.
		FarsiMessage = ArabicShaper.shape(Conversation.Message);
		// The sender label has an order: the shaped full name of a sender person comes first, then
		// the sender device ID, shown as "Device: 7" for ID 7, and otherwise an empty string.
		if (Conversation.Sender != null) {
			SenderName = ArabicShaper.shape(Conversation.Sender.getFullname());
		} else if (Conversation.SenderDevice != null) {
			SenderName = String.format("Device: %d", Conversation.SenderDevice.ID);
		} else {
			SenderName = "";
		}
	}
	
	
	public ConversationRowData(ModelConversation conversation, int layoutID)
	{
		// The conversation's ID becomes the row id, so title, content and message rows built from
		// one conversation share an id.
		super(conversation.ID, layoutID);
		Conversation = conversation;
		FarsiMessage = ArabicShaper.shape(Conversation.Message);
		if (Conversation.Sender != null) {
			SenderName = ArabicShaper.shape(Conversation.Sender.getFullname());
		} else if (Conversation.SenderDevice != null) {
			SenderName = String.format("Device: %d", Conversation.SenderDevice.ID);
		} else {
			SenderName = "";
		}
		
		// Conversation rows take neither clicks nor focus.
		this.isClickable = false;
		this.isFocusable = false;
	}
	
	
	public static ConversationRowData newTitleRow(ModelConversation conversation) {
		return new ConversationRowData(conversation, R.layout.row_teacher_post_title);
	}
	
	
	public static ConversationRowData newContentRow(ModelConversation conversation) {
		return new ConversationRowData(conversation, R.layout.row_teacher_post_content);
	}
	
	
	public static ConversationRowData newMessageRightRow(ModelConversation conversation) {
		return new ConversationRowData(conversation, R.layout.row_message_right);
	}
	
	
	public static ConversationRowData newMessageLeftRow(ModelConversation conversation) {
		return new ConversationRowData(conversation, R.layout.row_message_left);
	}
}
