/*
 * Shows one study-map entry as a hand-laid-out row with a title, an optional subtitle, a details
 * view on the right and an optional round bookmark button. PrepareWithParams binds a
 * StudyMapRowData and drops the download listener held for the previous data's ID;
 * _UpdateRowFromDataSource then fills the children and registers the row with DownloadManager
 * under the new ID. Download callbacks pass status and progress to the details view, and play,
 * pause and resume requests from the details view go to the data's listener. GrabChildren must run
 * before any update, because it fills the child fields every other method reads.
 */
package com.lanreza.kaman_reincarnated.rows;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.BookMarkFlag;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.core.events.PublishState;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.download.DownloadStatusListener;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.rows.custom_views.StudyMapDetails;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanViewGroupRow;

public class StudyMapRow extends KamanViewGroupRow<StudyMapRowData> implements DownloadStatusListener,StudyMapDetails.StudyMapDetailsListener {
    protected StudyMapDetails DetailsView;
    protected TextView TitleView;
    protected TextView SubtitleView;
    private IconButton mBookMark;

    /**
     * Callbacks for the row data's owner; each passes the row that was hit along with its bound
     * data.
     */
    public interface StudyMapRowListener
    {
        void onStudyMapRequestPlay(StudyMapRow hit,StudyMapRowData rowData);
        void onStudyMapRequestPause(StudyMapRow hit,StudyMapRowData rowData);
        void onStudyMapRequestResume(StudyMapRow hit,StudyMapRowData rowData);
    }

    public StudyMapRow(Context context) {
        super(context);
    }

    public StudyMapRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void PrepareWithParams(Row row) {
        // A recycled row drops its registration for the old study map ID, so it stops getting
        // download events for an entry it no longer shows.
        if(DataSource != null)
            DownloadManager.getInstance().removeStudyMapListener(DataSource.SourceModel.ID,this);
        DataSource = (StudyMapRowData) row;
        UpdateRowFromDataSource();
    }

    @Override
    public void GrabChildren() {
        DetailsView = (StudyMapDetails) findViewById(R.id.nc_studymap_details);
        TitleView = (TextView)findViewById(R.id.nc_studymap_title);
        SubtitleView = (TextView)findViewById(R.id.nc_studymap_subtitle);
        mBookMark = (IconButton)findViewById(R.id.nc_studymap_row_bookmark);
        mBookMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bookmark state is one bit of Flags. The click stores the opposite state
                // through the repository, then sets the icon and selected state directly without
                // rebinding the whole row.
                if((DataSource.SourceModel.Flags & BookMarkFlag.BookMarked.getValue()) != 0)
                {
                    StudymapRepository.getInstance().setBookmarked(DataSource.SourceModel,false);
                    mBookMark.setSelected(false);
                    // Iconify markup: the outline glyph marks "not bookmarked" and the filled
                    // glyph marks "bookmarked".
                    mBookMark.setText("{fa-bookmark-o}");
                }
                else {
                    StudymapRepository.getInstance().setBookmarked(DataSource.SourceModel, true);
                    mBookMark.setText("{fa-bookmark}");
                    mBookMark.setSelected(true);

                }
            }
        });
        // The details view reports play, pause and resume requests back through this row.
        DetailsView.Listener = this;

    }

    @Override
    public void _UpdateRowFromDataSource() {
        TitleView.setText(DataSource.Title);
        SubtitleView.setText(DataSource.Abstract);

        // The text colors and the circle background are built from white and the row's style
        // color.
        mBookMark.setTextColor(KamanResources.createColorStateList(Color.WHITE, DataSource.StyleColor));
        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= 16)
            mBookMark.setBackground(KamanResources.createCircleDrawable(DataSource.StyleColor, Color.WHITE));
        else
            mBookMark.setBackgroundDrawable(KamanResources.createCircleDrawable(DataSource.StyleColor, Color.WHITE));
        // This repeats the flag test from the click handler, so a rebound row shows the state that
        // was stored.
        if((DataSource.SourceModel.Flags & BookMarkFlag.BookMarked.getValue()) != 0) {
            mBookMark.setText("{fa-bookmark}");
            mBookMark.setSelected(true);
        }else {
            mBookMark.setSelected(false);
            mBookMark.setText("{fa-bookmark-o}");
        }
        // When this is hidden, measuring and laying out also skip the button and stop reserving
        // its strip.
        if(DataSource.HideBookMarking){
            mBookMark.setVisibility(View.GONE);
        }else {
            mBookMark.setVisibility(View.VISIBLE);
        }


        DetailsView.initDetails(DataSource);
        // The registration is keyed by study map ID. The same key is removed in PrepareWithParams
        // and onDetachedFromWindow.
        DownloadManager.getInstance().addStudyMapListener(DataSource.SourceModel.ID,this);
        // Sandbox entries get a yellow state background, and all others get white.
        if(DataSource.SourceModel.PublishStatus == PublishState.Sandbox.getValue())
            KamanResources.setStateBackground(this, Color.YELLOW, DataSource.StyleColor);
        else
            KamanResources.setStateBackground(this,Color.WHITE,DataSource.StyleColor);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams titleParams = (LayoutParams) TitleView.getLayoutParams();
        LayoutParams subtitleParams = (LayoutParams) TitleView.getLayoutParams();
        LayoutParams detailsParams = (LayoutParams) DetailsView.getLayoutParams();
        // This is the full width available. When the bookmark is shown, a 46dp strip is taken off
        // the right edge for it.
        int assumedWidth = MeasureSpec.getSize(widthMeasureSpec);

        int widthMode = MeasureSpec.getSize(widthMeasureSpec);
        if(DataSource != null && !DataSource.HideBookMarking)
            assumedWidth = assumedWidth - KamanResources.dpToPx(46);
        // The details view's size comes straight from its layout params, so these must be fixed
        // pixel sizes. The negative MATCH_PARENT or WRAP_CONTENT constants would pass directly
        // into the measure specs.
        int detailsHeight = detailsParams.height;
        int detailsWidth = detailsParams.width;

        // A height spec of 0 is UNSPECIFIED, so the title takes its natural height at an exact
        // width.
        TitleView.measure(makeMeasureSpec(assumedWidth - detailsWidth - titleParams.leftMargin - titleParams.rightMargin, EXACTLY), 0);
        int titleHeight = titleParams.bottomMargin + titleParams.topMargin + TitleView.getMeasuredHeight();
        int subtitleHeight = 0;
        // An empty subtitle is not measured and adds zero height.
        if(!SubtitleView.getText().equals("")){
           SubtitleView.measure(makeMeasureSpec(assumedWidth - detailsWidth - subtitleParams.leftMargin - subtitleParams.rightMargin,EXACTLY), 0);
            subtitleHeight = subtitleParams.bottomMargin + subtitleParams.topMargin + SubtitleView.getMeasuredHeight();
        }

        if(DataSource != null && !DataSource.HideBookMarking) {
            mBookMark.measure(makeMeasureSpec(KamanResources.dpToPx(40), EXACTLY),
                    makeMeasureSpec(KamanResources.dpToPx(40), EXACTLY));
        }

        // The row height is the larger of the text block and the details view. Example: title 60
        // and subtitle 30 against details 120 keeps 120 and stretches the title into what the
        // subtitle leaves; text totaling 150 stretches the details view to 150 instead.
        if(titleHeight + subtitleHeight < detailsHeight) {
            DetailsView.measure(makeMeasureSpec(detailsWidth, EXACTLY),
                    makeMeasureSpec(detailsHeight, EXACTLY));
            // The title is measured again at an exact height, so together with the subtitle it
            // fills the details height.
            TitleView.measure(makeMeasureSpec(assumedWidth - detailsWidth - subtitleParams.leftMargin - subtitleParams.rightMargin,EXACTLY),makeMeasureSpec(detailsHeight - subtitleHeight -titleParams.bottomMargin - titleParams.topMargin, EXACTLY));
        }
        else{
            detailsHeight = titleHeight + subtitleHeight;
            DetailsView.measure(makeMeasureSpec(detailsWidth, EXACTLY),
                    makeMeasureSpec(detailsHeight, EXACTLY));
        }
        // The width reported is the full size from the width spec, and the height is the one
        // chosen above.
        setMeasuredDimension(widthMode, detailsHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        // This is the right edge inside the padding. When the bookmark is shown, the reserved 46dp
        // strip is taken off.
        int assumedRight = (right - left) - paddingRight;
        if(DataSource != null && !DataSource.HideBookMarking)
            assumedRight = assumedRight - KamanResources.dpToPx(46);
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int assumedBottom = (bottom - top) - paddingBottom;

        int detailsWidth = DetailsView.getMeasuredWidth();

        // The details view sits flush against that edge and spans the full height inside the
        // padding.
        DetailsView.layout(assumedRight - detailsWidth,
                paddingTop,
                assumedRight,
                assumedBottom);
        // lays out the bookmark button, vertically centered
        if(DataSource != null && !DataSource.HideBookMarking) {
            // Half the inner height minus 20dp centers the 40dp button. Example: assumedBottom 200
            // and paddingTop 0 give a top of 100px minus 20dp.
            int buttonTop = (assumedBottom - paddingTop)/2 - KamanResources.dpToPx(20); // 40 is height of button
            // The button starts spacing10 to the left of assumedRight and extends 40dp into the
            // reserved strip.
            mBookMark.layout(assumedRight - KamanResources.spacing10,
                    buttonTop,
                    (assumedRight - KamanResources.spacing10) + KamanResources.dpToPx(40),
                    buttonTop + KamanResources.dpToPx(40));
        }
        MarginLayoutParams marginLayoutParams = (LayoutParams) TitleView.getLayoutParams();

        // The title is placed at its measured height and runs from the left padding up to the
        // details view.
        TitleView.layout(marginLayoutParams.leftMargin + paddingLeft,
                marginLayoutParams.topMargin + paddingTop,
                assumedRight - detailsWidth - marginLayoutParams.rightMargin,
                marginLayoutParams.topMargin + paddingTop + TitleView.getMeasuredHeight());
        if(!SubtitleView.getText().equals("")){
            MarginLayoutParams subMarginLayoutParam = (LayoutParams) TitleView.getLayoutParams();
            // The value named subBottom is the subtitle's top edge, just below the title and its
            // margins. The subtitle then extends down to the bottom edge inside the padding.
            int subTop = TitleView.getMeasuredHeight() + paddingTop + marginLayoutParams.topMargin;
            int subBottom = subTop + marginLayoutParams.bottomMargin;
            SubtitleView.layout(subMarginLayoutParam.leftMargin + paddingLeft,subBottom,assumedRight - detailsWidth - subMarginLayoutParam.rightMargin,assumedBottom - subMarginLayoutParam.bottomMargin);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here stops DownloadManager from calling back into a row that is off the
        // window.
        DownloadManager.getInstance().removeStudyMapListener(DataSource.SourceModel.ID, this);

    }

    /**
     * Each download event is turned into the matching DownloadState for the details view.
     */
    @Override
    public void onDownloadQueued(ModelDownload download) {
        DetailsView.setDownloadStatus(DownloadState.Queued);
    }

    @Override
    public void onDownloadStarted(ModelDownload download) {
        DetailsView.setDownloadStatus(DownloadState.Downloading);
    }

    @Override
    public void onDownloadPaused(ModelDownload download) {
        DetailsView.setDownloadStatus(DownloadState.Paused);
    }

    @Override
    public void onDownloadFinished(ModelDownload download) {
        // On finish, the result is written into the model through the repository, and the details
        // view is rebuilt from the updated data instead of being given a single state.
        StudymapRepository.getInstance().updateDownloadStatus(DataSource.SourceModel ,download);
        DetailsView.initDetails(DataSource);
    }

    @Override
    public void onDownloadProgress(ModelDownload download, float percent) {
        DetailsView.setDownloadProgress(percent);
    }

    @Override
    public void onDownloadFailed(ModelDownload download, ModelError reason) {
        // A failed download returns the details view to the no-download state.
        DetailsView.setDownloadStatus(DownloadState.None);
    }

    @Override
    public void onRequestedResume() {
        // With a null listener the request is ignored; rows built by FromHttpCell always pass
        // null.
        if(DataSource.Listener != null)
            DataSource.Listener.onStudyMapRequestResume(this,DataSource);
    }

    @Override
    public void onRequestedPause() {
        if(DataSource.Listener != null)
            DataSource.Listener.onStudyMapRequestPause(this,DataSource);
    }

    @Override
    public void onRequestedPlay() {
        if(DataSource.Listener != null)
            DataSource.Listener.onStudyMapRequestPlay(this,DataSource);
    }

    /**
     * These overrides make every child carry this row's MarginLayoutParams subclass, which
     * onMeasure and onLayout cast to.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * A plain MarginLayoutParams subtype that lets this row read child margins.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
