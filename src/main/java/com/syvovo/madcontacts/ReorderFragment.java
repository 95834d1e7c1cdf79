/*
 * Hosts the reorder grid for the widget given by ReorderContacts.widgetId. onViewCreated builds a
 * grid whose cell width comes from the photo size. It adds a drag manager started by a 250 ms long
 * press and the ReorderAdapter wrapped by that manager, with the model taken from the
 * ReorderContacts activity. The host activity must implement ContactClickListener, and item clicks
 * are forwarded to it. The activity uses this fragment to switch drag mode, refresh items and
 * remove selected items. onDestroyView releases the manager, the view and the wrapper.
 */
package com.syvovo.madcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import com.syvovo.madcontacts.advancedrecyclerview.ContactListModel;
import com.syvovo.madcontacts.advancedrecyclerview.GridAutoFitLayoutManager;

public class ReorderFragment extends Fragment implements ReorderAdapter.OnItemClickListener
{
	private ContactClickListener listener;
	private RecyclerViewDragDropManager dragManager;
	private ReorderAdapter adapter;
	private RecyclerView recyclerView;
	private RecyclerView.Adapter wrapperAdapter;
	private GridAutoFitLayoutManager layoutManager;
	private float density;
	/**
	 * The same object as adapter, held as a plain RecyclerView.Adapter for the notify calls and
	 * cleared in onDestroyView.
	 */
	private RecyclerView.Adapter reorderAdapter;
	private SharedPreferences prefs;
	
	private boolean isLollipopOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public void notifyItemChanged(int position)
	{
		reorderAdapter.notifyItemChanged(position);
	}
	
	public void applyDragMode(int mode)
	{
		dragManager.setItemMoveMode(mode);
		adapter.setDragMode(mode);
	}
	
	public void notifyDataChanged()
	{
		reorderAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A context that is not an Activity leaves listener null, since casting null never throws.
		// An activity that does not implement ContactClickListener throws a ClassCastException
		// with no message.
		Activity activity = context instanceof Activity ? (Activity)context : null;
		try {
			listener = (ContactClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException();
		}
		density = getResources().getDisplayMetrics().density;
		prefs = getActivity().getSharedPreferences(
			"com.syvovo.madcontacts.preferences" + ReorderContacts.widgetId, Context.MODE_PRIVATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.reorderrecyclerview, container, false);
	}
	
	@Override
	public void onDestroyView()
	{
		// The manager is released before the adapter is detached, and the wrapper is released
		// after. Each field is then nulled so nothing from the destroyed view is held.
		if(dragManager != null) {
			dragManager.release();
			dragManager = null;
		}
		if(recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		if (wrapperAdapter != null) {
			WrapperAdapterUtils.releaseAll(wrapperAdapter);
			wrapperAdapter = null;
		}
		reorderAdapter = null;
		layoutManager = null;
		super.onDestroyView();
	}
	
	@Override
	public void onPause()
	{
		// dragManager is created in onViewCreated, so this relies on the view having been created.
		dragManager.cancelDrag();
		super.onPause();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
		final int photoSizeIndex = prefs.getInt("photoSize", 5);
		// The cell is the photo size plus 2 dp; for example, an entry of 60 at density 2.0 gives
		// 124 px.
		int cellWidthPx = Math.round((WidgetProvider4x1.photoSizes[photoSizeIndex] + 2) * density);
		layoutManager = new GridAutoFitLayoutManager(getContext(), cellWidthPx);
		dragManager = new RecyclerViewDragDropManager();
		NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat
			.getDrawable(getContext(), R.drawable.material_shadow_z3);
		dragManager.setDraggingItemShadowDrawable(drawable);
		dragManager.setInitiateOnLongPress(true);
		dragManager.setInitiateOnMove(false);
		dragManager.setLongPressTimeout(250);
		adapter = new ReorderAdapter(getContactProvider(), getContext(),
			ReorderContacts.widgetId, this);
		reorderAdapter = adapter;
		// The view must get the wrapped adapter rather than the inner one, so the manager can
		// handle drags.
		wrapperAdapter = dragManager.createWrappedAdapter(adapter);
		// Both dragManager and adapter must exist before this call, and the grid starts in move
		// mode.
		applyDragMode(0);
		DraggableItemAnimator itemAnimator = new DraggableItemAnimator();
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(wrapperAdapter);
		recyclerView.setItemAnimator(itemAnimator);
		recyclerView.setHasFixedSize(false);
		// Pre-Lollipop devices draw the item shadow with a decoration
		if (!isLollipopOrLater()) {
			NinePatchDrawable dropShadow = (NinePatchDrawable) ContextCompat
				.getDrawable(getContext(), R.drawable.material_shadow_z1);
			recyclerView.addItemDecoration(new ItemShadowDecorator(dropShadow));
		}
		// Attached last, after the layout manager, adapter and animator are set on the view.
		dragManager.attachRecyclerView(recyclerView);
	}
	
	/**
	 * With wipe, each selected item is moved to the last contact slot, before any preferences
	 * entry, and cleared there, so the remaining contacts close the gap. Without wipe, items are
	 * cleared in place. When there is no trailing preferences entry, clearing at the last position
	 * also makes clearItem set noWidgetPrefs.
	 */
	public void removeSelectedItems(boolean wipe)
	{
		ContactListModel dataSource = getContactProvider();
		int totalItems = dataSource.getItemCount();
		int endPosition = totalItems;
		// The preferences entry stays in the last slot
		if(!prefs.getBoolean("noWidgetPrefs", false))
			if(dataSource.getItem(endPosition - 1).getLabel().equals(getResources().getString(R.string.prefs)))
				endPosition = endPosition - 1;
		for(int i=0;i<totalItems;i++) {
			if(dataSource.getItem(i).isSelected()) {
				if(wipe) {
					dataSource.moveItem(i, endPosition - 1);
					dataSource.clearItem(endPosition - 1);
					// The item that shifted into i is checked next. Cleared items are unselected,
					// so the loop does not revisit them. For example, [A*,B,C,Prefs] becomes
					// [B,C,empty,Prefs], and B is checked next.
					i--;
				} else
					dataSource.clearItem(i);
			}
		}
		notifyDataChanged();
	}
	
	public ContactListModel getContactProvider()
	{
		// The host must be ReorderContacts, so this fragment and its adapter edit the activity's
		// own model.
		return ((ReorderContacts)getActivity()).getDataSource();
	}
	
	@Override
	public void onItemClick(View view, int position, boolean empty)
	{
		listener.onContactClick(view, position, empty);
	}
	
	public interface ContactClickListener {
		void onContactClick(View view, int position, boolean empty);
	}
}
