/*
 * Builds and runs a student sign-up form. getInitialItems lays out text fields, picker rows and
 * exam switches, and gives each row an ID that is either a RegisterField value or an offset past
 * ExamsStart. Text edits, picker callbacks in onCellClick and switch callbacks write into the
 * fragment's string, index and flag fields, which hold the form's state. onDetach checks that
 * state, shows a progress dialog and passes a ModelUser's map to AccountManager.register. The
 * result comes back as a Registration event on the EventBus, which onMessage receives only while
 * the listener added in onVisibilityChanged is still registered.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.RegistrationEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.BitFlags;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;
import com.lanreza.kaman_reincarnated.core.util.Validators;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelUser;
import com.lanreza.kaman_reincarnated.models.ModelUserStudent;
import com.lanreza.kaman_reincarnated.rows.EditTextRow;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.SwitchRow;
import com.lanreza.kaman_reincarnated.rows.SwitchRowData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoSwitch;

import java.util.ArrayList;
import java.util.List;

public class RegisterStudentFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, EditTextRow.EditTextRowListener, SwitchRow.SwitchRowListener {

	@Override
	public String getLabel() {
		return "Register Student";
	}

	/**
	 * Each constant's value equals its ordinal, so values()[rowID] turns a row ID back into its
	 * field; reordering or renumbering the constants breaks that lookup in onTextEdited and
	 * onCellClick.
	 */
	private enum RegisterField {
		UserName(0),
		Password(1),
		ConfirmPassword(2),
		Name(3),
		LastName(4),
		EmailField(5),
		Birthday(6),
		Province(7),
		City(8),
		Gender(9),
		StudyYear(10),
		StudyField(11),
		/**
		 * ExamsStart is the base for exam switch IDs, which are ExamsStart plus the exam's key, so
		 * every ID above 12 is an exam switch.
		 */
		ExamsStart(12);
		private int value;
		RegisterField(int value) {
			this.value = value;
		}
		
		public int getValue(){
			return value;
		}
	}
	
	/**
	 * Read together with the Fullscreen view mode: when both hold, leaving the form finishes the
	 * host activity instead of showing another fragment or dismissing.
	 */
	public boolean closeOnBack = false;
	private Row studyYearRow;
	private Row studyFieldRow;
	private AlertDialog progressDialog;
	private String phoneNumber = null;
	private String password = null;
	private String confirmPassword = null;
	private String firstName = null;
	private String lastName = null;
	private String email = null;
	private String state = null;
	private String city = null;
	private String gender = null;
	private String studyYear = null;
	private String studyField = null;
	private String birthday = null;
	/**
	 * Collects the selected exams; each switch toggle passes its key (row ID minus ExamsStart) to
	 * BitFlags, and the result is sent unchanged as Student.Exams.
	 */
	private int examFlags = 0;
	/**
	 * Last picker indices chosen for year, month and day, written only by the birthday picker
	 * callback.
	 */
	private int[] birthdayValues = new int[3];
	private String[] birthdayParts;
	/**
	 * These indices start at 0, so each single-choice picker opens on its first entry until the
	 * user picks something.
	 */
	private int provinceIndex;
	private int cityIndex;
	private int genderIndex;
	private int studyYearIndex;
	private int studyFieldIndex;
    /**
     * Kept so that choosing a province can reset and redraw the city row directly.
     */
    private TitleValueRowData cityRow = null;


	
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		// Sets up the action bar and registers for Registration events each time the fragment
		// becomes visible; onPaused removes the listener, so a result that arrives while paused is
		// not handled here.
		setTitle(ArabicShaper.shape("ثبت نام"),false);
		setSubtitle("{fa-chevron-left}");
        setDescription("{fa-check}");
		setIconResId(Color.DKGRAY);
		setBadge(Color.WHITE);
		setBackgroundColor(Color.WHITE);
        getHostActivity().setActionBarListener(this);
        getHostActivity().updateActionBar((EditableItem)this,isVisible);
		scrollEnabled = false;
		EventBus.getInstance().addListener(SectionType.Registration, this);
		
	}

	@Override
	public void onPaused() {
		EventBus.getInstance().removeListener(SectionType.Registration, this);
	}
	

	@Override
	public ArrayList<Row> getInitialItems() {
		// birthdayParts is allocated only here, so onDetach depends on the list having been built
		// first.
		birthdayParts = new String[3];
		// Gender, study field and study year start from the values AccountManager already holds,
		// and those names appear as the initial row values.
		gender = KamanResources.genderName(AccountManager.getInstance().getGender());
		studyField = KamanResources.studyFieldName(AccountManager.getInstance().getProfileField());
		studyYear = KamanResources.studyYearName(AccountManager.getInstance().getProfileYear());
		birthdayValues[2] = 70;
		// Both study rows are kept as fields because the study-field row is inserted or removed
		// later, and its position is found from studyYearRow.
		studyYearRow = new TitleValueRowData(RegisterField.StudyYear.getValue(), ArabicShaper.shape("سال"),ArabicShaper.shape(studyYear),"{fa-graduation-cap}");
		studyFieldRow = new TitleValueRowData(RegisterField.StudyField.getValue(), ArabicShaper.shape("رشته"),ArabicShaper.shape(studyField),"{fa-graduation-cap}");
		ItemList items = new ItemList();
		ItemList userInfoItems = 
		items.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("اطلاعات کاربری")))
			.appendItem(new EditTextRowData(RegisterField.UserName.getValue(), ArabicShaper.shape("شماره همراه"), null,"{fa-user}", EditTextRowData.EditTextRowType.PhoneNumber, EditTextRowData.EditTextAction.Next, this))
			.appendItem(new EditTextRowData(RegisterField.Password.getValue(), ArabicShaper.shape("رمز عبور"), null,"{fa-lock}", EditTextRowData.EditTextRowType.Password, EditTextRowData.EditTextAction.Next, this))
			.appendItem(new EditTextRowData(RegisterField.ConfirmPassword.getValue(), ArabicShaper.shape("تکرار رمز عبور"), null,"{fa-lock}", EditTextRowData.EditTextRowType.Password, EditTextRowData.EditTextAction.Next, this))
			.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("اطلاعات شخصی")))
			.appendItem(new EditTextRowData(RegisterField.Name.getValue(),ArabicShaper.shape("نام"), null,"{fa-edit}", EditTextRowData.EditTextRowType.Username, EditTextRowData.EditTextAction.Next, this))
			.appendItem(new EditTextRowData(RegisterField.LastName.getValue(),ArabicShaper.shape("نام خانوادگی"), null,"{fa-edit}", EditTextRowData.EditTextRowType.Username, EditTextRowData.EditTextAction.Next, this))
			.appendItem(new EditTextRowData(RegisterField.EmailField.getValue(),ArabicShaper.shape("پست الکترونیک"), null,"{fa-envelope}", EditTextRowData.EditTextRowType.Email, EditTextRowData.EditTextAction.Done, this))
			.appendItem(new TitleValueRowData(RegisterField.Birthday.getValue(),ArabicShaper.shape("تاریخ تولد"), ArabicShaper.shape("انتخاب کنید"),"{fa-birthday-cake}"))
			.appendItem(new TitleValueRowData(RegisterField.Province.getValue(),ArabicShaper.shape("استان"), ArabicShaper.shape(ArabicShaper.shape("انتخاب کنید")),"{fa-map-o}"))
            .appendItem(cityRow = new TitleValueRowData(RegisterField.City.getValue(), ArabicShaper.shape("شهر"), ArabicShaper.shape(ArabicShaper.shape("انتخاب کنید")), "{fa-map-marker}"))
			.appendItem(new TitleValueRowData(RegisterField.Gender.getValue(), ArabicShaper.shape("جنسیت"), ArabicShaper.shape(gender),"{fa-venus-mars}"))
			.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("اطلاعات تحصیلی")))
			.appendItem(studyYearRow);
			userInfoItems.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("آزمونها آزمایشی")));
			int examsStartID = RegisterField.ExamsStart.getValue();
			// Each exam switch starts off with ID ExamsStart plus the exam's key, for example key
			// 3 gives row ID 15.
			for(Pair<Integer,String> pair : KamanResources.examNames){
				items.appendItem(new SwitchRowData(examsStartID + pair.first,ArabicShaper.shape(pair.second),NemoSwitch.NemoSwitchStatus.Off,this));
			}
			// The study-field row goes right after the study-year row only when the current study
			// year passes isValidOptionCount; otherwise the list is returned without it.
			if(KamanResources.isValidOptionCount(KamanResources.studyYearId(studyYear))){
				items.getItems().add(items.getItems().indexOf(studyYearRow)+1, studyFieldRow);
			}
			return items.getItems();
	}

	@Override
	public void onTextEdited(EditTextRow row, EditTextRowData item) {
		// Looks up the field by row ID; only the six text fields store anything, and every other
		// ID falls through the switch.
		RegisterField currentField = RegisterField.values()[(int)item.RowID];
		switch(currentField){
		case UserName:
			phoneNumber = item.CurrentString;
			break;
		case Password:
			password = item.CurrentString;
			break;
		case ConfirmPassword:
			confirmPassword = item.CurrentString;
			break;
		case Name:
			firstName = item.CurrentString;
			break;
		case LastName:
			lastName = item.CurrentString;
			break;
		case EmailField:
			email = item.CurrentString;
			break;
		}
	}

	@Override
	public void onMessage(SectionType type, int what, Object data) {
		// Handles two outcomes. On success it closes the progress dialog, shows a confirmation and
		// leaves the screen. On failure it closes the dialog and shows the ModelError carried in
		// data.
		if(type == SectionType.Registration){
			if(what == RegistrationEvent.Registered.getValue()){
				if(progressDialog != null){
					progressDialog.cancel();
				}
				DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("تبریک!"), ArabicShaper.shape("ثبت نام شما انجام شد. با نام کاربری و رمز عبور وارد آکادمی شوید"), null);
				// Same routing as onAttach, except that the fullscreen exit passes -1 as the
				// result where onAttach passes 0.
				if(getItemState() == ModeFragment.ViewMode.Fullscreen && closeOnBack){
					getHostActivity().finishWithResult(-1, null);
				} else if(getHostActivity().isEnabled() && getItemState() == ModeFragment.ViewMode.Details){
			    	getHostActivity().showFragment(new GuestSettingsFragment(), 1, false);
			    } else {
			    	getHostActivity().dismiss();
			    }
				
			} else if(what == RegistrationEvent.RegisterFailed.getValue()){
				if(progressDialog != null){
					progressDialog.cancel();
				}
				DialogFactory.showErrorDialog(getActivity(), (ModelError)data);
			}
		}
	}

	@Override
	public void onCellClick(final Row item, View focusedView, int index, int subIndex) {
		if(item != null){
			RegisterField currentField;
			// row IDs beyond ExamsStart belong to the exam switches
			if(item.RowID <= RegisterField.ExamsStart.getValue()){
				currentField = RegisterField.values()[(int)item.RowID];
			} else {
				currentField = RegisterField.ExamsStart;
			}
			switch(currentField){
			case Birthday:
				ArrayList<String[]> items = new ArrayList<String[]>();
				items.add(KamanResources.getYearNumbers());
				items.add(KamanResources.getMonthNames());
				items.add(KamanResources.getDayNumbers());
				int[] indices = new int[3];
				if(birthday != null){
					// The stored Gregorian birthday is split back into Persian parts. Day and
					// month are 1-based, so subtracting 1 gives picker indices (month 5 opens on
					// index 4), and the year number is turned into its position in the year list.
					indices = PersianCalendar.getInstance().gregorianToPersianParts(birthday);
					indices[2] = indices[2] - 1;
					indices[1] = indices[1] - 1;
					indices[0] = KamanResources.yearIndex(String.valueOf(indices[0]));
				} else {
					// With no birthday chosen yet, the picker opens on the first day and month and
					// on year index 70.
					indices[2] = 0;
					indices[1] = 0;
					indices[0] = 70;
				}
				DialogFactory.showMultiChoicePicker(getActivity(), ArabicShaper.shape("تاریخ تولد"), items, indices, new NemoPickerDialog.NemoPickerListener() {
					@Override
					public void onPickerChanged(List<String> values, List<Integer> indices) {
						// Keeps both the displayed strings and the indices. The row shows day
						// month year, and birthday is recomputed as a Gregorian date from the
						// parsed year and day and the month's number.
						birthdayParts[0] = values.get(0);
						birthdayParts[1] = values.get(1);
						birthdayParts[2] = values.get(2);
						birthdayValues[0] = indices.get(0);
						birthdayValues[1] = indices.get(1);
						birthdayValues[2] = indices.get(2);
						((TitleValueRowData)item).Value = birthdayParts[2] + " " + birthdayParts[1] + " " + birthdayParts[0];
						item.getPresenterView().UpdateRowFromDataSource();
						birthday = PersianCalendar.getInstance().persianToGregorian(Integer.parseInt(values.get(0)), KamanResources.monthNumber(values.get(1)), Integer.parseInt(values.get(2)));

					}
				});
				break;
			case Province:
				DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("استان"), KamanResources.getProvinces(), provinceIndex, new NemoPickerDialog.NemoPickerListener() {
					@Override
					public void onPickerChanged(List<String> values, List<Integer> indices) {
						((TitleValueRowData)item).Value = state = values.get(0);
						provinceIndex = indices.get(0);
						cityIndex = 0;
						cityRow.Value = city = KamanResources.citiesOfProvince(provinceIndex)[0];
						item.getPresenterView().UpdateRowFromDataSource();
                        cityRow.getPresenterView().UpdateRowFromDataSource();
					}
				});
				break;
			case City:
				// The city list depends on provinceIndex, so before any province is picked it
				// shows the cities of the first province.
				DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("شهر"), KamanResources.citiesOfProvince(provinceIndex), cityIndex, new NemoPickerDialog.NemoPickerListener() {
					@Override
					public void onPickerChanged(List<String> values, List<Integer> indices) {
						((TitleValueRowData)item).Value = city = values.get(0);
						item.getPresenterView().UpdateRowFromDataSource();
						cityIndex = indices.get(0);

					}
				});
				break;
			case Gender:
				DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("جنسیت"), KamanResources.genderValues, genderIndex, new NemoPickerDialog.NemoPickerListener() {
					@Override
					public void onPickerChanged(List<String> values, List<Integer> indices) {
						((TitleValueRowData)item).Value = gender = values.get(0);
						item.getPresenterView().UpdateRowFromDataSource();
						genderIndex = indices.get(0);

					}
				});
				break;
			case StudyYear:
				final TitleValueRowData data = (TitleValueRowData) item;
				DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("سال"), KamanResources.studyYearValues, studyYearIndex, new NemoPickerDialog.NemoPickerListener() {
					@Override
					public void onPickerChanged(List<String> values, List<Integer> indices) {
						// The presenter view is checked before redrawing because the row may not
						// be on screen.
						data.Value = studyYear = values.get(0);
						if(data.isPresenterViewAvailable()){
							data.getPresenterView().UpdateRowFromDataSource();
						}
						studyYearIndex = indices.get(0);
						// Adds or removes the study-field row to match the new year. The contains
						// checks stop it being added twice or removed when absent, and
						// refreshItems runs only when the list really changed.
						if(KamanResources.isValidOptionCount(KamanResources.studyYearId(studyYear))){
							if(!getItems2().contains(studyFieldRow)){
								getItems2().add(getItems2().indexOf(studyYearRow) + 1, studyFieldRow);
								refreshItems();
							}
						} else {
							if(getItems2().contains(studyFieldRow)){
								getItems2().remove(studyFieldRow);
								refreshItems();
							}
						}
					}
				});
				break;
			case StudyField:
				DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("رشته"), KamanResources.studyFieldValues, studyFieldIndex, new NemoPickerDialog.NemoPickerListener() {
					@Override
					public void onPickerChanged(List<String> values, List<Integer> indices) {
						((TitleValueRowData)item).Value = studyField = values.get(0);
						item.getPresenterView().UpdateRowFromDataSource();
						studyFieldIndex = indices.get(0);

					}
				});
				break;
			case ExamsStart:
				// Only real exam switches are toggled. The row is flipped first, then its new
				// state decides whether its key is removed from or merged into examFlags.
				if(item.RowID > RegisterField.ExamsStart.getValue()){
					if(item instanceof SwitchRowData){
						SwitchRowData switchRowData = (SwitchRowData)item;
						switchRowData.ToggleStatus();
						if(switchRowData.isPresenterViewAvailable()){
							switchRowData.getPresenterView().UpdateRowFromDataSource();
						}
						int change = (int) (item.RowID - RegisterField.ExamsStart.getValue());
						if(!switchRowData.isOn()){
							examFlags = BitFlags.removeFlags(change, examFlags);
						} else {
							examFlags = BitFlags.merge(change, examFlags);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onMenuButtonClick(NemoActionBar bar, String title) {

	}

	@Override
	public void onAttach(NemoActionBar bar) {
		// Leaves the form without registering: a fullscreen form that closes on back finishes with
		// result 0, an enabled host in Details mode shows GuestSettingsFragment, and any other
		// case dismisses the host.
		if(getItemState() == ModeFragment.ViewMode.Fullscreen && closeOnBack){
			getHostActivity().finishWithResult(0, null);
		} else if(getHostActivity().isEnabled() && getItemState() == ModeFragment.ViewMode.Details){
			getHostActivity().showFragment(new GuestSettingsFragment(), 1, false);
		} else {
			getHostActivity().dismiss();
		}
	}

	/**
	 * True for null, empty or whitespace-only text, so "  " counts as missing.
	 */
	protected boolean isBlank(String a){
		return a == null || a.trim().equals("");
	}
	
	@Override
	public void onDetach(NemoActionBar bar) {
		// Nothing happens unless checkNetworkConnection passes. Then the required fields are
		// checked, followed by password confirmation, password, phone and, if given, email; the
		// first failing validator stops the submit.
		if(DialogFactory.checkNetworkConnection(getActivity())){
			// Email is not required here. The birthday counts as filled only after the picker has
			// set birthdayParts.
			if(isBlank(phoneNumber) || isBlank(password)|| isBlank(confirmPassword) || isBlank(firstName) || isBlank(lastName) || isBlank(state) || isBlank(city) || isBlank(birthdayParts[0])){
				DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("خطا!"), ArabicShaper.shape("لطفا تمام قسمت ها را پر کنید"), null);
				return;
			}
			if(!Validators.validateConfirmation(password, confirmPassword,getActivity())){
				return;
			}
			if(!Validators.validatePassword(password, getActivity())){
				return;
			}
			if(!Validators.validatePhone(phoneNumber, getActivity())){
				return;
			}
			
			if(!isBlank(email)){
				if(!Validators.validateEmail(email, getActivity())){
					return;
				}
			} else {
				// A blank email is sent as an empty string, not null.
				email = "";
			}
			// The progress dialog stays open until onMessage cancels it on a Registered or
			// RegisterFailed event.
			progressDialog = DialogFactory.showProgressDialog(getActivity());
			ModelUser user = new ModelUser();
			user.Student = new ModelUserStudent();
			user.PhoneNumber = phoneNumber;
			user.Password = password;
			user.Student.Firstname = firstName;
			user.Student.Lastname = lastName;
			user.Student.City = city;
			user.Student.State = state;
			// Uses the Gregorian date saved by the picker if there is one; otherwise it is rebuilt
			// from the stored Persian parts.
			if(birthday != null){
				user.Student.Birthday = birthday;
			} else {
				user.Student.Birthday = PersianCalendar.getInstance().persianToGregorian(Integer.parseInt(birthdayParts[0]), KamanResources.monthNumber(birthdayParts[1]), Integer.parseInt(birthdayParts[2]));
			}
			user.ElectronicMail = email;
			// The year, field and gender names picked on the form are turned back into IDs through
			// KamanResources before sending.
			user.Student.Year = KamanResources.studyYearId(studyYear);
			user.Student.Field = KamanResources.studyFieldId(studyField);
			user.Student.Gender = KamanResources.genderId(gender);
			user.Student.Exams = examFlags;
			// Name, gender, birthday, state and city are also copied to the top-level user, so
			// both objects carry the same values.
			user.Firstname = firstName;
			user.Lastname = lastName;
			user.Gender = KamanResources.genderId(gender);
			user.Birthday = user.Student.Birthday;
			user.State = user.Student.State;
			user.City = user.Student.City;
			AccountManager.getInstance().register(user.getCreateHashMap());
		}
	}

	@Override
	public boolean onSwitchRowChanged(SwitchRow row, SwitchRowData item, NemoSwitch ns) {
		// Uses the same key offset and flag update as the click path in onCellClick, but also sets
		// the switch widget's status directly from the toggled row.
		int change = (int) (item.RowID - RegisterField.ExamsStart.getValue());
		item.ToggleStatus();
		ns.setSwitchStatus(item.Status);
		if(!item.isOn()){
			examFlags = BitFlags.removeFlags(change, examFlags);
		} else {
			examFlags = BitFlags.merge(change, examFlags);
		}
		return true;
	}

}
