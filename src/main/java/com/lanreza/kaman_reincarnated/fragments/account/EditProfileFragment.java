/*
 * Builds a profile-editing page from a clone of the signed-in user and sends the edited clone back
 * through AccountManager. getInitialItems builds the rows. Pickers, text rows and exam switches
 * then write both into that clone and into the shown row values. The onDetach action-bar callback
 * sends the clone's update map and shows a progress dialog; onAttach leaves without sending
 * anything. Results come back asynchronously through onMessage, which is registered only while the
 * page is visible. The handler closes the shared progress dialog, swaps the parent-partner rows,
 * or updates the avatar row's button state.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.activity.toolbox.SelectionListener;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.BitFlags;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelUser;
import com.lanreza.kaman_reincarnated.rows.EditTextRow;
import com.lanreza.kaman_reincarnated.rows.EditTextRow.EditTextRowListener;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData.EditTextAction;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData.EditTextRowType;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.MissingParentPartnerRowData;
import com.lanreza.kaman_reincarnated.rows.MissingParentPartnerRowData.MissingPartnerEventListener;
import com.lanreza.kaman_reincarnated.rows.ParentPartnerRowData;
import com.lanreza.kaman_reincarnated.rows.ParentPartnerRowData.ParentPartnerListener;
import com.lanreza.kaman_reincarnated.rows.SimpleTextRowData;
import com.lanreza.kaman_reincarnated.rows.SwitchRow;
import com.lanreza.kaman_reincarnated.rows.SwitchRow.SwitchRowListener;
import com.lanreza.kaman_reincarnated.rows.SwitchRowData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.UploadAvatarRowData;
import com.lanreza.kaman_reincarnated.rows.UploadAvatarRowData.SendButtonState;
import com.lanreza.kaman_reincarnated.rows.UploadAvatarRowData.UploadAvatarListener;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog.NemoPickerListener;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoSwitch;

import java.util.ArrayList;
import java.util.List;

public class EditProfileFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, EditTextRowListener, MissingPartnerEventListener, ParentPartnerListener, SwitchRowListener, UploadAvatarListener
{
	/** Shown, and set on the picker, while the user has no birthday. */
	private static final String FALLBACK_BIRTHDAY = "1988-2-6";

	/**
	 * Row IDs for the fixed rows. Each constant's value must equal its ordinal, because
	 * onCellClick and onTextEdited turn a RowID back into a constant with values()[RowID]. Exam
	 * switches use IDs of ExamsStart plus the exam number, so they have no constant of their own.
	 */
	private enum ProfileRow
	{
		FirstName(0),
		LastName(1),
		BirthDay(2),
		Province(3),
		City(4),
		Gender(5),
		StudyYear(6),
		StudyField(7),
		ExamsStart(8),
		GlobalMessage(9);
		
		int value;
		
		private ProfileRow(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
	};
	
	/**
	 * Working copy of the account user. Every edit on this page lands here, and onDetach sends its
	 * update map.
	 */
	private ModelUser user;
	/**
	 * Path of the picked image. It is null until a pick succeeds, and onSendAvatar does nothing
	 * while it is null.
	 */
	private String avatarPath;
	/**
	 * Index of the current province in KamanResources. The city picker reads it to choose its city
	 * list, and a province pick updates it.
	 */
	private int stateIndex;
	private UploadAvatarRowData avatarRow;
	
	/**
	 * Exactly one of these two rows is in the list for a student. The ParentPartnerAdded and
	 * ParentPartnerRemoved events swap one for the other in place.
	 */
	private Row parentPartnerRow;
	private Row missingParentRow;
	
	/**
	 * Kept as fields so a study-year change can find the year row and insert or remove the field
	 * row directly after it.
	 */
	private Row studyYearRow;
	private Row studyFieldRow;
	
	/**
	 * Kept so that picking a province can reset the shown city at the same time.
	 */
	private TitleValueRowData cityRow = null;
	/**
	 * Last progress dialog shown for a profile or parent-partner request. The matching result
	 * event in onMessage cancels it; avatar uploads never set it.
	 */
	private AlertDialog dialog;

	@Override
	public String getLabel()
	{
		return "Edit Profile";
	}
	
	@Override
	public void onVisibilityChanged(boolean animated)
	{
		scrollEnabled = false;
		
		// Registered on show and removed in onPaused, so account events arrive only while this
		// page is visible.
		EventBus.getInstance().addListener(SectionType.Authentication, this);
		
		setTitle(ArabicShaper.shape("تغییر مشخصات"), false);
		setSubtitle("{fa-chevron-left}");
		setDescription("{fa-check}");
		setBackgroundColor(Color.DKGRAY);
		setTitleColor(Color.WHITE);
		setForegroundColor(Color.WHITE);
		
		// Routes the action-bar callbacks (onAttach, onDetach, onMenuButtonClick) to this
		// fragment.
		getHostActivity().setActionBarListener(this);
		getHostActivity().updateActionBar(this, animated);
	}
	
	@Override
	public void onPaused()
	{
		EventBus.getInstance().removeListener(SectionType.Authentication, this);
	}
	
	@Override
	public ArrayList<Row> getInitialItems()
	{
		// Cloned so edits do not touch the AccountManager user before they are sent. The
		// parent-partner check further down still reads the AccountManager user.
		user = (ModelUser)AccountManager.getInstance().getUser().clone();
		
		// Seeded from the saved province so the city picker opens on the right list before any
		// province has been picked.
		stateIndex = KamanResources.provinceIndex(user.State);
		
		String birthdayText;
		// The fallback is used only for the displayed text and the picker; user.Birthday stays null.
		if(user.Birthday == null)
			birthdayText = FALLBACK_BIRTHDAY;
		else
			birthdayText = user.Birthday;
		
		missingParentRow = new MissingParentPartnerRowData(this);
		parentPartnerRow = new ParentPartnerRowData(this);
		avatarRow = new UploadAvatarRowData(user, this);
		
		ItemList items = new ItemList();
		
		items.addItem(new KamanDefaultHeaderData("آواتار شما"))
			.appendItem(avatarRow)
			
			.addItem(new KamanDefaultHeaderData("اطلاعات کاربری"))
			
			.appendItem(new EditTextRowData(ProfileRow.FirstName.getValue(), ArabicShaper.shape("نام"), ArabicShaper.shape(user.Firstname), "{fa-edit}", EditTextRowType.Username, EditTextAction.Next, this))
			.appendItem(new EditTextRowData(ProfileRow.LastName.getValue(), ArabicShaper.shape("نام خانوادگی"), ArabicShaper.shape(user.Lastname), "{fa-edit}", EditTextRowType.Username, EditTextAction.Done, this))
			.appendItem(new TitleValueRowData(ProfileRow.BirthDay.getValue(), ArabicShaper.shape("تاریخ تولد"), ArabicShaper.shape(PersianCalendar.getInstance().gregorianToPersianText(birthdayText)), "{fa-birthday-cake}"))
			
			.appendItem(new TitleValueRowData(ProfileRow.Province.getValue(), ArabicShaper.shape("استان"), ArabicShaper.shape(user.State), "{fa-map-o}"))
			.appendItem(cityRow = new TitleValueRowData(ProfileRow.City.getValue(), ArabicShaper.shape("شهر"), ArabicShaper.shape(user.City), "{fa-map-marker}"))
			.appendItem(new TitleValueRowData(ProfileRow.Gender.getValue(), ArabicShaper.shape("جنسیت"), ArabicShaper.shape(KamanResources.genderName(user.Gender)), "{fa-venus-mars}"));
		
			// Students get the study, exam and referrer sections, and teachers get an editable
			// global message row. Any other user sees only the common rows.
			if(user.isStudent())
			{
				studyFieldRow = new TitleValueRowData(ProfileRow.StudyField.getValue(), ArabicShaper.shape("رشته"), ArabicShaper.shape(KamanResources.studyFieldName(user.Student.Field)), "{fa-graduation-cap}");
				studyYearRow = new TitleValueRowData(ProfileRow.StudyYear.getValue(), ArabicShaper.shape("سال"), ArabicShaper.shape(KamanResources.studyYearName(user.Student.Year)), "{fa-graduation-cap}");
				
				items.addItem(new KamanDefaultHeaderData("اطلاعات تحصیلی"))
					.appendItem(studyYearRow)
					.addItem(new KamanDefaultHeaderData("آزمونها آزمایشی"));
				
				// One switch per exam. Its RowID is ExamsStart plus the exam number, and its
				// initial state is that exam's bit in Exams; for example, exam 3 gets RowID 11 and
				// reads bit 3.
				for(Pair<Integer, String> pair: KamanResources.examNames)
					items.appendItem(new SwitchRowData(ProfileRow.ExamsStart.getValue() + pair.first, ArabicShaper.shape(pair.second), BitFlags.getStatus(pair.first, user.Student.Exams), this));
				
				items.addItem(new KamanDefaultHeaderData("معرف شما در کمان"))
					.appendItem(new SimpleTextRowData("معرف شما در کمان کسی است که شما را به آکادمی دعوت کرده، با هر بار شارژ حساب کاربری توسط شما ۵٪ شارژ به معرف شما هدیه داده خواهد شد. اگر دوستان خود را به کمان معرفی کرده اید از آن ها بخواهید تا شماره همراه شما را به عنوان معرف وارد کنند یا از قسمت «معرفی کمان به دوستان» استفاده کنید"));
				
				if(AccountManager.getInstance().getUser().ParentPartner == null)
					items.appendItem(missingParentRow);
				else
					items.appendItem(parentPartnerRow);
				
				// The study field row only appears for study years that have a field
				if(user.Student.isStudyYearWithField())
					items.getItems().add(items.getItems().indexOf(studyYearRow) + 1, studyFieldRow);
			}
			else if(user.isTeacher())
				items.appendItem(new EditTextRowData(ProfileRow.GlobalMessage.getValue(), "پیام عمومی شما", user.Teacher.GlobalMsg, "{fa-edit}", EditTextRowType.CommonString, EditTextAction.Done, this));
		
		return items.getItems();
	}

	@Override
	public void onAttach(NemoActionBar actionBar)
	{
		// Leaves without sending. Changes held in the clone are dropped along with the fragment.
		if(getHostActivity().canPop())
			getHostActivity().showFragment(new ProfileSettingsFragment(), 1, true);
		else
			getHostActivity().dismiss();
	}

	@Override
	public void onDetach(NemoActionBar actionBar)
	{
		// The update is sent only if the network check passes. The progress dialog stays open
		// until onMessage receives ProfileUpdated or ProfileUpdateFailed.
		if(DialogFactory.checkNetworkConnection(getActivity()))
		{
			dialog = DialogFactory.showProgressDialog(getActivity());
			AccountManager.getInstance().updateProfile(user.getUpdateHashMap());
		}
	}

	@Override
	public void onMenuButtonClick(NemoActionBar actionBar, String filter)
	{
		
	}
	
	@Override
	public void onMessage(SectionType type, int code, Object data)
	{
		if(type == SectionType.Authentication)
		{
			// On success the page closes the dialog, confirms, and leaves the same way onAttach
			// does.
			if(code == AccountEvent.ProfileUpdated.getValue())
			{
				if(dialog != null)
					dialog.cancel();
				
				DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("تبریک!"), ArabicShaper.shape("تغییرات ثبت شد!"), null);
				
				if(getHostActivity().canPop())
					getHostActivity().showFragment(new ProfileSettingsFragment(), 1, true);
				else
					getHostActivity().dismiss();
			}
			else if(code == AccountEvent.ProfileUpdateFailed.getValue())
			{
				if(dialog != null)
					dialog.cancel();
				
				DialogFactory.showErrorDialog(getActivity(), (ModelError)data);
			}
			else if(code == AccountEvent.ParentPartnerAdded.getValue())
			{
				if(dialog != null)
					dialog.cancel();
				
				// Inserting before removing puts the partner row exactly where the missing-partner
				// row was. refreshItems then redraws the list.
				getItems2().add(getItems2().indexOf(missingParentRow), parentPartnerRow);
				getItems2().remove(missingParentRow);
				refreshItems();
			}
			else if(code == AccountEvent.ParentPartnerRemoved.getValue())
			{
				if(dialog != null)
					dialog.cancel();
				
				getItems2().add(getItems2().indexOf(parentPartnerRow), missingParentRow);
				getItems2().remove(parentPartnerRow);
				refreshItems();
			}
			else if(code == AccountEvent.ParentPartnerAddFailed.getValue() || code == AccountEvent.ParentPartnerRemoveFailed.getValue())
			{
				if(dialog != null)
					dialog.cancel();
				
				DialogFactory.showErrorDialog(getActivity(), (ModelError)data);
			}
			else if(code == AccountEvent.AvatarUpdated.getValue())
			{
				// No progress dialog is cancelled here, because onSendAvatar does not open one.
				// Choose puts the avatar button back to picking a new image.
				DialogFactory.showMessageDialog(getActivity(), "خب", "تغییرات ثبت شد!", null);
				
				avatarRow.State = SendButtonState.Choose;
				
				if(avatarRow.isPresenterViewAvailable())
					avatarRow.getPresenterView().UpdateRowFromDataSource();
			}
			else if(code == AccountEvent.AvatarUpdateFailed.getValue())
			{
				DialogFactory.showErrorDialog(getActivity(), (ModelError)data);
				
				// Send is restored so the same file can be retried, since avatarPath is still set.
				avatarRow.State = SendButtonState.Send;
				
				if(avatarRow.isPresenterViewAvailable())
					avatarRow.getPresenterView().UpdateRowFromDataSource();
			}
		}
	}

	@Override
	public void onSubmitParentPartner(String value)
	{
		// Only the length is checked: any 11-character string is submitted, and the result comes
		// back as ParentPartnerAdded or ParentPartnerAddFailed.
		if(value.length() == 11)
		{
			dialog = DialogFactory.showProgressDialog(getActivity());
			AccountManager.getInstance().addParentPartner(value);
		}
		else
			DialogFactory.showMessageDialog(getActivity(), "خطا!", "شماره همراه وارد شده صحیح نیست", null);
	}
	
	@Override
	public void onRemoveParentPartner()
	{
		dialog = DialogFactory.showProgressDialog(getActivity());
		AccountManager.getInstance().removeParentPartner();
	}

	@Override
	public void onChooseAvatar()
	{
		// Cleared first so a pick that returns null leaves nothing for onSendAvatar to upload.
		avatarPath = null;
		
		getHostActivity().pickImage(new SelectionListener()
		{
			@Override
			public void onSelected(String path)
			{
				avatarPath = path;
				
				if(avatarPath != null)
				{
					// Default options decode the whole file at full size into the row's preview
					// bitmap.
					BitmapFactory.Options options = new BitmapFactory.Options();
	            	avatarRow.Avatar = BitmapFactory.decodeFile(path, options);
					avatarRow.State = SendButtonState.Send;
					
					if(avatarRow.isPresenterViewAvailable())
						avatarRow.getPresenterView().UpdateRowFromDataSource();
					
					if(avatarRow.isPresenterViewAvailable())
						avatarRow.getPresenterView().UpdateRowFromDataSource();
				}
			}
		});
	}

	@Override
	public void onSendAvatar()
	{
		// Does nothing until an image has been picked.
		if(avatarPath != null)
		{
			AccountManager.getInstance().uploadAvatar(avatarPath);
			// Waiting holds until AvatarUpdated or AvatarUpdateFailed arrives in onMessage.
			avatarRow.State = SendButtonState.Waiting;
			
			if(avatarRow.isPresenterViewAvailable())
				avatarRow.getPresenterView().UpdateRowFromDataSource();
		}
	}

	@Override
	public void onCellClick(Row row, View view, int viewType, int position)
	{
		if(row == null)
			return;
		
		// RowIDs up to ExamsStart map by index to a constant, and anything larger is treated as an
		// exam switch. The teacher's GlobalMessage row (9) also lands in the exam case, where the
		// SwitchRowData check keeps it from being toggled.
		ProfileRow RowID;
		
		// Every row past ExamsStart is an exam switch
		if(row.RowID <= ProfileRow.ExamsStart.getValue())
			RowID = ProfileRow.values()[(int)row.RowID];
		else
			RowID = ProfileRow.ExamsStart;
		
		switch (RowID)
		{
		case BirthDay:
        	
			ArrayList<String[]> list = new ArrayList<String[]>();
        	
        	list.add(KamanResources.getYearNumbers());
        	list.add(KamanResources.getMonthNames());
        	list.add(KamanResources.getDayNumbers());
        	
        	// Parts come back as year, month and day. Month and day are made zero-based to match
        	// picker indices, so day 17 becomes index 16, and the year is turned into its index in
        	// the year list.
        	int[] parts = PersianCalendar.getInstance().gregorianToPersianParts(user.Birthday == null ? FALLBACK_BIRTHDAY : user.Birthday);
        	parts[2]--;
        	parts[1]--;
        	parts[0] = KamanResources.yearIndex(String.valueOf(parts[0]));
        	
        	DialogFactory.showMultiChoicePicker(getActivity(), ArabicShaper.shape("تاریخ تولد"), list, parts, new NemoPickerListener()
        	{
				@Override
				public void onPickerChanged(List<String> result, List<Integer> indexes)
				{
					// Result columns are in year, month-name, day order. The month name is
					// converted to its number, and the date is stored back in Gregorian form. The
					// row shows the same date as day, month, year.
					user.Birthday = PersianCalendar.getInstance().persianToGregorian(Integer.parseInt(result.get(0)), KamanResources.monthNumber(result.get(1)), Integer.parseInt(result.get(2)));
					
					((TitleValueRowData)row).Value = result.get(2) + " " + result.get(1) + " " + result.get(0);
					((TitleValueRowData)row).getPresenterView().UpdateRowFromDataSource();
						
				}
        	});
        	break;
        	
		case Province:
			
			DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("استان"), KamanResources.getProvinces(),  KamanResources.provinceIndex(user.State), new NemoPickerListener()
			{
				@Override
				public void onPickerChanged(List<String> result, List<Integer> indexes)
				{
					((TitleValueRowData)row).Value = user.State = result.get(0);
					stateIndex = indexes.get(0);
					cityRow.Value = user.City = KamanResources.citiesOfProvince(indexes.get(0))[0];
					
					if(row.isPresenterViewAvailable())
						row.getPresenterView().UpdateRowFromDataSource();
					
					if(cityRow.isPresenterViewAvailable())
						cityRow.getPresenterView().UpdateRowFromDataSource();
				}
        	});
			break;
			
		case City:
			
			// Lists only the cities of stateIndex, with the current city preselected.
			DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("شهر"), KamanResources.citiesOfProvince(stateIndex), KamanResources.cityIndex(stateIndex, user.City), new NemoPickerListener()
			{
				@Override
				public void onPickerChanged(List<String> result, List<Integer> indexes)
				{
					((TitleValueRowData)row).Value = user.City = result.get(0);
					
					((TitleValueRowData)row).getPresenterView().UpdateRowFromDataSource();
				}
        	});
			break;
			
		case Gender:
			
			// The current gender id is mapped to its name, then to its position in genderValues,
			// to preselect the picker.
			DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("جنسیت"), KamanResources.genderValues, KamanResources.genderIndex(KamanResources.genderName(user.Gender)), new NemoPickerListener()
			{
				@Override
				public void onPickerChanged(List<String> result, List<Integer> indexes)
				{
					user.Gender = KamanResources.genderId(result.get(0));
					
					((TitleValueRowData)row).Value = result.get(0);
					((TitleValueRowData)row).getPresenterView().UpdateRowFromDataSource();
				}
        	});
			break;
		
		case StudyYear:
			
			final TitleValueRowData data2 = (TitleValueRowData)row;
			
			// Preselected from the row's shown text, not from user.Student.Year.
			DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("سال"), KamanResources.studyYearValues, KamanResources.studyYearIndex(data2.Value), new NemoPickerListener()
			{
				@Override
				public void onPickerChanged(List<String> result, List<Integer> indexes)
				{
					data2.Value = result.get(0);
					
					if(data2.isPresenterViewAvailable())
						data2.getPresenterView().UpdateRowFromDataSource();
					
					user.Student.Year = KamanResources.studyYearId(result.get(0));
					
					// The field row is inserted directly after the year row, or removed, only when
					// needed. The contains checks stop it from being added twice or removed when
					// absent.
					if(user.Student.isStudyYearWithField())
					{
						if(!getItems2().contains(studyFieldRow))
						{
							getItems2().add(getItems2().indexOf(studyYearRow) + 1, studyFieldRow);
							refreshItems();
						}
					}
					else
					{
						if(getItems2().contains(studyFieldRow))
						{
							getItems2().remove(studyFieldRow);
							refreshItems();
						}
					}
				}
			});
			break;
			
		case StudyField:
			
			// Field id is mapped to its name and then to its picker index, the same way gender is.
			int selectedField = KamanResources.studyFieldIndex(KamanResources.studyFieldName(user.Student.Field));
			
			DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("رشته"), KamanResources.studyFieldValues, selectedField, new NemoPickerListener()
			{
				@Override
				public void onPickerChanged(List<String> result, List<Integer> indexes)
				{
					user.Student.Field = KamanResources.studyFieldId(result.get(0));
					
					((TitleValueRowData)row).Value = result.get(0);
					
					row.getPresenterView().UpdateRowFromDataSource();
				}
        	});
			break;
			
		case ExamsStart:
			if(row.RowID > ProfileRow.ExamsStart.getValue())
			{
				if(row instanceof SwitchRowData)
				{
					SwitchRowData row2 = ((SwitchRowData)row);
					row2.ToggleStatus();
					
					// Turns the RowID back into the exam number; for example, RowID 11 gives bit
					// position 3.
					int pos = (int)(row.RowID - ProfileRow.ExamsStart.getValue());
					
					if(row2.isPresenterViewAvailable())
						row2.getPresenterView().UpdateRowFromDataSource();
					
					// After the toggle, the exam's bit in Exams is cleared or set to match the
					// switch's new state.
					if(!row2.isOn())
						user.Student.Exams = BitFlags.removeFlags(pos, user.Student.Exams);
					else
						user.Student.Exams = BitFlags.merge(pos, user.Student.Exams);	
				}
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onSwitchRowChanged(SwitchRow row, SwitchRowData data, NemoSwitch switchView)
	{
		// Same RowID-to-exam mapping as in onCellClick. The data is toggled first, and its status
		// is pushed to the switch view before the bit is updated.
		int pos = (int)(data.RowID - ProfileRow.ExamsStart.getValue());
		
		data.ToggleStatus();
		
		switchView.setSwitchStatus(data.Status);
		
		if(!data.isOn())
			user.Student.Exams = BitFlags.removeFlags(pos, user.Student.Exams);
		else
			user.Student.Exams = BitFlags.merge(pos, user.Student.Exams);
		
		return true;
	}
	
	@Override
	public void onTextEdited(EditTextRow row, EditTextRowData data)
	{
		// Only the name rows and the teacher message row are edit-text rows here. Any other ID
		// falls to default and changes nothing.
		ProfileRow RowID = ProfileRow.values()[(int)data.RowID];
		
		switch (RowID)
		{
		case FirstName:
			user.Firstname = data.CurrentString;
			break;
			
		case LastName:
			user.Lastname = data.CurrentString;
			break;
			
		case GlobalMessage:
			user.Teacher.GlobalMsg = data.CurrentString;
			break;

		default:
			break;
		}
	}
}
