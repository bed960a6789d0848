/*
 * Builds every network request the app sends and runs them through one shared TaskManager, as a
 * process-wide singleton reached through getInstance. Each create method fills an HttpTask with a
 * numeric id, a JSON request string or a multipart entity, the caller's ITaskCallback and, for
 * most, a parser that writes the response into objects the caller passed in, then hands it to
 * mTaskManager through addTask; run() starts the manager and abort() stops it. The manager reports
 * back through the ITaskManagerMaster methods: process posts percentages to an optional progress
 * Handler, and finish posts 100, drops that Handler and calls the registered TaskFactoryDelegates.
 * One-shot delegates are removed after their first notification, while permanent ones stay until
 * removeDelegate is called.
 */
package com.jalvotra.expenser.frame.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.R;
import com.jalvotra.expenser.frame.Register;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.ExpenserData;
import com.jalvotra.expenser.frame.data.Follow;
import com.jalvotra.expenser.frame.data.Location;
import com.jalvotra.expenser.frame.data.Medal;
import com.jalvotra.expenser.frame.data.Mood;
import com.jalvotra.expenser.frame.data.MultimediaFile;
import com.jalvotra.expenser.frame.data.Notification;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.RegCount;
import com.jalvotra.expenser.frame.data.Registed;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.SharingCount;
import com.jalvotra.expenser.frame.data.SiteCondition;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.data.UserSNS;
import com.jalvotra.expenser.frame.data.UserStatistics;
import com.jalvotra.expenser.frame.data.Version;
import com.jalvotra.expenser.frame.utils.ErrorHandler;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 任务工厂：本类根据需求创建任务、管理任务、与执行任务和任务调用方的联系。
 *
 */
public final class TaskFactory implements ITaskManagerMaster {
    /**
     * The single manager every create method adds to; it is built with this factory as its master,
     * so its progress and completion reports come back through process and finish.
     */
    private TaskManager mTaskManager;
    /**
     * Optional receiver of progress messages whose arg1 is a whole percentage; finish sets it back
     * to null, so setProgress has to be called again for each run that should show progress.
     */
    private Handler mProgressHandler;
    /**
     * Lazily created single instance; only getInstance assigns it.
     */
    private static TaskFactory mTaskFactory=null;
    ArrayList<Hashtable<String, String>> mNoUuidItems;

    /**
     * Log tag passed to Log.w and ErrorHandler.printLog by the factory and by its nested parsers.
     */
    final static private String TAG="TaskFactory";
    
    /**
     * On a new instance mTaskManager is always null, so this branch always runs and creates the
     * manager and both delegate lists together; the delegate lists have no initializer of their
     * own, so addDelegate, removeDelegate and notifyFinish depend on these assignments.
     */
    private TaskFactory(){
        if(mTaskManager==null){
            mTaskManager=new TaskManager(this);
            mDelegates=new ArrayList<TaskFactoryDelegate>();
            mGlobalDelegate=new ArrayList<TaskFactoryDelegate>();
        }
    }
    
    /**
     * Synchronized so that two threads calling this for the first time cannot each build a
     * factory, and with it a separate TaskManager and separate delegate lists.
     */
    public static synchronized TaskFactory getInstance(){
        if(mTaskFactory==null){
            mTaskFactory=new TaskFactory();
        }
        return mTaskFactory;
    }
    
    /******************************************************************
     *
     * 为了接口统一,实现此接口,此处不做处理。
     * ****************************************************************/
    @Override
    public void notifyDoing(String strNotify) {
    }
    
    
    /**
     * 当有任务执行进度变化时,刷新进度条
     */
    @Override
    public void process(int nCurTask, int nTotalTask) {
        // Does nothing when no progress Handler is set, for example after finish has cleared it.
        if(mProgressHandler!=null){
            // Float division keeps fractions before scaling: 3 of 4 gives 75.0, and 2 of 3 gives
            // 66.66…, which the int cast below truncates to 66.
            float percent=((float)nCurTask/(float)nTotalTask)*100.0f;
            //暂时不提示100%的情况!
            if(!(percent>=100.f)){
                // Only values below 100 are posted from here, so 4 of 4 is skipped and the 100
                // comes from finish or abort instead; obtainMessage binds the message to the
                // handler, and sendToTarget delivers it on that handler's thread.
                Message msg=mProgressHandler.obtainMessage();
                msg.arg1=(int)percent;
                msg.sendToTarget();
            }
        }
    }
    
    /**
     * Posts a final 100 to the progress handler, drops the handler, then runs notifyFinish on the
     * calling thread with the same Response; because the message is delivered asynchronously, the
     * delegates may run before the handler sees the 100.
     */
    @Override
    public void finish(Response res) {
        if(mProgressHandler!=null){
            Message msg=mProgressHandler.obtainMessage();
            msg.arg1=100;
            msg.sendToTarget();
            // Clearing the handler makes later process calls do nothing until setProgress supplies
            // a new one.
            mProgressHandler=null;
        }
        notifyFinish(res);
    }

    /**
     * Reports false when there is no manager, instead of throwing.
     */
    public boolean isRunning(){
        return mTaskManager==null?false:mTaskManager.isRunning();
    }

    /**
     * If the manager is already running, this returns true without calling action again, so a
     * second run call does not restart it; otherwise the result is whatever action() reports.
     */
    public boolean run(){
        if(mTaskManager.isRunning()){
            return true;
        }
        return mTaskManager.action();
    }

    /**
     * Posts 100 so a visible progress display ends at once, but leaves mProgressHandler set,
     * because finish does that cleanup, then asks the manager to abort.
     */
    public void abort(){
        //将进度条直接设置为100
        if(mProgressHandler!=null){
            Message msg=mProgressHandler.obtainMessage();
            msg.arg1=100;
            //finish里会对进度条进行清理,这里不做了.
            msg.sendToTarget();
        }
        mTaskManager.abort();
    }

    /**
     * Set this before run; finish clears it, so a handler given here covers only the run that ends
     * with the next finish.
     */
    public void setProgress(Handler handler){
        mProgressHandler=handler;
    }
    
    
    /**
     * Listener called from notifyFinish with the same Response that finish received.
     */
    public static interface TaskFactoryDelegate {
        public void onFinish(Response result);
    }
    /**
     * Permanent delegates: notifyFinish calls them on every finish and never removes them.
     */
    private ArrayList<TaskFactoryDelegate> mGlobalDelegate;             //无须注销的函数列表
    /**
     * One-shot delegates: notifyFinish calls each once and then removes it.
     */
    private ArrayList<TaskFactoryDelegate> mDelegates;
    
    
    
    /**
     * Adds the callback to the permanent or the one-shot list, checking duplicates only within the
     * chosen list, so the same class may sit in both lists; null callbacks are ignored.
     */
    public  void addDelegate(TaskFactoryDelegate callback,boolean isPermanent){
        if(callback==null){
            return;
        }
        synchronized(this){
            ArrayList<TaskFactoryDelegate> listeners = null; 
            if (isPermanent){
                listeners = mGlobalDelegate;
            } else {
                listeners = mDelegates;
            }
            
            // Iterates over a copy of the chosen list while holding the factory's monitor.
            ArrayList<TaskFactoryDelegate> cbs = new ArrayList<TaskFactoryDelegate>(listeners);
            boolean typeDuplicate = false;
            for (TaskFactoryDelegate cb : cbs) {
                // Duplicates are judged by runtime class, not identity: a second instance of a
                // class already in the list is silently dropped, and an anonymous class declared
                // at one place counts as one class even when its instances belong to different
                // screens.
                if (cb.getClass().equals(callback.getClass())) {
                    // 与之前的delegate类型相同,不再添加
                    typeDuplicate = true;
                    break;
                }
            } 
            if(!typeDuplicate){
                listeners.add(callback);
            }
        }
    }
    
    /**
     * Shorthand for a one-shot registration.
     */
    public void addDelegate(TaskFactoryDelegate callback){
        if (callback == null) {
            return;
        }
        addDelegate(callback,false);
    }
    /**
     * Tries the one-shot list first and touches the permanent list only when the callback was not
     * found there; ArrayList.remove matches by equals and removes one occurrence.
     */
    public  void removeDelegate(TaskFactoryDelegate callback){
        if (callback == null) {
            return;
        }
        synchronized (this) {
            if (!mDelegates.remove(callback)) {
                mGlobalDelegate.remove(callback);
            }
        }
    }
    
    /**
     * Runs all one-shot delegates, removing each after its call, then all permanent ones, while
     * holding the factory's monitor, so delegate calls from different finishes do not interleave.
     */
    private void notifyFinish(Response result) {
        synchronized (this) {
            // A snapshot is required because removeDelegate changes mDelegates inside the loop;
            // iterating the live list would throw ConcurrentModificationException, and a delegate
            // registered from inside onFinish is not called in this round.
            ArrayList<TaskFactoryDelegate> cbs =
                new ArrayList<TaskFactoryDelegate>(mDelegates);
            for (TaskFactoryDelegate cb : cbs) {
                cb.onFinish(result);
                // removeDelegate takes the same monitor again; Java monitors are reentrant, so
                // this does not block.
                removeDelegate(cb);
            }
            // Permanent delegates run only after every one-shot delegate has been called, and they
            // stay registered.
            cbs = new ArrayList<TaskFactoryDelegate>(mGlobalDelegate);
            for (TaskFactoryDelegate cb : cbs) {
                cb.onFinish(result);
            }
        }
    }
    
/**********************************************************************
 * 第三方登录创建相关任务
 * @param container 由第三方登录返回的数据填充
 * @param callback  添加的响应函数
 * ********************************************************************/
    public void create3rdLoginTask(int sourceSystem,String sourceId,
              final Registed container,String token,String tokenSecret,
              long expireTime,String city,ITaskCallback callback){
        // Nothing is created or reported when the manager is missing.
        if(mTaskManager!=null){
            final HttpTask task=new HttpTask(2);
            task.setCallback(callback);
            // The request is built now from the arguments, so later changes to the caller's values
            // do not affect it.
            String req=HttpRequest.getReq3rdLogin(sourceSystem, sourceId, token,
                    tokenSecret, expireTime, city);
            task.setRequest(req);
            // Parser: fills container from the response and, when the server returns a usable
            // account, stores the credentials in Frame and the SNS token data in WeiboCenter; it
            // returns true only on that path.
            task.setParser(new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json,Response result) {
                    boolean success=false;
                    try {
                        // A null response is turned into a JSONException so that it goes through
                        // the same catch block that records the parse error.
                        if(json==null){
                            throw new JSONException("null json object");
                        }
                        Frame f=Frame.getInstance();
                        
                        // getLong throws when "id" is missing or not numeric, which also leads to
                        // the catch block.
                        long id=json.getLong("id");
                        
                        // The container is filled before the success check, so it carries the
                        // server's data even when the login is rejected below.
                        container.initFromJSON(json);

                        // getString throws when "account" or "password" is absent; both values are
                        // trimmed, so an account of "  " counts as empty.
                        String acc=json.getString("account").trim();
                        String pwd=json.getString("password").trim();
                        // Success needs both conditions: an id of 0 or an empty account after
                        // trimming goes to the failure branch, for example id 12 with account ""
                        // fails.
                        if(id>0&&acc.length()>0){   //regist successful
                            f.setAccountId(id);
                            f.setAccountName(acc);
                            f.setAccountPWD(pwd);

                            // "snsNick" is read after Frame has already been given the id, account
                            // and password, so a response missing it leaves those stored but still
                            // ends in the catch block with success false.
                            String snsNick=json.getString("snsNick");
                            WeiboCenter wc=WeiboCenter.getInstance();
                            // The WeiboCenter entry is looked up by the same sourceSystem sent in
                            // the request; the token, nick and expiry come from this method's
                            // arguments and the response, and save() is called on the entry.
                            WeiboCenter.WeiboData data=wc.getItemByType(sourceSystem);
                            data.mToken=token;
                            data.mSnsNick=snsNick;
                            data.mExpireTime=expireTime;
                            data.save();

                            success=true;
                        }else{
                            // The error code and the login-error text are written only when the
                            // Response is not already marked successful.
                            if(!result.isSucceeded()){
                                result.result=-1;
                                result.note=f.getAppContext().getString(R.string.loginError);
                            }
                        }
                        
                    } catch (JSONException e) {
                        // The raw JSON text is logged when available; a null response logs an
                        // empty string.
                        ErrorHandler.printLog(TAG,json!=null?json.toString():"", e);
                        if(!result.isSucceeded()){
                            result.result=-1;
                            result.note=Frame.getInstance().getAppContext().getString(R.string.jsonParseError);
                        }
                    }
                    return success;
                }
            });
            
            // From here the manager owns the task; run() is what calls action() on it.
            mTaskManager.addTask(task);
        }
    }
    
    /**********************************************************************
     * 保存实时同步相关数据
     * @param callback  添加的响应函数
     * ********************************************************************/
    public void createSynchCommonDataTask(final ITaskCallback callback){
        if(mTaskManager!=null){
            // Unlike most tasks, no request is set here; the wrapper callback below sets it when
            // the task starts.
            HttpTask task=new HttpTask(3);
            
            //request在任务开始时才生成,再转交给调用者的callback.
            task.setCallback(new ITaskCallback() {
                @Override
                public void onStart(Task task) {
                    // The request comes from HttpRequest.getReqSynchCommonData at start time, not
                    // at creation, so it reflects whatever that call returns when this task
                    // actually begins.
                    HttpTask httpTask=(HttpTask)task;
                    String req=HttpRequest.getReqSynchCommonData();
                    
                    httpTask.setRequest(req);
                    // The caller's onStart runs after setRequest, so it already sees the request
                    // the task will send; a null caller callback is allowed.
                    if(callback!=null){
                        callback.onStart(task);
                    }
                }

                @Override
                public boolean onFinish(Task task, Response res) {
                    // The caller's return value is ignored and the wrapper always returns true.
                    if(callback!=null){
                        callback.onFinish(task, res);
                    }
                    return true;
                }
            });
            
            
            // Parser that stores the sync results locally through Register and the static
            // saveAllFromJSONArray methods.
            task.setParser( new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json,Response result) {
                    boolean success=false;
                    try {
                        if(json==null){
                            throw new JSONException("null json object");
                        }
                        
                        // Everything is gated on "lastRequest": when it is null or missing,
                        // nothing is stored, but the parse still counts as successful.
                        if(!json.isNull("lastRequest")){
                            // The server's lastRequest value is written to Register under the same
                            // key.
                            Register.setRegister("lastRequest", json.getLong("lastRequest"));
                            
                            // Each of locations, tags and weibos is optional and saved
                            // independently, so a response with only tags updates only tags.
                            if(!json.isNull("locations")){
                                Location.saveAllFromJSONArray(json.optJSONArray("locations"));
                            }
                            if(!json.isNull("tags")){
                                Tag.saveAllFromJSONArray(json.optJSONArray("tags"));
                            }
                            if(!json.isNull("weibos")){
                                UserSNS.saveAllFromJSONArray(json.optJSONArray("weibos"));
                            }
                        }
                        // Reached whenever no JSONException was thrown, including when lastRequest
                        // was absent.
                        success=true;
                        
                    } catch (JSONException e) {
                        // As in the login parser, the parse-error text is set only when the
                        // Response is not already successful.
                        if(!result.isSucceeded()){
                            result.result=-1;
                            result.note=Frame.getInstance().getAppContext().getString(R.string.jsonParseError);
                        }
                    }
                    return success;
                }
            });
            
            mTaskManager.addTask(task);
        }
    }
    
    /**********************************************************************
     * 设置个人信息,头像作为附件上传.
     * ********************************************************************/
    public void createSetUserInfoTask(final User userinfo,ITaskCallback callback){
        // A null userinfo creates no task, and the callback is never called.
        if(mTaskManager!=null&&userinfo!=null){
            HttpTask task=new HttpTask(4);
            
            task.setCallback(callback);
            
            // The multipart entity is created once, sized from the task's getSpice and getSegSize,
            // and reads its files and body text through the provider below.
            final AttachmentsEntity  entity=new AttachmentsEntity(task.getSpice(),task.getSegSize(), new AttachmentsEntity.AttachmentsProvider() {
                @Override
                public ArrayList<MultimediaFile> getUserFiles() {
                    // Returns an empty list rather than null when the user has no avatar, so the
                    // entity then has only the JSON content.
                    ArrayList<MultimediaFile> files=new ArrayList<MultimediaFile>();
                    MultimediaFile mfile=userinfo.getAvatar();
                    
                    if(mfile!=null){
                        files.add(mfile);
                    }
                    return files;
                }

                @Override
                public String getContent() {
                    // The body text is produced from userinfo when the entity asks for it, not
                    // captured here.
                    return userinfo.generateJSON().toString();
                }
                
            });
            
            
            // Returns the same entity on every call instead of building a new one.
            task.setEntityProvider(new HttpTask.IEntityProvider() {
                @Override
                public BaseMultiformEntity getEntity() {
                    return entity;
                }
            });
            
            
            // No parser is set, so this class does not read the response; the caller's callback
            // receives the outcome.
            mTaskManager.addTask(task);
        }
    }
    
    
    /**********************************************************************
     * 得到个人信息
     * 返回的JSON数据直接填充到传入的user中.
     * ********************************************************************/
    public void createGetUserInfoTask(long userId,final User user,ITaskCallback callback){
    	// The user argument is not checked here; the parser calls initFromJSON on it directly.
    	if(mTaskManager!=null){
    		HttpTask task=new HttpTask(5);
    		
    		// Same request form as createGetUserStatistics; only the task id differs.
    		String req=HttpRequest.getReqWithUserId(userId);
    		task.setRequest(req);
    		
    		task.setCallback(callback);
    		HttpTask.IParser parser=new HttpTask.IParser() {
    			@Override
    			public boolean parse(JSONObject json, Response result) {
    				// Copies the whole response into the caller's User and reports success without
    				// checking the content.
    				user.initFromJSON(json);		
    				return true;
    			}
			};
    		
    		task.setParser(parser);
    		mTaskManager.addTask(task);
    	}
    }
    
    
    /*************************************************
     * 依标签查找人
     * ***********************************************/
    public void createGetUserByTagTask(ArrayList<Long> tagIds,String city,final ArrayList<User> container,ITaskCallback callback){
        // Results are appended to container, which is not cleared first.
        if(mTaskManager!=null){
            HttpTask task=new HttpTask(6);
            String req=HttpRequest.getReqGetUserByTag(tagIds, city);
            task.setRequest(req);
            task.setCallback(callback);
            task.setParser(new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // optJSONArray returns null when "users" is missing or not an array; that case
                    // is logged as a warning and still returns true.
                    JSONArray array=json.optJSONArray("users");
                    if(array==null){
                        Log.w(TAG,"createGetUserByTagTask get nothing!");
                        return true;
                    }
                    // An element that cannot be read as an object is logged and skipped, and the
                    // loop continues with the rest.
                    for(int i=0;i<array.length();i++){
                        try {
                            User u=new User(array.getJSONObject(i));
                            container.add(u);
                        } catch (JSONException e) {
                            ErrorHandler.printLog(TAG, json.toString(), e);
                        } 
                    }
                    return true;
                }
            });
            
            mTaskManager.addTask(task);
        }  
    }
    
    
    /*************************************************
     * 关注或者取消关注.
     * ***********************************************/
    public void createFollowTask(long userId,boolean follow,ITaskCallback callback){
        // Follow and unfollow of one user and the batch overload below share task id 7 and differ
        // only in the request HttpRequest builds.
        String req=HttpRequest.getReqFollow(userId, follow);
        createSimpleTask(7, req, callback);
    }
    
    public void createFollowTask(ArrayList<Follow> follows,ITaskCallback callback){
        String req=HttpRequest.getReqFollow(follows);
        createSimpleTask(7, req, callback);
    }
    
    /********************************************************************
     * 获得热门日志
     * @param shares 返回数据的存放器
     ********************************************************************/
    public void createGetHotTask(final PageInfo pageInfo,SiteCondition siteCondition,final  ArrayList<Sharing> shares,ITaskCallback callback){
    	// pageInfo and shares are not null-checked; both are used inside the parser.
    	if(mTaskManager!=null){
    		HttpTask task=new HttpTask(18);
    		
    		// The request combines the paging state with the site condition through
    		// HttpRequest.getReqHotSharing.
    		String req=HttpRequest.getReqHotSharing(pageInfo, siteCondition);
    		task.setRequest(req);
    		task.setCallback(callback);
    		HttpTask.IParser parser=new HttpTask.IParser() {
				@Override
				public boolean parse(JSONObject json, Response result) {

					//消息中还携带有分页信息
					pageInfo.parsePageInfo(json);

					// Paging data is parsed from the same response before the items, so pageInfo
					// is updated even when "sharings" is missing; items are appended, never
					// cleared.
					JSONArray array=json.optJSONArray("sharings");
					if(array!=null){
						for(int i=0;i<array.length();i++){
							try {
								shares.add(new Sharing(array.getJSONObject(i)));
							} catch (JSONException e) {
								ErrorHandler.printLog(TAG, "get hot sharing failed "+json.toString(), e);
							} 
						}
					}
					// Returns true whether or not any item could be read.
					return true;
				}
			};
    		task.setParser(parser);
    		mTaskManager.addTask(task);
    	}
    }
    
    //find user
    public void createFindFollowTask(PageInfo pageInfo,long userId,ArrayList<User> container, ITaskCallback callback){
    	// Type 0 selects followed users; both this and the fans variant go through
    	// createFindRelationTask.
    	createFindRelationTask(pageInfo, userId, 0, container, callback);
    }
    
    /**
     * Type 1 selects fans.
     */
    public void createFindFansTask(PageInfo pageInfo,long userId,ArrayList<User> container, ITaskCallback callback){
    	createFindRelationTask(pageInfo, userId, 1, container, callback);
    }
    
    // 获取用户统计信息
    public void createGetUserStatistics(long userId,final UserStatistics statistic,ITaskCallback callback){
    	// statistic is not null-checked; the parser writes into it directly.
    	if(mTaskManager!=null){
    		HttpTask task=new HttpTask(9);
    		
    		// Same request form as createGetUserInfoTask, with task id 9 instead of 5.
    		String req=HttpRequest.getReqWithUserId(userId);
    		task.setRequest(req);
    		task.setCallback(callback);
    		HttpTask.IParser parser=new HttpTask.IParser() {
    			@Override
    			public boolean parse(final JSONObject json, Response result) {

    				// Copies the whole response into the caller's UserStatistics.
    				statistic.initFromJSON(json);
    				return true;
    			}
        	};
    		
    		task.setParser(parser);
    		
    		mTaskManager.addTask(task);
    	}
    }
    
    /**********************************************************************
     * 得到系统/User消息.
     * 消息较多，则可连续多次发送本协议来进行分页发送，
     * @param container 返回数据的存放器
     ********************************************************************/
    public void createGetSystemMsgTask(final PageInfo pageInfo,long userid,final ArrayList<Notification> container,ITaskCallback callback){
        // pageInfo and container are not null-checked before use.
        if(mTaskManager!=null){
            
            HttpTask task=new HttpTask(10);
            
            //设置Request方法
            JSONObject request=pageInfo.generateJSON();
            // The request body is only the paging JSON from pageInfo; the userid argument is not
            // put into it.
            task.setRequest(request.toString());
            
            task.setCallback(callback);
            
            
            task.setParser(new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // 先解析页信息,再解析传递的数据信息.
                    pageInfo.parsePageInfo(json);
                    
                    // Paging is parsed before the items; each readable element of "notifications"
                    // becomes a Notification appended to container.
                    JSONArray array=json.optJSONArray("notifications");
                    if(array!=null){
                        for(int i=0;i<array.length();i++){
                            try {
								// A bad element is logged along with the whole array text and
								// skipped.
								container.add(new Notification(array.getJSONObject(i)));
							} catch (JSONException e) {
								ErrorHandler.printLog(TAG, "parse notification failed:"+array.toString(), e);
							}
                            
                        }

                    }
                    // Returns true even when the array is missing.
                    return true;
                }
            });
    
            mTaskManager.addTask(task);

        }
    }
    
    /**********************************************************************
     * 清除统计数
     * @param type 清理类型
     ********************************************************************/
    public void createClearStatisticsTask(int type,ITaskCallback callback){
        // Produces a body such as {"type":2} for type 2.
        JSONObject req=new JSONObject();
        try {
            // If put throws, the error is logged and the object is sent without "type".
            req.put("type", type);
        } catch (JSONException e) {
            ErrorHandler.printLog(TAG, "Create clear statistics failed!", e);
        }
        // createSimpleTask attaches no parser, so only the callback sees the outcome.
        createSimpleTask(11, req.toString(), callback);
    }
    
    /**********************************************************************
     * 上传单项消息状态改变，状态更新到服务器
     * @param item 消息体
     ********************************************************************/
    public void createUploadNotificationTask(Notification item,ITaskCallback callback){
        // A null item creates no task.
        if(item!=null){
            ArrayList<JSONObject> array=new ArrayList<JSONObject>();
            // The single item is wrapped in a one-element array, so the body has the same shape as
            // the batch overload, for example [{…}], under the same task id 12.
            array.add(item.generateJSON());
            createSimpleTask(12, new JSONArray(array).toString(), callback);
        }
    }
    
    /**********************************************************************
     * 上传消息状态改变，状态更新到服务器(批量上传)
     * @param items 消息集合
     ********************************************************************/
    public void createUploadNotificationTask(ArrayList<Notification> items,ITaskCallback callback){
        // A null or empty list sends nothing.
        if(items!=null&&items.size()>0){//集合为空不用上传
            ArrayList<JSONObject> array=new ArrayList<JSONObject>();
            // Each notification is turned into JSON in list order.
            Iterator<Notification> it=items.iterator();
            while(it.hasNext()){
                Notification n=it.next();
                array.add(n.generateJSON());
            }
            // Two notifications become a two-element array in one request.
            createSimpleTask(12, new JSONArray(array).toString(), callback);
        }
    }
    
    
    /*****************************************************************
     * 获得最近交易的店
     *****************************************************************/
    public void  createGetRecentTradeTgtsTask(final PageInfo pageInfo,final ArrayList<TradeTarget> container,ITaskCallback callback)
    {
        // pageInfo and container are used without null checks.
        if(mTaskManager!=null){
            
            HttpTask task=new HttpTask(13);
            
            //设置Request方法
            JSONObject request=pageInfo.generateJSON();
            // The request is only the paging JSON.
            task.setRequest(request.toString());
            task.setCallback(callback);
            
            task.setParser( new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // Paging is updated first, even if no "tradeTgts" array comes back.
                    pageInfo.parsePageInfo(json);
                    // Both this and the online-target task read the same "tradeTgts" key and
                    // differ only in task id, 13 versus 40.
                    JSONArray items=json.optJSONArray("tradeTgts");
                    if(items!=null){
                        for(int i=0;i<items.length();i++){
                            try{
                                // Readable items are appended; a bad one is logged with the
                                // container's text and skipped.
                                container.add(new TradeTarget(items.getJSONObject(i)));
                            }catch(JSONException e){
                                ErrorHandler.printLog(TAG,"Generate TradeTarget failed"+container.toString(),e);
                            }
                        }
                    }
                    return true;
                }
            });
        
            mTaskManager.addTask(task);
        }
    }
    
    /*****************************************************************
     * 获得线上服务的店铺
     *****************************************************************/
    public void createGetOnlineTargetTask(final PageInfo pageInfo,final ArrayList<TradeTarget> container,ITaskCallback callback)
    {
        // pageInfo and container are used without null checks.
        if(mTaskManager!=null){
            
            // Same request and parsing as createGetRecentTradeTgtsTask, under task id 40.
            HttpTask task=new HttpTask(40);
            
            //设置Request方法
            JSONObject request=pageInfo.generateJSON();
            task.setRequest(request.toString());
            task.setCallback(callback);
            
            task.setParser( new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    pageInfo.parsePageInfo(json);
                    JSONArray items=json.optJSONArray("tradeTgts");
                    if(items!=null){
                        for(int i=0;i<items.length();i++){
                            try{
                                container.add(new TradeTarget(items.getJSONObject(i)));
                            }catch(JSONException e){
                                ErrorHandler.printLog(TAG,"Generate TradeTarget failed"+container.toString(),e);
                            }
                        }
                    }
                    return true;
                }
            });
        
            mTaskManager.addTask(task);
        }
    }

    /********************************************************************
     * 上传日志
     * 注意,此处暂无任何返回数据,任务完成时会返回从服务器返回的一些数据.
     ********************************************************************/
    public void createPublishSharingTask(final Sharing sharing,ITaskCallback callback){
        
        // A null sharing creates no task.
        if(mTaskManager!=null&&sharing!=null){
            HttpTask task=new HttpTask(14);
            
            task.setCallback(callback);
            // As in createSetUserInfoTask, one multipart entity is built from the task's getSpice
            // and getSegSize and fed by the provider.
            final AttachmentsEntity  entity=new AttachmentsEntity(task.getSpice(),task.getSegSize(), new AttachmentsEntity.AttachmentsProvider() {

                @Override
                public ArrayList<MultimediaFile> getUserFiles() {
                    // A sharing marked as deleted sends no files, only its JSON; otherwise a new
                    // list is built from the sharing's images, so changes to the sharing's own
                    // list afterwards do not affect this list.
                    return sharing.isDelete() ?  null: new ArrayList<MultimediaFile>(sharing.getSharingImages());
                }

                @Override
                public String getContent() {
                    // The content is the sharing's full JSON, produced when the entity requests
                    // it.
                    String content=sharing.generateJSON().toString();
                    return content;
                }
                
            });
            
            // Returns the one entity built above on every call.
            task.setEntityProvider(new HttpTask.IEntityProvider() {
                @Override
                public BaseMultiformEntity getEntity() {
                    return entity;
                }
            });
            
            // No parser is set, so the server's reply reaches only the callback.
            mTaskManager.addTask(task);
        }
    }
    /*************************************************
     * 心情改变. 是否成功 
     * ***********************************************/
    public void createSetMoodTask(Sharing sharing,int mood,ITaskCallback callback){
        // The body comes from HttpRequest.getReqSetMood; no parser is attached.
        String req=HttpRequest.getReqSetMood(sharing,mood);
        createSimpleTask(15, req, callback);
    }
    /**********************************************************
     * 根据日志ID获取日志赞、评论、被转发的数量
     * @param sharingId     日志的ID
     *********************************************************/
    public void createGetSharingCountTask(final String sharingId,final SharingCount count,ITaskCallback callback){
        // A null count creates no task; sharingId is not checked.
        if(mTaskManager!=null&&count!=null){
            HttpTask task=new HttpTask(16);
            //设置Request方法
            JSONObject sharingObj=new JSONObject();
            try {
                // Body is {"sharingId": …}; a JSONException is only printed and the object is sent
                // as built.
                sharingObj.put("sharingId", sharingId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String req=sharingObj.toString();
            // The request is fixed now; later changes to sharingId in the caller do not matter.
            task.setRequest(req);
            task.setCallback(callback);
            
            HttpTask.IParser parser=new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // Fills the caller's SharingCount from the whole response.
                    count.initFromJSON(json);
                    return true;
                }
            };
            task.setParser(parser);
            mTaskManager.addTask(task);
        }
    }
    
    /***************************************************
     * 添加日志评论
     * *************************************************/
    public void createCommentTask(Comment comment, ITaskCallback callback){
        // comment must not be null, since generateJSON is called on it directly; its full JSON is
        // the request body.
        String req=comment.generateJSON().toString();
        // Sent with task id 17 and no parser.
        createSimpleTask(17, req, callback);
    }

    /********************************************************************
     * 获得用户日志
     * @param pageInfo  分页信息
     * @param container 返回数据的存放器
     ********************************************************************/
    public void createGetSharingTask(final PageInfo pageInfo,final  ArrayList<Sharing> container, ITaskCallback callback){
        // All three checks must pass; otherwise nothing is created and the callback is never
        // called.
        if(pageInfo!=null&&container!=null&&mTaskManager!=null){
            
            
            // Task id 19 with only the paging JSON; the overload with a userId uses id 29.
            HttpTask task=new HttpTask(19);
            JSONObject req=pageInfo.generateJSON();
            task.setRequest(req.toString());
            task.setCallback(callback);
            
            // SharesParser reads "sharings" and appends to container after updating pageInfo.
            HttpTask.IParser parser=new SharesParser(pageInfo,container);
    
            task.setParser(parser);
            
            mTaskManager.addTask(task);
        }
    }
    
    
    /*********************************************************************
     * 根据日志id获得指定的日志
     * 返回数据中含有errno时表示没有该日志
     ********************************************************************/
    public void createGetSharingByIdTask(final String sharingId,final Sharing share,ITaskCallback callback){
        // share is not null-checked; the parser uses it directly.
        if(mTaskManager!=null){
            HttpTask task=new HttpTask(31);
            
            // Stays empty only on the error path, which returns before the task is created.
            String req="";
            JSONObject tp=new JSONObject();
            try {
                tp.put("id", sharingId);
                req=tp.toString();
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "create get sharing task by id failed!", e);
                // On a JSONException no task is added and the callback never runs.
                return;
            }  

            task.setRequest(req);
            task.setCallback(callback);
            
            HttpTask.IParser parser=new HttpTask.IParser() {
                
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // A response without "errno" fills share; with "errno" the Response gets -1
                    // and the no-sharing text, and both paths return true.
                    if(json.isNull("errno")){
                        share.initFromJSON(json);
                    }else{
                        result.result = -1;
                        result.note = Frame.getInstance().getAppContext().getString(R.string.txtnosharing);
                    }
                    return true;
                }
            };
            
            task.setParser(parser);
            mTaskManager.addTask(task);
        }
    }
    
    /********************************************************************
     * 提到我的日志
     * @param pageInfo  分页信息
     * @param container 返回数据的存放器
     ********************************************************************/
    public void createGetMentionMeTask(final  PageInfo pageInfo,final ArrayList<ExpenserData> container, ITaskCallback callback){
        // pageInfo and container are not null-checked.
        if(mTaskManager!=null){
            HttpTask task=new HttpTask(20);
            
            // The request is only the paging JSON.
            JSONObject req=pageInfo.generateJSON();
            task.setRequest(req.toString());
            task.setCallback(callback);

            HttpTask.IParser parser=new HttpTask.IParser() {
                public boolean parse(JSONObject json, Response result) {
                    // Paging is parsed before the items.
                    pageInfo.parsePageInfo(json);
                    
                    // Only "sharings" is read; each item becomes a Sharing stored in the
                    // ExpenserData list.
                    JSONArray array=json.optJSONArray("sharings");
                    if(array!=null){
                        for(int i=0;i<array.length();i++){
                            try {
                                JSONObject item=array.getJSONObject(i);
                                // A bad element is logged with the whole response and skipped.
                                container.add(new Sharing(item));
                            } catch (JSONException e) {
                                ErrorHandler.printLog(TAG, "get mentions failed "+json.toString(), e);
                            } 
                        }
                    }
                    return true;
                }
            };
            
            task.setParser(parser);
            
            mTaskManager.addTask(task);
        }
    }

    /*****************************************************************
     * 获取全部的日志提到我和我的的评论
     * @param pageInfo  分页信息
     * @param container
     * @param callback
     *******************************************************************/
    public void createGetAllCommentMeTask(final PageInfo pageInfo,final ArrayList<ExpenserData> container,ITaskCallback callback)
    {
        // pageInfo is not checked, only the manager and container.
        if(mTaskManager!=null&&container!=null){
            HttpTask task=new HttpTask(21);
            
            // The request is only the paging JSON, sent under task id 21.
            JSONObject req=pageInfo.generateJSON();
            task.setRequest(req.toString());
            task.setCallback(callback);
            
            HttpTask.IParser parser=new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    pageInfo.parsePageInfo(json);
                    // Same parsing as the mention list: "sharings" items become Sharing objects
                    // appended to container.
                    JSONArray array=json.optJSONArray("sharings");
                    if(array!=null){
                        for(int i=0;i<array.length();i++){
                            try {
                                JSONObject item=array.getJSONObject(i);
                                container.add(new Sharing(item));
                            } catch (JSONException e) {
                                ErrorHandler.printLog(TAG, "get mentions failed "+json.toString(), e);
                            } 
                        }
                    }
                    return true;
                }
            };
            task.setParser(parser);
            mTaskManager.addTask(task);
        }
    }
    
    /*****************************************************************
     * 获取某篇日志下全部评论
     * @param pageInfo
     * @param sharingId
     * @param container
     *******************************************************************/
    public void createGetShareCommentTask(final PageInfo pageInfo,String sharingId,final ArrayList<Comment> container,ITaskCallback callback){
        // pageInfo is used without a null check.
        if(mTaskManager!=null&&container!=null){
            // Adds "sharingId" to the paging JSON; if that fails, it is logged and the request
            // goes out without it.
            JSONObject req=pageInfo.generateJSON();
            try {
                req.put("sharingId", sharingId);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "build get share comment request failed!", e);
            }
            
            // Task id 22.
            HttpTask task=new HttpTask(22);
            task.setRequest(req.toString());
            task.setCallback(callback);
   
            // CommentsParser updates pageInfo and appends Comment objects from "comments".
            task.setParser(new CommentsParser(pageInfo, container));
            
            mTaskManager.addTask(task);
        }
    }

    /*********************************************************************
     * 获取某篇日志下全部心情
     * @param pageInfo
     * @param sharingId
     * @param container
     * @param callback
     ********************************************************************/
    public void createGetShareMoodTask(final PageInfo pageInfo,final String sharingId,final ArrayList<Mood> container,ITaskCallback callback){
        // pageInfo is used without a null check.
        if(mTaskManager!=null&&container!=null){
            JSONObject req=pageInfo.generateJSON();
            try {
                // Same request shape as the comment list: paging JSON plus "sharingId".
                req.put("sharingId", sharingId);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "build get share comment request failed!", e);
            }
            
            // Task id 23.
            HttpTask task=new HttpTask(23);
            task.setRequest(req.toString());
            task.setCallback(callback);
   
            HttpTask.IParser parser=new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    pageInfo.parsePageInfo(json);
                    // Paging is updated before reading "moods".
                    JSONArray items=json.optJSONArray("moods");
                    if(items!=null){
                        for(int i=0;i<items.length();i++){
                            try{
                                // Readable items become Mood objects appended to container; bad
                                // ones are logged and skipped.
                                container.add(new Mood(items.getJSONObject(i)));
                            }catch(JSONException e){
                                ErrorHandler.printLog(TAG,"Generate mood failed"+json.toString(),e);
                            }
                        }
                    }else{
                        // Returns true when the "moods" array is missing, and false once an array
                        // was present, even an empty one.
                        return true;
                    }
                    return false;
                }
            };
            
            task.setParser(parser);
            
            mTaskManager.addTask(task);
        }
    }
    /*********************************************************************
     * 通过昵称查找好友
     * @param pageInfo
     * @param nickname
     * @param container
     * @param callback
     ********************************************************************/
    public void createFindFriendByNickTask(final PageInfo pageInfo,final String nickname,final ArrayList<User> container,ITaskCallback callback){
        // pageInfo must not be null; "nick" is added to its paging JSON.
        JSONObject request = pageInfo.generateJSON();
        try {
            request.put("nick", nickname);
        } catch (JSONException e) {
            ErrorHandler.printLog(TAG, "create find friend by nick failed!", e);
        }
        
        // All three friend searches share createFindFriendTask and differ only in the extra
        // request field.
        createFindFriendTask(pageInfo, request.toString(), container, callback);
    }
    /*********************************************************************
     * 按标签查找好友
     * 
     * @param pageInfo
     * @param tags
     * @param container
     * @param callback
     ********************************************************************/
    public void createFindFriendByTagsTask(final PageInfo pageInfo,final ArrayList<Tag> tags,final ArrayList<User> container,ITaskCallback callback){
        // A null or empty tag list sends nothing.
        if(tags!=null&&tags.size()>0){
            JSONObject request = pageInfo.generateJSON();
            try {
                // Only tag ids are sent, in list order, for example tags with ids 4 and 9 give
                // "tagIds":[4,9].
                JSONArray tagArray=new JSONArray();
                for(Tag t:tags){
                    tagArray.put(t.getId());
                }
                // If building the array fails, the error is logged and the request goes out
                // without "tagIds".
                request.put("tagIds", tagArray);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "create find friend by tag failed!", e);
            } 
            // Results go through the shared friend parser into container.
            createFindFriendTask(pageInfo, request.toString(), container, callback);
        }
    }
    /*********************************************************************
     * 按微博查找
     * @param pageInfo
     * @param sourceSystem
     * @param container
     * @param callback
     ********************************************************************/
    public void createFindFriendFromWeiboTask(final PageInfo pageInfo,int sourceSystem,final ArrayList<User> container,ITaskCallback callback){
        // pageInfo must not be null; "sourceSystem" is added to its paging JSON.
        JSONObject request = pageInfo.generateJSON();
        try {
            request.put("sourceSystem", sourceSystem);
        } catch (JSONException e) {
            ErrorHandler.printLog(TAG, "create find friend by nick failed!", e);
        }
        
        // Shares task id 24 with the nick and tag searches.
        createFindFriendTask(pageInfo, request.toString(), container, callback);
    }
    
    /**
     * sns must not be null; its JSON is the request body.
     */
    public void createBindWeiboTask(final UserSNS sns,ITaskCallback callback){
        if(mTaskManager!=null){
            HttpTask task=new HttpTask(25);
            // The body is fixed when the task is created.
            task.setRequest(sns.generateJSON().toString());
            task.setCallback(callback);
            
            HttpTask.IParser parser=new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // The response is first copied into sns, then its token, secret, nick and
                    // expiry are copied into the WeiboCenter entry for its source system.
                    sns.initFromJSON(json);
                    WeiboCenter wc=WeiboCenter.getInstance();
                    WeiboCenter.WeiboData data=wc.getItemByType(sns.getSourceSystem());
                    if(data!=null){
                        data.mToken=sns.getToken();
                        data.mTokenSecret=sns.getTokenSecret();
                        data.mSnsNick=sns.getSnsNick();
                        data.mExpireTime=sns.getExpireTime();
                    }else{
                        // A missing WeiboCenter entry is only logged; sns is still saved below.
                        ErrorHandler.printLog(TAG, "BindWeibo but no data found!", null);
                    }
                    // sns.save() runs on both paths, and the parser then returns false.
                    sns.save();
                    return false;
                }
            };
            
            task.setParser(parser);
            
            mTaskManager.addTask(task);
        }
    }
    
    
    /*********************************************************************
     * 地理信息记录
     * @param latidude
     * @param longitude
     * @param callback
     ********************************************************************/
    public void createSetLocationTask(long latidude,long longitude,ITaskCallback callback){
        // The whole body is built inside the try block, so a JSONException means no task is
        // created and the callback never runs.
        try {
            JSONObject req=new JSONObject();
            // The user id is taken from Frame's current account id, not passed in.
            req.put("userid", Frame.getInstance().getAccountId());
            req.put("latitude", latidude);
            req.put("longitude", longitude);
            
            // Sent with task id 26 and no parser.
            createSimpleTask(26, req.toString(), callback);
            
        } catch (JSONException e) {
            ErrorHandler.printLog(TAG, "Create location task failed!", e);
        }

    }

    /******************************************************************
     * 上报日志阅读数,每次累加1
     * 
     * @param shareId
     * @param callback
     ****************************************************************/
    public void createViewSharingTask(String  shareId,ITaskCallback callback){
        // Each call reports exactly one view: {"id": …, "count":1}; two calls send two separate
        // requests.
        JSONObject ret=new JSONObject();
        try {
            ret.put("id",shareId);
            ret.put("count", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Sent even when put failed, with whatever fields were added.
        createSimpleTask(27,ret.toString(),callback);
    }
    
    /*************************************************************
     * 查询用户注册信息
     * 
     * @param regCount
     * @param callback
     *************************************************************/
    public void createGetRegistCountTask(final RegCount regCount,ITaskCallback callback){
        // A null regCount creates no task.
        if(mTaskManager!=null&&regCount!=null){
            HttpTask task=new HttpTask(28);
            // The request is an empty JSON object.
            task.setRequest("{}");
            
            task.setCallback(callback);
            
            HttpTask.IParser parser=new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // The whole response is copied into regCount.
                    regCount.initFromJSON(json);
                    return true;
                }
            };
            
            task.setParser(parser);
            
            mTaskManager.addTask(task);
        }
    }
    
    /*****************************************************************
     * 获得指定用户的日志列表
     * @param pageInfo  分页信息
     * @param container 返回数据的存放器
     * @param userId    用户ID
     *******************************************************************/
    public void createGetSharingTask(final PageInfo pageInfo,long userId,final ArrayList<Sharing> container,ITaskCallback callback)
    {
        // pageInfo, container and the manager must all be present; otherwise nothing happens.
        if(pageInfo!=null&&container!=null&&mTaskManager!=null){
            HttpTask task=new HttpTask(29);
            JSONObject req=pageInfo.generateJSON();
            // A userId of 0 leaves the field out; userId 42 adds "userId":42 to the paging JSON.
            if(userId!=0){
                try {
                    req.put("userId", userId);
                } catch (JSONException e) {
                    ErrorHandler.printLog(TAG, "createGetSharingTask set userid failed!", e);
                }
            }
            task.setRequest(req.toString());
            task.setCallback(callback);
            // Same SharesParser as the plain sharing list, under task id 29.
            task.setParser(new SharesParser(pageInfo,container));
            mTaskManager.addTask(task);
        }
    }
    
    /*****************************************************************
     * 提交BUG或者提意见
     * @param feedback  提交的内容
     ******************************************************************/
    public void createFeedbackTask(final String feedback,ITaskCallback callback){
        // The body comes from HttpRequest.getReqFeedback; no parser is attached.
        createSimpleTask(30, HttpRequest.getReqFeedback(feedback), callback);
    }
    
    
    /**********************************************************
     * 举报日志
     * @param sharingId 被举报的日志id
     * @param content 举报内容
     *********************************************************/
    public void createReportTask(String sharingId, String content,ITaskCallback callback){
        // Body is {"sharingId": …, "content": …}; put errors are logged and the object is sent as
        // built.
        JSONObject req=new JSONObject();
        try {
            req.put("sharingId", sharingId);
            req.put("content", content);
        } catch (JSONException e) {
            ErrorHandler.printLog(TAG,"createReportTask", e);
        }

        // Task id 32, without a parser.
        createSimpleTask(32, req.toString(), callback);
    }
    
    
    /*****************************************************************
     * 获取某篇日志下全部转发
     * @param pageInfo
     * @param sharingId
     * @param container
     *******************************************************************/
    public void createGetShareForwardTask(final PageInfo pageInfo,String sharingId,final ArrayList<Sharing> container,ITaskCallback callback){
        // pageInfo is used without a null check.
        if(mTaskManager!=null&&container!=null){
            JSONObject req=pageInfo.generateJSON();
            try {
                // Adds "sharingId" to the paging JSON; a failure is only logged.
                req.put("sharingId", sharingId);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "build get share forward request failed!", e);
            }
            
            HttpTask task=new HttpTask(33);
            task.setRequest(req.toString());
            task.setCallback(callback);
            // The third argument switches SharesParser to the "forwardings" array, whose items are
            // also read as Sharing objects.
            task.setParser(new SharesParser(pageInfo, container, true));
            
            mTaskManager.addTask(task);
        }
    }
    
    /***********************************************************
     * 获得日志当前心情
     * @param sharingId
     * @param mood
     * @param callback
     ************************************************************/
    public void createGetCurrentMood(String sharingId,final Mood mood,ITaskCallback callback){
        // A null mood creates no task.
        if(mTaskManager!=null&&mood!=null){
            // The request holds only "sharingId", without paging data.
            JSONObject req=new JSONObject();
            try {
                req.put("sharingId",sharingId);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "build get mood request failed!", e);
            }
            
            HttpTask task=new HttpTask(34);
            task.setRequest(req.toString());
            task.setCallback(callback);
            
            HttpTask.IParser parser=new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // Copies the whole response into mood.
                    mood.initFromJSON(json);
                    return true;
                }
            };
            
            task.setParser(parser);
            mTaskManager.addTask(task);
        }
    }
    
    
    /*************************************************
     * 查找好友
     * ***********************************************/
    private void createFindFriendTask(final PageInfo pageInfo,final String request,final ArrayList<User> container,ITaskCallback callback){
        // Shared by the nick, tag and weibo searches; pageInfo is used by the parser without a
        // check.
        if(mTaskManager!=null&&container!=null){
    
            
            // One task id, 24, for all three searches; only the request content differs.
            HttpTask task=new HttpTask(24);
            
            String req=request;
            task.setRequest(req);
            task.setCallback(callback);
            
            HttpTask.IParser parser=new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // Paging is updated before the items are read.
                    pageInfo.parsePageInfo(json);
                    JSONArray items=json.optJSONArray("users");
                    if(items!=null){
                        for(int i=0;i<items.length();i++){
                            try{
                                // Readable items are appended as User objects; a bad one is logged
                                // and skipped.
                                container.add(new User(items.getJSONObject(i)));
                            }catch(JSONException e){
                                ErrorHandler.printLog(TAG,"find & generate relation failed"+container.toString(),e);
                            }
                        }
                    }else{
                        // Returns true when "users" is missing, and false once an array was
                        // present, even an empty one.
                        return true;
                    }
                    return false;
                }
            };
            
            task.setParser(parser);
            
            mTaskManager.addTask(task);
        }
    }
    
    /*****************************************************
     * 只发送请求,不解析返回数据.
     * **************************************************/
    private void createSimpleTask(int taskId,final String request, final ITaskCallback callback){
        // Used by every fire-and-forget request in this class: it sets no parser, so the response
        // goes only to the callback; nothing is done when the manager is missing.
        if(mTaskManager!=null){
            HttpTask task=new HttpTask(taskId);
            
            task.setRequest(request);
            task.setCallback(callback);
            
            // The id and request body are the only things that set one simple task apart from
            // another.
            mTaskManager.addTask(task);
        }
    }
    
    /*********************************************************
     * find relation
     * @param pageInfo 
     * @param type  should be follow(0) or fans(1)
     * @param container     response container
     * @param userId asked user id
     ********************************************************/
    private void createFindRelationTask(final PageInfo pageInfo, long userId,int type,final ArrayList<User> container, ITaskCallback callback){
        // pageInfo is used without a null check.
        if(mTaskManager!=null){
            // Follow and fan lists share task id 8; the type passed to HttpRequest.getReqRelations
            // tells them apart.
            HttpTask task=new HttpTask(8);
            // The request combines the paging state, the type and the user id.
            String req=HttpRequest.getReqRelations(pageInfo, type, userId);
            task.setRequest(req);
            task.setCallback(callback);
            HttpTask.IParser parser=new HttpTask.IParser() {
				@Override
				public boolean parse(JSONObject json, Response result) {
					// Paging is parsed before the "users" array.
					pageInfo.parsePageInfo(json);
					JSONArray array=json.optJSONArray("users");
					if(array!=null){
						for(int i=0;i<array.length();i++){
							try {
								container.add(new User(array.getJSONObject(i)));
							} catch (JSONException e) {
								ErrorHandler.printLog(TAG, "get relation failed "+json.toString(), e);
							} 
						}
					}
					// Returns true even when no array comes back.
					return true;
				}
			};
			
			task.setParser(parser);
    		
    		mTaskManager.addTask(task);
    	}
    }
    
    /*****************************************************************
     *  获取收藏的日志
     * @param pageInfo  分页信息
     * @param container 返回数据的存放器
     * @param userId    用户ID
     *******************************************************************/
    public void createLikeSharingTask(final PageInfo pageInfo,long userId,final ArrayList<Sharing> container,ITaskCallback callback)
    {
        // Nothing is created unless pageInfo, container and the manager are all present.
        if(pageInfo!=null&&container!=null&&mTaskManager!=null){
            HttpTask task=new HttpTask(35);
            JSONObject req=pageInfo.generateJSON();
            // A userId of 0 omits the field, as in the per-user sharing list.
            if(userId!=0){
                try {
                    req.put("userId", userId);
                } catch (JSONException e) {
                    ErrorHandler.printLog(TAG, "createLikeSharingTask set userid failed!", e);
                }
            }
            task.setRequest(req.toString());
            task.setCallback(callback);
            // Task id 35 with the standard "sharings" parser.
            task.setParser(new SharesParser(pageInfo,container));
            mTaskManager.addTask(task);
        }
    }
    /**
     * Same shape as createLikeSharingTask, including the omitted userId for 0, but sent under task
     * id 51.
     */
    public void createUserCommentsTask(final PageInfo pageInfo,long userId,final ArrayList<Sharing> container,ITaskCallback callback){
        if(pageInfo!=null&&container!=null&&mTaskManager!=null){
            HttpTask task=new HttpTask(51);
            JSONObject req=pageInfo.generateJSON();
            // userId 0 sends only the paging JSON.
            if(userId!=0){
                try {
                    req.put("userId", userId);
                } catch (JSONException e) {
                    ErrorHandler.printLog(TAG, "createLikeSharingTask set userid failed!", e);
                }
            }
            task.setRequest(req.toString());
            task.setCallback(callback);
            // Results are read from "sharings" and appended to container.
            task.setParser(new SharesParser(pageInfo,container));
            mTaskManager.addTask(task);
        }
    }
    
    /*****************************************************************
     * 根据标签搜索日志
     ******************************************************************/
    public void createSearchSharingByTagsTask(final PageInfo pageInfo,final ArrayList<Tag> tags,final ArrayList<Sharing> container,ITaskCallback callback){
        // pageInfo and tags must be present and tags non-empty; container and the manager are
        // checked in creatSearchSharingTask.
        if(pageInfo!=null&&tags!=null&&tags.size()>0){
            JSONObject request = pageInfo.generateJSON();
            try {
                JSONArray tagArray=new JSONArray();
                for(Tag t:tags){
                    // Only positive ids are sent: tags with ids 3, 0 and 7 give "tagIds":[3,7]; if
                    // none are positive, an empty array is still sent.
                    if(t.getId()>0){
                        tagArray.put(t.getId());
                    }
                }
                // A failure here is logged and the request goes out without "tagIds".
                request.put("tagIds", tagArray);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "create find sharing by tag failed!", e);
            } 
            // Both searches share creatSearchSharingTask.
            creatSearchSharingTask(pageInfo, request.toString(), container, callback);
        }
    }
    
    /*****************************************************************
     * 根据关键字搜索日志
     ******************************************************************/
    public void createSearchSharingByKeyTask(final PageInfo pageInfo,final String key,final ArrayList<Sharing> container,ITaskCallback callback){
        // A null or empty key sends nothing.
        if(pageInfo!=null&&key!=null&&key.length()>0){
            JSONObject request = pageInfo.generateJSON();
            try {
                // The key is sent unchanged under "filter".
                request.put("filter", key);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "create find sharing by keywords failed!", e);
            } 
            // The finished JSON text is passed on, and the private method checks that it is not
            // empty.
            creatSearchSharingTask(pageInfo, request.toString(), container, callback);
        }
    }
    
    /**
     * Shared by the tag and keyword searches under task id 36; a null container or a null or empty
     * request creates nothing.
     */
    private void creatSearchSharingTask(final PageInfo pageInfo,final String request,final ArrayList<Sharing> container,ITaskCallback callback){
        if(mTaskManager!=null&&container!=null&&request!=null&& request.length()>0){
    
            
            HttpTask task=new HttpTask(36);
            task.setRequest(request);
            task.setCallback(callback);
            
            // The standard "sharings" parser updates pageInfo and appends results.
            task.setParser(new SharesParser(pageInfo, container));
            
            mTaskManager.addTask(task);
        }
    }
    
    /******************************************************************
     * 根据时间戳获取勋章列表
     * @param pageInfo:分页信息
     * @param userID:用户ID
     * @param type:勋章类型
     * @param container:数据信息存放处
     * *****************************************************************/
    public void creatMedalListTask(final PageInfo pageInfo,long userID,final int type,final ArrayList<Medal> container,ITaskCallback callback) {  
    	// Nothing is created unless pageInfo, container and the manager are all present.
    	if(pageInfo!=null&&container!=null&&mTaskManager!=null){
    		HttpTask task=new HttpTask(37);
    		JSONObject request = pageInfo.generateJSON();
    		
    		// With a userID of 0, the request carries only the paging JSON, with no user,
    		// timestamp or type.
    		if(userID!=0){
    			try {
    				request.put("userId", userID);
    				// The timestamp sent is the last one saved in Register, or 0 when none has
    				// been saved yet.
    				request.put("timestamp", Register.getRegister("timestamp", 0L));
    				request.put("type", type);
    			} catch (JSONException e) {
    				ErrorHandler.printLog(TAG, "creatMedalListTask failed!", e);
    			}
    		}
    		task.setRequest(request.toString());
    		task.setCallback(callback);
    		HttpTask.IParser parser=new HttpTask.IParser() {
    			@Override
    			public boolean parse(JSONObject json, Response result) {
    				pageInfo.parsePageInfo(json);
    				// Only requests whose type is not 1 update the saved timestamp; optLong gives
    				// 0 when "timestamp" is missing, so such a response resets the saved value to
    				// 0.
    				if(type != 1){
    					long timestamp = json.optLong("timestamp");
    					Register.setRegister("timestamp", timestamp);
    				}
    				// Paging is updated before the medals are read.
    				JSONArray items=json.optJSONArray("medals");
    				if(items!=null){
    					for(int i=0;i<items.length();i++){
    						try{
    							Medal medal = new Medal(items.getJSONObject(i));  
    							// Every parsed medal is tagged with the type of this request,
    							// whatever the server put in its JSON.
    							medal.setType(type);
    							container.add(medal);
    						}catch(JSONException e){
    							ErrorHandler.printLog(TAG,"find & generate meadl failed"+container.toString(),e);
    						}
    					}
    				}else{
    					// Returns true when "medals" is missing, and false once an array was
    					// present.
    					return true;
    				}
    				return false;
    			}
    		};

    		task.setParser(parser);

    		mTaskManager.addTask(task);
    	}
    }
    
    /************************************************************
     * 获取勋章结果
     * @param medalID：勋章ID
     * @param userID:用户ID
     *************************************************************/
    public void creatGetMedalTask(final long medalID,long userID,ITaskCallback callback) {
    	// A medalID of 0 is accepted; only negative ids are rejected.
    	if(medalID>=0&&mTaskManager!=null){
    		HttpTask task=new HttpTask(38);
    		JSONObject request = new JSONObject();
    		
    		try {
    			// This body uses the lowercase key "userid", as createSetLocationTask does, plus
    			// "id" for the medal.
    			request.put("userid", userID);
    			request.put("id", medalID);
    		} catch (JSONException e) {
    			ErrorHandler.printLog(TAG, "generate get medal failed", e);
    		}
    		task.setRequest(request.toString());
    		task.setCallback(callback);

    		// No parser is set, so the result reaches only the callback.
    		mTaskManager.addTask(task);
    	}
    }
    
    /******************************************************
     * For update tip
     * 获得版本更新提醒或者更新说明
     * @param versionName
     * @param nversion
     ******************************************************/
    public void creatGetVersionTask(final String versionName,final Version nversion,ITaskCallback callback) {
    	// Requires a non-null target Version, a non-empty version name and a manager.
    	if(nversion!=null&&versionName!=null&&versionName.length()>0&&mTaskManager!=null){
    		HttpTask task=new HttpTask(39);
    		JSONObject request = new JSONObject();

    		try {
    			// Only the version name is sent.
    			request.put("version", versionName);
    		} catch (JSONException e) {
    			ErrorHandler.printLog(TAG, "generate version failed", e);
    		}
    		task.setRequest(request.toString());
    		task.setCallback(callback);
    		task.setParser(new HttpTask.IParser() {
    			@Override
    			public boolean parse(JSONObject json, Response result) {
    				// Copies the response into nversion and returns false.
    				nversion.initFromJSON(json);
    				return false;
    			}
    		});
    		mTaskManager.addTask(task);
    	}
    }
    
    /**********************************************************
     * get the topic info
     * @param city
     * @param pageInfo
     * @param order
     * @param container
     * @param callback
     *********************************************************/
    public void creatGetTopicsTask(String city,final PageInfo pageInfo,int order,final ArrayList<Topic> container,ITaskCallback callback) {
    	// Builds and adds the task without checking mTaskManager or pageInfo;
    	// pageInfo.generateJSON is called directly, so pageInfo must not be null.
    	HttpTask task=new HttpTask(41);
    	JSONObject request = pageInfo.generateJSON();

    	try {
    		// "city" and "order" are added to the paging JSON; a failure is only logged.
    		request.put("city", city);
    		request.put("order", order);
    	} catch (JSONException e) {
    		ErrorHandler.printLog(TAG, "generate getTopics failed", e);
    	}
    	task.setRequest(request.toString());
    	task.setCallback(callback);

    	HttpTask.IParser parser=new HttpTask.IParser() {
    		@Override
    		public boolean parse(JSONObject json, Response result) {
    			pageInfo.parsePageInfo(json);
    			
    			// The array key comes from Topic.JSON_K_TAGS, not a literal string.
    			JSONArray items=json.optJSONArray(Topic.JSON_K_TAGS);
    			if(items!=null){
    				for(int i=0;i<items.length();i++){
    					try{
    						// Readable items are appended as Topic objects after pageInfo is
    						// updated; a bad one is logged and skipped.
    						Topic topic = new Topic(items.getJSONObject(i));  
    						container.add(topic);
    					}catch(JSONException e){
    						ErrorHandler.printLog(TAG,"find & generate topic failed"+container.toString(),e);
    					}
    				}
    			}else{
    				return true;
    			}
    			return false;
    		}
    	};

    	task.setParser(parser);

    	mTaskManager.addTask(task);
    }
    
    /**********************************************************
     * 获取标签详细内容
     * @param tpoicId 标签ID
     * @param topic   获取的标签详细内容
     * @param callback
     *
     ********************************************************/
    public void creatGetTopicDetailTask(String tpoicId,final Topic topic,ITaskCallback callback)
    {
    	// A null or empty id creates nothing.
    	if(tpoicId!=null&&tpoicId.length()>0&&mTaskManager!=null){
    		HttpTask task=new HttpTask(42);
    		JSONObject request = new JSONObject();
    		
    		try {
    			// The request holds only the id, with no paging data.
    			request.put("id", tpoicId);
    		} catch (JSONException e) {
    			ErrorHandler.printLog(TAG, "generate getTopicDetail failed", e);
    		}
    		task.setRequest(request.toString());
    		task.setCallback(callback);
    		task.setParser(new HttpTask.IParser() {
    			public boolean parse(JSONObject json, Response result) {
    				// Copies the whole response into the caller's Topic and returns false.
    				topic.initFromJSON(json);
    				return false;
    			}
    		});
    		mTaskManager.addTask(task);
    	}
    }

    /**********************************************************************
     * 获取关注标签的用户
     * @param topicId 标签ID
     * @param pageInfo 分页信息
     * @param container 返回的关注者列表
     * @param callback
     ********************************************************************/
    public void createGetTopicFollowsTask(String topicId,final PageInfo pageInfo,final ArrayList<User> container,ITaskCallback callback){
        // pageInfo is used without a null check.
        if(mTaskManager!=null&&container!=null){
            JSONObject req=pageInfo.generateJSON();
            try {
                // The topic id goes under the key "id" in the paging JSON.
                req.put("id", topicId);
            } catch (JSONException e) {
                ErrorHandler.printLog(TAG, "build get topic follows failed!", e);
            }
            
            HttpTask task=new HttpTask(46);
            task.setRequest(req.toString());
            task.setCallback(callback);
   
            task.setParser(new HttpTask.IParser() {
                @Override
                public boolean parse(JSONObject json, Response result) {
                    // Paging is parsed before the "users" array.
                    pageInfo.parsePageInfo(json);
                    JSONArray items=json.optJSONArray("users");
                    if(items!=null){
                        for(int i=0;i<items.length();i++){
                            try{
                            	// Each readable element becomes a User appended to container; bad
                            	// ones are logged and skipped.
                            	User user = new User(items.getJSONObject(i));
                                container.add(user);
                            }catch(JSONException e){
                                ErrorHandler.printLog(TAG,"Generate user failed"+json.toString(),e);
                            }
                        }
                    }else{
                        // Returns true when "users" is missing, and false once an array was
                        // present.
                        return true;
                    }
                    return false;
                }
            });
            mTaskManager.addTask(task);
        }
    }
    
    /**********************************************************************
     * 获取标签ID下的文章列表
     * @param topicId 标签ID
     * @param pageInfo 分页信息
     * @param container 返回的文章列表
     * @param callback
     ********************************************************************/
    public void creatGetTopicSharingTask(String topicId,final PageInfo pageInfo,final ArrayList<Sharing> container,ITaskCallback callback){
    	// A null or empty topicId creates nothing; pageInfo is used without a check.
    	if(topicId!=null&&topicId.length()>0&&mTaskManager!=null){
    		HttpTask task=new HttpTask(44);
    		// The topic id is added to the paging JSON under "id".
    		JSONObject request = pageInfo.generateJSON();
    		
    		try {
    			request.put("id", topicId);
    		} catch (JSONException e) {
    			ErrorHandler.printLog(TAG, "generate getTopicSharing failed", e);
    		}
    		task.setRequest(request.toString());
    		task.setCallback(callback);

    		// Task id 44 with the standard "sharings" parser.
    		task.setParser(new SharesParser(pageInfo, container));
    		mTaskManager.addTask(task);
    	}
    }
    
    /**********************************************************************
     * 获取店铺文章列表
     * @param tradeTgtId 店铺id
     * @param sharingId 日志id
     * @param pageInfo 分页信息
     * @param container 返回的文章列表
     * @param callback
     ********************************************************************/
    public void creatGetTradeTgtSharingTask(int tradeTgtId,String sharingId,final PageInfo pageInfo,final ArrayList<Sharing> container,ITaskCallback callback){
    	// Only a positive tradeTgtId creates a task; sharingId may be anything.
    	if(tradeTgtId>0&&mTaskManager!=null){
    		HttpTask task=new HttpTask(50);
    		JSONObject request = pageInfo.generateJSON();
    		
    		try {
    			request.put("tradeTgtId", tradeTgtId);
    			// Both "tradeTgtId" and the sharing "id" are added to the paging JSON.
    			request.put("id", sharingId);
    		} catch (JSONException e) {
    			ErrorHandler.printLog(TAG, "generate getTopicSharing failed", e);
    		}
    		task.setRequest(request.toString());
    		task.setCallback(callback);
    		// Task id 50, with results appended through SharesParser.
    		task.setParser(new SharesParser(pageInfo, container));
    		mTaskManager.addTask(task);
    	}
    }
    

    /*************************************************
     * 关注或者取消关注.关注标签
     * ***********************************************/
    public void createFollowTopicTask(String topicId, boolean isfollow,ITaskCallback callback){
    	// A null or empty topicId sends nothing.
    	if(topicId!=null&&topicId.length()>0){
    		// HttpRequest.getReqFollowTopic builds the body for both following and unfollowing.
    		String req=HttpRequest.getReqFollowTopic(topicId,isfollow);
    		// Task id 45, with no parser.
    		createSimpleTask(45, req, callback);
    	}
    }

    /**********************************************************************
     * 获取商店详细内容
     * @param storeId 商店ID
     * @param callback
     *
     ********************************************************************/
    public void creatGetTargetDetailTask(long storeId,final TradeTarget tTarget,ITaskCallback callback)
    {
    	// Only a positive storeId creates a task.
    	if(storeId>0&&mTaskManager!=null){
    		HttpTask task=new HttpTask(43);
    		JSONObject request = new JSONObject();
    		
    		try {
    			// The request holds only "storeId".
    			request.put("storeId", storeId);
    		} catch (JSONException e) {
    			ErrorHandler.printLog(TAG, "generate getTargetDetail failed", e);
    		}
    		task.setRequest(request.toString());
    		task.setCallback(callback);
    		task.setParser(new HttpTask.IParser() {
    			public boolean parse(JSONObject json, Response result) {
    				// Copies the whole response into the caller's TradeTarget and returns true.
    				tTarget.initFromJSON(json);
    				return true;
    			}
    		});
    		mTaskManager.addTask(task);
    	}
    }

    
    /**
     * Reusable parser for comment lists: it updates the paging state first, then appends each
     * readable "comments" element to the container it was built with.
     */
    private static class CommentsParser implements HttpTask.IParser{
        private PageInfo mPageInfo;
        private ArrayList<Comment> mContainer;
        
        CommentsParser(final PageInfo pageInfo,final ArrayList<Comment> container){
            mPageInfo=pageInfo;
            mContainer=container;
        }
        @Override
        public boolean parse(JSONObject json, Response result) {
            // Runs before the items are read, so paging advances even when no comments come back.
            mPageInfo.parsePageInfo(json);
            // A missing or non-array "comments" value adds nothing but still returns true.
            JSONArray array=json.optJSONArray("comments");
            if(array!=null){
                for(int i=0;i<array.length();i++){
                    try {
                        // A bad element is logged with the whole response and skipped.
                        mContainer.add(new Comment(array.getJSONObject(i)));
                    } catch (JSONException e) {
                        ErrorHandler.printLog(TAG, "get comments failed "+json.toString(), e);
                    }
                }
            }
            // Returns true whether or not any comment was added.
            return true;
        }
    }
    
    /**
     * Reusable parser for sharing lists, used by the standard sharing, liked, searched, topic,
     * store and forward tasks; it reads "sharings" or, in forward mode, "forwardings".
     */
    private static class SharesParser implements HttpTask.IParser{
        private PageInfo mPageInfo;
        private ArrayList<Sharing> mContainer;
        /**
         * When true, the parser reads "forwardings" instead of "sharings"; only
         * createGetShareForwardTask sets it.
         */
        private boolean mIsTranspond;
        
        /**
         * Default mode reads "sharings".
         */
        SharesParser(final PageInfo pageInfo,final ArrayList<Sharing> container){
            this(pageInfo,container,false);
        }
        /**
         * The parser keeps references to the caller's PageInfo and list and writes into them when
         * the response is parsed.
         */
        SharesParser(final PageInfo pageInfo,final ArrayList<Sharing> container,boolean isTranspond){
            mPageInfo=pageInfo;
            mContainer=container;
            mIsTranspond=isTranspond;
        }
        @Override
        public boolean parse(JSONObject json, Response result) {
            mPageInfo.parsePageInfo(json);
            JSONArray array;
            // Only the array key changes between the two modes; items are read as Sharing objects
            // either way.
            if(!mIsTranspond){
                array=json.optJSONArray("sharings");
            }else{
                array=json.optJSONArray("forwardings");
            }
            
            if(array!=null){
                for(int i=0;i<array.length();i++){
                    try {
                        // Items are appended without clearing, so successive pages build up in the
                        // same container.
                        mContainer.add(new Sharing(array.getJSONObject(i)));
                    } catch (JSONException e) {
                        ErrorHandler.printLog(TAG, "get sharing list failed "+json.toString(), e);
                    }
                }
            }
            // Returns true even when the array is missing or every element failed.
            return true;
        }
    }
}
