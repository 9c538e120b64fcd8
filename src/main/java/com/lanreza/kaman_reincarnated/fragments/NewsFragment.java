/*
 * Lists news items from the local repository, filtered by bitmask fields and by the selected
 * segment tab, and pages through them as the repository answers on the event bus. Becoming visible
 * resets paging, requests page 0 and, the first time only, inflates the segment tabs into the
 * header. Changing tabs clears the list and requests page 0 again. onMessage handles Local replies
 * by replacing or appending rows, and handles Synced replies from a pull-to-refresh by updating
 * rows in place. createItem decides which items become rows, and a null result drops the item.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.graphics.Color;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.CountSyncState;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.education.NewsRepository;
import com.lanreza.kaman_reincarnated.results.NewsLists;
import com.lanreza.kaman_reincarnated.fragments.toolbox.PagedListFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelNews;
import com.lanreza.kaman_reincarnated.rows.NewsRowData;
import com.lanreza.kaman_reincarnated.rows.NewsSegmentsRow;
import com.lanreza.kaman_reincarnated.rows.NewsSegmentsRowData;
import com.lanreza.kaman_reincarnated.rows.toolbox.NewsSegmentsListener;

import java.util.ArrayList;

public class NewsFragment extends PagedListFragment<ModelNews, NewsRowData> implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener, ActionBarListener, Labeled, MessageListener, NewsSegmentsListener {

    /**
     * Tab chosen in the segments row, starting at 0; createItem reads it to pick which items pass.
     */
    private int segmentIndex;
    private NewsSegmentsRow segmentsRow;

    @Override
    public String getLabel() {
        return "News";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        EventBus.getInstance().addListener(SectionType.News, this);
        // Paging is reset and hasMore set before the request, so the Local reply arrives with
        // pageIndex 0 and replaces the list.
        this.resetPaging();
        hasMore = true;
        NewsRepository.getInstance().loadLocalNews(pageIndex);

        // The header row is created only on the first visibility change, so later visits keep the
        // current tab and do not stack a second header row.
        if (segmentsRow == null) {
            segmentsRow = (NewsSegmentsRow) getLayoutInflater(null).inflate(R.layout.row_news_segments, getHeader(), false);
            segmentsRow.GrabChildren();
            segmentsRow.PrepareWithParams(new NewsSegmentsRowData(backgroundColor, this));
            segmentIndex = 0;
            getHeader().addView(segmentsRow);
        }

        this.setDescription(MainMenuFragment.iconChevronRight);
        this.setSubtitle(MainMenuFragment.iconThLarge);
        this.setForegroundColor(Color.WHITE);

        this.getHostActivity().setActionBarListener((ActionBarListener) this);
        this.getHostActivity().setRefreshListener((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) this);
        super.onVisibilityChanged(visible);
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String tag) {
        this.getHostActivity().onActionBarIconClick(actionBar, tag);
    }

    @Override
    public void onRefresh() {
        // The answer comes back as a Synced message in onMessage, which also stops the refresh
        // indicator.
        NewsRepository.getInstance().fetchNews();
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.News, this);
    }

    @Override
    public void bindItems(ArrayList<Row> items, boolean resume) {

    }

    @Override
    public NewsRowData createItem(ModelNews object) {
        ModelNews news = object;
        // Each of the three masks must share at least one bit with its filter. For example,
        // ViewField 6 (binary 110) with categoryId 2 gives 2 and passes, while with categoryId 1
        // it gives 0 and the item is dropped. A ViewExam of 0 means no exam restriction.
        if ((news.ViewField & categoryId) != 0 && (news.ViewYear & cityId) != 0 && (news.ViewGender & ownerId) != 0)
            if (news.ViewExam == 0 || (news.ViewExam & sortMode) != 0) {
                // Segment 0 shows new items, segment 1 visited ones, any other archived ones
                if (segmentIndex == 0) {
                    if (news.FeedVisitStatus == VisitStatus.New.getValue() && !news.isArchived()) {
                        return new NewsRowData(news.ID, news, backgroundColor);
                    }
                } else if (segmentIndex == 1) {
                    if (news.FeedVisitStatus == VisitStatus.Old.getValue()) {
                        return new NewsRowData(news.ID, news, backgroundColor);
                    }
                } else {
                    if (news.isArchived()) {
                        return new NewsRowData(news.ID, news, backgroundColor);
                    }
                }

            }
        return null;
    }

    @Override
    public void onCellClick(Row row, View view, int index, int longClick) {
        // itemsById holds only items that became rows, so a tap on any other row finds null and is
        // ignored. A found row's view is refreshed before the feed opens.
        ModelNews news = itemsById.get(row.RowID);
        if (news != null) {
            FeedFragment feed = new FeedFragment();
            feed.news = news;
            if (row.isPresenterViewAvailable()) {
                row.getPresenterView().UpdateRowFromDataSource();
            }
            getHostActivity().showFragment(feed, 1, true);
        }
    }

    @Override
    public void onCheckedChanged(NewsSegmentsRow segmentsTabRowItem, NewsSegmentsRowData item) {

        // Resetting pageIndex to 0 makes the reply replace the list instead of appending to it.
        segmentIndex = item.SelectedIndex;
        this.getItems2().clear();
        pageIndex = 0;
        NewsRepository.getInstance().loadLocalNews(pageIndex);
    }

    @Override
    public boolean loadPage(int index) {
        // The request uses the pageIndex field, not the index argument. The page arrives later
        // through onMessage, and true is returned at once.
        NewsRepository.getInstance().loadLocalNews(pageIndex);
        return true;
    }

    @Override
    public void onMessage(SectionType section, int messageType, Object data) {
        if (section == SectionType.News) {
            if (messageType == CountSyncState.Local.getValue()) {
                // Page 0 replaces the list. Later pages append only the rows that buildRow
                // accepts, and register them for clicks as page 0 does.
                if (pageIndex == 0) {
                    this.getItems2().clear();
                    addItems((ArrayList<ModelNews>) data);
                } else {
                    for (ModelNews news : (ArrayList<ModelNews>) data) {
                        NewsRowData newsRow = createItem(news);
                        if (newsRow != null) {
                            news.ViewDataSource = newsRow;
                            itemsById.put(news.ID, news);
                            getItems2().add(newsRow);
                        }
                    }
                    adapter.reload();
                    // A full page of 50 or more sets hasMore. A shorter page, for example 49,
                    // clears it.
                    hasMore = ((ArrayList<ModelNews>) data).size() >= 50;
                    finishLoading();
                }
            } else if (messageType == CountSyncState.Synced.getValue()) {
                // Synced carries both the fresh and the cached news: shown ones are updated in
                // place and new ones added.
                NewsLists lists = (NewsLists) data;
                // This ends the refresh indicator started by the swipe that called onRefresh.
                this.getHostActivity().stopRefreshing();
                updateItems(lists.news, lists.cachedNews);
            }
        }
    }
}
