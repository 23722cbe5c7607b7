/*
 * Serializable page of collected items: a count, previous and next strings, and a list of
 * CollectResults, each of which may carry a SectionInfo with progress numbers. All accessors only
 * read or replace fields, and results is null until set rather than an empty list. CollectResults
 * and SectionInfo are inner classes, so each holds a reference to its enclosing SBCollectEntity
 * and is serialized together with it.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

public class SBCollectEntity implements Serializable {

	private static final long serialVersionUID = 72114409253271701L;
	private int count;
	private String previous;
	private String next;
	/**
	 * Not copied on set or get, so changes to the returned list change this object's contents.
	 */
	private List<CollectResults> results;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getPrevious() {
		return previous;
	}

	public void setPrevious(String previous) {
		this.previous = previous;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public List<CollectResults> getResults() {
		return results;
	}

	public void setResults(List<CollectResults> results) {
		this.results = results;
	}
	
	public class CollectResults implements Serializable{
		
		private static final long serialVersionUID = -467050243979563264L;
		private int id; //id
		private String name;
		private String big_cover;
		private boolean is_check;
		private int collect_num;
		private SectionInfo section_info;
		
		public int getId() {
			return id;
		}


		public void setId(int id) {
			this.id = id;
		}
		
		/**
		 * Accessors use camelCase names such as getCollectNum and getBigCover while the fields
		 * keep underscores, so lookups by field name and by accessor name see different keys.
		 */
		public int getCollectNum() {
			return collect_num;
		}


		public void setCollectNum(int collect_num) {
			this.collect_num = collect_num;
		}


		public String getName() {
			return name;
		}


		public void setName(String title) {
			this.name = title;
		}


		public String getBigCover() {
			return big_cover;
		}


		public void setBigCover(String big_cover) {
			this.big_cover = big_cover;
		}


		public boolean getIsCheck() {
			return is_check;
		}


		public void setIsCheck(boolean is_check) {
			this.is_check = is_check;
		}


		public SectionInfo getSectionInfo() {
			return section_info;
		}


		public void setSectionInfo(SectionInfo section_info) {
			this.section_info = section_info;
		}

	    
	}
	
	public class SectionInfo implements Serializable{
		private static final long serialVersionUID = 800355885697797581L;
		   /**
		    * All four progress values are plain ints defaulting to 0, so an unset section cannot
		    * be told apart from one at zero progress.
		    */
		   private int last_id; // 最后的学习进度id
		   private int last_order; // 最后的学习进度小节 order
		   private int all_ratio; // 学习进度
		   private int last_ratio; // 最后的学习进度
		   
		   
		   
		public int getLast_id() {
			return last_id;
		}
		public void setLast_id(int last_id) {
			this.last_id = last_id;
		}
		public int getLast_order() {
			return last_order;
		}
		public void setLast_order(int last_order) {
			this.last_order = last_order;
		}
		public int getAll_ratio() {
			return all_ratio;
		}
		public void setAll_ratio(int all_ratio) {
			this.all_ratio = all_ratio;
		}
		public int getLast_ratio() {
			return last_ratio;
		}
		public void setLast_ratio(int last_ratio) {
			this.last_ratio = last_ratio;
		}
		
		
	}
	
}
