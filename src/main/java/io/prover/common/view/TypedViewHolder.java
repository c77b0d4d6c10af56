package io.prover.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder that carries its view type, so adapters with several row kinds can switch on it
 * in onBindViewHolder (often the layout id doubles as the type).
 */
public class TypedViewHolder extends RecyclerView.ViewHolder {

    public final int type;

    public TypedViewHolder(View itemView, int type) {
        super(itemView);
        this.type = type;
    }

    /**
     * Inflates layout into parent's layout params, without attaching it.
     */
    public TypedViewHolder(ViewGroup parent, @LayoutRes int layout, int type) {
        this(inflateView(parent, layout), type);
    }

    /**
     * A plain holder for a row that only shows its layout; the layout id is the type.
     */
    public static TypedViewHolder inflate(ViewGroup parent, @LayoutRes int layout) {
        return new TypedViewHolder(parent, layout, layout);
    }

    public static View inflateView(ViewGroup parent, @LayoutRes int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }
}
