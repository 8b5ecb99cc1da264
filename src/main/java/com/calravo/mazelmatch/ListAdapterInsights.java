package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Insights Table adapter.
 */
public class ListAdapterInsights   extends ListAdapterSLV implements StickyListHeadersAdapter {
	
	/** The inflater. */
	private LayoutInflater inflater;
	
	/** The currently loaded insights sections array. */
	private JSONObject insightsSections;
	
	/** Section index to id mapper. */
	private HashMap<Integer,Integer> hmapSections;
	
	/** Local context. */
    Context mContext= null;
	
	/** Is this user viewing his/her own page? */
	private boolean bViewingCurrentUser = true;
	
	/** Can this user view user media? */
	private boolean bCanViewMedia = false;

	/**
	 * Instantiates a new list adapter insights.
	 *
	 * @param forceReload the force reload
	 * @param ctx the ctx
	 * @param insightsSections the insights sections
	 * @param bViewingCurrentUser the b viewing current user
	 * @param bCanViewMedia the b can view media
	 */
	ListAdapterInsights(boolean forceReload, Context ctx,JSONObject insightsSections,boolean bViewingCurrentUser,boolean bCanViewMedia)
	{
		mContext   = ctx;
		inflater   = LayoutInflater.from(ctx);
		this.bViewingCurrentUser = bViewingCurrentUser;
		this.bCanViewMedia = bCanViewMedia;
		
		if(null == this.insightsSections || forceReload)
		{

			try {
				this.insightsSections = insightsSections;
				
				
				// Maps each row's question id to its row index. A duplicate id keeps the last
				// index, and rows whose id can't be read all land under -1.
				hmapSections = new HashMap<Integer,Integer>();
				
				// Rows are keyed by their index as text, "0" to length()-1, so every lookup in
				// this class needs those keys to be contiguous.
				for(int ii=0;ii<this.insightsSections.length();++ii)
				{
					hmapSections.put(getSectionId(ii), ii);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}

		}

	}
	//end constructor
	
	/**
	 * Return the count of questions answered and media attached
	 *
	 * @return the answered count
	 */
	public int[] getAnsweredCount() {
		// Slot 0 counts rows with a non-empty answer, slot 1 rows with a non-empty media id. A bad
		// row stops the loop, and the counts so far are returned.
		int[] ansCount = {0,0};
		try {
			
			for(int ii=0;ii<insightsSections.length();++ii) {
				JSONObject row= insightsSections.getJSONObject(String.valueOf(ii));
				if(!row.isNull(DB.DB_TBL_INSIGHTS_ANSWER_DESC) && !row.getString(DB.DB_TBL_INSIGHTS_ANSWER_DESC).isEmpty()) {
					ansCount[0] = ansCount[0]+1;
				}
				if(!row.isNull(DB.DB_TBL_INSIGHTS_MEDIA_ID) && !row.getString(DB.DB_TBL_INSIGHTS_MEDIA_ID).isEmpty()) {
					ansCount[1] = ansCount[1]+1;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return ansCount;
				
	}
	
	/**
	 * Update the memory row cache.
	 *
	 * @param rowIndex the row index
	 * @param fieldName the field name
	 * @param value the value
	 * @return true, if successful
	 */
	@Override
	public boolean updateDataRowCache(int rowIndex,String fieldName,String value)
	{
		try
		{
			// Edits the row in place inside the loaded sections object, so the list can show the
			// change without a reload. Returns false if the row is missing.
			insightsSections.getJSONObject(String.valueOf(rowIndex)).put(fieldName, value);
			return(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return(false);
	}
	//end updateDataRowCache
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return	 insightsSections.length();
	}
	//end getCount
	/**
	 * Get the JSON object for this row.
	 *
	 * @param rowIndex the row index
	 * @return the data row to be added to the list
	 */
	public JSONObject getDataRow(int rowIndex)
	{
		// Null when no row exists under this index.
		JSONObject rowObj = null;
		try {
			rowObj = insightsSections.getJSONObject(String.valueOf(rowIndex));
		} catch (Exception e) {
			e.getMessage();
		}
		return rowObj;
	}
	//end getDataRow
	
	/**
	 * Function to extract and draw text elements
	 *
	 * @param i the i
	 * @return the row title
	 */
	@Override
	public Object getItem(int i) {
		JSONObject row = null;
		String outStr = null;
		try {
			try {
				row = insightsSections.getJSONObject(String.valueOf(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			outStr = new StringBuilder(row.getString("answer_desc")).toString();
			// A JSON null answer reads back as the text "null". The owner sees an edit prompt
			// instead, and other viewers see an empty row.
			if("null".equals(outStr)) {
				outStr = bViewingCurrentUser?mContext.getString(R.string.TAP_TO_EDIT_TITLE):"";
			}
			return (outStr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return (outStr);
	}
	//end getItem
	
	/**
	 * Function to extract and draw text elements in the header.
	 *
	 * @param i the i
	 * @return the header item
	 */
	public String getHeaderItem(int i) {
		JSONObject row = null;
		String outStr = null;
		try {
			row = insightsSections.getJSONObject(String.valueOf(i));
			// Null when the row or its question text is missing, which leaves the header blank.
			outStr = row.getString("question_desc");
			return (outStr);
		}
		catch(Exception e)
		{
			e.getMessage();
		}
		return (null);
	}
	//end getHeaderItem	
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int i) {
		return i;
	}
	//end getItemId	

	/* (non-Javadoc)
	 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderId(int)
	 */
	@Override
	public long getHeaderId(int i) {
		// Consecutive rows with the same question id share one sticky header.
		return(getSectionId(i));
	}
	//end getHeaderId

	/**
	 * Get the current ID of the section at this index.
	 *
	 * @param sectionIndex the section index
	 * @return the section id
	 */
	public int getSectionId(int sectionIndex)
	{
		JSONObject row = null;
		String outStr = null;
		try {
			row = insightsSections.getJSONObject(String.valueOf(sectionIndex));
			outStr = row.getString("question_id");
			return (Integer.parseInt(outStr));
		}
		catch(Exception e)
		{
			e.getMessage();
		}
		// -1 covers a missing row, a missing question_id and a non-numeric one.
		return (-1);		
	}
	//end getSectionId	
	
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
            convertView = inflater.inflate(R.layout.insights_list_item_layout,parent,false);
			holder.text = convertView.findViewById(R.id.text);
			// Set only on inflate. bViewingCurrentUser is fixed per adapter, so recycled rows
			// already have the icon in the right state.
			if(!bViewingCurrentUser) {
				convertView.findViewById(R.id.editRowIcon).setVisibility(View.GONE);
			}
	        convertView.setTag(holder);
		}
	    else {
	        holder = (ViewHolder) convertView.getTag();
	    }
		// Captured for the click handler, so a tap plays the row this view was last bound to.
		final JSONObject theRow = getDataRow(position);

		// Looked up and given a new listener on every bind, because a recycled view may now show a
		// different row.
		holder.vidImg = convertView.findViewById(R.id.questionVid);
		holder.vidImg.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
	            		try {
							// Playback is open to the owner or to viewers allowed to see media;
							// others get a message instead.
							if(bViewingCurrentUser || bCanViewMedia) {
							showVideoPlayback(theRow);
							} else {
								WebUtils.showMessage(
									mContext.getString(R.string.OOPS_TITLE),
									mContext.getString(R.string.INS_VID_GENTS),
									mContext
									);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				}}); 	

		
		String heal = "";
		try {
			// A missing media URL stays empty, which updateMediaView treats as no video.
			heal = theRow.getString(DB.DB_TBL_INSIGHTS_MEDIA_URL);
		} catch (Exception e) {
		}
		updateMediaView(position, holder.text,holder.vidImg,heal,convertView);
		
	    return convertView;
	//end getView
	}
	
	
	/**
	 * Play back video
	 *
	 * @param row the row
	 */
	private void showVideoPlayback(JSONObject row) {
		try {
			// Both fields must exist. If either is missing, nothing starts and the error is only
			// printed.
			final String theLabel = row.getString(DB.DB_TBL_INSIGHTS_QUESTION_DESC);
			String videoURL = row.getString(DB.DB_TBL_INSIGHTS_MEDIA_URL);
			Intent intent = new Intent(mContext,CameraRecorderController.class);
        	intent.putExtra("formContextLabel",theLabel);
        	intent.putExtra("formTitle","");
        	intent.putExtra("url",videoURL);
			mContext.startActivity(intent);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	//end showVideoPlayback
	
	/**
	 * Update media views.
	 *
	 * @param position the position
	 * @param text the text
	 * @param imgView the img view
	 * @param videoURL the video url
	 * @param updateView the update view
	 */
	public void updateMediaView(int position,TextView text,ImageView imgView,String videoURL,View updateView) {
		boolean vidExists = false;
		// null, the text "null" and an empty string all mean no video.
		if(null!=videoURL && !videoURL.equals("null") && !videoURL.equals("")) {
			vidExists = true;
		}
		// The answer text and the video box are never shown together.
		text.setVisibility(vidExists?View.GONE:View.VISIBLE);
		updateView.findViewById(R.id.vidBox).setVisibility(vidExists?View.VISIBLE:View.GONE);
		if(vidExists) {
			// Loads the image for this media name into the row, with corners rounded to 20 pixels.
			Glide.with(mContext)
			.asBitmap()
			.load("http://media-host.example/images/" + videoURL)
			.apply(RequestOptions.bitmapTransform(new RoundedCorners(20)))
			.into(imgView);
		} else {
			text.setText((String)getItem(position));
		}
		
	}
	//end updateMediaView



	/* (non-Javadoc)
	 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
	    HeaderViewHolder holder;
	    if (convertView == null) {
	        holder = new HeaderViewHolder();

	        //Use the list item that matches text view wrap content
            convertView = inflater.inflate(R.layout.filter_header_layout,parent,false);

            holder.text = convertView.findViewById(R.id.text);
	        convertView.setTag(holder);
	    } else {
	        holder = (HeaderViewHolder) convertView.getTag();
	    }

	    String headerItem =  (String)getHeaderItem(position);

	    holder.text.setText(headerItem);

	    return convertView;
	}
	//end getHeaderView

	/**
	 * The Class ViewHolder.
	 */
	class ViewHolder {
		
		/** The text. */
		TextView text;
		
		/** The vid img. */
		ImageView vidImg;
	}

	/**
	 * The Class HeaderViewHolder.
	 */
	class HeaderViewHolder {
		
		/** The text. */
		TextView text;
	}
}
//end class
