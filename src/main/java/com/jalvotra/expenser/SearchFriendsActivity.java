/*
 * A menu screen with several ways to find friends: Sina or Tencent weibo contacts, tags, a
 * tell-friends screen, and a direct friend search. Each row starts another activity. The weibo
 * rows first look up the account in WeiboCenter and, when it is not activated, open WeiboLogin for
 * a result; onActivityResult then resumes the search, using the request code as the result type.
 * SearchFriendsResultActivity gets result_type 1 from the Sina row, 2 from the Tencent row and 4
 * from the friend row.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvotra.expenser.frame.utils.ErrorHandler;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;

/**
 * 搜索好友的入口页面
 *
 */
public class SearchFriendsActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    initSearchViews();
	}
	
	private void initSearchViews(){
		setContentView(R.layout.activity_search_friend);
		
		View view = findViewById(R.id.btnBack);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.RelativeLayout_Sina);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.RelativeLayout_Tencent);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.RelativeLayout_Tags);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.RelativeLayout_Sharing);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.RelativeLayout_Friend);
		view.setOnClickListener(mOnClickListener);
		
		// The OK button has no use here; INVISIBLE hides it but keeps its space in the title bar.
		findViewById(R.id.btnOK).setVisibility(View.INVISIBLE);
	    ((TextView)findViewById(R.id.title)).setText(R.string.search_friend_title);
	}
	
	/**
	 * One listener serves every row, dispatching on the view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.RelativeLayout_Sina:
				findWeiboFriend(1);
				break;
			case R.id.RelativeLayout_Tencent:
				findWeiboFriend(2);
				break;
			case R.id.RelativeLayout_Tags:
				initChooseTags();
				break;
			case R.id.RelativeLayout_Sharing:
				Intent intent = new Intent(SearchFriendsActivity.this, TellFriendActivity.class);
				startActivity(intent);
				break;
			case R.id.RelativeLayout_Friend:
				findFriend(4);
				break;
			}
		}
	};
	
	private void initChooseTags(){
    	Intent intent = new Intent(SearchFriendsActivity.this, ChooseTagActivity.class);
    	intent.putExtra("extra_is_search_friends", true);
        startActivity(intent);
    }
    
    /*
     * 查找微博好友，微博未连接时先登录微博
     * */
    private void findWeiboFriend(int sourceSystem){
    	// Starts at 2 and becomes 1 only for sourceSystem 1, so any other system found in
    	// WeiboCenter maps to 2.
    	int resultType = 2;
    	WeiboCenter.WeiboData weibo = WeiboCenter.getInstance().getItemByType(sourceSystem);
    	// An unknown system is only logged, and nothing opens.
    	if (weibo == null) {
			ErrorHandler.printLog(SearchFriendsActivity.class.getSimpleName(), "can't find weibo item for system:"
					+ sourceSystem, null);
    	}else{
    		if(sourceSystem==1){
    			resultType = 1;
    		}
    		if (weibo.isActivated()) {
    			findFriend(resultType);
    		} else {
    			Intent intent = new Intent(this, WeiboLogin.class);
        		intent.putExtra("extra_webo_type", sourceSystem);
        		intent.putExtra("extra_is_login", false);
        		// The result type doubles as the request code, so onActivityResult can hand it
        		// straight to findFriend.
        		startActivityForResult(intent, resultType);
    		}
    	}
    }
	
    private void findFriend(int nType) {
    	Intent intent = new Intent(this, SearchFriendsResultActivity.class);
		intent.putExtra("result_type", nType);
		startActivity(intent);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled weibo login leaves the user on this menu.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
	        // Request codes 1 and 2 come from findWeiboFriend and are already the result types.
	        case 1:
	        case 2: 
	        	findFriend(requestCode);
	        	break;
        }
	}
}
