/*
 * Shows a chat conversation in a ListView, one row per message, with two row layouts. One layout
 * is for messages whose senderId equals sender.id; the other is for every other message, including
 * null ones. getItemViewType picks the layout, getView inflates it or takes the holder from the
 * recycled row's tag, and setItemViews fills in the text, the formatted time and the picture of
 * the matching user. The messages list is kept by reference, so the count and rows follow it.
 */
package com.dratedex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratedex.android.R;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.Message;
import com.dratedex.android.model.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

    private Context context;
    /**
     * Overwritten on every getView call; it only carries the current row's holder to setItemViews.
     */
    private ViewHolder holder;
    private ArrayList<Message> messages;
    private User sender;
    private User recipient;

    public ChatAdapter(Context context, ArrayList<Message> messages, User sender, User recipient) {
        this.context = context;
        this.messages = messages;
        this.sender = sender;
        this.recipient = recipient;
    }

    /**
     * Each instance gets only one side's three views, those of the layout it was made for; the
     * other side's fields stay null.
     */
    private static class ViewHolder {
        RoundedImageView senderImageView;
        TextView senderTextTextView;
        TextView senderTimeTextView;
        RoundedImageView recipientImageView;
        TextView recipientTextTextView;
        TextView recipientTimeTextView;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        if (message != null) {
            // 0 means the sender layout and 1 the recipient layout; a null message counts as 1. A
            // non-null message needs a non-null senderId and sender.
            return message.senderId.equals(sender.id) ? 0 : 1;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values returned by getItemViewType. ListView then keeps a recycling pool
        // per type, so convertView always has the layout of this position's type.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Message message = messages.get(position);
        // A null message gets an empty row of its type when no recycled view was offered, else
        // convertView unchanged.
        if (message != null || convertView == null) {
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = inflater.inflate(R.layout.chat_sender_item, null);

                    holder = new ViewHolder();
                    holder.senderImageView = convertView.findViewById(R.id.chat_sender_imageview);
                    holder.senderTextTextView = convertView.findViewById(R.id.chat_sender_text_textview);
                    holder.senderTimeTextView = convertView.findViewById(R.id.chat_sender_time_textview);

                    convertView.setTag(holder);
                } else {
                    convertView = inflater.inflate(R.layout.chat_recipient_item, null);

                    holder = new ViewHolder();
                    holder.recipientImageView = convertView.findViewById(R.id.chat_recipient_imageview);
                    holder.recipientTextTextView = convertView.findViewById(R.id.chat_recipient_text_textview);
                    holder.recipientTimeTextView = convertView.findViewById(R.id.chat_recipient_time_textview);

                    convertView.setTag(holder);
                }
            } else {
                // The recycled row comes from this type's pool, so its tag is a holder with this
                // side's views set.
                holder = (ViewHolder) convertView.getTag();
            }

            if (message != null) setItemViews(holder, message);
        }

        return convertView;
    }

    private void setItemViews(ViewHolder holder, Message message) {
        // This repeats the senderId test from getItemViewType, so the side filled here is the side
        // whose views the holder has.
        if (message.senderId.equals(sender.id)) {
            holder.senderTextTextView.setText(message.text);
            Helper.setUserImage(sender, holder.senderImageView);
            // The time shown comes from Helper.getFormattedDateForChat applied to message.created.
            holder.senderTimeTextView.setText(Helper.getFormattedDateForChat(message.created, context));
        } else {
            holder.recipientTextTextView.setText(message.text);
            Helper.setUserImage(recipient, holder.recipientImageView);
            holder.recipientTimeTextView.setText(Helper.getFormattedDateForChat(message.created, context));
        }
    }
}
