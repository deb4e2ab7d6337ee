/*
 * Keeps the tapped row's index in selected and casts each list item to ProductDetails. A tap
 * stores the row's position and redraws all rows, so the old row loses its tint and the new one
 * gets it. getSelectedProduct maps the index back to a product, or null before any tap.
 */
package app.profile;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import billingmodels.ProductDetails;

import java.util.List;

/**
 * One row per product the store sent; a tap selects that row. Nothing is selected at first.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A raw list, so every item must be a ProductDetails, or the casts in onBindViewHolder and
     * getSelectedProduct throw.
     */
    private final List products;
    private int selected = RecyclerView.NO_POSITION;

    public ProductAdapter(List products) {
        this.products = products;
    }

    public ProductDetails getSelectedProduct() {
        return selected == RecyclerView.NO_POSITION ? null : (ProductDetails) products.get(selected);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(40, 40, 40, 40);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        row.setText(((ProductDetails) products.get(position)).getProductId());
        // The selected row is tinted with the Upgrade button's blue.
        row.setBackgroundColor(position == selected ? 0x400084FF : 0);
        row.setOnClickListener(v -> {
            // Reads the holder's current position, not the bound one, because a recycled holder
            // may now show another row.
            selected = holder.getAdapterPosition();
            // Redraws every row, because the previously selected position isn't kept to refresh on
            // its own.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
