/*
 * Shows a list of ItemRef contacts as cards, each with the item's name and the same add-ringtone
 * icon, and reports a card tap to a SelectionListener as the tapped position. RecyclerView calls
 * onCreateViewHolder and onBindViewHolder, which hand off to createContactViewHolder and
 * bindContactViewHolder. The constructor keeps the caller's list by reference, so later changes to
 * it show once the caller notifies the adapter.
 */
package com.quavilor.music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilor.music.R;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.ItemRef;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter {
    protected Context context;
    protected List<ItemRef> contacts;
    protected SelectionListener selectionListener;

    public ContactAdapter(Context context, List<ItemRef> rows, SelectionListener selectionListener) {
        this.context = context;
        this.contacts = rows;
        this.selectionListener = selectionListener;
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public View cardView;
        public ImageView actionIcon;

        public ContactViewHolder(View v, int viewType) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.myTextViewTitle);
            cardView = v.findViewById(R.id.cardView);
            actionIcon = (ImageView) v.findViewById(R.id.myImageViewAction);
        }
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(v, viewType);
    }

    public void bindContactViewHolder(final ContactViewHolder holder, final int position) {
        holder.nameView.setText(contacts.get(position).itemName);
        holder.actionIcon.setImageResource(R.drawable.ic_add_ringtone_call_dark);
        // The listener captures the position given at bind time, so onSelect receives the index
        // this row was last bound with.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (selectionListener != null)
                    selectionListener.onSelect(position);
            }
        });
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContactViewHolder((ContactViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound.
        return (contacts != null ? contacts.size() : 0);
    }
}
