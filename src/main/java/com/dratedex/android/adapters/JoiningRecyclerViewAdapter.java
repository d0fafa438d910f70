/*
 * Shows one picture per user in a RecyclerView and passes the tapped user to
 * onJoiningItemClickListener. Each item is sized to its content in width and to the list in
 * height. The users list is kept by reference, and the item count follows its size.
 */
package com.dratedex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dratedex.android.R;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class JoiningRecyclerViewAdapter extends RecyclerView.Adapter<JoiningRecyclerViewAdapter.ViewHolder> {

    private ArrayList<User> users;
    private OnJoiningItemClickListener onJoiningItemClickListener;
    private Context context;

    public JoiningRecyclerViewAdapter(Context context, ArrayList<User> users, OnJoiningItemClickListener onJoiningItemClickListener) {
        this.users = users;
        this.context = context;
        this.onJoiningItemClickListener = onJoiningItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView creatorImageView;

        public ViewHolder(View v) {
            super(v);
            creatorImageView = v.findViewById(R.id.joining_item_imageview);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.joining_recyclerview_item, parent, false);
        // Overrides the layout file's params: width wraps the picture and height fills the
        // RecyclerView.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT));

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A null user skips both the click listener and the picture, leaving the holder as it was
        // last bound.
        final User user = users.get(position);
        if (user != null) {
            // The listener captures the user bound now, so a tap reports this item's user even
            // after the holder is reused for another position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onJoiningItemClickListener.onJoiningItemClick(user);
                }
            });

            Helper.setUserImage(user, holder.creatorImageView);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
