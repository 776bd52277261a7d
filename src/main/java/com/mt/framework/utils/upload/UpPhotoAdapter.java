/*
 * Feeds a photo grid from a list of image URLs and can append one trailing "add" cell that shows a
 * placeholder drawable. getCount, getItem, getView and isAddPic all place that extra cell at index
 * list.size(), and only while mAddPicFlag is set and the list holds fewer than mMaxImgCount URLs.
 * Each bound cell registers its image and delete button with its position, tagged TYPE_LOOK_OR_ADD
 * or TYPE_DELETE.
 */
package com.mt.framework.utils.upload;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.common.base.Drawables;
import app.common.base.Ids;
import app.common.base.Layouts;
import app.common.base.util.ImageLoadUtil;

import com.mt.framework.view.adapter.WHAdapter;

/**
 * 功能：图片上传适配器
 */
public class UpPhotoAdapter extends WHAdapter<String> {
	public static final int TYPE_DELETE = 1;
	public static final int TYPE_LOOK_OR_ADD = 2;
	/** 是否添加呢+号标识 */
	private boolean mAddPicFlag = false;
	/** 最多几个图片 */
	private int mMaxImgCount = 6;
	private int mAddPicResId = Drawables.addPhoto;
	private int mResId = Layouts.upPhotoItem;

	public UpPhotoAdapter(Context context) {
		super(context);
	}
	public UpPhotoAdapter(Context context, int layoutResId) {
		this(context);
		mResId = layoutResId;
	}

	@Override
	public int getCount() {
		// 如果添加了加号标识，获取的个数需要加 1
		if (mAddPicFlag) {
			// With no list yet, the grid consists of the add cell alone.
			if (list == null) {
				return 1;
			} else if (list.size() < mMaxImgCount) {
				return list.size() + 1;
			} else {
				return list.size();
			}
		}
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		if (mAddPicFlag) {
			if (list == null) {
				return mAddPicResId;
			} else {
				if (isAddPic(position)) {
					return mAddPicResId;
				} else {
					return list.get(position);
				}
			}
		}
		return super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = getInflateView(mResId);
			holder = new ViewHolder();
			holder.image = (ImageView) getElement(Ids.upPhotoImage);
			holder.deleteButton = (ImageButton) getElement(Ids.upPhotoDelete);
			convertView.setTag(holder);
		}

		String url;
		if (isAddPic(position)) {// 添加项不显示删除按钮
			holder.deleteButton.setVisibility(View.GONE);
			ImageLoadUtil.loadImage(mContext, holder.image, mAddPicResId, null);
		} else {
			url = list.get(position);
			ImageLoadUtil.loadImage(mContext, holder.image, url, null);
			holder.deleteButton.setVisibility(View.VISIBLE);
		}

		// Listeners are set on every bind, not only when a holder is created, so the position
		// passed is the one this call binds.
		setOnItemClickListener(holder.deleteButton, TYPE_DELETE, new Integer[]{position});
		setOnItemClickListener(holder.image, TYPE_LOOK_OR_ADD, new Integer[]{position});
		return convertView;
	}

	public class ViewHolder {
		public ImageView image; // 图片
		public ImageButton deleteButton; // 删除
	}

	/**
	 * 是否加号标识
	 */
	public boolean isAddPic(int position) {
		// Position list.size() is one past the last URL, so with 4 URLs position 4 is the add
		// cell.
		return mAddPicFlag && position == list.size() && list.size() < mMaxImgCount;
	}

	/**
	 * 设置是否添加呢+号标识
	 */
	public void setAddPicFlag(boolean flag) {
		mAddPicFlag = flag;
	}

	public void setMaxImgCount(int count) {
		mMaxImgCount = count;
	}

}
