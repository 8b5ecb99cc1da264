/*
 * Shows a bottom sheet with rotate-left and rotate-right rows. A tap parses the tapped row's tag
 * as an integer, passes it to the host activity's RotateItemClickListener, and dismisses the
 * sheet. The host activity must implement the listener, because onAttach takes it only from the
 * context.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DVCBottomSheetRotateFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Direction codes. onClick sends the row's parsed tag, so a tag matches these only when it
     * carries the same number.
     */
    public static final int ROTATE_LEFT = 1;
    public static final int ROTATE_RIGHT = 2;
    public static final String TAG = "DVCBottomSheetRotateFragment";
    private RotateItemClickListener mListener;

    public static DVCBottomSheetRotateFragment newInstance() {
        final DVCBottomSheetRotateFragment fragment = new DVCBottomSheetRotateFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_bottomsheet_rotate, container, false);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements the interface is kept. Otherwise mListener stays null and a
        // tap fails in onClick.
        if (context instanceof RotateItemClickListener) {
            mListener = (RotateItemClickListener) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.txt_rotate_left).setOnClickListener(this);
        view.findViewById(R.id.txt_rotate_right).setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // the tag holds the rotate direction
        mListener.onAddRotateItemClick(Integer.parseInt(v.getTag().toString()));
        // Dismissal comes after the listener call, so the host handles the rotation while the
        // sheet is still attached.
        dismiss();
    }

    public interface RotateItemClickListener {
        void onAddRotateItemClick(int item);
    }
}
