/*
 * Displays one news item: the title and a Persian-calendar date in text views, and the body in a
 * WebView loaded from the item's API view URL. The news model survives recreation through
 * SavedStateHolder under the "FeedFragment" tag, saved in onSaveInstanceState and read back in
 * onCreateView. The first time the page reaches full progress for an item, that item is marked Old
 * and a visited-news usage event is saved.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.education.NewsRepository;
import com.lanreza.kaman_reincarnated.education.UsageEventRepository;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.models.ModelNews;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;

import java.util.Locale;

public class FeedFragment extends ModeFragment implements Labeled {
    public ModelNews news;
    protected WebView webView;
    protected TextView titleView;
    protected TextView dateView;
    /**
     * The item last recorded as visited, compared by reference, so repeated 100% progress
     * callbacks for the same item record it once.
     */
    private ModelNews visitedNews;

    @Override
    public String getLabel() {
        return "Feed" + (news != null ? " " + news.Title : " ?");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.restoreViewMode(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_feed, container, false);
        webView = (WebView) v.findViewById(R.id.fragment_feed_web);
        titleView = (TextView) v.findViewById(R.id.fragment_feed_title);
        dateView = (TextView) v.findViewById(R.id.fragment_feed_date);

        // Replaces any news set by the caller with the saved one, but only when the tag was saved,
        // which happens in onSaveInstanceState.
        if (SavedStateHolder.getInstance().restoreTag("FeedFragment")) {
            Object[] objects = SavedStateHolder.getInstance().restoreObjects("FeedFragment");
            news = (ModelNews) objects[0];
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SavedStateHolder.getInstance().saveTag("FeedFragment").addObject(news);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ToolboxCallback)getActivity()).setToolboxVisible(false);
        // news must be non-null by now. Example: ID 42 yields buildUrl("/news/42/view").
        webView.loadUrl(ApiClient.getInstance().buildUrl(String.format(Locale.UK, "/news/%d/view", news.ID)));
        titleView.setText(ArabicShaper.shape(news.Title));
        dateView.setText(ArabicShaper.shape(PersianCalendar.getInstance().dateTimeToPersianText(news.CreateTime)));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the completed load counts as a visit, and the reference check stops reloads
                // of the same item from recording it again.
                if (newProgress == 100 && visitedNews != news) {
                    visitedNews = news;
                    NewsRepository.getInstance().updateVisitStatus(news, VisitStatus.Old);
                    UsageEventRepository.getInstance().saveEvent(ModelUsageEvent.CreateVisitedNewsID(news.ID));
                }
            }
        });
    }
}
