/*
 * A RecyclerView adapter over a caller-owned product list, with rows matched by uxid. Each edit
 * method changes the list and then notifies the view. The row layout comes from the constructor,
 * so subclasses reuse the same binding with another layout. onBindViewHolder loads the image,
 * fills name, price and unit, then sets the discount and stock sections from the product's values.
 * A tap reports that row's product to the listener, if one is set.
 */
package com.peldetor.olshop.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norritec.myutils.StringFunc;
import com.peldetor.olshop.R;
import com.peldetor.olshop.model.Product;
import com.peldetor.olshop.utils.DiscountType;
import com.peldetor.olshop.utils.ProductType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Product list of the Shop tab, one row per product uxid. The list is the caller's own instance;
 * every edit method changes it and notifies the view.
 */
public class ProductRecyclerAdapter extends RecyclerView.Adapter<ProductRecyclerAdapter.ViewHolder> {
    private Context mContext;
    /**
     * The layout inflated for every row; the Shop list uses a_product_adapter and subclasses pass
     * their own.
     */
    private int layoutItem;
    private ArrayList<Product> productList;
    private OnMyItemClickListener mOnItemClickListener;

    /**
     * The Shop list's own layout; subclasses call the protected constructor instead.
     */
    public ProductRecyclerAdapter(Context context, ArrayList<Product> list) {
        this(context, R.layout.a_product_adapter, list);
    }

    /**
     * For adapters that show the same product data in another row layout (the Home grid). The
     * layout must hold the ids looked up in ViewHolder.
     */
    protected ProductRecyclerAdapter(Context context, int layoutItem, ArrayList<Product> list) {
        this.mContext = context;
        this.layoutItem = layoutItem;
        this.productList = list;
    }

    public void setOnItemClickListener(OnMyItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Appends the product and notifies its last index. update replaces only the first product with
     * the same uxid and does nothing when none matches.
     */
    public void add(Product product) {
        productList.add(product);
        notifyItemInserted(productList.size() - 1);
    }

    public void update(Product product) {
        for (int i = 0; i < productList.size(); i++) {
            if (productList.get(i).getUxid().equals(product.getUxid())) {
                productList.set(i, product);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public boolean exists(String uxid) {
        for (int i = 0; i < productList.size(); i++) {
            if (productList.get(i).getUxid().equals(uxid)) return true;
        }
        return false;
    }

    /**
     * Every position is gone, so the whole data set is reported as changed.
     */
    public void clear() {
        productList.clear();
        notifyDataSetChanged();
    }

    /**
     * Gives the same count as getItemCount, for callers outside RecyclerView.
     */
    public int getCount() {
        return productList.size();
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(layoutItem, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Price, discount and stock follow the rules of ProductViewForm: a discount above zero shows
     * the discount (percent for "PERCENTAGE", else a rupiah amount), the price after it and the
     * struck-through sale price; the stock row shows for a positive stock, and for GOODS always.
     * Rows are recycled, so every view state is set both ways.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Product product = productList.get(position);

        // The default product image shows while loading and also replaces an image that fails to
        // load.
        Picasso.with(mContext).load(product.getImageUrlFilename()).placeholder(R.drawable.product_default).error(R.drawable.product_default).into(holder.imgProduct);

        holder.txtProductName.setText(product.getName());
        holder.txtProductPrice.setText(StringFunc.toRupiah(product.getSalePrice()));
        // The same "/unit" suffix fills both the normal price row and the discounted price row.
        holder.txtProductUnit.setText("/" + product.getUnit());
        holder.txtProductUnitAfterDiscount.setText("/" + product.getUnit());

        if (product.getDiscountValue() > 0) {
            double nominalDiskon;
            // Percentage: the discount value goes through toRupiah and the "%" sits in its own
            // view, so a value of 10 shows its formatted number followed by "%".
            if (product.getDiscountType().equals(DiscountType.PERCENTAGE)) {
                holder.txtDiscount.setText(StringFunc.toRupiah(product.getDiscountValue()));
                holder.txtPercent.setText("%");
                // nominalDiskon is the discount in money, derived from the value, 100 and the sale
                // price. The flat branch uses the value as it stands.
                double nominal = StringFunc.diBagi(product.getDiscountValue(), 100);
                nominalDiskon = StringFunc.diKali(nominal, product.getSalePrice());
            } else {
                // Flat amount: "Rp " goes before the number, and the percent view holds a single
                // space rather than being hidden, so the row keeps its layout.
                holder.txtDiscount.setText("Rp " + StringFunc.toRupiah(product.getDiscountValue()));
                holder.txtPercent.setText(" ");
                nominalDiskon = product.getDiscountValue();
            }
            // The price after the discount goes through diKurangi with the sale price and
            // nominalDiskon.
            holder.txtProductPriceAfterDiscount.setText(StringFunc.toRupiah(StringFunc.diKurangi(product.getSalePrice(), nominalDiskon)));
            // OR-ing the flag adds the strike-through and keeps every other paint flag the view
            // already has.
            holder.txtProductPrice.setPaintFlags(holder.txtProductPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.layDiscount.setVisibility(View.VISIBLE);
            holder.layDiscountPrice.setVisibility(View.VISIBLE);
        } else {
            // Clearing just this bit removes a strike-through left by an earlier discounted
            // product and leaves other paint flags alone.
            holder.txtProductPrice.setPaintFlags(holder.txtProductPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.layDiscount.setVisibility(View.GONE);
            holder.layDiscountPrice.setVisibility(View.GONE);
        }

        // A GOODS product with a stock of 0 still shows the row as "0", while a product of another
        // type with a stock of 0 has the row hidden. The stock number goes through toRupiah too.
        if (product.getStockAmount() > 0 || product.getType().equals(ProductType.GOODS)) {
            holder.txtStock.setText(StringFunc.toRupiah(product.getStockAmount()));
            holder.txtUnit.setText(product.getUnit());
            holder.layStock.setVisibility(View.VISIBLE);
        } else {
            holder.layStock.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product is captured at bind time, so the listener gets the product this row
                // showed. The listener is read at tap time.
                if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(product);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProduct;
        TextView txtProductName;
        TextView txtProductPrice;
        TextView txtProductUnit;
        LinearLayout layDiscountPrice;
        TextView txtProductPriceAfterDiscount;
        TextView txtProductUnitAfterDiscount;
        LinearLayout layDiscount;
        TextView txtDiscount;
        TextView txtPercent;
        LinearLayout layStock;
        TextView txtStock;
        TextView txtUnit;

        /**
         * Every id looked up here must exist in the inflated layout, including layouts passed in
         * by subclasses.
         */
        ViewHolder(View v) {
            super(v);
            imgProduct = v.findViewById(R.id.imgProduct);
            txtProductName = v.findViewById(R.id.txtProductName);
            txtProductPrice = v.findViewById(R.id.txtProductPrice);
            txtProductUnit = v.findViewById(R.id.txtProductUnit);
            layDiscountPrice = v.findViewById(R.id.layDiscountPrice);
            txtProductPriceAfterDiscount = v.findViewById(R.id.txtProductPriceAfterDiscount);
            txtProductUnitAfterDiscount = v.findViewById(R.id.txtProductUnitAfterDiscount);
            layDiscount = v.findViewById(R.id.layDiscount);
            txtDiscount = v.findViewById(R.id.txtDiscount);
            txtPercent = v.findViewById(R.id.txtPercent);
            layStock = v.findViewById(R.id.layStock);
            txtStock = v.findViewById(R.id.txtStock);
            txtUnit = v.findViewById(R.id.txtUnit);
        }
    }

    public interface OnMyItemClickListener {
        void onItemClick(Product product);
    }
}
