package com.calravo.mazelmatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter over the user rows the service returns.
 */
public class ListAdapter extends BaseAdapter {

	/** The rows. */
	protected JSONArray matchesArray;

	protected LayoutInflater layoutInflater;

	protected Context theContext;

	ListAdapter(Context context, JSONArray matchesArray) {
		theContext = context;
		this.matchesArray = matchesArray;
		layoutInflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
		ImageView imageView;
		CheckBox checkboxItem;
		String cellID;
	}

	protected String getRowValue(int position, String name) {
		try {
			JSONObject row = matchesArray.getJSONObject(position);
			return row.isNull(name) ? "" : row.getString(name);
		} catch (Exception e) {
			return "";
		}
	}

	protected String getMatchLabelLine(int position) {
		return getRowValue(position, DB.DB_TBL_USER_FLD_USERNAME);
	}

	protected String getMatchDetailLine(int position) {
		String marStatus = getRowValue(position, DB.DB_TBL_USER_FLD_MARITALSTATUS);
		return getRowValue(position, DB.DB_TBL_USER_FLD_AGE) + ", " + getRowValue(position, DB.DB_TBL_USER_FLD_CITY)
				+ ", " + (marStatus.isEmpty() ? getRowValue(position, DB.DB_TBL_USER_FLD_GENDER) : marStatus);
	}

	protected String getMatchDetailID(int position) {
		return getRowValue(position, DB.DB_TBL_USER_FLD_ID);
	}

	protected String getImageURL(int position) {
		return "http://app-server.example/images/" + getRowValue(position, DB.DB_TBL_USER_IMAGES_FLD_URL);
	}

	@Override
	public int getCount() {
		return matchesArray == null ? 0 : matchesArray.length();
	}

	@Override
	public Object getItem(int position) {
		return getMatchLabelLine(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		ViewHolder viewHolder;
		if (cv == null) {
			cv = layoutInflater.inflate(R.layout.inbox_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.firstLine = cv.findViewById(R.id.firstLine);
			viewHolder.secondLine = cv.findViewById(R.id.secondLine);
			viewHolder.imageView = cv.findViewById(R.id.thumbImage);
			viewHolder.checkboxItem = cv.findViewById(R.id.checkboxItem);
			viewHolder.checkboxItem.setVisibility(View.GONE);
			cv.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) cv.getTag();
		}
		viewHolder.firstLine.setText(getMatchLabelLine(position));
		viewHolder.secondLine.setText(getMatchDetailLine(position));
		viewHolder.cellID = getMatchDetailID(position);
		Glide.with(theContext).load(getImageURL(position)).into(viewHolder.imageView);
		return cv;
	}
}
