package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates a layout once and keeps it as the bound view; subclasses cache child views in
 * initViewFields and fill them in bindData.
 */
public abstract class GKDataViewBinder<T> {

	public View mBindView;

	/**
	 * 获取绑定的View对象
	 */
	public View getBindView() {
		return this.mBindView;
	}

	protected GKDataViewBinder(Context context, int layoutResId) {

		// Inflated with no parent, so the layout's root layout parameters are not applied.
		mBindView = LayoutInflater.from(context).inflate(layoutResId, null);
		// Called from the constructor, before subclass field initializers run; fields set here
		// must not have initializers of their own that would overwrite them.
		initViewFields(mBindView);
	}

	/**
	 * 初始化界面变量
	 * @param convertView 缓存的View
	 */
	public abstract void initViewFields(View convertView);

	/**
	 * 绑定数据
	 * @param dataAdapter 用于处理View的Adapter
	 * @param data 数据实体
	 * @param position 数据所在的位置
	 */
	public abstract void bindData(GKSafeBaseAdapter<T> dataAdapter, T data, int position);
}
