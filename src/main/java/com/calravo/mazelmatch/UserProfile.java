/*
 * Builds a user profile from three JSON objects: the user's own details, flags describing their
 * relation to the current user, and images keyed by index. Each flag is the string "1" or
 * something else, converted to a Boolean, and media access is derived from these flags. The image
 * list holds a single placeholder entry with ImageID "N/A" when an empty image object is given or
 * the last image is removed; AddImage drops that placeholder. Entry 0 of the list is the main
 * image.
 */
package com.calravo.mazelmatch;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserProfile {
	public String UserProfileId,Username, Gender, Height, Hair,Eyes, BodyStyle, City,State,PostalCode,Country,HasChildren,WantsChildren,Age,Smokes,Drinks,MaritalStatus,Education,Studied,WorkArea,Income,WorkType,Seeks,Email;
	public Boolean hasBeenTaggedByCurrentUser,hasConversedWithCurrentUSer,hasViewedUserBeenLiked,hasViewedUserBeenDisiked,hasViewedUserBeenBlocked,isCurrentS,hasViewedUserLikedCurrent,hasViewedUserMsgCurrent,canViewedUserMediaBeAccessedByCurrentUser;
	
	
	public static final String GENDER_MAN="Man";
	public static final String GENDER_WOMAN="Woman";
	public static final String GENDER_MAN_NO_IMAGE="noimageman.jpg";
	public static final String GENDER_WOMAN_NO_IMAGE="noimagewoman.jpg";
	
	
	
	/**
	 * This list stays null if the constructor got no JImages; getImagesCount allows for that, but
	 * the other image methods need the list to exist.
	 */
	ArrayList<UserImage> imagesArray;
	
	/**
	 * If only the placeholder is present, it is removed and the position shifts down by one:
	 * AddImage(id, url, 1) then inserts at index 0. After this adjustment the position must be
	 * between 0 and the list size, or ArrayList.add throws.
	 */
	public void AddImage(String imageID,String imageUrl, int position){
		UserImage img=new UserImage(imageID,imageUrl);
		if((imagesArray.size()==1)&&(imagesArray.get(0).ImageID.equals("N/A"))){//removing default empty image
			imagesArray.remove(0);
			position=position-1;
		}
		imagesArray.add(position, img);
	}

	public boolean hasOnlyDefaultImage(){
		return ((imagesArray.size()==1)&&(imagesArray.get(0).ImageID.equals("N/A")));
	}
	public void RemoveImage(int position){
		// The non-short-circuit & evaluates both sides, but the result is the same as with &&; a
		// position out of range is ignored.
		if((position>=0)&(position<imagesArray.size())){
			imagesArray.remove(position);

			if(imagesArray.size()==0){//adding default empty image if was last image deleted
				addNoImage();
			}
		}
	}
	/**
	 * For example, position 2 with direction -1 swaps entries 1 and 2; moving an entry to index 0
	 * makes it the main image.
	 */
	public void SwitchImage(int position, int direction) {
		// direction = +1 or -1
		int new_position = position + direction;
		if (new_position < 0 || new_position >= imagesArray.size())
			return; // Try to switch first with previous or last with next.

		UserImage i1 = imagesArray.get(position);
		imagesArray.set(position, imagesArray.get(new_position));
		imagesArray.set(new_position, i1);			
	}
	
	public void SetComment(int position, String description) {
		if (0 <= position && position < imagesArray.size())
			imagesArray.get(position).ImageDescription = description;
	}
	
	public UserImage getMainImage(){
		if( imagesArray.size()>0){
			return imagesArray.get(0);
		}else{
			return null;			
		}
	}
	
	public UserProfile(JSONObject JUserInfo, JSONObject JGenericInfo, JSONObject JImages){
		// JGenericInfo is read only when JUserInfo is non-null; a missing key ends the try block,
		// and every field after it stays null.
		if(JUserInfo!=null){
			
			try {
				this.UserProfileId=JGenericInfo.getString("id");
				this.Username=JGenericInfo.getString("username").trim();
				this.Gender=JUserInfo.getString("gender");	
				this.hasBeenTaggedByCurrentUser=(JGenericInfo.getString("has_been_starred").equals("1")?true:false) ;
				this.hasConversedWithCurrentUSer=(JGenericInfo.getString("has_conversed").equals("1")?true:false);
				this.hasViewedUserBeenLiked=(JGenericInfo.getString("has_been_liked").equals("1")?true:false);
				this.hasViewedUserBeenDisiked=(JGenericInfo.getString("has_been_disliked").equals("1")?true:false) ;
				this.hasViewedUserBeenBlocked=(JGenericInfo.getString("has_been_blocked").equals("1")?true:false) ;	
				this.isCurrentS=JGenericInfo.getString("is_s").equals("1")?true:false;
				this.hasViewedUserLikedCurrent=(JGenericInfo.getString("they_liked_you").equals("1")?true:false) ;
				this.hasViewedUserMsgCurrent=(JGenericInfo.getString("they_msg_you").equals("1")?true:false) ;						
				// True if isCurrentS is set, the viewed user is not female, or they liked or
				// messaged the current user. Gender "Woman" with all of these flags "0" gives
				// false.
				this.canViewedUserMediaBeAccessedByCurrentUser=this.isCurrentS|(!this.isFemale())|this.hasViewedUserLikedCurrent|this.hasViewedUserMsgCurrent;
				
			} catch (Exception e) {
			}
		}
		if(JImages!=null){
			imagesArray=new ArrayList<UserImage>(JImages.length());
			if(JImages.length()>0){
				for (int i=0;i<JImages.length();i++){//cycle the image array						
					try {
						// Images are looked up by string keys "0" through "n-1", so JImages is an
						// object keyed by index; a missing key is skipped.
						JSONObject jImage=JImages.getJSONObject(Integer.toString(i));

						if(jImage!=null){
							UserImage img=new UserImage(jImage);
							imagesArray.add(img);	
						}
					} catch (Exception e) {}
				}
			}else{
				// addNoImage reads Gender, so this path needs Gender to have been set from
				// JUserInfo.
				addNoImage();
			}
		}
	}
	
	public int getImagesCount(){
		if(imagesArray!=null){
			return imagesArray.size();	
		}else{
			return 0;
		}
	}
	
	public boolean isFemale(){
		// This is an exact match on "Woman", and it needs Gender to be non-null.
		return Gender.equals(UserProfile.GENDER_WOMAN);
	}
	
	private void addNoImage(){//adding default empty image
		// "Man" gets the man placeholder; any other Gender value gets the woman placeholder.
		imagesArray.add(new UserImage("N/A",(Gender.equals(UserProfile.GENDER_MAN)?UserProfile.GENDER_MAN_NO_IMAGE:UserProfile.GENDER_WOMAN_NO_IMAGE)));														
	}
}
