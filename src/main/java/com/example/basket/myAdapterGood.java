/*
 * ListView adapter that shows each BasketListItem as one row of three texts copied directly from
 * its id, name and count strings.
 */
package com.example.basket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class myAdapterGood extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<BasketListItem> objects;

        /**
         * Keeps the given list itself, not a copy, so pointing the screen at a different list
         * needs a new adapter, as updateViews does.
         */
        myAdapterGood(Context context, ArrayList<BasketListItem> asArrayList) {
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
                // Row ids are just positions, so they change if the list order changes.
                return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                // используем созданные, но не используемые view
                View view = convertView;

                // A recycled row is reused as is, since all three of its texts are overwritten
                // below.
                if (view == null) {
                        view = lInflater.inflate(R.layout.itemgood, parent, false);
                }

                BasketListItem asItem
                        = (BasketListItem) getItem(position);

                // заполняем View в пункте списка данными
                ((TextView) view.findViewById(R.id.textViewId)).setText(asItem.id);
                ((TextView) view.findViewById(R.id.textViewName)).setText(asItem.name);
                ((TextView) view.findViewById(R.id.textViewCount)).setText(asItem.count);

                return view;
        }
}
