package com.calravo.mazelmatch;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * The Class MZSpinner.
 */
public class MZSpinner extends Spinner {

	/** The the target. */
	int theTarget;
	
	/** The the values. */
	ArrayList theValues;
	MZSpinnerTouchedListener mTouchedListener;
	Context theContext;
	
	/**
	 * Instantiates a new mZ spinner.
	 *
	 * @param context the context
	 */
	public MZSpinner(Context context) {
		super(context);
		theContext = context;
	}
	
	public void setOnTouchedListner(MZSpinnerTouchedListener tListener) {
		mTouchedListener = tListener;
	}

	/**
	 * Must be called before either setSelection. It supplies the Activity context, the values, and
	 * the id of the EditText they are written to.
	 */
	public void init(Context context, ArrayList<String> values, int target) {
        theContext = context;
        theValues = values;
        theTarget = target;
	}
	/**
	 * Instantiates a new mZ spinner.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public MZSpinner(Context context, AttributeSet attrs) {
		// Leaves theContext, theValues and theTarget unset until init runs.
		super(context, attrs);
	}
	
	/**
	 * Instantiates a new mZ spinner.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public MZSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.AbsSpinner#setSelection(int, boolean)
	 */
	@Override
	public void setSelection(int index, boolean animate) {
	    
        ((EditText)((Activity)theContext).findViewById(theTarget)).setText(theValues.get(index).toString());
 
        // Read before super changes the selection, to detect a repeat pick.
        boolean sameSelected = index == getSelectedItemPosition();
	    
	    super.setSelection(index, animate);
	    if (sameSelected) {
	        // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
	        try {
	        	// Fails and is ignored when no OnItemSelectedListener is set.
	        	getOnItemSelectedListener().onItemSelected(this, getSelectedView(), index, getSelectedItemId());
			} catch (Exception e) {
				// nothing
			}
	    }
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsSpinner#setSelection(int)
	 */
	@Override
	public void setSelection(int index) {
        ((EditText)((Activity)theContext).findViewById(theTarget)).setText(theValues.get(index).toString());

        
		boolean sameSelected = index == getSelectedItemPosition();

	    super.setSelection(index);
	    if (sameSelected) {
	        // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
	        try {
	        	getOnItemSelectedListener().onItemSelected(this, getSelectedView(), index, getSelectedItemId());
			} catch (Exception e) {
				// nothing
			}
	    } 	    
	    
	    // Only this overload notifies the touched listener, and only after any item-selected
	    // callback.
	    if(mTouchedListener!=null) {
	    	mTouchedListener.onSpinnerTouched(index);
	    }
	}

}
