/*
 * Lists contacts, with a fixed support contact built in code followed by teachers from the local
 * repository, and opens a conversation screen when a contact is tapped. Until a Teachers message
 * of type ProfileDataRequest.Local supplies the teacher list and calls reload, getInitialItems
 * shows a spinner and asks TeacherRepository to load local teachers. The support contact, with ID
 * 986, opens a conversation without login; any other contact needs a logged-in account, and
 * otherwise a login prompt starts. Rows are built only while the selected segment index is 0.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.graphics.Color;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.actions.LoginPromptAction;
import com.lanreza.kaman_reincarnated.core.events.ProfileDataRequest;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.TeacherRepository;
import com.lanreza.kaman_reincarnated.models.ModelRelations;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacherData;
import com.lanreza.kaman_reincarnated.rows.ContactRowData;
import com.lanreza.kaman_reincarnated.rows.ContactsSegmentsRow;
import com.lanreza.kaman_reincarnated.rows.ContactsSegmentsRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.SpinnerRowData;

import java.util.ArrayList;
import java.util.List;

public class TeacherContactsFragment extends BaseToolboxFragment implements ActionBarListener, MessageListener, ContactsSegmentsRowData.SegmentsListener {

    private ModelUserTeacher teacher;
    private List<ModelUserTeacher> teachers;

    private LoginPromptAction actionStarter;
    /**
     * Set by the segment control; getInitialItems builds rows only for index 0, and any other
     * value gives an empty list.
     */
    private int selectedTab;

    public TeacherContactsFragment() {
        decorationEnabled = true;
        this.dividerColor = Color.BLACK;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        EventBus.getInstance().addListener(SectionType.Teachers, this);
        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        setForegroundColor(-1);
        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().updateActionBar((EditableItem) this, visible);
    }

    @Override
    public void onPaused() {
        super.onPaused();
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        ArrayList<Row> items = new ArrayList<Row>();
        // built-in support contact shown above the teachers
        if (teacher == null) {
            // Created once and kept in the field; its ID 986 is the value onItemClick checks to
            // skip the login requirement.
            teacher = new ModelUserTeacher();
            teacher.Teacher = new ModelUserTeacherData();
            teacher.Relations = new ModelRelations();
            teacher.Teacher.FirstName = "آکادمی";
            teacher.Teacher.LastName = "آویسا";
            teacher.ID = 986;
            teacher.Teacher.BriefDesc = "پشتیبانی نرم افزاری آویسا";
        }
        if (selectedTab == 0) {
            items.add(new KamanDefaultHeaderData("پشتیبانی آویسا", KamanResources.darkenColor(backgroundColor, 1.6f)));
            items.add(new ContactRowData(teacher.ID, teacher, KamanResources.darkenColor(backgroundColor, 1.3f)));
            items.add(new KamanDefaultHeaderData("دبیران آویسا", KamanResources.darkenColor(backgroundColor, 1.6f)));
            // Until onMessage sets the list, every rebuild asks the repository to load the
            // teachers again and shows a spinner row in their place.
            if (teachers == null) {
                TeacherRepository.getInstance().loadLocalTeachers();
                items.add(new SpinnerRowData(0));
            } else {
                for (ModelUserTeacher teacher : teachers) {
                    items.add(new ContactRowData(teacher.ID, teacher, KamanResources.darkenColor(backgroundColor, 1.3f)));
                }
            }
        }
        return items;
    }

    @Override
    public void onAttach(NemoActionBar bar) {
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar bar) {
        getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar bar, String item) {
        getHostActivity().onActionBarIconClick(bar, item);
    }

    @Override
    public void onItemClick(RowPresenter presenter, Row row) {
        if (row instanceof ContactRowData) {
            ContactRowData cRow = (ContactRowData) row;
            ConversationsFragment messager = new ConversationsFragment();
            messager.setTitle(cRow.User.getFullName(), false).setBackgroundColor(backgroundColor).setTitleColor(-1);
            // For the support contact, the conversation gets partnerId instead of a teacher object
            // and opens without a login check.
            if (cRow.User.ID == 986) {
                messager.partnerId = cRow.User.ID;
                getHostActivity().showFragment((ModeFragment) messager);
            } else {
                if (AccountManager.getInstance().isLoggedIn()) {
                    messager.teacher = cRow.User;
                    getHostActivity().showFragment((ModeFragment) messager);
                } else {
                    // Without a logged-in account, no conversation opens; a login prompt tied to
                    // the current activity starts instead.
                    actionStarter = new LoginPromptAction(null, getActivity());
                    actionStarter.StartAction(null);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(ContactsSegmentsRow widget, ContactsSegmentsRowData data) {
        // Unlike the bookmark tabs, this reloads even when the same index is chosen again.
        selectedTab = data.SelectedIndex;
        reload();
    }

    @Override
    public void onMessage(SectionType type, int messageType, Object object) {
        if (type == SectionType.Teachers) {
            // Only local profile data on the Teachers section is handled, and the payload is cast
            // to a teacher list without a type check.
            if (messageType == ProfileDataRequest.Local.getValue()) {
                teachers = (List<ModelUserTeacher>) object;
                reload();
            }
        }
    }
}
