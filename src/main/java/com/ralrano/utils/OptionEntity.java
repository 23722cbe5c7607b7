/*
 * Serializable data holder for one question option and the media attached to it. The id, order,
 * text and media list are fixed by the constructor. checked can be both read and written, while
 * _correctOrder can only be written. Both flags start false. The nested ImageUrl holds one media
 * item's id, category and path.
 */
package com.ralrano.utils;

import java.io.Serializable;
import java.util.List;

/**
 * One option of a choice, judge or sort question (QuestionEntity.options). Built by
 * GeneralTools.getJsontoQuestionEntity from an entry of the question's "candidate" array.
 */
public class OptionEntity implements Serializable {
    /**
     * A fixed serialVersionUID keeps already serialized options readable after compatible changes
     * to the fields.
     */
    private static final long serialVersionUID = 3904263562183958631L;
    private String optionID; //选项Id
    /**
     * For example, an order of 2 is shown as C.
     */
    private int _OptionOrder; //选项在题目中的位置, 从0开始(0显示为A)
    private String _OptionValue; //选项文字
    private boolean checked; //是否选中
    private boolean _correctOrder; //问卷答案中选中的选项
    private List<ImageUrl> imageUrls; //选项附带的图片/音视频/文档

    /**
     * The list is stored as the same reference and may be null; the two flags keep their false
     * defaults.
     */
    public OptionEntity(String optionID, int optionOrder, String optionValue, List<ImageUrl> imageUrls) {
        this.optionID = optionID;
        this._OptionOrder = optionOrder;
        this._OptionValue = optionValue;
        this.imageUrls = imageUrls;
    }

    public String getOptionID() {
        return optionID;
    }

    public int get_OptionOrder() {
        return _OptionOrder;
    }

    public String get_OptionValue() {
        return _OptionValue;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void set_correctOrder(boolean correctOrder) {
        this._correctOrder = correctOrder;
    }

    /**
     * Returns the stored list itself, so changes made through it change the option.
     */
    public List<ImageUrl> getImageUrls() {
        return imageUrls;
    }

    /**
     * A media item attached to an option. The category says how it opens: 1 video, 2 audio,
     * 3 picture, 4 document.
     */
    public static class ImageUrl implements Serializable {
        /**
         * Fixed for the same reason as the outer class's serialVersionUID.
         */
        private static final long serialVersionUID = -5316727283640935402L;
        private String imageID; //媒体Id
        private int imageCategory; //媒体类别
        private String imageUrl; //媒体路径

        /**
         * The category is not checked, so a value outside 1 to 4 is stored as it is.
         */
        public ImageUrl(String imageID, int imageCategory, String imageUrl) {
            this.imageID = imageID;
            this.imageCategory = imageCategory;
            this.imageUrl = imageUrl;
        }

        public String getImageID() {
            return imageID;
        }

        public int getImageCategory() {
            return imageCategory;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
