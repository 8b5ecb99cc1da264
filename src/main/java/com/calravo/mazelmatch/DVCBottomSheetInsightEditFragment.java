/*
 * Shows a bottom sheet with up to four option rows for editing an insight answer. The rows shown
 * and their labels depend on the sheet type passed in the arguments under MODE_INPUT. onCreateView
 * reads that type, relabels or hides rows, and saves the type in CURRENT_MODE. onClick combines
 * the saved type with the tapped row's numeric tag (1 to 4) into an INS_ action code, passes it to
 * the host activity's InsightEditClickListener, and closes the sheet. The host must implement that
 * listener and the caller must set the arguments before showing the sheet.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DVCBottomSheetInsightEditFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TAG = "DVCBottomSheetInsightEditFragment";
    /**
     * Code sent to the listener when the sheet type and row number match no action, for example
     * row 4 on the no-answer sheet.
     */
    public static final int INVALID_SELECTION = -1;

    /**
     * Action codes passed to onAddInsightEditItemClick.
     */
    public static final int INS_ADD_TXT = 1;
    public static final int INS_ADD_VID = 2;
    public static final int INS_ADD_AUD = 3;

    public static final int INS_EDT_TXT = 4;
    public static final int INS_DEL_TXT = 5;

    public static final int INS_RPL_VID = 6;
    public static final int INS_RPL_AUD = 7;

    public static final int INS_DEL_VID = 8;
    public static final int INS_RPL_TXT = 9;

    public static final int INS_DEL_AUD = 10;

    /**
     * Arguments key for the sheet type, which must be one of the SHEET_TYPE_ values.
     */
    public static final String MODE_INPUT = "mode";
    public static final int SHEET_TYPE_NO_ANSWER = 1;
    public static final int SHEET_TYPE_TEXT = 2;

    public static final int SHEET_TYPE_VIDEO = 3;
    public static final int SHEET_TYPE_AUDIO = 4;
    private static final boolean AUD_REC_ON = false;
    private static final boolean ALLOWING_CLEARS = false;
    /**
     * Written in onCreateView and read in onClick. The click mapping therefore depends on the type
     * the arguments supplied.
     */
    private int CURRENT_MODE;
    private InsightEditClickListener mListener;

    /**
     * Sets no arguments. The caller must add MODE_INPUT with setArguments before showing the
     * sheet. Otherwise getArguments returns null, the exception is caught, the rows keep their
     * layout text, and CURRENT_MODE stays 0.
     */
    public static DVCBottomSheetInsightEditFragment newInstance() {
        final DVCBottomSheetInsightEditFragment fragment = new DVCBottomSheetInsightEditFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.insights_bottomsheet_media, container, false);

        try {
            final TextView opt1 = view.findViewById(R.id.txt_option1);
            final TextView opt2 = view.findViewById(R.id.txt_option2);
            final TextView opt3 = view.findViewById(R.id.txt_option3);
            final TextView opt4 = view.findViewById(R.id.txt_option4);

            // read which sheet layout to show
            Bundle args = getArguments();
            // A missing key yields 0, which matches no branch, so every row keeps its layout text
            // and every click sends INVALID_SELECTION.
            CURRENT_MODE = args.getInt(MODE_INPUT);
            if (CURRENT_MODE == SHEET_TYPE_NO_ANSWER) {
                opt1.setText(getString(R.string.INS_ADD_TXT));
                opt2.setText(getString(R.string.INS_ADD_VID));
                opt3.setVisibility(View.GONE);
                opt4.setVisibility(View.GONE);
            } else if (CURRENT_MODE == SHEET_TYPE_TEXT) {

                opt1.setText(getString(R.string.INS_EDT_TXT));
                opt2.setVisibility(View.GONE);
                // The text sheet shows only rows 1 and 3. Row 3 sends INS_RPL_VID, matching this
                // label.
                opt3.setText(getString(R.string.INS_RPL_VID));
                opt4.setVisibility(View.GONE);

            } else if (CURRENT_MODE == SHEET_TYPE_VIDEO) {
                opt1.setText(getString(R.string.INS_ADD_VID));

                opt2.setText(getString(R.string.INS_DEL_VID));

                opt3.setText(getString(R.string.INS_RPL_TXT));
                opt4.setVisibility(View.GONE);

            } else if (CURRENT_MODE == SHEET_TYPE_AUDIO) {

                // The audio sheet hides all four rows, so no option can be tapped.
                opt1.setVisibility(View.GONE);
                opt2.setVisibility(View.GONE);
                opt3.setVisibility(View.GONE);
                opt4.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes only from a host context that implements the interface. Otherwise
        // mListener stays null and onClick fails.
        if (context instanceof InsightEditClickListener) {
            mListener = (InsightEditClickListener) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each row's tag must parse as an integer from 1 to 4. onClick uses the tag, not the view
        // id, to tell the rows apart.
        view.findViewById(R.id.txt_option1).setOnClickListener(this);
        view.findViewById(R.id.txt_option2).setOnClickListener(this);
        view.findViewById(R.id.txt_option3).setOnClickListener(this);
        view.findViewById(R.id.txt_option4).setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int selected = INVALID_SELECTION;

        // A missing tag or one that is not a number throws here, and nothing catches it.
        int selected_option = Integer.parseInt(v.getTag().toString());

        // Example: on a SHEET_TYPE_TEXT sheet, tapping the row tagged 3 gives INS_RPL_VID (6). On
        // SHEET_TYPE_VIDEO the same row gives INS_RPL_TXT (9).
        if (CURRENT_MODE == SHEET_TYPE_NO_ANSWER) {
            if (selected_option == 1) {
                selected = INS_ADD_TXT;
            } else if (selected_option == 2) {
                selected = INS_ADD_VID;

            } else if (selected_option == 3) {
                selected = INS_ADD_AUD;
            } else if (selected_option == 4) {
                selected = INVALID_SELECTION;
            }
        } else if (CURRENT_MODE == SHEET_TYPE_TEXT) {

            if (selected_option == 1) {

                selected = INS_EDT_TXT;
            } else if (selected_option == 2) {
                selected = INS_DEL_TXT;
            } else if (selected_option == 3) {

                selected = INS_RPL_VID;
            } else if (selected_option == 4) {
                selected = INS_RPL_AUD;
            }

        } else if (CURRENT_MODE == SHEET_TYPE_VIDEO) {
            if (selected_option == 1) {
                selected = INS_ADD_VID;
            } else if (selected_option == 2) {
                selected = INS_DEL_VID;
            } else if (selected_option == 3) {
                selected = INS_RPL_TXT;
            } else if (selected_option == 4) {
                selected = INS_RPL_AUD;
            }
        } else if (CURRENT_MODE == SHEET_TYPE_AUDIO) {
            if (selected_option == 1) {
                selected = INS_ADD_AUD;
            } else if (selected_option == 2) {
                selected = INS_DEL_AUD;
            } else if (selected_option == 3) {
                selected = INS_RPL_TXT;
            } else if (selected_option == 4) {
                selected = INS_RPL_AUD;
            }
        }

        // The listener is notified before dismiss. It receives INVALID_SELECTION when no branch
        // matched.
        mListener.onAddInsightEditItemClick(selected);
        dismiss();
    }

    public interface InsightEditClickListener {
        void onAddInsightEditItemClick(int item);
    }
}
