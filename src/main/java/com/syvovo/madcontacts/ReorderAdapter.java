/*
 * Shows the shared contact list model as a draggable grid through the advrecyclerview drag
 * library. The constructor reads photo size, badge size, text size and color once from the
 * widget's preferences. onBindViewHolder draws the label, photo, quick-action badge, selection
 * tint and drag-state background. Drags arrive in onMoveItem and reach the model as a move or a
 * swap, depending on dragMode. Clicks go to the listener with a flag for empty slots. The model
 * and listener are static, so the static ItemViewHolder can reach them, and a newly built adapter
 * replaces them for every existing one.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import com.syvovo.madcontacts.advancedrecyclerview.ContactListModel;
import com.syvovo.madcontacts.advancedrecyclerview.DrawableStates;

public class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ItemViewHolder>
	implements DraggableItemAdapter<ReorderAdapter.ItemViewHolder>
{
	private static ContactListModel provider;
	/**
	 * 0 moves an item and shifts the rest, while any other value swaps two items;
	 * ReorderFragment.applyDragMode sets this together with the drag manager's move mode.
	 */
	private int dragMode = 0;
	private static OnItemClickListener clickListener;
	private int photoSize;
	private float density;
	private int quickIconSize;
	private float textSize;
	private int textColor;
	
	public ReorderAdapter(ContactListModel provider, Context context, int prefsId,
		OnItemClickListener listener)
	{
		ReorderAdapter.provider = provider;
		setHasStableIds(true);
		clickListener = listener;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.syvovo.madcontacts.preferences" + prefsId, Context.MODE_PRIVATE);
		density = context.getResources().getDisplayMetrics().density;
		textColor = prefs.getInt("textColorCScreen", Color.WHITE);
		photoSize = Math.round(WidgetProvider4x1.photoSizes[prefs.getInt("photoSize",
			5)] * density);
		// The badge is 30% of the photo side; for example, a 120 px photo gives a 36 px badge.
		quickIconSize = Math.round(photoSize * 0.3f);
		int photoSizeIndex = prefs.getInt("photoSize", 5);
		// Indexed by the same photoSize index as the photo, so it covers indexes 0 to 9; for
		// example, index 5 gives 11 sp.
		int[] textSizes = new int[]{10, 10, 11, 11, 11, 11, 12, 12, 14, 17};
		textSize = Math.round(textSizes[photoSizeIndex]);
	}
	
	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position)
	{
		ContactListModel.ContactEntry contactEntry = provider.getItem(position);
		// Selected items get a mostly opaque red name background; the others are reset to
		// transparent because holders are reused.
		if(contactEntry.isSelected())
			holder.nameView.setBackgroundColor(0xCCFF0000);
		else holder.nameView.setBackgroundColor(Color.TRANSPARENT);
		holder.nameView.setTextColor(textColor);
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		// The slot label is shown as the name.
		holder.nameView.setText(contactEntry.getLabel());
		RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();
		imgParams.height = imgParams.width = photoSize;
		holder.photoView.setImageBitmap(contactEntry.getPhoto());
		RelativeLayout.LayoutParams quickImgParams = (RelativeLayout.LayoutParams) holder.quickIconView.getLayoutParams();
		quickImgParams.height = quickImgParams.width = quickIconSize;
		// The quick-action index picks the badge icon.
		holder.quickIconView.setImageResource(WidgetProvider4x1.quickActionIcons[contactEntry.getQuickAction()]);
		
		// Drag state flags: updated, active, dragging
		final int dragState = holder.getDragStateFlags();
		// The background is only changed when the library flags a drag-state update, so a plain
		// rebind keeps the current background.
		if ((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
			int bgResId;
			if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
				bgResId = R.drawable.bg_item_dragging_active_state;
				DrawableStates.clearState(holder.container.getForeground());
			} else if ((dragState & DraggableItemConstants.STATE_FLAG_DRAGGING) != 0)
				bgResId = R.drawable.bg_item_dragging_state;
			else bgResId = R.drawable.bg_item_normal_state;
			holder.container.setBackgroundResource(bgResId);
		}
	}
	
	@Override
	public long getItemId(int position)
	{
		// Stable ids are enabled in the constructor, and the drag library tracks the dragged item
		// by this id. Slot ids do not change when items move.
		return provider.getItem(position).getId();
	}
	
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View v = inflater.inflate(R.layout.reorder_item, parent, false);
		return new ItemViewHolder(v);
	}
	
	public void setDragMode(int mode)
	{
		dragMode = mode;
	}
	
	@Override
	public int getItemCount()
	{
		return provider.getItemCount();
	}
	
	@Override
	public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
	}
	
	@Override
	public boolean onCheckCanStartDrag(ItemViewHolder holder, int position, int x, int y) {
		// Any item can start a drag from any touch point; ReorderFragment sets drags to start on a
		// long press.
		return true;
	}
	
	@Override
	public void onMoveItem(int fromPosition, int toPosition)
	{
		if (fromPosition == toPosition)
			return;
		// A single move can be animated as one move, but a swap changes two positions, so the
		// whole set is rebound.
		if(dragMode == 0) {
			provider.moveItem(fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		} else {
			provider.swapItems(fromPosition, toPosition);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemDragStarted(int position) {
	}
	
	@Override
	public ItemDraggableRange onGetItemDraggableRange(ItemViewHolder holder, int position)
	{
		// A null range puts no limit on where an item can be dragged.
		return null;
	}
	
	@Override
	public boolean onCheckCanDrop(int fromPosition, int toPosition)
	{
		return true;
	}
	
	public static class ItemViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener
	{
		public ImageView photoView;
		public ImageView quickIconView;
		public TextView nameView;
		public FrameLayout container;
		
		public ItemViewHolder(View v)
		{
			super(v);
			v.setOnClickListener(this);
			container = (FrameLayout) v.findViewById(R.id.container);
			nameView = (TextView) v.findViewById(R.id.tvContactName);
			photoView = (ImageView) v.findViewById(R.id.ivContact);
			quickIconView = (ImageView) v.findViewById(R.id.ivContactQuick);
		}

		@Override
		public void onClick(View v)
		{
			int position = getAdapterPosition();
			// An empty key marks a placeholder from clearItem or resize; the preferences entry has
			// a non-empty key, so it counts as filled.
			if(provider.getItem(position) != null)
				if(provider.getItem(position).getKey().equals(""))
					clickListener.onItemClick(v, position, true);
				else clickListener.onItemClick(v, position, false);
		}
	}

	public interface OnItemClickListener
	{
		void onItemClick(View view, int position, boolean empty);
	}
}
