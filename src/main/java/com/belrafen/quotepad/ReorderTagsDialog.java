/*
 * Lets the user reorder a copy of the tag list by long-press dragging rows up or down, and passes
 * the new order back to the hosting activity. The host calls setTags first. onAttach then casts
 * the host to ReorderListener, and onCreateDialog finds the RecyclerView before calling
 * setupDragAndDrop. Each drag is written straight into the same list the adapter reads. The Apply
 * button calls onApply with this fragment, and the host reads the order back through getTags().
 * The adapter renders each row with CategoryChips and casts the context to ThemedActivity.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.utils.CategoryChips;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a moveable list of categories (tags) to rearrange them
 */
public class ReorderTagsDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Implemented by the host activity. onApply receives this fragment so the host can call
     * getTags() on it.
     */
    interface ReorderListener {
        void onApply(androidx.fragment.app.DialogFragment dialog);
    }
    /**
     * Set in onAttach. Only the apply button calls it.
     */
    private ReorderListener listener;
    private Dialog dialog = null;
    /**
     * This fragment's own copy, made in setTags. onMoved changes it in place and getTags() returns
     * this same list, not a copy.
     */
    private List<String> tags;
    /**
     * Passed unchanged to CategoryChips.fillTagView for every row.
     */
    private int tagStyle;
    /**
     * Created in setupDragAndDrop. onMoved uses it to notify the RecyclerView of each move.
     */
    private TagAdapter adapter;
    private RecyclerView recyclerView;
    
    /**
     * Returns the live list, so the host sees every drag made so far.
     */
    List<String> getTags() {
        return tags;
    }
    
    @Override
    public void onDestroyView() {
        // clear the dismiss message before the view goes away
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Kept in a field for the cancel and apply buttons to dismiss.
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // A tap outside does not close the dialog, so a reorder is kept or discarded only
            // through the buttons.
            dialog.setCanceledOnTouchOutside(false);
            // let views in the dialog take focus and the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }
    
    /**
     * Copies the list so the caller's list is not touched by drags. Must be called before the
     * dialog is created, because the adapter reads tags for its count and rows. A null list throws
     * in the ArrayList constructor.
     */
    void setTags(List<String> tags, int tagStyle) {
        this.tags = new ArrayList<>(tags);
        this.tagStyle = tagStyle;
    }
    
    /**
     * Needs recyclerView assigned first; onCreateDialog() looks it up just before calling this.
     */
    private void setupDragAndDrop() {
        // The adapter takes getContext(), which TagAdapter casts to ThemedActivity.
        adapter = new TagAdapter(getContext());
    
        recyclerView.setAdapter(adapter);
        ItemTouchHelper.SimpleCallback callback =
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                
                // set while a move is pending, reset once the item has been moved
                boolean dragging = false;
                
                @Override
                public boolean isLongPressDragEnabled() {
                    // Dragging starts with a long press anywhere on a row, not only on the drag
                    // icon.
                    return true;
                }
                
                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }
                
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Returns the same up/down drag flags with no swipe directions.
                    return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                }
        
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    // Highlights the row being dragged by activating its root view.
                    final TagAdapter.TagViewHolder holder = (TagAdapter.TagViewHolder) source;
                    holder.root.setActivated(true);
                    dragging = true;
    
                    // turn the highlight off again after a short delay
                    Handler handler = new Handler();
                    // After 100 ms, the highlight is turned off only if onMoved has already
                    // cleared the flag; the flag is then reset either way. In a trace, onMove sets
                    // true, onMoved sets false, then the runnable sees false and deactivates the
                    // row.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!dragging)
                                holder.root.setActivated(false);
                            dragging = false;
                        }
                    }, 100);
    
                    // Returning true accepts the move, so ItemTouchHelper goes on to call onMoved.
                    return true;
                }
                
                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Only delegates, so the default drag drawing is kept.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                
                // Left empty because swiping is disabled above.
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    
                }
                
                @Override
                public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                    // Clearing the flag lets the pending runnable from onMove remove the
                    // highlight.
                    dragging = false;
                    super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                    // viewHolder: the origin of the movement, target: the end of the movement.
                    adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    
                    // direct access to the tags list
                    String tempTag = tags.remove(viewHolder.getAdapterPosition());
                    tags.add(target.getAdapterPosition(), tempTag);
                }
            };
    
        // attach the callback to the recycler view
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        // Without this attachment, long presses would not start any drag.
        touchHelper.attachToRecyclerView(recyclerView);
    }
    
    @Override
    public void onAttach(Context context) {
        // Casts the host once at attach time. A host that is not a ReorderListener fails right
        // away with a ClassCastException instead of failing later on apply.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (ReorderListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                + " must implement NoticeDialogListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        
        View dialogView = View.inflate(context, R.layout.dialog_reorder_media, null);
        
        // Must be assigned before the next call, which sets the adapter and touch helper on it.
        recyclerView = dialogView.findViewById(R.id.dialog_reorder_recycler);
    
        setupDragAndDrop();
        
        TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses. The host is not called, so any reordering stays inside
                // this fragment's list.
                dialog.dismiss();
            }
        });
        TextView positiveButton = dialogView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.filter);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the host can still read getTags() from this
                // fragment.
                listener.onApply(ReorderTagsDialog.this);
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
    
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleView = titleLayout.findViewById(R.id.dialog_title);
        titleView.setText(R.string.rearrange_tags_title);
        builder.setCustomTitle(titleLayout);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    /******************************************************************************************************************
     *   The Tag-Adapter                                                                                              *
     *   shows the tags in their current order                                                                        *
     ******************************************************************************************************************/
    class TagAdapter extends RecyclerView.Adapter<ReorderTagsDialog.TagAdapter.TagViewHolder> {
        
        /**
         * The context cast throws ClassCastException if the host is not a ThemedActivity.
         */
        ThemedActivity host;
        
        TagAdapter(Context context) {
            host = (ThemedActivity) context;
        }
        
        @Override
        public ReorderTagsDialog.TagAdapter.TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_tag, parent, false);
            return new ReorderTagsDialog.TagAdapter.TagViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(final ReorderTagsDialog.TagAdapter.TagViewHolder holder, final int position) {
    
            // Reads the shared tags list, so a rebound row shows the tag now at that position.
            String tag = tags.get(position);
            
            CategoryChips.fillTagView(host, holder.tagContainer, tag, tagStyle);
            
            // highlight the cell briefly on a long press
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    holder.root.setActivated(true);
                    
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.root.setActivated(false);
                        }
                    }, 100);
                    
                    return false;
                }
            };
            // Set on both the drag icon and the whole row, so a press on either gives the same
            // feedback.
            holder.dragHandle.setOnLongClickListener(longClickListener);
            holder.root.setOnLongClickListener(longClickListener);
            
        }
    
        @Override
        public int getItemCount() {
            // Follows the live list. It fails if setTags was never called, because tags is then
            // null.
            return tags.size();
        }
    
        /************************************************************************************************************
         *   ViewHolder                                                                                             *
         ************************************************************************************************************/
    
        class TagViewHolder extends RecyclerView.ViewHolder {
            
            /**
             * root is the whole cell, activated for the highlight. dragHandle is the icon and
             * tagContainer holds the rendered tag.
             */
            final View root, dragHandle;
            final FrameLayout tagContainer;
            
            // The root view is activated to highlight the cell
            TagViewHolder(View itemView) {
                super(itemView);
                
                this.root = itemView;
    
                dragHandle = itemView.findViewById(R.id.reorder_drag_icon);
                tagContainer = itemView.findViewById(R.id.tag_container);
            }
        }
    }
    
}
