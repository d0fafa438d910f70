package com.dratedex.android.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator of the Advise pager: a removed card whose view is tagged 1 (accepted) slides out
 * to the right, one tagged 0 (declined) to the left; any other removal is the default fade.
 */
public class SlideAnimator extends DefaultItemAnimator {
    private static final int TAG_ACCEPTED = 1;
    private static final int TAG_DECLINED = 0;

    private final List<RecyclerView.ViewHolder> runningRemovals = new ArrayList<>();

    /**
     * Starts the slide at once rather than in runPendingAnimations, so it returns false: nothing
     * is left pending. Until it ends the holder counts in isRunning.
     */
    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        Object tag = view.getTag();
        if (!(tag instanceof Integer)
                || ((Integer) tag != TAG_ACCEPTED && (Integer) tag != TAG_DECLINED)) {
            return super.animateRemove(holder);
        }
        float width = view.getWidth();
        float targetX = (Integer) tag == TAG_ACCEPTED ? width : -width;
        final ViewPropertyAnimator animation = view.animate();
        runningRemovals.add(holder);
        dispatchRemoveStarting(holder);
        animation.translationX(targetX)
                .alpha(0.0F)
                .setDuration(getRemoveDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animation.setListener(null);
                        finishRemoval(holder);
                    }
                })
                .start();
        return false;
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        if (runningRemovals.contains(item)) {
            item.itemView.animate().cancel();
            // A cancel before the animation has started calls no listener, so finish it here.
            finishRemoval(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        for (int i = runningRemovals.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = runningRemovals.get(i);
            holder.itemView.animate().cancel();
            finishRemoval(holder);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !runningRemovals.isEmpty() || super.isRunning();
    }

    /** Resets the view and reports the removal finished, once per removal. */
    private void finishRemoval(RecyclerView.ViewHolder holder) {
        if (!runningRemovals.remove(holder)) {
            return;
        }
        View view = holder.itemView;
        view.animate().setListener(null);
        view.setTranslationX(0.0F);
        view.setAlpha(1.0F);
        dispatchRemoveFinished(holder);
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
