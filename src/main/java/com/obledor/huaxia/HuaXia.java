/*
 * Hosts a Cocos2d-x game and bridges its native code to Android and the billing SDK's
 * GameInterface. onCreate stores the activity in static fields, offers network settings when
 * nothing is connected, starts the SDK and forwards a successful login to native code. A payment
 * request from native code goes from cmccPay to orderHandler, then to doBilling, and payCallback
 * reports the outcome through nativeOrderResult. The static helpers used from native code read
 * context or staticActivity, so onCreate must run before they are called. The file helpers return
 * 1 for success and 0 otherwise.
 */
package com.obledor.huaxia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class HuaXia extends Cocos2dxActivity{
	
    //加载动态库
    static{  
        // The static block runs when the class is initialized, before onCreate, so the native
        // methods below can be resolved.
        System.loadLibrary("cocos2dlua");
    }  
    /**
     * orderParams carries the billing code and the order id from cmccPay to orderHandler inside
     * one Message.
     */
    private static class orderParams {
		String orderId;
		String vacCode;
	}
	private static ProgressDialog mProgressDialog;
	/**
	 * MyOrderId holds a single order at a time, so payCallback reports whichever id cmccPay stored
	 * last.
	 */
	private static String MyOrderId = "";//解析用户返回过来的订单号
	private static String UserId = "";//用户ID
	/**
	 * context is set in onCreate and is used by the progress dialog, doBilling, viewMoreGames and
	 * exit.
	 */
	private static Context context;
	private static final int ORDER_MESSAGE = 0;//统一订单响应
	public static HuaXia staticActivity;
	/**
	 * getNetworkType returns 0 for no connection, 1 for wifi and 2 for mobile. If an active
	 * network exists but is unavailable, it returns 0 at once. If there is no active network, it
	 * goes on to scan all networks.
	 */
	private static int getNetworkType() {  
		int netType = 0; //没有连接
     	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
      
	    if (connectivityManager.getActiveNetworkInfo() != null){  
	        if (connectivityManager.getActiveNetworkInfo().isAvailable() == false){//网络连接不可用  
	        	return netType;
	        }  
	    }  
      
	    NetworkInfo info[] = connectivityManager.getAllNetworkInfo();
	    for(int i = 0; i < info.length; i++){
	        if(info[i] != null && info[i].getType() == ConnectivityManager.TYPE_WIFI
	                && info[i].isConnected()){//wifi  
	        	netType = 1;
	        	return netType;
	        }
	    }
	    
	    // Mobile is checked only after the wifi loop, so a device with both connected gets 1.
	    for(int i = 0; i < info.length; i++){
	    	if(info[i] != null && info[i].getType() == ConnectivityManager.TYPE_MOBILE && 
        			info[i].isConnected()){//mobile network 
	        	netType = 2;
	        	return netType;
	        }
	    }
	          
	    return netType;  
	} 
    
    private static void setNetwork(final Context context){
		new AlertDialog.Builder(context)
		.setTitle("网络设置提示")
		.setMessage("网络连接不可用是否进行设置?")
		.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = null;
				// Above API 10 the generic wireless settings action is used. Otherwise an explicit
				// settings component is used. The two branches cover every version, so intent is
				// set before startActivity.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
					// 3.0以上打开设置界面
					intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				}else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
					intent = new Intent();
					ComponentName comp = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
				}
				context.startActivity(intent);
			}

		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
    
    @Override
    protected void onCreate(final Bundle bundle) {
    	super.onCreate(bundle);
    	context = this;
    	staticActivity = this;
    	//判断网络
		int netType = getNetworkType();//获得当前网络类型
		// The dialog does not block, so startup goes on while it is shown.
		if(0 == netType){ //弹出网络连接提示窗口
        	setNetwork(this);
		}
    	GameInterface.initializeApp(this);
		//登录监听
		GameInterface.setLoginListener(this, new GameInterface.ILoginCallback() {
					@Override
					public void onResult(int resultCode, String validAccount, Object object) {
						// Only codes 1 and 2 store the account for GetUserId and hand it to
						// nativeCmccLogin. Other codes leave the previous UserId in place.
						if (resultCode == 2
								|| resultCode == 1) {
							UserId = validAccount;
							nativeCmccLogin(validAccount);
							Log.i("HuaXia", validAccount + ":用户登录成功");
						}
						if (resultCode == 22
								|| resultCode == 11) {
							Log.e("HuaXia", "用户登录失败");
						}
						if (resultCode == 0) {
							Log.e("HuaXia", "没有登录");
						}
					}
				});
    }

	/**
	 * nativeOrderResult receives 0 for success, 1 for failure and 2 for cancel, as sent by
	 * payCallback.
	 */
	public static native void nativeCmccLogin(String userId);//用户登录
	public static native void nativeOrderResult(String orderId, int result, String message);//支付接口执行结果返回给C++
	
   /**
    * 获取手机的ＭＡＣ地址
    */
    public static String getLocalMac(){ 
	   // This reads staticActivity, which is null until onCreate has run.
	   WifiManager wifi= (WifiManager) staticActivity.getSystemService(Context.WIFI_SERVICE); 
	   WifiInfo info = wifi.getConnectionInfo(); 
	   return info.getMacAddress(); 
	}    
    
    /**
     * 获取手机的IMEI
     */
    public static String getImei(){
    	return ((TelephonyManager)staticActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }
    
    /**
     * 返回HuaXia 的一个jni实例
     */
    public static Object InitJNI(){
    	// Native code gets the running activity instance here, or null before onCreate.
    	return staticActivity;
    }
    
    /** 
     * 获得用户的id
     */
    public static String GetUserId(){
    	// This returns "" until the login callback has received code 1 or 2.
    	return UserId;
    }
    
    /**
     * One shared dialog is created on the first call with the context of that moment and reused
     * afterwards. The isShowing check keeps it from being shown twice.
     */
    private static void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候....");
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
   
	/**
	 * This does nothing when no dialog was ever created or the dialog is already hidden.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Result code 1 maps to 0 and code 2 maps to 1. Every other code is reported as a cancel with
	 * 2. For example, code 3 gives nativeOrderResult(MyOrderId, 2, the cancel text).
	 */
	static final GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
		@Override
		public void onResult(int resultCode, String billingIndex, Object obj) {
			String result = "";
			switch (resultCode) {
			case 1:
				result = "购买道具成功";
				nativeOrderResult(MyOrderId,0,result);//返回给C++处理
				break;
			case 2:
				result = "购买道具失败";
				nativeOrderResult(MyOrderId,1,result);//返回给C++处理
				break;
			default:
				result = "购买道具取消";
				nativeOrderResult(MyOrderId,2,result);//返回给C++处理
				break;
			}
		}
	};

	//统一订单处理
	private static Handler orderHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// The Handler was built without a Looper, so it uses the Looper of the thread that
				// initialized the class. Messages other than ORDER_MESSAGE go straight to super.
				switch(msg.what){
				case ORDER_MESSAGE:{
					orderParams param = (orderParams)msg.obj;
					Log.e("HuaXia:","param.vacCode:"+param.vacCode+" param.orderId:"+param.orderId);
					showProgressDialog();
					// The outcome of this billing call arrives at payCallback, which reports it
					// with MyOrderId.
					GameInterface.doBilling(context, true, true, param.vacCode, param.orderId,
							payCallback);
					break;
				}
				}
				super.handleMessage(msg);
			}
	};
	
	/**
	 * 支付
	 * @param vacCode 计费点编号
	 * @param orderId 订单号
	 */
	public static void cmccPay(boolean args1,boolean args2,String url,String vacCode,String customCode,String props,String money,String orderId){
		// The id is stored before the message is posted, so it is in place when payCallback runs.
		MyOrderId = orderId;
		orderParams p = new orderParams();
		p.orderId = orderId;
		p.vacCode = vacCode;
		Message msg = new Message();
		msg.what = ORDER_MESSAGE;
		msg.obj = p;
		// Posting the message moves the dialog and the billing call onto the handler's thread
		// instead of the calling thread.
		orderHandler.sendMessage(msg);
	}
	
	//游戏大厅
	public void openUrl() {
		// viewMoreGames runs on a new background thread, so openUrl returns at once.
		new Thread() {
			@Override
			public void run() {
				GameInterface.viewMoreGames(context);
			}
		}.start();

	}
	
	// 是否开启音乐
	public static boolean isMusicEnabled()
	{
		return GameInterface.isMusicEnabled();
	}
	
	// 退出调用
  	public static void androidExit(){
		// The SDK asks the user to confirm. On confirm, exitApp runs first and then killProcess
		// ends the process. On cancel, nothing happens.
		GameInterface.exit(context, new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				GameInterface.exitApp();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			public void onCancelExit() {
			}
		});
	}
	// return 1   存在
	// return 0   不存在
	public static int isFolderExists( String strFolder )
	{
		// exists() is also true for regular files, so a file path returns 1 too.
		File file = new File( strFolder );
		if ( file.exists() )
		{
			return 1;
		}
		
		return 0;
	}
	
	// return 1  创建成功
	// return 0  创建失败
	public static int createFolder( String strFolder )
	{
		File file = new File( strFolder );
		// An existing path returns 1 even if it is a file. mkdir creates only the last level, so
		// "/a/b" without "/a" returns 0.
		if ( !file.exists() )
		{
			if( !file.mkdir() )
			{
				return 0;
			}
		}
		
		return 1;
	}
	
	// return 1  删除成功
	// return 0  删除失败
	public static int removeFolder( String strFolder )
	{
		File file = new File( strFolder );
		// File.delete removes a directory only when it is empty, so a non-empty folder returns 0.
		// A missing path also returns 0.
		if ( file.exists() )
		{
			if( !file.delete() )
			{
				return 0;
			}
			return 1;
		}
		return 0;
	}
	
	// return 1 存在
	// return 0 不存在
	public static int isFileExists( String strFile )
	{
		File file = new File( strFile );
		if ( file.exists() )
		{
			return 1;
		}		
		return 0;		
	}
	// return 1  删除成功
	// return 0  删除失败
	public static int removeFile( String strFile )
	{
		File file = new File( strFile );
		// A missing file returns 0, the same as a failed delete.
		if ( file.exists() )
		{
			if( !file.delete() )
			{
				return 0;
			}
			return 1;
		}
		return 0;
	}
	// return 1  保存成功
	// return 0  保存失败
	public static int saveFile( String strFile, String strContent )
	{
		File file = new File( strFile );
		// The old file is deleted before writing. If the write then fails, the method returns 0
		// and the old content is already gone.
		if ( file.exists() )
		{
			file.delete();			
		}
		// try-with-resources closes the writer on success and on failure. The text is encoded in
		// the platform default charset.
		try ( FileWriter fileWriter = new FileWriter( strFile ) )
		{
			fileWriter.write( strContent );
		} catch ( IOException e )
		{
			return 0;
		}
		return 1;
	}
	
	public static String getFileContent( String strFile )
	{
		File file = new File( strFile );
		if ( !file.exists() )
		{
			return "";
		}
		// FileReader decodes with the platform default charset. An empty file also yields "", so
		// callers cannot tell it from a missing file.
		StringBuffer ret = new StringBuffer();		
		try ( FileReader fileReader = new FileReader( strFile );
				BufferedReader br = new BufferedReader( fileReader ) )
		{
			// Read char by char so line breaks come back as written. A missing file and a read
			// error both return "".
			int c = br.read();
			while ( c != -1 )
			{
				ret.append( (char) c );
				c = br.read();
			}
		} catch ( Exception e )
		{
			return "";
		}
		return ret.toString();
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
		// Cocos2dxActivity renders the game into the LuaGLSurfaceView returned here.
		return new LuaGLSurfaceView(this);
	}
    
}
