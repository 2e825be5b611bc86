package com.peldetor.olshop.adapter;

import android.content.Context;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.Product;

import java.util.ArrayList;

/**
 * Product showcase of the Home tab: the same data, edit methods and click listener as the Shop
 * list (ProductRecyclerAdapter), drawn as grid cards.
 */
public class ProductEtalaseRecyclerAdapter extends ProductRecyclerAdapter {

    public ProductEtalaseRecyclerAdapter(Context context, ArrayList<Product> list) {
        super(context, R.layout.a_product_etalase_adapter, list);
    }
}
