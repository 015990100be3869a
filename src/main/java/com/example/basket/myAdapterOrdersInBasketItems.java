/*
 * ListView adapter for order rows: each OrdersInBasketItem shows its order number and basket text,
 * tinted by inTrip, and two counters feed the totals that MainActivity.updateViews displays.
 */
package com.example.basket;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class myAdapterOrdersInBasketItems extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<OrdersInBasketItem> objects;

    /**
     * Holds the list by reference; MainActivity builds a new adapter whenever the list object
     * itself is replaced.
     */
    myAdapterOrdersInBasketItems(Context context, ArrayList<OrdersInBasketItem> asArrayList) {
        ctx = context;
        objects = asArrayList;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // используем созданные, но не используемые view
        View view = convertView;

        if (view == null) {
            view = lInflater.inflate(R.layout.itemorder, parent, false);
        }

        OrdersInBasketItem ordersInBasketItem
                = (OrdersInBasketItem) getItem(position);

        // заполняем View в пункте списка данными
       ((TextView) view.findViewById(R.id.ordername)).setText(Integer.toString(ordersInBasketItem.Order));
       ((TextView) view.findViewById(R.id.basketname)).setText(ordersInBasketItem.Basket);

        // Both colours are set explicitly because a recycled row may still carry another item's
        // tint; light green marks orders in a trip, white the rest.
        if (ordersInBasketItem.inTrip) {
            view.findViewById(R.id.ordername).setBackgroundColor(Color.rgb(200, 255, 200));
            view.findViewById(R.id.basketname).setBackgroundColor(Color.rgb(200, 255, 200));
        }
        else{
            view.findViewById(R.id.ordername).setBackgroundColor(Color.rgb(255, 255, 255));
            view.findViewById(R.id.basketname).setBackgroundColor(Color.rgb(255, 255, 255));
        }

        return view;
    }

    /**
     * Same value as getCount, shown as the total.
     */
    public int getAllOrders(){
        return objects.size();
    }

    /**
     * Counts entries whose inTrip is true, e.g. flags true, false, true give 2.
     */
    public int getOrdersInTrip(){ // это сколько заказов положено в маршрут
        int ret=0;
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).inTrip) {
                ret=ret+1;
            }
        }
        return ret;
    }



}
