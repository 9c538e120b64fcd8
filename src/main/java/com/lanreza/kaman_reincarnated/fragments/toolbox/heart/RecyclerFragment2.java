/*
 * Hosts a RecyclerView between header and footer layouts, fed by a BlockAdapter built in onCreate
 * from getInitialItems. It is laid out by an RTLGridLayoutManager whose span rules follow the
 * SpanMode from the "decorator" argument. On the first global layout the span count becomes 1 in
 * ListView mode and the measured width otherwise, so SpanSize values count against that width;
 * refreshLayout precomputes Justify spans or Center row breaks from it. Scrolling to the last item
 * asks loadPage for more rows, and subclasses supply items and react through the empty hook
 * methods.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox.heart;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxItem;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.ColorDividerDecoration;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RTLGridLayoutManager;

import java.util.ArrayList;

public class RecyclerFragment2 extends BaseToolboxItem implements BlockAdapter.ItemClickListener {
    /**
     * Kept so a recreated view removes the previous instance instead of stacking a second one.
     */
    protected CenterSpacingDecoration centerDecoration;

    protected BlockAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayout rootLayout;
    protected LinearLayout headerLayout;
    protected LinearLayout footerLayout;
    protected RTLGridLayoutManager layoutManager;
    /**
     * False on the first resume only; it is passed to onVisibilityChanged so subclasses can tell a
     * first showing from a return.
     */
    protected boolean wasResumed = false;
    /**
     * Filled from the bundle or in onPause, then applied and cleared by refreshLayout.
     */
    protected Parcelable savedLayoutState;

    protected boolean decorationEnabled = true;
    protected int dividerColor = 0xFFCCCCCC;

    protected boolean rtl = true;
    protected boolean reverseLayout = false;
    protected boolean stackFromEnd = false;
    /**
     * spanValue is the int stored in spanMode and passed as the "decorator" argument; for example,
     * 2 selects Justify.
     */
    public enum SpanMode{None(0), ListView(3), FixedSpan(4), Center(1), Justify(2);
        private int spanValue;
        SpanMode(int spanValue){ this.spanValue = spanValue; }
        public int getSpanValue(){ return spanValue; }
    }
    protected int spanMode = SpanMode.ListView.getSpanValue();
    /**
     * Number of the width-sized spans each item takes in FixedSpan mode.
     */
    protected int fixedSpanCount = 1;

    // Per-item span sizes computed for Justify mode
    private ArrayList<Integer> spanSizes = new ArrayList<>();
    /**
     * Indexes where a new row begins in Center mode, filled by computeCenterBreaks. Index 0
     * appears only when the first item alone is wider than the list.
     */
    protected ArrayList<Integer> centerBreaks = new ArrayList<>();

    /**
     * Pagination stays off until resetPaging, which reload calls.
     */
    protected boolean paginationEnabled = false;
    protected boolean hasMore = true;
    protected int pageIndex = 0;
    /**
     * True while a page requested through loadPage is pending; it blocks further requests until
     * finishLoading.
     */
    protected boolean loadingPage = false;

    protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout(){
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself, so it runs once per registration in onCreateView.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            if(spanMode == SpanMode.ListView.getSpanValue()){
                layoutManager.setSpanCount(1);
            }else{
                // Each pixel of width becomes one span: a list measured at 1080 pixels gets 1080
                // spans.
                layoutManager.setSpanCount(recyclerView.getMeasuredWidth());
            }
        }
    };

    public ArrayList<Row> getInitialItems(){ return createItems(); }
    public void onVisibilityChanged(boolean isResumeEvent){}
    public void onPaused(){}
    public void onSaveState(Bundle savedInstanceState){}
    public void onRestoreState(Bundle savedInstanceState){}
    public void onViewDestroyed(){}
    /**
     * The default reports no pending page, so loadingPage stays false.
     */
    public boolean loadPage(int pageIndex){return false;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Kept until refreshLayout restores it once the items are in place.
            savedLayoutState = savedInstanceState.getParcelable("SAVED_LAYOUT_MANAGER");
            onRestoreState(savedInstanceState);
        }
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("is_rtl")) { rtl = getArguments().getBoolean("is_rtl"); }
            // Arguments override the rtl and span mode defaults before the layout manager is
            // configured.
            if (args.containsKey("decorator")) { spanMode = getArguments().getInt("decorator"); }
        }

        // rootLayout survives onDestroyView, so a recreated view reuses the same widgets and skips
        // one-time additions such as dividers and the touch listener.
        boolean freshView = rootLayout == null;
        if (rootLayout == null) {
            rootLayout = (LinearLayout) inflater.inflate(R.layout.nemoui_layout_recyclerview, container, false);
            recyclerView = (RecyclerView) rootLayout.findViewById(R.id.layout_recycler_recycler);
            footerLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_recycler_footer);
            headerLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_recycler_header);
        }

        // A new layout manager is made each time; its span count stays 1 until the global layout
        // listener sets it.
        layoutManager = new RTLGridLayoutManager(getActivity(), 1); // DEFAULT span count is 1
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        if(spanMode == SpanMode.Justify.getSpanValue()){
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) { //position is the index of the views in the list.
                    // Justified sizes are used only when computed for exactly the current item
                    // count; otherwise each item takes one span.
                    if(getItems() != null && getItems().size() > position && spanSizes.size() == getItems().size()){
                        return spanSizes.get(position);
                    }
                    return 1;
                }
            });
        }else if(spanMode == SpanMode.Center.getSpanValue()){
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) { //position is the index of the views in the list.
                    if(getItems() != null && getItems().size() > position && layoutManager.getSpanCount() > 1) {
                        // Applies only after the span count was widened past 1; an item's SpanSize
                        // is capped at the measured width.
                        return Math.min(getItems().get(position).SpanSize, recyclerView.getMeasuredWidth());
                    }
                    return 1;
                }
            });
        }else if(spanMode == SpanMode.ListView.getSpanValue()){
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) { //position is the index of the views in the list.
                    return 1;
                }
            });

            // Dividers are added only on a fresh view, since the RecyclerView keeps its
            // decorations when reused.
            if(decorationEnabled && freshView){
                recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity(), 1, dividerColor));
            }
        }else if(spanMode == SpanMode.FixedSpan.getSpanValue()){
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) { //position is the index of the views in the list.
                    return fixedSpanCount;
                }
            });

            if(decorationEnabled && freshView){
                recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity(), 1, dividerColor));
            }
        }
        layoutManager.setRtlEnabled(rtl);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        if(spanMode == SpanMode.Center.getSpanValue()){
            if(centerDecoration != null){ recyclerView.removeItemDecoration(centerDecoration); }
            centerDecoration = new CenterSpacingDecoration();
            recyclerView.addItemDecoration(centerDecoration);
        }

        // The touch listener only logs and never intercepts events.
        if(freshView) recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) { return false; }
            @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) { Log.d("Nemo", "Recycler motion event!"); }
            @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });

            // Reaching the last item (fully visible) requests the next page. A true
            // result from loadPage keeps loadingPage set until finishLoading. A false result lets
            // the next scroll at the end ask for the page after.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (paginationEnabled && hasMore && adapter != null) {
                        // This is the total adapter item count, not only the visible items.
                        int visibleItemCount = adapter.getItemCount();
                        if(visibleItemCount == 0) return;
                        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                        // Example: with 20 items, a fully visible position 19 while not loading
                        // raises pageIndex from 0 to 1 and calls loadPage(1).
                        if(lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == visibleItemCount - 1){
                            if(loadingPage == false) {
                                pageIndex++;
                                loadingPage = loadPage(pageIndex);
                            }
                        }
                    }
                }
            });
        layoutManager.setReverseLayout(reverseLayout);
        layoutManager.setStackFromEnd(stackFromEnd);
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Subclass state and the layout state are written here.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Layout manager state goes under SAVED_LAYOUT_MANAGER, the key onCreateView reads
            // back.
            savedInstanceState.putParcelable("SAVED_LAYOUT_MANAGER", recyclerView.getLayoutManager().onSaveInstanceState());
        }
        onSaveState(savedInstanceState);
    }

    public void restoreLayoutState() {
        if(savedLayoutState != null) {
            // Needs a view with a layout manager; savedLayoutState is left for the caller to
            // clear.
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onViewDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a bundle is present, onRestoreState runs here and again in onCreateView.
        if(savedInstanceState != null) { onRestoreState(savedInstanceState); }
        // The adapter exists before any view; setItems registers the initial rows' view types.
        adapter = new BlockAdapter(null, this);
        adapter.setItems(getInitialItems());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // reload checks for a null adapter and does nothing after this.
        adapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        onVisibilityChanged(wasResumed);
        wasResumed = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saved here so the next refreshLayout returns to the same scroll position.
        savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        onPaused();
    }

    @Override public void onHiddenChanged (boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing reuse the pause and visibility hooks.
        if(hidden){ onPaused(); }
        else { onVisibilityChanged(wasResumed); }
    }

    /**
     * Returns the adapter's own list, so changes to it show after the next notify or refresh.
     */
    public ArrayList<Row> getItems(){ return adapter.items; }
    public ArrayList<Row> createItems(){ return new ArrayList<Row>(); }
    /**
     * Order matters. Spans or breaks are computed from the current measured width, then setAdapter
     * rebinds every row. View types are registered before the requested layout pass, and any saved
     * scroll state is restored once.
     */
    public void refreshLayout(){
        if(spanMode == SpanMode.Justify.getSpanValue()) {
            computeJustifiedSpans();
        }else if(spanMode == SpanMode.Center.getSpanValue()) {
            computeCenterBreaks();
        }

        recyclerView.setAdapter(adapter);
        adapter.registerViewTypes();

        recyclerView.requestLayout();

        if(savedLayoutState != null){
            restoreLayoutState();
            savedLayoutState = null;
        }
    }
    public void reload(){
        if(this.adapter != null){
            // Replaces the rows directly, then resets and enables paging; the view refresh happens
            // only while a view exists.
            this.adapter.items = getInitialItems();
            resetPaging();
            if(recyclerView != null){
                refreshLayout();
            }
        }
    }
    /**
     * Only registers the row's view type on the next registerViewTypes; the shown rows do not
     * change.
     */
    public void onEvent(Row item){ adapter.addExtraItem(item); }
    public void removeItemAt(int sourceIndex){
        // The row must already be gone from items. Rows from sourceIndex to the end are rebound:
        // for example, 10 remaining rows and index 3 give positions 3 to 9.
        adapter.notifyItemRemoved(sourceIndex);
        adapter.notifyItemRangeChanged(sourceIndex, adapter.items.size() - sourceIndex);
    }
    public void notifyRangeChanged(int startIndex, int count){adapter.notifyItemRangeChanged(startIndex, count); }

    /**
     * Called by reload; turns pagination on and starts counting pages from 0 again.
     */
    public void resetPaging(){ loadingPage = false; hasMore = true; paginationEnabled = true; pageIndex = 0; }
    /**
     * Subclasses call this when a requested page has arrived, letting the next scroll to the end
     * ask for another.
     */
    public void finishLoading(){ loadingPage = false; }
    public LinearLayout getHeader(){ return headerLayout; }
    public LinearLayout getFooter(){ return footerLayout; }

    public void setItems(ArrayList<Row> items){ adapter.setItems(items); }

    @Override
    public void onItemClick(RowPresenter view, Row entity) { }
    @Override
    public boolean onItemLongClick(RowPresenter view, Row entity) { return false; }

    /**
     * Packs items greedily into rows of the measured width. For example, width 100 and sizes 40,
     * 40, 40, 30 give breaks [2], since 80 + 40 exceeds 100 while 40 + 30 fits.
     */
    protected void computeCenterBreaks(){
        centerBreaks.clear();
        int totalWidth = recyclerView.getMeasuredWidth();
        int spill = 0;
        for(int i = 0;i < getItems().size();i++){
            int spanSize = getItems().get(i).SpanSize;
            if(spanSize + spill > totalWidth){
                centerBreaks.add(i);
                spill = 0;
            }
            spill += spanSize;
        }
    }
    protected void computeJustifiedSpans(){
        // Fills spanSizes in place from the current items and width.
        computeJustifiedSpans(getItems(), recyclerView.getMeasuredWidth(), spanSizes);
    }

    /**
     * The same for any list and width, so RecyclerFragment's justify mode fills its spans alike.
     */
    static void computeJustifiedSpans(ArrayList<Row> items, int totalWidth, ArrayList<Integer> spanSizes){
        // Builds greedy rows of the given width, each stretched by an equal share of its leftover.
        // For example, width 100 and sizes 30, 30, 50, 20 give 50, 50 for the first row (spread
        // 20) and 65, 35 for the last row (spread 15).
        spanSizes.clear();
        int segmentStart = 0;
        int spill = 0;
        for(int i = 0;i < items.size();i++){
            int spanSize = items.get(i).SpanSize;
            // The i > segmentStart test keeps a first item wider than the width in its row instead
            // of ending an empty one.
            if (spanSize + spill > totalWidth && i > segmentStart){
                // Integer division drops any remainder, so a row may fall a few units short of the
                // width.
                int spread = (totalWidth - spill) / (i - segmentStart);
                for(;segmentStart<i;segmentStart++){
                    spanSizes.add(items.get(segmentStart).SpanSize + spread);
                }
                segmentStart = i;
                spill = 0;
            }
            spill += spanSize;
        }
        // The last row is stretched as well; nothing is added when its sizes sum to 0.
        if (spill > 0){
            for(int i = segmentStart;i < items.size();i++){
                int spread = (totalWidth - spill) / (items.size() - segmentStart);
                spanSizes.add(items.get(i).SpanSize + spread);
            }
        }
    }


    public class CenterSpacingDecoration extends RecyclerView.ItemDecoration {
        // Returns the index of the first item in the row that contains itemPosition
        protected int findRowStart(int itemPosition){
            // Example with breaks [2, 5]: position 3 returns 2, position 5 returns 5, position 1
            // returns 0, and position 7 falls past the list and returns 5.
            int minIndex = itemPosition;
            for(int i = 0;i<centerBreaks.size();i++){
                if(centerBreaks.get(i) >= itemPosition){
                    if(centerBreaks.get(i) != itemPosition){
                        minIndex = i != 0 ? centerBreaks.get(i-1) : 0;
                    }
                    return minIndex;
                }
            }
            return (centerBreaks.size() > 0 ? centerBreaks.get(centerBreaks.size()-1) : 0);
        }

        // Pads the row's items by half the unused width so the row is centered
        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Nothing is offset during pre-layout or before items exist.
            if(state.isPreLayout() == true || getItems() == null){ return; }

            int spanLimit = parent.getMeasuredWidth();

            sizes:{
                int itemPosition = parent.getChildAdapterPosition(view);
                int minPosition = findRowStart(itemPosition);

                // Positions beyond the item list, or an empty list, leave outRect unchanged.
                if(getItems().size() < itemPosition || getItems().size() < minPosition || getItems().size() == 0) break sizes;
                int spanPosition = 0;
                // Sums SpanSize from the row start until the next item would exceed the width.
                for(int i = minPosition;i<state.getItemCount();i++){
                    int minSize = getItems().get(i).SpanSize;
                    if (spanPosition + minSize > spanLimit) {
                        // A lone item wider than the list counts as the full width, so it gets no
                        // offset.
                        if(spanPosition == 0 && minSize > spanLimit) { spanPosition = spanLimit; }
                        break;
                    }
                    spanPosition += minSize;
                }
                spanPosition = spanLimit - spanPosition;
                if (spanPosition > 0) {
                    // Insetting the zero rect by minus half the leftover gives a left offset of
                    // minus half and a right offset of plus half; for example, width 100 and a row
                    // of 80 give -10 and 10.
                    outRect.inset(-(spanPosition / 2), 0);
                }
            }
        }
    }

}
