/*
 * Binds a list of Event objects to fixed-height cards in a RecyclerView, filling each card with a
 * title and description in the selected language, a formatted price, the guide's name and picture,
 * and the event image. A tap on a card passes that event and false to onAdviseItemClickListener.
 * The adapter keeps the caller's two lists by reference. removeItemAtIndex removes by position
 * from events, then removes the same object from unfilteredEvents, tags the on-screen view with
 * whether it was flung, and notifies the RecyclerView.
 */
package com.dratedex.android.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratedex.android.R;
import com.dratedex.android.components.AdaptingTextView;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.Event;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

/**
 * Card list adapter over events; only events drives binding and counting, and removal takes the
 * card out of unfilteredEvents as well.
 */
public class AdviseRecyclerViewAdapter extends RecyclerView.Adapter<AdviseRecyclerViewAdapter.ViewHolder> {

    /**
     * Negative dp offset for the shadow image, applied as a top margin only below Lollipop; it is
     * converted to pixels when each holder is created.
     */
    private static final int TOP_SHADOW_MARGIN = -23;

    private ArrayList<Event> unfilteredEvents;
    private ArrayList<Event> events;
    private OnAdviseItemClickListener onAdviseItemClickListener;
    /**
     * Used only by removeItemAtIndex, to find the attached view at the removed position.
     */
    private RecyclerView recyclerView;
    /**
     * Card height in pixels, given to every card's layout params so all cards share one height.
     */
    private int itemHeight;
    private Context context;

    /**
     * isCityPurchased, blurLimit and blurPercentage are accepted but not stored.
     */
    public AdviseRecyclerViewAdapter(Context context,
                                     ArrayList<Event> unfilteredEvents,
                                     ArrayList<Event> events,
                                     RecyclerView recyclerView,
                                     int itemHeight,
                                     OnAdviseItemClickListener onAdviseItemClickListener, Boolean isCityPurchased, int blurLimit, int blurPercentage) {
        this.unfilteredEvents = unfilteredEvents;
        this.events = events;
        this.recyclerView = recyclerView;
        this.itemHeight = itemHeight;
        this.context = context;
        this.onAdviseItemClickListener = onAdviseItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        AdaptingTextView descriptionTextView;
        TextView priceTextView;
        TextView creatorNameTextView;
        RoundedImageView adviseImageView;
        RoundedImageView creatorImageView;

        public ViewHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.advise_title_textview);
            descriptionTextView = v.findViewById(R.id.advise_description_textview);
            priceTextView = v.findViewById(R.id.advise_price_textview);
            creatorNameTextView = v.findViewById(R.id.advise_creator_name_textview);
            adviseImageView = v.findViewById(R.id.advise_imageview);
            creatorImageView = v.findViewById(R.id.advise_creator_imageview);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.advise_recycler_view_item, parent, false);
        // Replaces the inflated params, so width matches the parent and height is itemHeight
        // whatever the layout file says.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

        // The image with id bottom_shadow_imageview is the one shifted here as the top shadow.
        ImageView topShadowImageView = view.findViewById(R.id.bottom_shadow_imageview);

        // Below API 21 the shadow is moved up by 23 dp, with Helper.convertDpToPixel turning the
        // dp value into a pixel margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Helper.setTopMargin(topShadowImageView, Helper.convertDpToPixel(TOP_SHADOW_MARGIN, context));
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A null list or an out-of-range position leaves the holder exactly as it was last bound.
        if (events != null && position < events.size()) {
            final Event event = events.get(position);
            if (event != null) {
                // The listener captures the event bound now, so a tap reports this card's event;
                // mapExpanded is always false from here.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdviseItemClickListener.onItemClick(event, false);
                    }
                });

                // The selected language's id is the key into both the titles and descriptions maps
                // below.
                CategoryLang categoryLang = AppManager.getInstance(context).getSelectedLanguage();
                // Title choice: the entry for the selected language id if the map has one, else
                // event.title; if that is null too, the view keeps its old text. Example: titles
                // {"en": "Walk"} with language "de" shows event.title.
                if (event.titles != null && event.titles.size() > 0
                        && categoryLang != null
                        && categoryLang.getId() != null) {
                    if (event.titles.keySet().contains(categoryLang.getId())) {
                        String title = event.titles.get(categoryLang.getId());
                        holder.titleTextView.setText(title);
                    } else {
                        if (event.title != null) {
                            holder.titleTextView.setText(event.title);
                        }
                    }
                } else if (event.title != null) {
                    holder.titleTextView.setText(event.title);
                }

                // Description follows the same choice as the title: the entry for the selected
                // language id, then event.description.
                if (event.descriptions != null && event.descriptions.size() > 0
                        && categoryLang != null
                        && categoryLang.getId() != null) {
                    if (event.descriptions.keySet().contains(categoryLang.getId())) {
                        String description = event.descriptions.get(categoryLang.getId());
                        holder.descriptionTextView.setText(description);
                    } else {
                        if (event.description != null) {
                            holder.descriptionTextView.setText(event.description);
                        }
                    }
                } else if (event.description != null) {
                    holder.descriptionTextView.setText(event.description);
                }

                // A non-empty priceStr wins over the numeric price. Only the exact string "0"
                // shows the free text, so "0.0" becomes the currency string followed by "0.0", and
                // "12.5" becomes the currency string followed by "12.5".
                if (event.priceStr != null && !event.priceStr.isEmpty()) {
                    if (event.priceStr.equals("0")) {
                        holder.priceTextView.setText(R.string.free);
                    } else if (!event.priceStr.equals("0")) {
                        holder.priceTextView.setText(String.format("%s%s", context.getString(R.string.currency), event.priceStr));
                    } else {
                        holder.priceTextView.setText(String.format("%s%s", context.getString(R.string.currency), event.priceStr));
                    }
                } else if (event.price != null) {
                    // Numeric price: 0 shows free; whole values print with no decimals and others
                    // with two, in the default locale. Example: 15.0 gives "15" and 12.5 gives
                    // "12.50", each after the currency string.
                    if (event.price == 0) {
                        holder.priceTextView.setText(R.string.free);
                    } else {
                        if (event.price % 1 == 0) {
                            holder.priceTextView.setText(String.format("%s%.0f", context.getString(R.string.currency), event.price));
                        } else {
                            holder.priceTextView.setText(String.format("%s%.2f", context.getString(R.string.currency), event.price));
                        }
                    }
                } else {
                    // Cleared so a recycled card does not keep another event's price.
                    holder.priceTextView.setText("");
                }

                // Name and picture are set together or cleared together, so a reused card never
                // shows a previous guide.
                if (event.guide != null) {
                    holder.creatorNameTextView.setText(event.guide.name);
                    Helper.setUserImage(event.guide, holder.creatorImageView);
                } else {
                    holder.creatorNameTextView.setText("");
                    holder.creatorImageView.setImageDrawable(null);
                }

                Helper.setEventImage(event, holder.adviseImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * index is a position in events. events.remove returns the removed Event, and unfilteredEvents
     * then drops the first element equal to it. The card at index must be attached to the layout,
     * because its view is looked up to carry the tag: 1 if flung, else 0. The tag is set before
     * notifyItemRemoved, while the view still sits at that position.
     */
    public void removeItemAtIndex(int index, boolean flinged) {
        unfilteredEvents.remove(events.remove(index));
        recyclerView.getLayoutManager().findViewByPosition(index).setTag(flinged ? 1 : 0);
        notifyItemRemoved(index);
    }
}
