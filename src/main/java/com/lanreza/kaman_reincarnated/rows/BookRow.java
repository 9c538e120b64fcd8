package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.OfflinePackageManager;
import com.lanreza.kaman_reincarnated.core.events.BookMarkFlag;
import com.lanreza.kaman_reincarnated.core.events.PublishState;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Row for one book: title, side color bar, unread badge, bookmark toggle and offline marker, all
 * colored from the book's color.
 */
public class BookRow extends KamanLinearRow<BookRowData> {

    private TextView TitleView;
    private View SideColorView;
    private BadgeView Badge;
    private boolean mBadgeClearMode = false;
    private IconButton mBookMark;
    private IconTextView mOfflineImage;

    public BookRow(Context context) {
        super(context);
    }

    public BookRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the child views once and wires the badge and bookmark click handlers. The handlers
     * read DataSource when clicked, so they stay correct after the row is rebound.
     */
    @Override
    public void GrabChildren() {
        TitleView = (TextView)findViewById(R.id.nc_book_row_title);
        SideColorView = findViewById(R.id.nc_book_row_color);
        Badge = (BadgeView)findViewById(R.id.nc_book_row_badge);
        mBookMark = (IconButton)findViewById(R.id.nc_book_row_bookmark);
        mOfflineImage = (IconTextView)findViewById(R.id.nc_book_row_offline_image);

        Badge.setGravity(Gravity.CENTER);
        mBookMark.setText("{fa-bookmark}");
        mOfflineImage.setText("{fa-hdd-o}");

        // Clearing the badge takes two taps. The first tap switches to clear mode and shows eye
        // icons on dark gray. The second tap hides the badge, restores its normal color and text
        // size, and marks the book visited.
        Badge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBadgeClearMode)
                {
                    mBadgeClearMode = false;
                    Badge.setText("");
                    Badge.setVisibility(View.INVISIBLE);
                    Badge.setBadgeBackgroundColor(DataSource.Book.getColor());
                    // Restore the badge text size, because clear mode switched it to the larger
                    // icon size.
                    Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);

                    EducationManager.getInstance().markBookVisited(DataSource.Book);
                }
                else
                {
                    mBadgeClearMode = true;
                    Badge.setText(" {fa-eye} {fa-angle-right} {fa-eye-slash} ");
                    Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuIconTextSizePX);
                    Badge.setBadgeBackgroundColor(Color.DKGRAY);
                }
            }
        });

        // Start at the badge text size so it matches what leaving clear mode restores.
        Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);

        mBookMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which way the toggle goes is decided from the BookMarked bit in Book.Flags, not
                // from the button's selected state.
                if ((DataSource.Book.Flags & BookMarkFlag.BookMarked.getValue()) != 0)
                {
                    // Remove bookmark
                    EducationManager.getInstance().setBookMarked(DataSource.Book, false);
                    // The button is updated here directly instead of waiting for a rebind.
                    mBookMark.setSelected(false);
                    mBookMark.setText("{fa-bookmark-o}");
                }
                else
                {
                    EducationManager.getInstance().setBookMarked(DataSource.Book, true);
                    mBookMark.setSelected(true);
                    mBookMark.setText("{fa-bookmark}");
                }
            }
        });
    }

    /**
     * Rebinds every view from DataSource. Rows can be reused, so every visibility and listener
     * that varies is set again here.
     */
    @Override
    public void _UpdateRowFromDataSource() {
        TitleView.setText(DataSource.FarsiTitle);
        SideColorView.setBackgroundColor(DataSource.Book.getColor());
        // The badge only shows a positive count. A count of zero or less leaves it invisible.
        if (DataSource.Book.Badge > 0)
        {
            mBadgeClearMode = false;
            Badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);
            Badge.setText(String.format("%d", DataSource.Book.Badge));
            Badge.setTextColor(Color.WHITE);
            Badge.setBadgeBackgroundColor(DataSource.Book.getColor());
            Badge.setVisibility(View.VISIBLE);
        }
        else
        {
            Badge.setVisibility(View.INVISIBLE);
        }

        mBookMark.setTextColor(KamanResources.createColorStateList(Color.WHITE, DataSource.Book.getColor()));
        // View.setBackground exists from API 16 onward. Older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            mBookMark.setBackground(KamanResources.createCircleDrawable(DataSource.Book.getColor(), Color.WHITE));
        else
            mBookMark.setBackgroundDrawable(KamanResources.createCircleDrawable(DataSource.Book.getColor(), Color.WHITE));

        if ((DataSource.Book.Flags & BookMarkFlag.BookMarked.getValue()) != 0)
        {
            mBookMark.setText("{fa-bookmark}");
            mBookMark.setSelected(true);
        }
        else
        {
            mBookMark.setSelected(false);
            mBookMark.setText("{fa-bookmark-o}");
        }

        if (DataSource.HideBookmarking)
            mBookMark.setVisibility(View.GONE);
        else
            mBookMark.setVisibility(View.VISIBLE);

        // The listener is replaced on every bind, so a reused row never keeps the dialog for a
        // previous book.
        if (OfflinePackageManager.getInstance().isBookOffline(DataSource.Book))
        {
            mOfflineImage.setVisibility(View.VISIBLE);
            mOfflineImage.setOnClickListener(
                    new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFactory.showOfflineBookDialog(getContext(), DataSource.Book);
                }
            });
        }
        else
        {
            mOfflineImage.setVisibility(View.INVISIBLE);
            mOfflineImage.setOnClickListener(
                    new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFactory.showWebsiteDialog(getContext());
                }
            });
        }

        mOfflineImage.setTextColor(KamanResources.createColorStateList(Color.WHITE, DataSource.Book.getColor()));

        // Sandbox books get a yellow background instead of white.
        if (DataSource.Book.PublishStatus == PublishState.Sandbox.getValue())
        {
            KamanResources.setStateBackground(this, Color.YELLOW, DataSource.Book.getColor());
        }
        else
        {
            KamanResources.setStateBackground(this, Color.WHITE, DataSource.Book.getColor());
        }
    }
}
