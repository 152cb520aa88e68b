/*
 * Feeds a sticky-header list with the weekly programme lineup. getView fills one row per
 * ProgramModel, in list order, reusing recycled rows through a RowHolder kept in the view's tag.
 * getHeaderView and getHeaderId group the rows by day index, and the library draws a new header
 * wherever the header id changes from the previous row, so each day's programs should sit next to
 * each other in programList. The only state is the list and todayIndex given to the constructor,
 * which decide the rows and which day header is highlighted.
 */
package com.obladex.shakthi.programminglineup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obladex.shakthi.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The weekly lineup: one row per program, one sticky header per day (header id = day index).
 * The header of todayIndex gets its own colours and "(Today)".
 */
public class TestBaseAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Used only by getHeaderView, to resolve the today string and the header colours.
     */
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ProgramModel> programList;
    /**
     * Compared with each program's getDayIndex to decide whether its day header is highlighted.
     */
    private int todayIndex;

    public TestBaseAdapter(Context context, ArrayList<ProgramModel> programList, int todayIndex) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.programList = programList;
        this.todayIndex = todayIndex;
    }

    @Override
    public int getCount() {
        return programList.size();
    }

    @Override
    public ProgramModel getItem(int position) {
        return programList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if programList changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled: the three TextViews are looked up once per inflated row and
        // cached in the view's tag.
        RowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lineup_row, parent, false);
            holder = new RowHolder();
            holder.txtName = convertView.findViewById(R.id.txtLineupName);
            holder.txtHours = convertView.findViewById(R.id.txtLineupHours);
            holder.txtDj = convertView.findViewById(R.id.txtLineupDj);
            // The reuse branch depends on this tag being set, because it casts getTag back to a
            // RowHolder.
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        ProgramModel program = getItem(position);
        holder.txtName.setText(program.getProgramName());
        // The slot text is start and end joined by " - ", for example "09:00" and "12:00" give
        // "09:00 - 12:00".
        holder.txtHours.setText(program.getProgramStartHour() + " - "
                + program.getProgramEndHour());
        String dj = program.getDjName();
        holder.txtDj.setText(dj);
        // Both states are set on every bind, because a recycled row may still be GONE from a
        // program without a DJ. A null or empty name hides the line.
        holder.txtDj.setVisibility(dj == null || dj.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Header views are recycled too, but without a holder, so the day TextView is looked up on
        // every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lineup_header, parent, false);
        }
        TextView txtDay = convertView.findViewById(R.id.txtLineupDay);
        ProgramModel program = getItem(position);
        // The header for a position belongs to that position's program, so any row of the day
        // gives the same result.
        boolean today = program.getDayIndex() == todayIndex;
        // On today's header the day name is passed as the argument of the txt_lineup_today format
        // string, and on the others it is shown as it is.
        txtDay.setText(today
                ? context.getString(R.string.txt_lineup_today, program.getDay())
                : program.getDay());
        // Text and background colours are set in both branches, so a recycled header that once
        // showed today does not keep today's colours.
        txtDay.setTextColor(ContextCompat.getColor(context,
                today ? R.color.clr_lineup_today_txt : R.color.clr_lineup_day_txt));
        convertView.setBackgroundColor(ContextCompat.getColor(context,
                today ? R.color.clr_lineup_today : R.color.clr_lineup_day));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The int day index widened to long is the grouping key: rows with equal ids share one
        // header.
        return getItem(position).getDayIndex();
    }

    /**
     * View holder for one lineup row; its fields are set once when the row is inflated.
     */
    static class RowHolder {
        TextView txtName, txtHours, txtDj;
    }
}
