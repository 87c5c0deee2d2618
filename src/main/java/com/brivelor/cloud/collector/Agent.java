/*
 * Agent is the single runtime instance that wires the collectors, the server sender (Cloud), the
 * server-driven settings and the watchdog alarm together, built from the app's metadata.
 * register() builds it, listens for screen on/off and alarm wake-up broadcasts, and queues an
 * initialise message. Each broadcast reaches process() through Receiver and becomes a plain string
 * message in MessageExecutor's shared queue. addMessage starts one low-priority worker thread
 * whenever none is running. That worker reads the settings, alarm and collectors back through the
 * package-private getters. Events are posted with sendEvents, and getDeviceEvent builds the
 * device-description event.
 */
package com.brivelor.cloud.collector;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.cloud.cncollector.CnCollectorBuilder;
import com.brivelor.cloud.collector.alarm.Alarm;
import com.brivelor.cloud.collector.device.DataInterface;
import com.brivelor.cloud.collector.device.DeviceData;
import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.collector.event.Event;
import com.brivelor.cloud.util.MetadataUtil;
import com.brivelor.cloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Agent 是数据采集的控制中心
 */
public class Agent {

    // 向服务器发送事件的业务对象
	private Cloud mCloud;
	
	// 存储收集到的各种数据，等等各种数据收集的组件
	private List<Collector> mCollectors = new ArrayList<Collector>();
	
	// 控制Agent的模块运行基本参数的设置
	private Setting mSetting;
	
	// SDK启动的标志
	private static AtomicBoolean mRegisterFlag = new AtomicBoolean(false);

	/**
	 * The one instance, set only by init; getInstance throws while it is null.
	 */
	private static Agent mAgent;
	/**
	 * Non-null exactly while a receiver is registered; this guards register against a second
	 * registration and lets unRegister act only once.
	 */
	private static Receiver mReceiver = null;

	private Context mContext;

	private Alarm mAlarm = null;

	/**
	 * Read and written only by the MessageExecutor thread on screen on/off messages; it starts
	 * true, so the active watchdog interval applies first.
	 */
	boolean mScreenOn = true;
	// 为了保护隐私，只上传Device ID
	private boolean mSendDeviceIDOnly = false;

	private static class VERSION {
		public static final String RELEASE = "3.0";
		public static final int RELEASE_INT = 3;
	}

	/**
	 * 构造函数是私有的，不允许外部构造，不允许继承，不让应用层去控制它
	 */
	private Agent(Context context) {

		// The application context is kept so the singleton does not hold a shorter-lived Activity
		// or Service context.
		mContext = context.getApplicationContext();

		// 获取meta信息
		String appID = MetadataUtil.getAppId(mContext);
		String appKey = MetadataUtil.getAppKey(mContext);

		Log.d("Agent", "constructor, appID is " + appID);

		// Either value missing aborts construction; init catches this exception and leaves the
		// agent unset.
		if (appID == null || appKey == null) {
			throw new RuntimeException("appID and appKey are not set!");
		}

		// 运行时设置
		Utils.mDebug = MetadataUtil.getDefaultBooleanValue("com.brivelor.collector.Debug",
				true, mContext);
		// Batch sending defaults to off, so Cloud posts events one at a time unless the metadata
		// enables it.
		boolean sendByBatch = MetadataUtil.getDefaultBooleanValue(
				"com.brivelor.collector.SendByBatch", false, mContext);

		// 初始化数据收集器
		CollectorBuilder builder = createAgentBuilder();

		// 初始化隐私选项
		mSendDeviceIDOnly = MetadataUtil.getDefaultBooleanValue(
				"com.brivelor.collector.SendDeviceIDOnly", false, mContext);

		String serverURL = MetadataUtil.getServerUrl(mContext);

		// cloud
		mCloud = new Cloud(appID, appKey, serverURL, sendByBatch);

		// setting
		mSetting = new Setting(context);
		
		// alarm
		mAlarm = new Alarm(context);
		// Uses the active interval because mScreenOn starts true; MessageExecutor switches
		// intervals later.
		mAlarm.setWatchDogInterval(mSetting.getWatchDogIntervalActive());

		// 启动数据收集组件
		Collector[] collectors = builder.createCollectors();
		// The CollectorBuilder contract allows null, which leaves the collector list empty.
		if (collectors != null) {
			Collections.addAll(mCollectors, collectors);
		}
	}
	
	private CollectorBuilder createAgentBuilder() {
		return new CnCollectorBuilder();
	}

	/**
	 * MessageExecutor's constructor and Cloud's local logging call this, so both need a successful
	 * init first.
	 */
	public synchronized static Agent getInstance() {
		if (null == mAgent) {
			throw new IllegalStateException("Agent is not initialized");
		}
		return mAgent;
	}

	/**
	 * Only the first successful call constructs. On failure the register flag is cleared, so a
	 * later register call can retry.
	 */
	private synchronized static void init(Context context) {
		if (mAgent == null) {
			try {
				mAgent = new Agent(context);
			} catch (Exception e) {
				Log.e("Agent", "init failed", e);
				mAgent = null;
				mRegisterFlag.set(false);
			}
		}
	}

	/**
	 * Register Agent and begin service
	 * 
	 * @param context
	 */
	public static void register(Context context) {
		// getAndSet lets only the first caller through; later calls return until unRegister or a
		// failed init clears the flag.
		if (mRegisterFlag.getAndSet(true)) {
			// already began
			return;
		}

		// 检查配置文件，初始化Agent
		init(context);

		// 接收系统的广播
		if (mReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction("action.alarm.wakeup");
			mReceiver = new Receiver();
			context.registerReceiver(mReceiver, intentFilter);
		}
		// A null intent queues the initialise message, which starts the first worker run. If init
		// failed, the flag is already false and process returns at once.
		process(null);
	}

	/**
	 * The instance itself is kept; clearing the flag only makes process drop later broadcasts and
	 * lets register run again.
	 */
	public static void unRegister(Context context) {
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			mRegisterFlag.set(false);
			mReceiver = null;
		}
	}

	/**
	 * Package actions become the intent's data string, a wake-up becomes the action plus ":" and
	 * lastTime, and any other action is queued as-is. A null intent or a null action queues the
	 * initialise message.
	 */
	static void process(Intent intent) {
		Log.d("Agent", "process, mRegisterFlag is " + mRegisterFlag);
		if (!mRegisterFlag.get()) {
			// Agent 不在运行状态
			return;
		}
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (isPackageAction(action)) {
					String data = intent.getDataString();
					if (!TextUtils.isEmpty(data)) {
						mAgent.addMessage(data);
					}
				} else if (action.contentEquals("action.alarm.wakeup")) {

					// A missing lastTime, or no extras at all, becomes 0, e.g. "action.alarm.wakeup:0".
					Long lastTime = intent.getLongExtra("lastTime",
							0L);

					// For example, lastTime 1500 gives "action.alarm.wakeup:1500", which
					// MessageExecutor splits on ":" to recover 1500.
					action = action + ":" + lastTime.toString();

					mAgent.addMessage(action);
				} else {
					mAgent.addMessage(action);
				}
				return;
			}
		}
		mAgent.addMessage("action.applog.initialise");
	}

	private static boolean isPackageAction(String action) {
		return !TextUtils.isEmpty(action)
				&& (action.contentEquals(Intent.ACTION_PACKAGE_ADDED)
						|| action.contentEquals(Intent.ACTION_PACKAGE_CHANGED)
						|| action.contentEquals(Intent.ACTION_PACKAGE_REMOVED) || action
							.contentEquals(Intent.ACTION_PACKAGE_REPLACED));
	}

	/**
	 * True only for the user-present and screen-off actions.
	 */
	public static boolean isUserProfileAction(String action) {
		return !TextUtils.isEmpty(action)
				&& (action.contentEquals(Intent.ACTION_USER_PRESENT) || action
						.contentEquals(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Receiver receives intent and add message, from multi-Threads
	 * 
	 * @param action
	 * @return true only if the message was already queued
	 */
	boolean addMessage(String action) {
		Utils.logDebug("addMessage: " + action);
		// A string still waiting in the queue is not added again, so repeated broadcasts collapse
		// into one until the worker removes it.
		if (MessageExecutor.getQueue().contains(action)) {
			return true;
		}
		if (MessageExecutor.getQueue().add(action)) {
			boolean run = false;
			// This uses the same lock the worker holds when it finds the queue empty and clears
			// the run flag. Either the running worker picks up the new item, or a new thread is
			// started here.
			synchronized (MessageExecutor.getQueue()) {
				if (!MessageExecutor.getRun().getAndSet(true))
					run = true;
			}
			if (run) {
				Utils.logDebug("Start a new thread to executeMessage");
				MessageExecutor t = new MessageExecutor();
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
		return false;
	}

	public int sendEvents(JSONArray events) {

		// Returns how many events Cloud reports as sent.
		return mCloud.sendEvents(events);
	}

	public Setting getSetting() {
		return mSetting;
	}

	public Context getContext() {
		return mContext;
	}

	List<Collector> getCollectors() {
		return mCollectors;
	}

	Alarm getAlarm() {
		return mAlarm;
	}

	/**
	 * Agent 的一些信息，用静态信息来代表，然后作为event的信息上传出去
	 * @return 设备信息的event
	 */
	public Event getDeviceEvent() {

		// The encoded device ID is always included; the other fields are added only when
		// SendDeviceIDOnly is off.
		Event event = new Event();

		event.put("_deviceID", Utils.getEncodedDeviceId(mContext));

		if (!mSendDeviceIDOnly) {
			DeviceData deviceDataCollection = new DeviceData(mContext);
			Map<String, DataInterface.Value> deviceStaticInfo = deviceDataCollection
					.getEntities();

			for (Map.Entry<String, DataInterface.Value> entry : deviceStaticInfo.entrySet()) {
				String key = entry.getKey();
				DataInterface.Value value = entry.getValue();

				// Value types other than these five are skipped.
				switch (value.getType()) {
				case DataInterface.Value.Type.STRING:
					event.put(key, value.getString());
					break;
				case DataInterface.Value.Type.INTEGER:
					event.put(key, value.getInt());
					break;
				case DataInterface.Value.Type.LONG:
					event.put(key, value.getLong());
					break;
				case DataInterface.Value.Type.FLOAT:
					event.put(key, value.getFloat());
					break;
				case DataInterface.Value.Type.DOUBLE:
					event.put(key, value.getDouble());
					break;
				default:
					break;
				}
			}

			event.put("CHANGE_SDK_VERSION", VERSION.RELEASE);
			event.put("CHANGE_SDK_VERSION_CODE", VERSION.RELEASE_INT);
		}

		return event;
	}

}
