/*
 * Serializable holder for one question and the learner's answer to it. It keeps the question data
 * (id, image id, right option, type, title, score, position), its OptionEntity choices and two
 * image lists. It also holds answer state for text, subjective, sort, recording and video answers.
 * Sort answers are built step by step: setSortList appends ids joined by "-", setSortListText
 * appends display text joined by ",", and clearSortList starts the id sequence over.
 */
package com.ralrano.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionEntity implements Serializable {
	/**
	 * A fixed value lets serialized copies still be read after fields change; changing it makes
	 * data serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -4465687677795271388L;
	public String _QuesitonID; //题目Id
	public String  _QuesitonImg; //图片Id
	public String  _RightOption; //正确答案
	public String _RightOptionName; //正确答案对应的text
	public int    _Type; //题目类型
	public String  _Title; //题目名称
	public int    _Score; //题目分值
	public int    index; //Question在试卷中排序
	private boolean ifHasDo;
	/**
	 * Both image lists start null until their setters are called, unlike options.
	 */
	private List<imageUrl> imageUrls;
	private List<QuestionImage> questionImages;
	private String subAnswer=null;//主观题答案
	private String openAnswer=null;//文本框答案
	private String sortAnswer=null;//答案ID
	private String recordUrl=null;//录音路径
	private String videoUrl=null;//视频路径
    private int recordTime;//录音时间
	private String sortList="";//保存排序 1-2-3-4
	private String sortListText="";//保存排序值
	/**
	 * Starts as an empty list, and getOptions returns this same list, so a caller adding to the
	 * returned list changes the question directly; setOptions replaces it outright.
	 */
	public ArrayList<OptionEntity> options = new ArrayList<OptionEntity>();  //Question中的选项
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	public String get_QuesitonID() {
		return _QuesitonID;
	}
	public void set_QuesitonID(String _QuesitonID)
	{
		this._QuesitonID = _QuesitonID;
	}
	public String get_QuesitonImg() {
		return _QuesitonImg;
	}
	public void set_QuesitonImg(String _QuesitonImg) {
		this._QuesitonImg = _QuesitonImg;
	}
	public String get_RightOption() {
		return _RightOption;
	}
	public void set_RightOption(String _RightOption) {
		this._RightOption = _RightOption;
	}
	public String get_RightOptionName() {
		return _RightOptionName;
	}
	public void set_RightOptionName(String _RightOptionName) {
		this._RightOptionName = _RightOptionName;
	}
	public int get_Type() {
		return _Type;
	}
	public void set_Type(int _Type) {
		this._Type = _Type;
	}
	public String get_Title() {
		return _Title;
	} 
	public void set_Title(String _Title) {
		this._Title = _Title;
	}
	public int get_Score() {
		return _Score;
	}
	public void set_Score(int _Score) {
		this._Score = _Score;
	}
	//文本框答案
	public String getOpenAnswer(){
		return openAnswer;
	}
	public void setOpenAnswer(String mOpenAnswer){
		this.openAnswer=mOpenAnswer;
	}
	//选项的属性导入
	public ArrayList<OptionEntity> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<OptionEntity> options) {
		this.options = options;
	}
	// 问答题的属性
	public String getSubAnswer() {
		return subAnswer;
	}

	public void setSubAnswer(String subAnswer) {
		this.subAnswer = subAnswer;
	}
	// 视频的属性
	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	// 录制声音的属性
	public String getRecordUrl() {
		return recordUrl;
	}
	public void setRecordUrl(String mOpenRecordUrl){
		this.recordUrl=mOpenRecordUrl;
	}
	//用于存放显示的图片
	public List<imageUrl> getImageUrls() {
		return imageUrls;
	}
	public void setImageUrls(List<imageUrl> imageUrls1) {
		this.imageUrls = imageUrls1;
	}
	public boolean isIfHasDo() {
		return ifHasDo;
	}
	public void setIfHasDo(boolean ifHasDo) {
		this.ifHasDo = ifHasDo;
	}
	public void setQuestionImages(List<QuestionImage> questionImages){this.questionImages=questionImages;}
	public List<QuestionImage> getQuestionImages(){return questionImages;}
	/**
	 * Appends one id to the sequence. Starting from "", the call "2" gives "2", then "3" gives
	 * "2-3"; an empty id is ignored and leaves the sequence as it was. Because every call appends,
	 * call clearSortList before rebuilding the order.
	 */
	public void setSortList(String sortListID){
		if(!"".equals(sortListID))
			if(!"".equals(sortList))
				sortList+="-"+sortListID;
			else
				sortList=sortListID;
	}
	public String getSortList(){return sortList;}
	public void clearSortList(){sortList="";}
	public String getSortListText(){return sortListText;}
	public String getSortAnswer(){return sortAnswer;}
	public void setSortAnswer(String sortAnswer){this.sortAnswer=sortAnswer;}
	public int getRecordTime(){return recordTime;}
	public void setRecordTime(int recordTime){this.recordTime=recordTime;}

	/**
	 * Unlike setSortList, an empty argument resets the text to "" instead of being ignored;
	 * otherwise pieces are joined with ",", so "A" then "B" gives "A,B".
	 */
	public void setSortListText(String sortListTextID){
		if("".equals(sortListTextID)) sortListText=sortListTextID;
		else if(!"".equals(sortListText))
			sortListText+=","+sortListTextID;
		else
			sortListText=sortListTextID;
	}
	/**
	 * Declared as an inner, non-static class, so creating one needs an enclosing QuestionEntity
	 * (entity.new imageUrl(url)), and serializing one also serializes that entity.
	 */
	public class imageUrl implements Serializable{
		private static final long serialVersionUID = -728675379497975212L;
		String imageUrl;
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl1) {
			this.imageUrl = imageUrl1;
		}
		public imageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public imageUrl() {
		}
	}
/**
 * Also an inner, non-static class: an instance can only be created through a QuestionEntity and
 * carries that entity with it when serialized.
 */
public class QuestionImage implements Serializable{

    private static final long serialVersionUID = -2041524390353307993L;

    private String imageID; //图片ID
    private String imageTilte; //图片名称
    private int imageCategory; //图片类别
    private int  type;  //图片类型
    private String imageUrl; //图片路径

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    public String getImageTilte() {
        return imageTilte;
    }

    public void setImageTilte(String imageTitle) {
        this.imageTilte = imageTitle;
    }

    public int getImageCategory() {
        return imageCategory;
    }

    public void setImageCategory(int imageCategory) {
        this.imageCategory = imageCategory;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

}
}
