/*
 * Lets the user build a selection of up to five tags, either by ticking topics in a paged,
 * pull-to-refresh list or by typing custom names, and returns them to the caller. Topic ticks
 * arrive through onChooseTag from the adapter, while the add, remove, back and confirm buttons
 * arrive through onClick. Both paths edit mSelectTopics and then call notifyTagsChange, which
 * rebuilds the chip rows from that list. On confirm, each selected topic is copied into a Tag and
 * written into the launching intent under ChooseTagActivity.CHOOSE_TAG with RESULT_OK.
 */
package com.jalvotra.expenser;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.TopicsAdapter;
import com.jalvotra.expenser.data.TopicData;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.ViewNormalUtil;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 选择已有话题和自定义标签
 * 
 */
public class ChooseAndCustumTag extends BaseActivity implements
		TopicsAdapter.OnChooseTagListener, View.OnClickListener{

	/**
	 * A single Toast instance is reused for the limit warning, so repeated taps update one toast
	 * instead of creating new ones.
	 */
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToast = Toast.makeText(this, R.string.select_five_tag, Toast.LENGTH_SHORT);
		setContentView(R.layout.choose_tags);
		initUI();
	}

	/**
	 * Holds at most five entries, both for ticked topics and for typed custom tags. A chip's view
	 * tag stores its index in this list.
	 */
	private ArrayList<Topic> mSelectTopics = new ArrayList<Topic>();//选中了的话题
	private ArrayList<Topic> mTopics = new ArrayList<Topic>();//已有话题
	private TopicsAdapter mAdapter;//话题adapter
	private ViewGroup mTagsParent;//自定义标签父布局
	/**
	 * This is the row currently being filled with chips, and it is replaced by a new LinearLayout
	 * whenever the next chip would not fit.
	 */
	private ViewGroup mTagsWrapView;//自定义标签显示的区域
	private LayoutInflater mInflater;//Inflater加载自定义标签
	private PullToRefreshLinearLayout mPullFrame;//下拉刷新的区域
	private AutoRefreshListView mListView;//话题列表
	
	private EditText mEditText;//自定义的标签输入框

	private View mHint;//话题为空时的提示
	private PageInfo mPageInfo = new PageInfo(
			-19, 20);//加载话题的PageInfo分页
	
	public void initUI() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.addTags);
		TextView btnOk = (TextView) findViewById(R.id.btnOK);
		btnOk.setText(R.string.comfirm);
		btnOk.setOnClickListener(this);
		mHint = findViewById(R.id.hint_view);
		mPullFrame = (PullToRefreshLinearLayout) findViewById(R.id.pullFrame);
		mListView = (AutoRefreshListView) findViewById(R.id.lvTags);
		mAdapter = new TopicsAdapter(this);
		mAdapter.setOnChooseTagListener(this);
		// The list starts out empty because mTopics has no entries yet, so topics only appear
		// after a refresh or load-more callback fills it.
		mAdapter.setTags(getTopicData(mTopics));
		mListView.setAdapter(mAdapter);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		mTagsParent = (ViewGroup) findViewById(R.id.selectTags);
		mTagsWrapView = new LinearLayout(this);
		mTagsParent.addView(mTagsWrapView);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEditText = (EditText) findViewById(R.id.etAddTag);
		
		mPullFrame.setOnRefreshingListener(new PullToRefreshLinearLayout.OnRefreshingListener() {
			@Override
			public void onRefreshing() {
				loadingList(true);
			}
		});
		
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {
			@Override
			public void notifyRefresh() {
				loadingList(false);
			}
		});
	}
	
	/**
	 * 根据话题的参数生成话题列表
	 * @param topics 已有话题
	 * @return TopicData的列表
	 */
	private ArrayList<TopicData> getTopicData(ArrayList<Topic> topics) {
		ArrayList<TopicData> data = new ArrayList<TopicData>();
		if (topics != null && topics.size() > 0) {
			for (int i = 0; i < topics.size(); i++) {
				TopicData topic = new TopicData();
				topic.setTopic(topics.get(i));
				data.add(topic);
			}
		}
		return data;
	}

	/**
	 * 加载已有的话题
	 * @param isCleanTopic 如果是true，则清除已有话题列表，否则表示加载更多
	 */
	private void loadingList(final boolean isCleanTopic) {
		// This handles a load-more once the start index has passed the total size, for example
		// with start 21 and total 15. No request is sent; the refresh indicators are simply
		// closed.
		if(!isCleanTopic && mPageInfo.getTotalSize() < mPageInfo.getStartIndex()){
			mPullFrame.refreshComplete();
			mListView.onRefreshComplete();
		} else {
			mListView.setRefresh(true);
			final ArrayList<Topic> topics = new ArrayList<Topic>();
			TaskFactory tf = TaskFactory.getInstance();
			// A load-more advances the start index by one page of 20, while a refresh resets it to
			// 1.
			if (!isCleanTopic) {
				mPageInfo.setStartIndex(mPageInfo.getStartIndex() + 20);
			} else {
				mPageInfo.setStartIndex(1);
			}
			tf.creatGetTopicsTask(MyApp.s_city, mPageInfo, 0,
					topics,  new ITaskCallback() {
				@Override
				public void onStart(Task task) {
				}
				@Override
				public boolean onFinish(Task task, final Response res) {
					// The task callback may run off the main thread, so every view and list update
					// is posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							mPullFrame.refreshComplete();
							mListView.onRefreshComplete();
							if (res.isSucceeded()) {
								// On a refresh the old topics are dropped even when the new page
								// is empty. On a load-more an empty page leaves the list
								// unchanged.
								if (isCleanTopic || topics.size() > 0) {
									if (isCleanTopic) {
										mTopics.clear();
									}
									if (topics.size() > 0) {
										mTopics.addAll(topics);
										mAdapter.setTags(getTopicData(mTopics));
									}
								}
							} else {
								// 错误处理
								if (!isCleanTopic) {
									mPageInfo.setStartIndex(mPageInfo.getStartIndex() - 20);
								}
								Toast.makeText(ChooseAndCustumTag.this, res.note,
										Toast.LENGTH_SHORT).show();
							}
							initListView();
						}
					});
					return true;
				}
			});
			tf.run();
		}
	}
	
	/**
	 * 初始化列表
	 */
	private void initListView() {
		// Shows the hint view instead of the list whenever no topics are loaded.
		if (mTopics.size() > 0) {
			mListView.invalidateViews();
			mListView.setVisibility(View.VISIBLE);
			mHint.setVisibility(View.GONE);
		} else {
			mHint.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onChooseTag(boolean isChoose, Topic topic) {
		if (!isChoose) {
			// Only the first selected entry with a matching name is removed, and the loop breaks
			// right after the removal so the iterator is never advanced over a modified list.
			for (Topic t : mSelectTopics) {
				if (t.getName().equals(topic.getName())) {
					mSelectTopics.remove(t);
					break;
				}
			}
			notifyTagsChange();
		} else {
			// At the limit the adapter's tick is reverted by name, so the list does not show a
			// topic that was never added.
			if (mSelectTopics.size() >= 5) {
				mAdapter.setTagSelect(topic.getName(), false);
				mToast.setText(R.string.select_five_tag);
				mToast.show();
				return;
			}
			mSelectTopics.add(topic);
			notifyTagsChange();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.item_choosed_tag:
			// The view tag was set in addTagToView to the chip's index in mSelectTopics.
			removeTagToView((Integer) v.getTag());
			break;
		case R.id.btnAdd:
			String name = mEditText.getText().toString().trim();
			// The typed name is trimmed, blank input is ignored, and the five-tag limit is checked
			// before looking for duplicates.
			if (name.length() > 0) {
				if (mSelectTopics.size() >= 5) {
					mToast.setText(R.string.select_five_tag);
					mToast.show();
					return;
				}
				boolean isExit = false;
				for (Topic t : mSelectTopics) {
					if (t.getName().equals(name)) {
						isExit = true;
						break;
					}
				}
				// A duplicate name is skipped silently, and the text stays in the field. A new
				// name also ticks any listed topic with the same name.
				if (!isExit) {
					mEditText.setText("");
					Topic t = new Topic();
					t.setName(name);
					mSelectTopics.add(t);
					notifyTagsChange();
					mAdapter.setTagSelect(name, true);
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.btnOK:
			// Custom tags take their id from a freshly created Topic, while listed topics keep
			// their own id.
			ArrayList<Tag> mSelectTags = new ArrayList<Tag>();
			for (int i = 0; i < mSelectTopics.size(); i++) {
				Tag tag = new Tag();
				tag.setId(mSelectTopics.get(i).getId());
				tag.setName(mSelectTopics.get(i).getName());
				mSelectTags.add(tag);
			}
			getIntent().putParcelableArrayListExtra(ChooseTagActivity.CHOOSE_TAG, mSelectTags);
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		}
	}
	/**
	 * 添加自定义标签到指定位置
	 * @param tagName
	 * @param position
	 */
	private void addTagToView(String tagName, int position) {
		View view = mInflater.inflate(R.layout.item_choosed_tag, null);

		((TextView) view.findViewById(R.id.tagName)).setText(tagName);
		ViewNormalUtil.measureView(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewNormalUtil.measureView(mTagsWrapView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// If the parent has not been measured yet, for example before the first layout, the screen
		// width minus a fixed margin is used as the available width instead.
		int parentWidth = mTagsParent.getMeasuredWidth();
		if (parentWidth <= 0) {
			 int screenWidth =
			 getWindowManager().getDefaultDisplay().getWidth();
			 parentWidth =
			 screenWidth - 
			 getResources().getDimensionPixelOffset(R.dimen.size14);
		}

		int tagWidth = mTagsWrapView.getMeasuredWidth();

		view.setTag(position);
		view.setOnClickListener(this);
		// The chip goes on a new row when its measured width plus the current row's width would
		// exceed the available width.
		if (view.getMeasuredWidth() + tagWidth > parentWidth) {
			mTagsWrapView = new LinearLayout(this);
			mTagsParent.addView(mTagsWrapView);
		}
		mTagsWrapView.addView(view);
	}
	/**
	 * 从已有的标签列表中移除已选择的自定义标签
	 * @param position
	 */
	private void removeTagToView(int position) {
		// The topic is read before it is removed so that its name can be used to untick it in the
		// adapter afterwards.
		Topic t = mSelectTopics.get(position);
		mSelectTopics.remove(position);
		notifyTagsChange();
		mAdapter.setTagSelect(t.getName(), false);
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * 当标签的选择情况发生变化时，刷新显示
	 */
	private void notifyTagsChange() {
		// Every chip is rebuilt so that each chip's stored index matches its new position after an
		// add or remove. The current row object is reused as the first row again.
		mTagsWrapView.removeAllViews();
		mTagsParent.removeAllViews();
		mTagsParent.addView(mTagsWrapView);
		for (int i = 0; i < mSelectTopics.size(); i++) {
			addTagToView(mSelectTopics.get(i).getName(), i);
		}
	}
}
