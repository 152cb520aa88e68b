/*
 * Parses a server timestamp and counts how many whole minutes old it is against the device clock.
 * It maps that count onto a fixed ladder of minute bands, each producing a count and a unit from
 * string resources, then appends a suffix. Each resource choice reads the language preference
 * again rather than holding it in a variable. getTimeAgo returns null when the string cannot be
 * parsed, or when the time is in the future or not after the epoch. It returns "error" when any
 * exception arises while building the phrase.
 */
package com.obladex.shakthi.utils;

import android.content.Context;

import com.obladex.shakthi.Controller;
import com.obladex.shakthi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Turns a timestamp string into a relative phrase built from string resources. It picks the si_
 * variants when the language preference is "1".
 */
public class TimeAgoUtil {

    /**
     * Reads the device clock at call time. getTimeDistanceInMinutes calls it again, so the two
     * readings within one getTimeAgo call can differ slightly.
     */
    public static Date currentDate() {
        return Calendar.getInstance().getTime();
    }

    /**
     * The isISO flag only chooses between a 'T' and a space between date and time. Neither pattern
     * has a zone field, so the string is read in the device's default time zone.
     */
    public static String getTimeAgo(String date,Context context,boolean isISO) {

        Date tranDate = null;
        long tranMillis;
        // SimpleDateFormat.parse(String) stops after the pattern and ignores trailing text, so
        // fractional seconds or a zone suffix after the seconds still parse. A shorter or
        // differently shaped string throws ParseException, which is printed and leaves tranDate
        // null.
        SimpleDateFormat sdf;
        if(isISO)
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        else
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            tranDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(tranDate==null)return null;
        tranMillis = tranDate.getTime();

        Date curDate = currentDate();
        long curMillis = curDate.getTime();
        int epoch = 0;
        // tranMillis and curMillis hold milliseconds from getTime(). Only instants after the
        // epoch and not after now are formatted.
        if (tranMillis <= curMillis && tranMillis>epoch) {
            // The check above guarantees the time is not after now, so this is how long ago it
            // was.
            int minutes = getTimeDistanceInMinutes(tranMillis);

            String timeAgo = null;
            String term = "";
            try {
                // Zero means under 60 seconds, and this band has no number, only the less, a and
                // minute resources.
                if (minutes == 0) {
                    timeAgo = context.getResources().getString(R.string.date_util_term_less)+" "+context.getResources().getString(R.string.date_util_term_a)+" "+context.getResources().getString(R.string.date_util_unit_minute);
                    // The preference defaults to "2" when unset, and only the value "1" switches
                    // the phrase to the si_ resources.
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_term_less)+" "+context.getResources().getString(R.string.si_date_util_term_a)+" "+context.getResources().getString(R.string.si_date_util_unit_minute);
                    }
                } else if (minutes == 1) {
                    term = context.getResources().getString(R.string.date_util_unit_minute);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_unit_minute);
                    }
                    // The singular band writes the digit 1 directly instead of using minutes.
                    timeAgo = "1" + " " + term;
                } else if (minutes >= 2 && minutes <= 44) {
                    term = context.getResources().getString(R.string.date_util_unit_minutes);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_unit_minutes);
                    }
                    timeAgo = minutes + " " + term;
                } else if (minutes >= 45 && minutes <= 89) {
                    term = context.getResources().getString(R.string.date_util_term_an) + " " + context.getResources().getString(R.string.date_util_unit_hour);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_term_an) + " " + context.getResources().getString(R.string.si_date_util_unit_hour);
                    }
                    timeAgo = context.getResources().getString(R.string.date_util_prefix_about) + " " + term;
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_prefix_about) + " " + term;
                    }
                } else if (minutes >= 90 && minutes <= 1439) {
                    term = context.getResources().getString(R.string.date_util_unit_hours);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_unit_hours);
                    }
                    // Hours are rounded half up: 150 minutes gives 150 / 60.0 = 2.5, which
                    // Math.round makes 3. The band ends at 1439, one minute short of 24 hours.
                    timeAgo = context.getResources().getString(R.string.date_util_prefix_about) + " " + (int) Math.round(minutes / 60.0) + " " + term;
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_prefix_about) + " " + (int) Math.round(minutes / 60.0) + " " + term;
                    }
                } else if (minutes >= 1440 && minutes <= 2519) {
                    term = context.getResources().getString(R.string.date_util_unit_day);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_unit_day);
                    }
                    // 1440 to 2519 minutes, that is from 24 hours up to just under 42, reads as a
                    // single day.
                    timeAgo = "1" + " " + term;
                } else if (minutes >= 2520 && minutes <= 43199) {
                    term = context.getResources().getString(R.string.date_util_unit_days);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_unit_days);
                    }
                    // Days are rounded from 1440-minute units: 3000 minutes gives 2.08, shown as
                    // 2. The band stops just before 43200, which is thirty such days.
                    timeAgo = (int) Math.round(minutes / 1440.0) + " " + term;
                } else if (minutes >= 43200 && minutes <= 86399) {
                    term = context.getResources().getString(R.string.date_util_term_a) + " " + context.getResources().getString(R.string.date_util_unit_month);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_term_a) + " " + context.getResources().getString(R.string.si_date_util_unit_month);
                    }
                    timeAgo = context.getResources().getString(R.string.date_util_prefix_about) + " " + term;
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_prefix_about) + " " + term;
                    }
                } else if (minutes >= 86400 && minutes <= 525599) {
                    term = context.getResources().getString(R.string.date_util_unit_months);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {

                        term = context.getResources().getString(R.string.si_date_util_unit_months);
                    }
                    // Months count as 43200 minutes each, so 100000 minutes gives 2.31, shown as
                    // 2. 525600 minutes, which is 365 days, starts the year bands.
                    timeAgo = (int) Math.round(minutes / 43200.0) + " " + term;
                } else if (minutes >= 525600 && minutes <= 655199) {
                    term = context.getResources().getString(R.string.date_util_term_a) + " " + context.getResources().getString(R.string.date_util_unit_year);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_term_a) + " " + context.getResources().getString(R.string.si_date_util_unit_year);
                    }
                    timeAgo = context.getResources().getString(R.string.date_util_prefix_about) + " " + term;
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_prefix_about) + " " + term;
                    }
                } else if (minutes >= 655200 && minutes <= 914399) {
                    term = context.getResources().getString(R.string.date_util_term_a) + " " + context.getResources().getString(R.string.date_util_unit_year);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_term_a) + " " + context.getResources().getString(R.string.si_date_util_unit_year);
                    }
                    // 655200 to 914399 minutes uses the over prefix with a single year. The next
                    // band uses the almost prefix with a literal 2.
                    timeAgo = context.getResources().getString(R.string.date_util_prefix_over)+" " + term;
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_prefix_over)+" " + term;
                    }
                } else if (minutes >= 914400 && minutes <= 1051199) {
                    term = context.getResources().getString(R.string.date_util_unit_years);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_unit_years);
                    }
                    timeAgo = context.getResources().getString(R.string.date_util_prefix_almost) + " 2 " + term;
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_prefix_almost) + " 2 " + term;
                    }
                } else {
                    term = context.getResources().getString(R.string.date_util_unit_years);
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        term = context.getResources().getString(R.string.si_date_util_unit_years);
                    }
                    // Past 1051199 minutes, years are rounded from 525600-minute units: 1300000
                    // minutes gives 2.47, shown as 2.
                    timeAgo = context.getResources().getString(R.string.date_util_prefix_about) + " " + (int) Math.round(minutes / 525600.0) + " " + term;
                    if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                        timeAgo = context.getResources().getString(R.string.si_date_util_prefix_about) + " " + (int) Math.round(minutes / 525600.0) + " " + term;
                    }
                }


                // The suffix is added to every band.
                if (Controller.getPrefVal(R.string.pref_lang_id,context,"2").equals("1")) {
                    timeAgo = timeAgo + " "+context.getResources().getString(R.string.si_date_util_suffix);
                }else{
                    timeAgo = timeAgo + " "+context.getResources().getString(R.string.date_util_suffix);
                }
                return timeAgo;
            } catch (Exception e) {
                // Any exception while building the phrase, such as a missing resource, yields the
                // literal "error" instead of null. Callers therefore see two distinct failure
                // values.
                return "error";
            }
        }
        // Reached for a time in the future or one not after the epoch.
        return null;
    }

    /**
     * The distance is truncated, not rounded: the long divisions by 1000 and 60 drop their
     * remainders before Math.round sees an already whole number. So 119999 ms gives 119 seconds
     * and then 1 minute.
     */
    private static int getTimeDistanceInMinutes(long time){
        long timeDistance = currentDate().getTime() - time;
        return (int)(Math.round((Math.abs(timeDistance) / 1000)/60));
    }
}
