/*
 * Supplies RecyclerView rows from a list of Row objects, turning each row type into a view-type
 * index through static maps that every adapter instance shares. registerViewTypes must run before
 * rows of a new type are laid out: it numbers unseen UniqueTypeIDs from items, then extraItems,
 * and stores each one's layout resource and view class. createBlockViewHolder builds the view from
 * that pair, BlockViewHolder binds rows to it, and clicks on views whose row is clickable and not
 * disabled go to the ItemClickListener.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox.heart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class BlockAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Maps UniqueTypeID to a view-type index. The map is static, so numbering continues across
     * adapters and a type keeps its first index.
     */
    protected static HashMap<Integer,Integer> viewTypes = new HashMap<>();
    /**
     * Maps a view-type index to its layout resource id and view class. A resource id of 0 makes
     * createBlockViewHolder build the view by reflection.
     */
    protected static HashMap<Integer, Pair<Integer, Class>> viewTypeLayouts = new HashMap<>();
    /**
     * Rows added here only get their view types registered; counting and binding use items alone.
     */
    protected static ArrayList<Row> extraItems = new ArrayList<>();

    protected ArrayList<Row> items;
    public ItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BlockViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBlockViewHolder(parent, viewType);
    }

    public BlockAdapter(ArrayList<Row> items, ItemClickListener listener){ this.items = items; this.listener = listener; }

    public void registerViewTypes(){
        // Starting at the current map size gives the next free index: with three types already
        // registered, the first new type gets 3.
        int index = viewTypes.size();
        for(Row item : items){
            if(!viewTypes.containsKey(item.UniqueTypeID)){
                viewTypes.put(item.UniqueTypeID, index);
                viewTypeLayouts.put(index, new Pair<>(item.LayoutResourceID, item.LayoutClassObject));
                index++;
            }
        }

        for(Row item : extraItems){
            if(!viewTypes.containsKey(item.UniqueTypeID)){
                viewTypes.put(item.UniqueTypeID, index);
                viewTypeLayouts.put(index, new Pair<>(item.LayoutResourceID, item.LayoutClassObject));
                index++;
            }
        }
    }
    public void addExtraItem(Row item){ extraItems.add(item); }

    public void reload(){ registerViewTypes(); super.notifyDataSetChanged(); }

    public BlockViewHolder createBlockViewHolder(ViewGroup viewGroup, int viewType) { //Generic view-holder creation
        Pair<Integer, Class> typeReference = viewTypeLayouts.get(viewType);
        BlockViewHolder viewHolder = null;
        if(typeReference.first != 0) { // Inflate own layout
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(typeReference.first, viewGroup, false);
            viewHolder = new BlockViewHolder(itemView, this);
        }else{ // Create in code
            try {
                 // The view class needs a constructor taking just a Context; any reflection
                 // failure is rethrown as a RuntimeException naming the class.
                 Constructor constructor = typeReference.second.getDeclaredConstructor(new Class[]{Context.class});
                 View itemView = (View) constructor.newInstance(viewGroup.getContext());
                 viewHolder = new BlockViewHolder(itemView, this);
            }catch(Exception ex){
                throw new RuntimeException("Cannot create view for " + typeReference.second, ex);

            }
        }
        return viewHolder;
    }

    public void bindItem(BlockViewHolder holder, int position){
        holder.bind(items.get(position));
    }
    @Override public int getItemCount() { return items.size(); }
    /**
     * Unboxing the lookup throws a NullPointerException when the row's type was never registered.
     */
    @Override public int getItemViewType(int position) { return viewTypes.get(items.get(position).UniqueTypeID); }
    @Override public void onClick(View v) {
        if(listener != null){
            // Clicks come only from holder root views, which BlockViewHolder requires to be
            // RowPresenters.
            RowPresenter presenter = (RowPresenter) v;
            if(presenter.getDataSource().isClickable && !presenter.getDataSource().isClickDisabled) {
                listener.onItemClick(presenter, presenter.getDataSource());
            }
        }
    }

    @Override public long getItemId(int i) {
        // Rows of the same type report the same id.
        return items.get(i).UniqueTypeID;
    }

    @Override public boolean onLongClick(View v) {
        if(listener != null){
            // Long clicks also need the view to be clickable, which bind sets from the row's
            // isClickable.
            if(v.isClickable()){
                RowPresenter presenter = (RowPresenter) v;
                if(presenter.getDataSource().isClickable && !presenter.getDataSource().isClickDisabled) {
                    return listener.onItemLongClick(presenter, presenter.getDataSource());
                }
            }
        }
        return false;
    }

    public static class BlockViewHolder extends RecyclerView.ViewHolder {
        protected WeakReference<RowPresenter> viewRef;

        public BlockViewHolder(View v, BlockAdapter adapter) {
            super(v);
            // The item view must implement RowPresenter or this cast throws; the adapter becomes
            // its click and long-click listener.
            RowPresenter presenterV = (RowPresenter) v;
            viewRef = new WeakReference<>(presenterV);
            v.setOnClickListener(adapter);
            v.setOnLongClickListener(adapter);
            presenterV.GrabChildren();
        }

        public void bind(Row item){
            // Binding is skipped once the weakly held view has been collected.
            if(viewRef != null && viewRef.get() != null){
                View view = (View) viewRef.get();
                if(item.isClickable){
                    view.setClickable(true);
                }else{
                    view.setClickable(false);
                }
                if(item.isFocusable){
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                }else{
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                }
                // Clickable and focusable state are applied before the presenter fills itself from
                // the row.
                viewRef.get().PrepareWithParams(item);
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(RowPresenter view, Row entity);
        boolean onItemLongClick(RowPresenter view, Row entity);
    }

    /**
     * Registers new types but does not notify the RecyclerView; reload does both.
     */
    public void setItems(ArrayList<Row> items){ this.items = items; registerViewTypes(); }
}
