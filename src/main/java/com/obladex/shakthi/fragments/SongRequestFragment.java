/*
 * Collects a song request for one of today's programs and sends it to the web service as a GET
 * request. setUI binds the form fields and starts loading today's program list. When that response
 * arrives, the submit button gets its listener and a tap on the program field opens a picker
 * dialog. Choosing a program in the dialog sets programId, which stays "0" until then. On submit,
 * the form of a logged-in user is checked field by field, stopping at the first empty one, and the
 * URL-encoded values are sent; a user who is not logged in gets the login dialog instead.
 */
package com.obladex.shakthi.fragments;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.obladex.shakthi.Controller;
import com.obladex.shakthi.R;
import com.obladex.shakthi.adapter.ProgrameeAdapter;
import com.obladex.shakthi.model.ReqSong;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.programminglineup.ProgramModel;
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.LoginDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongRequestFragment extends Fragment implements View.OnClickListener {
    View rootView;
    AutoCompleteTextView autocompleteProgram;
    EditText autoCompSong, edtxtDedicatedTo, edtxtArtist, edtxtComment;

    ArrayList<ProgramModel> programList = new ArrayList<>();
    List<ReqSong> songList = new ArrayList<>();
    TextView txtSongReqTitle, txtDialogTitle;
    Button btnSubmit;

    Dialog commonPopupDialog;

    ListView listviewPerson;


    ProgrameeAdapter programAdapter;
    /**
     * Id of the chosen program, held as text. It is "0" until a row is picked in the dialog and is
     * sent unchanged on submit.
     */
    String programId = "0";

    public SongRequestFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_song_request, container, false);
        setUI(rootView);
        return rootView;
    }

    void setUI(View v) {
        autocompleteProgram = v.findViewById(R.id.autoCompleteTV_Select_show_program);
        autoCompSong = v.findViewById(R.id.autoCompleteTV_Select_song_name);
        edtxtDedicatedTo = v.findViewById(R.id.edtxtDediname);
        edtxtArtist = v.findViewById(R.id.edtxtartistName);
        edtxtComment = v.findViewById(R.id.edtxtComment);
        txtSongReqTitle = v.findViewById(R.id.txtSongReqTitle);
        btnSubmit = v.findViewById(R.id.buttonSubmit);
        Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2").equals("3");

        loadProgramLineup();


    }

    @Override
    public void onClick(View v) {
        // Only the submit button is given this fragment as its listener, and only once the program
        // list has loaded.
        if (v == btnSubmit) {
            // The user counts as logged in only when the stored flag is "1". Any other value,
            // including the default "0", opens the login dialog.
            if (Controller.getPrefVal(R.string.pref_is_user_logged, getActivity(), "0").equals("1")) {
                // Checks run in form order and return at the first empty field, so each tap shows
                // at most one toast.
                if (isEmpty(autoCompSong,"Please select the song")) return;
                if (isEmpty(edtxtDedicatedTo,"Please enter dedication person name")) return;
                if (isEmpty(edtxtArtist,"Please enter artist name")) return;
                if (isEmpty(edtxtComment,"Please enter the comment")) return;
                saveRequest(programId,autoCompSong.getText().toString(),
                        edtxtArtist.getText().toString(),edtxtDedicatedTo.getText().toString(),
                        edtxtComment.getText().toString());
            } else {
                new LoginDialog(getActivity()).showDialog();
            }
        }
    }
    void saveRequest(final String programeId,final String requestedSong,
                     final String artist,final String dedication,
                     final String description){
        // The free-text values go through Uri.encode so that spaces, & or = cannot break the
        // query. The ids and the token are appended as they are.
        VolleyUtils.stringRequest(Request.Method.GET, new StringBuilder()
                .append(Controller.getwServiceURL(getActivity().getApplicationContext()))
                .append(getResources().getString(R.string.ser_SetSongRequest))
                .append("?accessToken=")
                .append(Controller.getAccessToken())
                .append("&channelId=")
                .append(Controller.getPrefVal(R.string.pref_channel_id, getActivity().getApplicationContext(), "0"))
                .append("&languageId=")
                .append(Controller.getPrefVal(R.string.pref_lang_id, getActivity().getApplicationContext(), "2"))
                .append("&userId=")
                .append(Controller.getPrefVal(R.string.pref_user_id,  getActivity().getApplicationContext(), "0"))
                .append("&programId=")
                .append(programeId)
                .append("&songName=")
                .append(Uri.encode(requestedSong))
                .append("&artistName=")
                .append(Uri.encode(artist))
                .append("&requestto=")
                .append(Uri.encode(dedication))
                .append("&requestMessage=")
                .append(Uri.encode(description))
                .toString(), new VolleyResponseListener() {
            @Override
            public void onError(Object message) {
                Log.i("Response Error", "Alex");
                new CustomToast(getActivity(), "Could not send the request. Please try again.", "e");
            }

            @Override
            public void onResponse(Object response) {
                Log.i("Response Success", (String) response);
                // a reply after the fragment has left has no activity to show in
                if (!isAdded()) {
                    return;
                }
               // A success clears the text fields but keeps the chosen program and programId, so
               // another song can be requested for the same program.
               Toast.makeText(getActivity(),"Success!",Toast.LENGTH_SHORT).show();
               autoCompSong.setText("");
               edtxtArtist.setText("");
               edtxtDedicatedTo.setText("");
               edtxtComment.setText("");
            }
        });
    }
    boolean isEmpty(EditText etText,String msg) {
        // Whitespace-only input counts as empty after trim. An empty field shows msg as a toast
        // and returns true so the caller stops.
        String toCheck= String.valueOf(etText.getText()).trim();
        Log.i("isEmpty",toCheck);
        if (toCheck.length() > 0)
            return false;
        else {
            Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
            return true;
        }
    }
    /**
     * Does the same check as isEmpty for an AutoCompleteTextView.
     */
    boolean isEmptyAuto(AutoCompleteTextView etText,String msg) {
        String toCheck= String.valueOf(etText.getText()).trim();
        Log.i("isAutoEmpty",toCheck);
        if (toCheck.length() > 0)
            return false;
        else  {
            Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
            return true;
        }
    }
    void loadProgramLineup() {
        // Requests today's program list with the same channel, language and user parameters that
        // the submit call sends.
        VolleyUtils.stringRequest(Request.Method.GET, new StringBuilder()
                .append(Controller.getwServiceURL(getActivity().getApplicationContext()))
                .append(getResources().getString(R.string.ser_get_current_day_programlist))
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
                // Nothing else happens on error, because the picker and the submit listener are
                // set up only in onResponse.
                Log.i("Response Error", "Alex");
            }

            @Override
            public void onResponse(Object response) {
                Log.i("Response Success", (String) response);
                if (!isAdded()) {
                    return;
                }
                programList.clear();
                try {

                    // Unlike the weekly lineup, this reply is a flat array of programs.
                    // ProgramModel fields it does not use get 0 or empty values, and "Period"
                    // fills the slot that the weekly list fills with the start hour.
                    JSONArray jsonArray = new JSONArray((String) response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jProgram = jsonArray.getJSONObject(i);

                        ProgramModel pModel = new ProgramModel(0, "", jProgram.getInt("ProgramId"),
                                jProgram.getString("ProgramName"),
                                jProgram.getString("Period"),
                                jProgram.getString("EndTime"),
                                "",
                                "",
                                0.0,
                                0,
                                0,
                                ""
                        );
                        // programList is cleared before each load, so a repeated load lists
                        // today's programs once.
                        programList.add(pModel);
                    }
                    // The adapter wraps programList itself, so the dialog shows whatever the list
                    // holds when it opens.
                    programAdapter = new ProgrameeAdapter(getActivity().getApplicationContext(), programList);
                    autocompleteProgram.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty list opens no dialog.
                            if (programList.size() > 0)
                                commonDialogPopup();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the try block, so it is reached whether parsing succeeded or failed.
                btnSubmit.setOnClickListener(SongRequestFragment.this);
            }
        });
    }


    /**
     * Returns null, not an empty array, for a null or empty list. Otherwise it returns one name
     * per program in list order.
     */
    public String[] getValidNameList(List<ProgramModel> sList) {
        String[] spinnerArray = null;
        if (sList != null && sList.size() > 0) {
            spinnerArray = new String[sList.size()];
            for (int i = 0; i < sList.size(); i++) {
                spinnerArray[i] = sList.get(i).getProgramName();
            }
        }
        return spinnerArray;
    }

    /**
     * Returns null for a null or empty list, otherwise each song title in list order.
     */
    public String[] getValidSongList(List<ReqSong> sList) {
        String[] spinnerArray = null;
        if (sList != null && sList.size() > 0) {
            spinnerArray = new String[sList.size()];
            for (int i = 0; i < sList.size(); i++) {
                spinnerArray[i] = sList.get(i).getSongTitle();
            }
        }
        return spinnerArray;
    }

    /**
     * Builds a new dialog on every open, listing programList through programAdapter.
     */
    void commonDialogPopup() {
        commonPopupDialog = new Dialog(getActivity());
        commonPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        commonPopupDialog.setContentView(R.layout.dialog_common_popup);

        listviewPerson = commonPopupDialog.findViewById(R.id.listViewCoveringPerson);
        txtDialogTitle = commonPopupDialog.findViewById(R.id.txtDiaTitle);
        txtDialogTitle.setText("Select Program");
        // Every dialog shares programAdapter over programList, so a row position is also its index
        // in programList.
        listviewPerson.setAdapter(programAdapter);
        listviewPerson.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                autocompleteProgram.setText(programList.get(position).getProgramName());
                // Example: tapping the third row stores the id of programList.get(2) as text.
                programId = "" + programList.get(position).getId();
                if (commonPopupDialog != null) {

                    commonPopupDialog.dismiss();
                    // The reference is cleared after dismiss because the next tap builds a new
                    // dialog.
                    commonPopupDialog = null;
                }
            }
        });
        commonPopupDialog.show();
    }
}
