/*
 * Binds GoogleInAppProduct entries to rows. Each row gets a click listener that converts the price
 * and passes the product id, price and amount type to RechargeOptions.m_recharge.proceedRecharge.
 */
package com.lanvazo.aviv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.RechargeOptions;
import com.lanvazo.aviv.dto.GoogleInAppProduct;

import java.util.ArrayList;

/**
 * Recharge products (RechargeOptions): name, description and price; tapping one starts its
 * purchase.
 */
public class RechargeAdapter extends BaseAdapter {

    private final ArrayList<GoogleInAppProduct> products;
    private final LayoutInflater inflater;

    public RechargeAdapter(ArrayList<GoogleInAppProduct> products, Context context) {
        this.products = products;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.row_recharge, parent, false);
        final GoogleInAppProduct product = products.get(position);
        ((TextView) view.findViewById(R.id.tv_recharge_name)).setText(product.getProductName());
        ((TextView) view.findViewById(R.id.tv_recharge_description)).setText(product.getProductDescription());
        ((TextView) view.findViewById(R.id.tv_recharge_amount)).setText(product.getAmount());
        // The listener is set on every bind, so a recycled row buys the product now at its
        // position, not the one it first showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store gives the price in micros: 5000000 is 5.00.
                Double price = product.getAmountMicros() == null ? null : product.getAmountMicros() / 1000000d;
                // A missing micros value has already produced a null price, which is passed on as
                // null. The click is dropped while RechargeOptions.m_recharge is null, so a
                // purchase starts only while that instance is set.
                if (RechargeOptions.m_recharge != null)
                    RechargeOptions.m_recharge.proceedRecharge(product.getProductId(), price, product.getAmountType());
            }
        });
        return view;
    }
}
