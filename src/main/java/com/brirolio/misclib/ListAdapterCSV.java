/*
 * Displays rows taken from a list of string lists. Each row shows three consecutive columns,
 * starting at a movable offset posh, in the three text views of the listecsv layout.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterCSV extends BaseAdapter {
    Activity activity;
    ArrayList<ArrayList<String>> liste;
    private float X;
    int posh;
    /**
     * The row count is captured in the constructor, so rows added to the list later are not
     * reported by getCount.
     */
    int nbitem;

    public ListAdapterCSV(Activity activity, ArrayList<ArrayList<String>> liste, int posh) {
        this.activity = activity;
        this.liste = liste;
        this.posh = posh;
        this.nbitem = liste.size();
    }

    /**
     * Values below -1 are clamped to -1. At -1 the label is blank and the two texts show columns 0
     * and 1. The change redraws the visible rows.
     */
    public void moveadapter(int posh) {
        this.posh = posh;
        if (posh < -1) this.posh = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return nbitem;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listecsv, parent, false);

            holder = new ViewHolder();
            holder.v = rowView;
            holder.text = rowView.findViewById(R.id.text1);
            holder.text2 = rowView.findViewById(R.id.text2);
            holder.etiq = rowView.findViewById(R.id.text0);
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.pos = position;

        // on met à jour
        ArrayList<String> li = liste.get(position);

        // The label takes column posh, and the two texts take posh+1 and posh+2; each is blank
        // when the row is too short. For example, posh 2 on a four-entry row gives columns 2 and 3
        // and a blank second text. posh is checked against -1 here because get(-1) would throw.
        if (li.size() > posh && posh >= 0)
            holder.etiq.setText(liste.get(position).get(posh));
        else
            holder.etiq.setText("");

        if (li.size() > (posh + 1) )
            holder.text.setText(liste.get(position).get(posh + 1));
        else
            holder.text.setText("");

        if (li.size() > (posh + 2) )
            holder.text2.setText(liste.get(position).get(posh + 2));
        else
            holder.text2.setText("");

        return rowView;
    }

}
