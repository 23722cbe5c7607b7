/*
 * Holds one cached exam or survey attempt in memory: a save timestamp, a result id, an exam type
 * and the answers as a JSONArray. It has plain getters and setters with no checks, and its fields
 * line up with e_table's columns.
 */
package com.ralrano.persistence;

import org.json.JSONArray;

public class ExamCacheModel {
	/**
	 * 时间戳
	 */
	private long saveTime;
	/**
	 * 本次ID
	 */
	private String resultId;
	/**
	 * 考试类型
	 */
	private String examType;
	
	private JSONArray content;

	public long getSaveTime() {
		return saveTime;
	}
	
	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getExamType() {
		return examType;
	}

	public void setExamType(String examType) {
		this.examType = examType;
	}
	
	public JSONArray getContent() {
		return content;
	}
	
	public void setContent(JSONArray content) {
		this.content = content;
	}
	
}
