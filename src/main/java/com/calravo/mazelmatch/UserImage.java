/*
 * Holds one profile image's id, file name and optional description, filled either from a server
 * JSON object or directly from an id and file name; TheImage can hold a view for it.
 */
package com.calravo.mazelmatch;

import android.widget.ImageView;

import org.json.JSONObject;

public class UserImage {
		public String ImageID,ImageDescription,ImageFilename;
		public ImageView TheImage;
		
		public UserImage(JSONObject jImage){
			// A missing image_id or image_url stops the parse early; fields set up to that point
			// are kept, and the rest stay null.
			if(jImage!=null){
				try {						

					ImageID=jImage.getString("image_id");
					ImageDescription=jImage.optString("image_desc");
					ImageFilename=jImage.getString("image_url");					
				} catch (Exception e) {
				}
			}			
		}
		
		public UserImage(String ImageID,String ImageFilename){
			this.ImageID=ImageID;
			this.ImageFilename=ImageFilename;			
		}
}
