package com.calravo.mazelmatch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DVCBottomSheetMediaFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    private MediaItemClickListener mListener;

    public static DVCBottomSheetMediaFragment newInstance() {
        final DVCBottomSheetMediaFragment fragment = new DVCBottomSheetMediaFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.insights_bottomsheet_media, container, false);

        ((TextView) view.findViewById(R.id.txt_option1)).setText(getString(R.string.MEDIA_ADD_PHOTO));
        ((TextView) view.findViewById(R.id.txt_option2)).setText(getString(R.string.MEDIA_SELFIE));
        view.findViewById(R.id.txt_option3).setVisibility(View.GONE);
        view.findViewById(R.id.txt_option4).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MediaItemClickListener) {
            mListener = (MediaItemClickListener) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.txt_option1).setOnClickListener(this);
        view.findViewById(R.id.txt_option2).setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // the tag holds the option: 1 add photo, 2 selfie
        mListener.onAddMediaItemClick(Integer.parseInt(v.getTag().toString()));
        dismiss();
    }

    public interface MediaItemClickListener {
        void onAddMediaItemClick(int item);
    }
}
