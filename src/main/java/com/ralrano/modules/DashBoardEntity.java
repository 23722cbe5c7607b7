/*
 * Holds one dashboard snapshot as a tree of plain mutable objects: a share key plus four statistic
 * sections, each with its own Rank, and each Rank carrying a bilingual Tips pair. Nothing is
 * computed here. Every accessor only reads or replaces a field, and every field starts at null or
 * zero until a setter fills it. The nested types are inner classes, not static ones, so creating
 * one needs an enclosing instance, as in dashboard.new Rank().
 */
package com.ralrano.modules;

/**
 * 仪表盘的实体类
 */

public class DashBoardEntity {
	/**
	 * Kept as a raw String with no null handling, so getShare_key returns null until it is set.
	 */
	private String share_key;
	/**
	 * The four section fields start null, so callers must check a section before reaching into its
	 * Rank.
	 */
	private LearSkill learner_skill_promotion;
	private LearActivity learner_activity_statistic;
	private AverageTaskCost average_task_cost;
	private AverageTaskCover average_task_cover;

	public String getShare_key() {
		return share_key;
	}

	public void setShare_key(String share_key) {
		this.share_key = share_key;
	}

	public LearSkill getLearner_skill_promotion() {
		return learner_skill_promotion;
	}

	public void setLearner_skill_promotion(LearSkill learner_skill_promotion) {
		this.learner_skill_promotion = learner_skill_promotion;
	}

	public LearActivity getLearner_activity_statistic() {
		return learner_activity_statistic;
	}

	public void setLearner_activity_statistic(LearActivity learner_activity_statistic) {
		this.learner_activity_statistic = learner_activity_statistic;
	}

	public AverageTaskCost getAverage_task_cost() {
		return average_task_cost;
	}

	public void setAverage_task_cost(AverageTaskCost average_task_cost) {
		this.average_task_cost = average_task_cost;
	}

	public AverageTaskCover getAverage_task_cover() {
		return average_task_cover;
	}

	public void setAverage_task_cover(AverageTaskCover average_task_cover) {
		this.average_task_cover = average_task_cover;
	}


	/** Subentity */
	public class LearSkill {
		/**
		 * finish_count defaults to 0, while active_users_count is a String here and defaults to
		 * null, so a missing value shows up differently for each.
		 */
		private int finish_count;
		private String active_users_count;

		private Rank rank;

		public int getFinish_count() {
			return finish_count;
		}

		public void setFinish_count(int finish_count) {
			this.finish_count = finish_count;
		}

		public String getActive_users_count() {
			return active_users_count;
		}

		public void setActive_users_count(String active_users_count) {
			this.active_users_count = active_users_count;
		}

		public Rank getRank() {
			return rank;
		}

		public void setRank(Rank rank) {
			this.rank = rank;
		}

	}

	/**
	 * Same shape as LearSkill but with both counters as ints, so unset values read as 0 rather
	 * than null.
	 */
	public class LearActivity {
		private int hot_user_count;
		private int active_users_count;

		private Rank rank;

		public int getHot_user_count() {
			return hot_user_count;
		}

		public void setHot_user_count(int hot_user_count) {
			this.hot_user_count = hot_user_count;
		}

		public int getActive_users_count() {
			return active_users_count;
		}

		public void setActive_users_count(int active_users_count) {
			this.active_users_count = active_users_count;
		}

		public Rank getRank() {
			return rank;
		}

		public void setRank(Rank rank) {
			this.rank = rank;
		}

	}

	/** 任务平均消耗时间 */

	public class AverageTaskCost {
		/**
		 * statistic and cost are separate ints with no link between them in this class; each must
		 * be set on its own.
		 */
		private int statistic;
		private Rank rank;
		
		private int cost;

		public int getCost() {
			return cost;
		}

		public Rank getRank() {
			return rank;
		}

		public void setRank(Rank rank) {
			this.rank = rank;
		}

		public void setCost(int cost) {
			this.cost = cost;
		}

		public int getStatistic() {
			return statistic;
		}

		public void setStatistic(int statistic) {
			this.statistic = statistic;
		}

	}

	/**
	 *  覆盖情况 
	 */
	public class AverageTaskCover {
		private Rank rank;
		private int active_users_count;
		private int statistic;

		public int getActive_users_count() {
			return active_users_count;
		}

		public void setActive_users_count(int active_users_count) {
			this.active_users_count = active_users_count;
		}

		public int getStatistic() {
			return statistic;
		}

		public void setStatistic(int statistic) {
			this.statistic = statistic;
		}

		public Rank getRank() {
			return rank;
		}

		public void setRank(Rank rank) {
			this.rank = rank;
		}

	}

	/**
	 * Ranking block used by all four sections: my_rank and total are whole numbers, avg is a
	 * float, and tips stays null until set.
	 */
	public class Rank {
		private float avg;
		private int my_rank;
		private int total;
		private Tips tips;

		public Tips getTips() {
			return tips;
		}

		public void setTips(Tips tips) {
			this.tips = tips;
		}

		public int getMy_rank() {
			return my_rank;
		}

		public void setMy_rank(int my_rank) {
			this.my_rank = my_rank;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public float getAvg() {
			return avg;
		}

		public void setAvg(float avg) {
			this.avg = avg;
		}

	}

	/**
	 * cn and en are independent Strings; nothing here falls back from one to the other when either
	 * is null.
	 */
	public class Tips {
		private String cn;
		private String en;

		public String getCn() {
			return cn;
		}

		public void setCn(String cn) {
			this.cn = cn;
		}

		public String getEn() {
			return en;
		}

		public void setEn(String en) {
			this.en = en;
		}

	}

}
