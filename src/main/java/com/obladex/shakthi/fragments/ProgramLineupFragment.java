/*
 * Fetches the channel's weekly program schedule as JSON, flattens it into one list of ProgramModel
 * entries grouped by day, and shows it in a sticky-header list scrolled to today. onCreateView
 * inflates the layout and calls setUI. setUI records today's day of week in curDay before it
 * starts the request, so the response handler can count the rows that come before today and can
 * tell the adapter which day is current. Each response clears and refills programList and builds a
 * new adapter. An inner animator grows or shrinks a row between zero height and the first height
 * measured for that view, which it keeps in a weak map keyed by view.
 */
package com.obladex.shakthi.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.obladex.shakthi.Controller;
import com.obladex.shakthi.R;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.programminglineup.ProgramModel;
import com.obladex.shakthi.programminglineup.TestBaseAdapter;
import com.obladex.shakthi.utils.CustomToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgramLineupFragment extends Fragment {
    private StickyListHeadersListView mListView;
    /**
     * Holds the height read the first time each view is animated, which later expand and collapse
     * runs reuse as the full height. Weak keys let views that the list drops be collected.
     */
    WeakHashMap<View, Integer> mOriginalViewHeightPool = new WeakHashMap<>();
    TestBaseAdapter mTestBaseAdapter;
    ArrayList<ProgramModel> programList = new ArrayList<>();
    /**
     * Calendar day of week, from 1 for Sunday to 7 for Saturday. It is set before the request so
     * the response handler can compare 0-based JSON day indexes with curDay - 1.
     */
    int curDay=0;

    public ProgramLineupFragment() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.expandable_sample, container, false);

        setUI(view);

        return view;
    }
    void setUI(View view){
        mListView = view.findViewById(R.id.list);
        Calendar calendar = Calendar.getInstance();
        curDay = calendar.get(Calendar.DAY_OF_WEEK);
        Log.i("Week No",""+curDay);
        // The request is sent before the list has an adapter, so the list stays empty until a
        // response arrives.
        loadProgramLineup();
        mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
            }
        });
    }

    void loadProgramLineup(){
        // Builds the GET URL from the service base, the program-list path, the access token and
        // the stored channel, language and user ids, passing "0", "2" and "0" as defaults to
        // getPrefVal.
        VolleyUtils.stringRequest(Request.Method.GET, new StringBuilder()
                .append(Controller.getwServiceURL(getActivity().getApplicationContext()))
                .append(getResources().getString(R.string.ser_get_channel_programlist))
                .append("?accessToken=")
                .append(Controller.getAccessToken())
                .append("&channelId=")
                .append(Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "0"))
                .append("&languageId=")
                .append(Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2"))
                .append("&userId=")
                .append(Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0"))
                .toString(), new VolleyResponseListener() {
            @Override
            public void onError(Object message) {
                Log.i("Response Error", "Alex");
                new CustomToast(getActivity(), "Could not load the program lineup. Please try again.", "e");
            }

            @Override
            public void onResponse(Object response) {
                Log.i("Response Success", (String) response);
                // a reply after the fragment has left has no activity to show in
                if (!isAdded()) {
                    return;
                }
                // Number of entries before today, used to scroll the list to the current day
                int dayMove=0;
                programList.clear();
                try {

                    // The reply is an array of day objects, each with a "day" name and a
                    // "programlist" array. The outer index i is stored in each ProgramModel as its
                    // day index.
                    JSONArray jsonArray = new JSONArray((String) response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jDay = jsonArray.getJSONObject(i);
                        String day = jDay.getString("day");
                        JSONArray proList = jDay.getJSONArray("programlist");
                        for (int j = 0; j < proList.length(); j++) {
                            JSONObject jProgram = proList.getJSONObject(j);
                            ProgramModel pModel = new ProgramModel(i, day, jProgram.getInt("channelProgramID"),
                                    jProgram.getString("channelProgramName"),
                                    jProgram.getString("channelProgramStartHour"),
                                    jProgram.getString("channelProgramEndHour"),
                                    jProgram.getString("CoverImage"),
                                    jProgram.getString("DjName"),
                                    jProgram.getDouble("AverageRating"),
                                    jProgram.getInt("FollowingStatus"),
                                    jProgram.getInt("NoOfFollowers"),
                                    jProgram.getString("NoOfFollowersDescription")
                            );
                            // Day indexes start at 0 while curDay starts at 1, so curDay - 1 is
                            // today's index. Example: on a Wednesday curDay is 4, and every
                            // program under days 0, 1 and 2 adds one to dayMove, so with 5
                            // programs a day dayMove ends at 15, the position of today's first
                            // program.
                            if (i<curDay-1){
                                dayMove++;
                                Log.i("DAY","dayNo"+i+" curDay"+curDay+" DayMove"+dayMove);
                            }
                            // programList is cleared before each load, so a repeated load does
                            // not append to the earlier entries.
                            programList.add(pModel);
                        }
                    }

                } catch (JSONException e) {
                    // A parse failure stops reading but still falls through to build the adapter
                    // with the entries added before the error.
                    e.printStackTrace();
                }
                // The adapter gets the flattened list and today's 0-based day index.
                mTestBaseAdapter = new TestBaseAdapter(getActivity().getApplicationContext(), programList,curDay-1);
                mListView.setAdapter(mTestBaseAdapter);

                // Puts today's first program at the top. When there are no earlier entries,
                // dayMove stays 0 and the list opens at its start.
                mListView.setSelection(dayMove);
            }
        });
    }
    /**
     * Animates a row's height for the expandable list's expand and collapse requests, driving the
     * height through the view's layout params.
     */
    class AnimationExecutor implements ExpandableStickyListHeadersListView.IAnimationExecutor{

        @Override
        public void executeAnim(final View target, final int animType) {
            // An expand of a row that is already visible, or a collapse of a row that is already
            // hidden, returns at once, so a repeated request does nothing.
            if( ExpandableStickyListHeadersListView.ANIMATION_EXPAND==animType && target.getVisibility()==View.VISIBLE){
                return;
            }
            if( ExpandableStickyListHeadersListView.ANIMATION_COLLAPSE==animType && target.getVisibility()!=View.VISIBLE){
                return;
            }
            // Only the first height read for a view is stored. Later runs reuse it even if the
            // view's real height has changed since.
            if(mOriginalViewHeightPool.get(target)==null){
                mOriginalViewHeightPool.put(target, target.getHeight());
            }
            final int viewHeight = mOriginalViewHeightPool.get(target);
            // Expand runs from 0 to the stored height and collapse runs from the stored height to
            // 0. Example: a 120 px row collapses through values from 120 down to 0 over 200 ms.
            float animStartY = animType==ExpandableStickyListHeadersListView.ANIMATION_EXPAND? 0f : viewHeight;
            float animEndY = animType==ExpandableStickyListHeadersListView.ANIMATION_EXPAND? viewHeight : 0f;
            final ViewGroup.LayoutParams lp = target.getLayoutParams();

            ValueAnimator animator = ValueAnimator.ofFloat(animStartY, animEndY);
            animator.setDuration(200);
            // The view is made visible before the animation starts, so a GONE row can be seen
            // growing from zero height and a collapsing row stays on screen while it shrinks.
            target.setVisibility(View.VISIBLE);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(animType==ExpandableStickyListHeadersListView.ANIMATION_EXPAND){
                        target.setVisibility(View.VISIBLE);
                    }else{
                        target.setVisibility(View.GONE);
                    }
                    // Resets the layout height to the stored full height once the view is shown or
                    // hidden, so the next expand lays it out at full size.
                    target.getLayoutParams().height = viewHeight;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame truncates the animated float to whole pixels and reapplies the
                    // layout params so the new height takes effect.
                    lp.height = ((Float)animation.getAnimatedValue()).intValue();
                    target.setLayoutParams(lp);
                    target.requestLayout();
                }
            });
            animator.start();
        }

    }

}
