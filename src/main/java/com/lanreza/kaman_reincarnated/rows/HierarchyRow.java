/*
 * Shows one hierarchy node with a title, a count badge and a bookmark toggle, all coloured by the
 * data's StyleColor. The badge needs two taps to clear. The first switches it into a clear mode
 * showing eye icons on dark grey. The second hides it and asks EducationManager to mark the node
 * visited. The bookmark tests the BookMarked bit in the node's Flags and writes the opposite value
 * through EducationManager. Sandbox-published nodes get a yellow background.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.BookMarkFlag;
import com.lanreza.kaman_reincarnated.core.events.PublishState;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;
import com.readystatesoftware.viewbadger.BadgeView;

public class HierarchyRow extends KamanLinearRow<HierarchyRowData> {
    protected TextView TitleView;
    protected BadgeView Badge;
    private IconButton mBookMark;
    private Drawable mBookMarkFull,mBookMarkEmpty;
    /**
     * This is true only between the first and second badge tap. An update with a positive badge
     * count resets it, which cancels a pending first tap.
     */
    private boolean mBadgeClearMode = false;

    public HierarchyRow(Context context) {
        super(context);
    }

    public HierarchyRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        TitleView = (TextView)findViewById(R.id.nc_hierarchy_row_title);
        Badge = (BadgeView)findViewById(R.id.nc_hierarchy_row_badge);
        mBookMark = (IconButton)findViewById(R.id.nc_hierarchy_row_bookmark);
        mBookMarkEmpty = getResources().getDrawable(R.drawable.row_bookmark_empty);
        mBookMarkFull = getResources().getDrawable(R.drawable.row_bookmark_full);

        Badge.setGravity(Gravity.CENTER);
        Badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second tap: the badge is hidden, then its count colour and text size are
                // restored so it is already styled if a later update shows it again.
                if(mBadgeClearMode){
                    mBadgeClearMode = false;
                    Badge.setText("");
                    Badge.setVisibility(View.INVISIBLE);
                    Badge.setBadgeBackgroundColor(DataSource.StyleColor);
                    Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);
                    EducationManager.getInstance().markHierarchyVisited(DataSource.TargetHierarchy);
                }
                else{
                    // First tap changes nothing in EducationManager. It only turns the badge into
                    // a prompt with a larger icon text size.
                    mBadgeClearMode = true;
                    Badge.setText(" {fa-eye} {fa-angle-right} {fa-eye-slash} ");
                    Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuIconTextSizePX);
                    Badge.setBadgeBackgroundColor(Color.DKGRAY);
                }
            }
        });
        Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX,KamanStyles.MainMenuBadgeTextSizePX);

        mBookMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags is a bitmask, so a non-zero AND with BookMarked's value means the bookmark
                // is set. The icon is flipped straight away instead of waiting for the next
                // update.
                if((DataSource.TargetHierarchy.Flags & BookMarkFlag.BookMarked.getValue()) != 0) {
                    EducationManager.getInstance().setBookMarked(DataSource.TargetHierarchy, false);
                    mBookMark.setSelected(false);
                    mBookMark.setText("{fa-bookmark-o}");
                }
                else{
                    EducationManager.getInstance().setBookMarked(DataSource.TargetHierarchy, true);
                    mBookMark.setSelected(true);
                    mBookMark.setText("{fa-bookmark}");
                }
            }
        });
    }

    @Override
    public void _UpdateRowFromDataSource() {
        TitleView.setText(DataSource.Title);

        // The badge is shown only for positive counts. Zero or negative counts hide it with
        // INVISIBLE, which keeps its space in the layout. Text size, colour and clear mode are
        // reset here in case the view last showed the clear prompt.
        if(DataSource.TargetHierarchy.Badge > 0){
            mBadgeClearMode = false;
            Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);
            Badge.setVisibility(View.VISIBLE);
            Badge.setBadgeBackgroundColor(DataSource.StyleColor);
            Badge.setText(String.format("%d",DataSource.TargetHierarchy.Badge));
            Badge.setTextColor(-1);
        }
        else
            Badge.setVisibility(View.INVISIBLE);

        mBookMark.setTextColor(KamanResources.createColorStateList(-1, DataSource.StyleColor));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            mBookMark.setBackground(KamanResources.createCircleDrawable(DataSource.StyleColor,-1));
        }
        else
            mBookMark.setBackgroundDrawable(KamanResources.createCircleDrawable(DataSource.StyleColor,-1));

        if(((DataSource.TargetHierarchy.Flags & BookMarkFlag.BookMarked.getValue())) != 0) {
            mBookMark.setText("{fa-bookmark}");
            mBookMark.setSelected(true);
        }
        else{
            mBookMark.setSelected(false);
            mBookMark.setText("{fa-bookmark-o}");
        }

        // With swipe disabled the bookmark is GONE, so it takes no space in the layout.
        if(!DataSource.SwipeEnabled)
            mBookMark.setVisibility(View.GONE);
        else
            mBookMark.setVisibility(View.VISIBLE);

        // Sandbox nodes get a yellow base background and all other nodes a white one, each with
        // StyleColor as the second colour.
        if(DataSource.TargetHierarchy.PublishStatus == PublishState.Sandbox.getValue()){
            KamanResources.setStateBackground(this,Color.YELLOW,DataSource.StyleColor);
        }
        else
            KamanResources.setStateBackground(this,-1,DataSource.StyleColor);
    }
}
