/*
 * Shows a list of Row items from a BlockAdapter in a fragment that can also be shown as a dialog,
 * with the grid layout chosen by an integer layout mode read from the "decorator" argument.
 * onCreate builds the adapter from loadItems before any view exists, and onCreateView builds the
 * RecyclerView on its first call and reuses it on later calls. After the first global layout, the
 * span count becomes the list's measured width in pixels, or 1 in ListView mode, so span sizes in
 * the other modes act as pixel widths. Lifecycle callbacks are passed on to empty hooks such as
 * saveState, onVisibilityChanged and loadPage, which subclasses override.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox.heart;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.ColorDividerDecoration;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RTLGridLayoutManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;

import java.util.ArrayList;

public class RecyclerFragment extends DialogFragment implements BlockAdapter.ItemClickListener
{
    /**
     * Each constant carries the integer that layoutMode stores and that the "decorator" argument
     * must match; None sets no span lookup, so every item gets GridLayoutManager's default of one
     * span.
     */
    public enum LayoutMode
    {
        None(0), ListView(3), FixedSpan(4), Center(1), Justify(2);

        private int value;
        LayoutMode(int v) { value = v; }
        public int getValue() { return value; }
    }

    protected LinearLayout rootLayout;
    protected RTLGridLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected BlockAdapter adapter;
    protected CenterItemDecoration centerDecoration;
    protected LinearLayout footer;
    protected LinearLayout header;
    protected boolean resumed = false;

    protected boolean useDivider = true;
    protected int dividerColor = Color.LTGRAY;
    protected boolean rtl = true;
    protected boolean reverseLayout = false;
    protected boolean stackFromEnd = false;
    /**
     * Holds a LayoutMode value rather than the enum itself, and defaults to ListView (3).
     */
    protected int layoutMode = LayoutMode.ListView.getValue();
    /**
     * Span size for FixedSpan mode; once spans are pixels this is a width, and the lookup caps it
     * at the span count.
     */
    protected int fixedSpanSize = 1;
    /**
     * Per-item spans for Justify mode, passed to RecyclerFragment2.computeJustifiedSpans after the
     * first layout; the Justify lookup reads it only when its length equals the item count.
     */
    private ArrayList<Integer> justifySpans = new ArrayList<>();
    /**
     * Adapter positions where rows start, searched by CenterItemDecoration as if they were
     * ascending; when it is empty, every item is treated as being in a row that starts at 0.
     */
    protected ArrayList<Integer> spanPositions = new ArrayList<>();


    protected boolean pagingEnabled = false;
    protected boolean hasMore = true;
    protected int pageIndex = 0;
    /**
     * Result of the last loadPage call; while it is true, the scroll listener requests no further
     * page.
     */
    protected boolean loadingPage = false;

    /**
     * Empty hooks called from the lifecycle methods below; the value returned by loadPage is kept
     * in loadingPage.
     */
    public void onVisibilityChanged(boolean wasResumed) {}
    public void onHidden() {}
    public void saveState(Bundle outState) {}
    public void restoreState(Bundle savedInstanceState) {}
    public void onViewDestroyed() {}
    public boolean loadPage(int index) { return false; }

    public ArrayList<Row> loadItems()
    {
        return createItems();
    }


    /**
     * Runs only once, because it unregisters itself on its first call; the measured width is
     * needed only after the first layout pass.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @SuppressWarnings("deprecation")
        public void onGlobalLayout()
        {
            // The newer remove method is used above API 16 and the deprecated name otherwise.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            if (layoutMode == LayoutMode.Justify.getValue())
                RecyclerFragment2.computeJustifiedSpans(getItems(), recyclerView.getMeasuredWidth(), justifySpans);
            // Using the width in pixels as the span count makes one span equal one pixel, e.g. a
            // 1080-pixel list gets 1080 spans and an item with span size 300 is 300 pixels wide.
            if (layoutMode == LayoutMode.ListView.getValue())
                layoutManager.setSpanCount(1);
            else
                layoutManager.setSpanCount(recyclerView.getMeasuredWidth());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // restoreState also runs in onCreate, so with saved state it is called once there and
        // again here.
        if (savedInstanceState != null)
            restoreState(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey("is_rtl"))
                rtl = getArguments().getBoolean("is_rtl");

            if (args.containsKey("decorator"))
                layoutMode = getArguments().getInt("decorator");
        }

        // The view hierarchy and its listeners are built only on the first call; later calls reuse
        // rootLayout, so the setup below is not repeated.
        if (rootLayout == null)
        {
            rootLayout = (LinearLayout)inflater.inflate(R.layout.nemoui_layout_recyclerview, container, false);
            recyclerView = (RecyclerView)rootLayout.findViewById(R.id.layout_recycler_recycler);
            footer = (LinearLayout)rootLayout.findViewById(R.id.layout_recycler_footer);
            header = (LinearLayout)rootLayout.findViewById(R.id.layout_recycler_header);

            rootLayout.setBackgroundColor(Color.WHITE);
            recyclerView.setHasFixedSize(true);
            // adapter was created in onCreate, which runs before onCreateView.
            recyclerView.setAdapter(adapter);

            // Starts with a single span; layoutListener sets the real count once the width is
            // known.
            layoutManager = new RTLGridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(layoutManager);

            if (layoutMode == LayoutMode.Justify.getValue())
            {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                {
                    @Override
                    public int getSpanSize(int position)
                    {
                        // Until justifySpans has exactly one entry per item, each item falls back
                        // to one span.
                        if (getItems() != null && getItems().size() > position && justifySpans.size() == getItems().size())
                            return justifySpans.get(position);
                        else
                            return 1;
                    }
                });
            }
            else if (layoutMode == LayoutMode.Center.getValue())
            {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                {
                    @Override
                    public int getSpanSize(int position)
                    {
                        // While the span count is still 1, every item takes one span; afterwards
                        // SpanSize is capped at the width, so SpanSize 1200 in a 1080-pixel list
                        // gives 1080.
                        if (getItems() != null && getItems().size() > position && layoutManager.getSpanCount() > 1)
                            return Math.min(getItems().get(position).SpanSize, recyclerView.getMeasuredWidth());
                        else
                            return 1;
                    }
                });
            }
            else if (layoutMode == LayoutMode.ListView.getValue())
            {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                {
                    @Override
                    public int getSpanSize(int position)
                    {
                        return 1;
                    }
                });

                if (useDivider)
                    recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity(), 1, dividerColor));
            }
            else if (layoutMode == LayoutMode.FixedSpan.getValue())
            {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                {
                    @Override
                    public int getSpanSize(int position)
                    {
                        // GridLayoutManager rejects a span size larger than the span count, so the
                        // cap keeps the size valid while the count is still 1 before the first
                        // layout.
                        return Math.min(fixedSpanSize, layoutManager.getSpanCount());
                    }
                });

                if (useDivider)
                    recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity(), 1, dividerColor));
            }

            layoutManager.setRtlEnabled(rtl);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            if (layoutMode == LayoutMode.Center.getValue())
            {
                centerDecoration = new CenterItemDecoration();
                recyclerView.addItemDecoration(centerDecoration);
            }

        // Never intercepts, so touches reach the item views and normal scrolling unchanged.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
            {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e)
            {
                Log.d("Nemo", "Recycler motion event!");
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
            {

            }
        });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener()
            {
                @Override
                public void onScrollChange(View view, int x, int y, int oldX, int oldY)
                {
                    if (pagingEnabled && hasMore)
                    {
                    }
                }
            });
        }
        else
        {
            // Before API level M, paging is driven by this scroll listener.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy)
                {
                    if (pagingEnabled && hasMore)
                    {
                        int totalItemCount = adapter.getItemCount();
                        if (totalItemCount == 0)
                            return;

                        // -1 means no item is completely visible.
                        int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                        if (lastVisibleItem == -1)
                            return;

                        // Loads only when the last adapter item is completely visible, e.g. with
                        // 20 items only when position 19 is.
                        if (lastVisibleItem != totalItemCount - 1)
                            return;

                        if (!loadingPage)
                        {
                            // pageIndex advances before the call, so the first request is for page
                            // 1; a true result blocks further requests until loadingPage is false
                            // again.
                            pageIndex++;
                            loadingPage = loadPage(pageIndex);
                        }
                    }
                }
            });
        }

        // Applied on every onCreateView call, outside the one-time setup, so values changed before
        // the view is recreated take effect.
        layoutManager.setReverseLayout(reverseLayout);
        layoutManager.setStackFromEnd(stackFromEnd);

        return rootLayout;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Subclass state is written after the superclass state, through the saveState hook.
        saveState(outState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        onViewDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            restoreState(savedInstanceState);

        // The adapter must exist before onCreateView attaches it; its items come from loadItems,
        // which by default calls createItems.
        adapter = new BlockAdapter(null, this);
        adapter.setItems(loadItems());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // getItems reads through adapter, so it must not be called after this point.
        adapter = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Passes false on the first resume and true on every later one, so a subclass can tell a
        // first showing from a return.
        onVisibilityChanged(resumed);
        resumed = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        onHidden();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Hiding and showing map onto the same hooks that onPause and onResume use.
        if (hidden)
            onHidden();
        else
            onVisibilityChanged(resumed);
    }

    /**
     * Returns the adapter's own items field, so it is only valid between onCreate and onDestroy,
     * while adapter is set.
     */
    public ArrayList<Row> getItems() { return adapter.items; }

    // Pads each row horizontally so that its items are centered in the parent
    public class CenterItemDecoration extends RecyclerView.ItemDecoration
    {
        // Returns the row start from spanPositions that the given position belongs to
        protected int findNearestPosition(int position)
        {
            int result = 0;

            // Finds the first entry not below position; an exact match is its own row start, and
            // otherwise the entry before it is, e.g. with [0, 3, 7], position 5 stops at 7 and
            // returns 3, and position 7 returns 7.
            for (int i = 0; i < spanPositions.size(); i++)
            {
                if (spanPositions.get(i) < position)
                    continue;

                if (spanPositions.get(i) == position)
                    result = position;
                else
                {
                    if (i == 0)
                        result = 0;
                    else
                        result = spanPositions.get(i - 1);
                }
                return result;
            }

            // No entry reaches position, so it belongs to the last row, e.g. 9 returns 7; an empty
            // list returns 0.
            if (spanPositions.size() > 0)
                result = spanPositions.get(spanPositions.size() - 1);

            return result;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Pre-layout passes are skipped, so offsets come only from the real layout.
            if (!state.isPreLayout())
            {
                if (getItems() == null)
                    return;

                int parentWidth = parent.getMeasuredWidth();
                int totalItems = getItems().size();
                int pos = parent.getChildAdapterPosition(view);
                // Every item in a row gets the same rowStart, and so the same offsets.
                int rowStart = findNearestPosition(pos);

                if (totalItems >= pos)
                {
                    if (totalItems >= rowStart && totalItems != 0)
                    {
                        int sSize = 0;

                        // Adds span sizes from the row start while they still fit the width, e.g.
                        // with a width of 1080 and items of 300 the sum stops at 900, because a
                        // fourth item would make 1200.
                        for (int p = rowStart; p < state.getItemCount(); p++)
                        {
                            int thisItemSize = getItems().get(p).SpanSize;
                            if (sSize + thisItemSize <= parentWidth)
                            {
                                sSize += thisItemSize;
                                continue;
                            }

                            // A single item wider than the list counts as filling it, which leaves
                            // no padding.
                            if (sSize == 0 && thisItemSize > parentWidth)
                                sSize = parentWidth;

                            break;
                        }

                        // outRect starts at zero, so inset with -df/2 sets left to -df/2 and right
                        // to df/2; in the example, df is 180, which gives -90 and 90.
                        int df = parentWidth - sSize;
                        if (df > 0)
                            outRect.inset(-df / 2, 0);
                    }
                }
            }
        }
    }

    // Override this one
    public ArrayList<Row> createItems()
    {
        // Default item source for loadItems; an empty list leaves the adapter with nothing to
        // show.
        ArrayList<Row> result = new ArrayList<>();
        return result;
    }

    /**
     * Click callbacks from BlockAdapter do nothing here and are meant for subclasses to override.
     */
    @Override
    public void onItemClick(RowPresenter itemView, Row item)
    {
    }

    @Override
    public boolean onItemLongClick(RowPresenter itemView, Row item)
    {
        return false;
    }
}
