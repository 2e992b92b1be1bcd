/*
 * Lets the web view's JavaScript control DLNA casting by forwarding each jsmethod_ call to the
 * DLNADeviceManager singleton and turning its callbacks into JSON replies. Discovery comes first
 * through startSearch, whose device-list events number the renderers; startDLNA then picks one by
 * that number and starts playback. The control calls take no device: stopDLNA, pause, resume,
 * seek, volume, the getters and playUrl are handed to the manager without one. Every reply carries
 * a boolean status, and failures add an err object holding msg. Search and player-monitor events
 * keep their JS callback alive, while the other calls answer once.
 */
package com.dorrobex.dlna;

import android.text.TextUtils;

import com.android.dlna.manager.DLNADeviceManager;
import com.android.dlna.player.control.IController;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so all device and playback state lives in the shared DLNADeviceManager
 * instance.
 */
public class DlnaModule extends UZModule {

	public DlnaModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * 
	 * @param moduleContext
	 *            {'param':{'timeOut':10}}
	 */
	public void jsmethod_startSearch(final UZModuleContext moduleContext) {
		// A missing timeOut falls back to 10 and is passed unchanged to startDiscovery, which
		// defines its unit.
		int timeOut = moduleContext.optInt("timeOut", 10);
		DLNADeviceManager.getInstance().startDiscovery(timeOut,
				new DLNADeviceManager.MediaRenderDeviceChangeListener() {
					@Override
					public void onStarted() {
						// 开始搜索设备
						JSONObject ret = new JSONObject();
						setJSONObject(ret, "status", true);
						setJSONObject(ret, "evenType", "onStarted");
						// The false flag keeps this callback registered so that
						// onDeviceListChanged and onFinished can report through it later; the
						// one-shot methods below pass true.
						moduleContext.success(ret, false);
					}

					@Override
					public void onDeviceListChanged(List<Device> list) {
						// 设备列表变化
						JSONObject ret = new JSONObject();
						setJSONObject(ret, "status", true);
						setJSONObject(ret, "evenType", "onDeviceListChanged");
						// Each device gets its list position as xh, the index that startDLNA later
						// looks up in getDeviceList(); with three devices the values are 0, 1 and
						// 2. If the list changes before startDLNA runs, that xh selects whatever
						// device is then at that position.
						int index = 0;
						JSONArray array = new JSONArray();
						for (Device device : list) {
							JSONObject item = new JSONObject();
							setJSONObject(item, "xh", index);
							setJSONObject(item, "name", device.getFriendlyName());
							array.put(item);
							index++;
						}
						setJSONObject(ret, "data", array);
						moduleContext.success(ret, false);
					}

					@Override
					public void onFinished() {
						// 搜索结束
						JSONObject ret = new JSONObject();
						setJSONObject(ret, "status", true);
						setJSONObject(ret, "evenType", "onFinished");
						moduleContext.success(ret, false);
					}
				});
	}

	public void jsmethod_stopSearch(UZModuleContext moduleContext) {
		// Replies success at once, whether or not the startSearch callback later receives
		// onFinished.
		DLNADeviceManager.getInstance().stopDiscovery();
		
		JSONObject ret = new JSONObject();
		setJSONObject(ret, "status", true);
		moduleContext.success(ret, true);
	}

	public void jsmethod_addEventListener(final UZModuleContext moduleContext) {
		// A single monitor forwards every player event to this call's callback, with the event
		// name under evenType plus any value it carries. Player errors arrive here with status
		// true and their text in errorMsg, not through the error channel.
		IController.PlayerMonitor playerMonitor = new IController.PlayerMonitor() {
			//准备播放
			@Override
			public void onPreparing() {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onPreparing");
				moduleContext.success(ret, false);
			}
			//获取播放时长
			@Override
			public void onGetMediaDuration(int time) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onGetMediaDuration");
				setJSONObject(ret, "totalTimeSeconds", time);
				moduleContext.success(ret, false);
			}
			//静音状态改变
			@Override
			public void onMuteStatusChanged(boolean isMute) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onMuteStatusChanged");
				setJSONObject(ret, "isMute", isMute);
				moduleContext.success(ret, false);
			}
			//音量变化
			@Override
			public void onVolumeChanged(int volume) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onVolumeChanged");
				setJSONObject(ret, "volume", volume);
				moduleContext.success(ret, false);
			}
			//播放
			@Override
			public void onPlay() {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onPlay");
				moduleContext.success(ret, false);
			}
			//暂停
			@Override
			public void onPause() {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onPause");
				moduleContext.success(ret, false);
			}
			//停止播放
			@Override
			public void onStop() {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onStop");
				moduleContext.success(ret, false);
			}
			//出错信息
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onError");
				setJSONObject(ret, "errorMsg", error);
				moduleContext.success(ret, false);

			}
			//播放进度更新
			@Override
			public void onProgressUpdated(int currentTime) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onProgressUpdated");
				setJSONObject(ret, "currentTimeSeconds", currentTime);
				moduleContext.success(ret, false);
				
			}
			@Override
			public void onSeekComplete() {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				setJSONObject(ret, "evenType", "onSeekComplete");
				moduleContext.success(ret, false);
				
			}

		};
		// The monitor is set on the manager singleton rather than on a device, so it reports
		// whatever playback the manager drives.
		DLNADeviceManager.getInstance().setPlayMonitor(playerMonitor);
	}

	/**
	 * 
	 * @param moduleContext
	 *            {'param':{'xh':10,'url':'www.baidu.com'}}
	 */
	public void jsmethod_startDLNA(final UZModuleContext moduleContext) {
		List<Device> devices = DLNADeviceManager.getInstance().getDeviceList();
		// Checks run in order (empty device list, then index range, then url), and the first
		// failure replies with an error and returns before any device is touched.
		if (devices.size() == 0) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			setJSONObject(ret, "status", false);
			setJSONObject(err, "msg", "没有发现设备");
			moduleContext.error(ret, err, true);
			return;
		}
		int xh = moduleContext.optInt("xh", 0);
		// xh defaults to 0, so with one device an omitted xh selects it; a negative or
		// past-the-end value, such as 3 with three devices, is rejected.
		if (xh < 0 || xh >= devices.size()) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			setJSONObject(ret, "status", false);
			setJSONObject(err, "msg", "xh no find");
			moduleContext.error(ret, err, true);
			return;
		}
		// TextUtils.isEmpty treats both null and "" as a missing url.
		String url = moduleContext.optString("url");
		if (TextUtils.isEmpty(url)) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			setJSONObject(ret, "status", false);
			setJSONObject(err, "msg", "url no find");
			moduleContext.error(ret, err, true);
			return;
		}

		Device device = devices.get(xh);
		// The listener returns false for every control action the device object receives.
		device.setActionListener(new ActionListener() {
			@Override
			public boolean actionControlReceived(Action action) {
				return false;
			}
		});
		// The reply comes from play's IResult, so the JS callback fires when the manager reports
		// success or an error string, not when this method returns.
		DLNADeviceManager.getInstance().play(device, url, new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	public void jsmethod_stopDLNA(final UZModuleContext moduleContext) {
		// Takes no device or parameters; the manager decides which renderer the stop goes to, as
		// it does for the calls below.
		DLNADeviceManager.getInstance().stop(new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	public void jsmethod_pause(final UZModuleContext moduleContext) {
		DLNADeviceManager.getInstance().pause(new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	public void jsmethod_resume(final UZModuleContext moduleContext) {
		DLNADeviceManager.getInstance().resume(new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	public void jsmethod_getDuration(final UZModuleContext moduleContext) {
		DLNADeviceManager.getInstance().getMediaDuration(new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				// result is stored unchanged under duration; its type and unit are whatever
				// getMediaDuration delivers.
				setJSONObject(ret, "duration", result);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	public void jsmethod_getPosition(final UZModuleContext moduleContext) {
		DLNADeviceManager.getInstance().getPositionInfo(new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				// As with duration, the position result is passed through without conversion.
				setJSONObject(ret, "position", result);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	/**
	 * 
	 * @param moduleContext
	 *            {'param':{'process':10}},只能是数字
	 */
	public void jsmethod_seek(final UZModuleContext moduleContext) {
		// No fallback is given, so a missing process yields optInt's own default, and the int goes
		// unchanged to seek.
		int times = moduleContext.optInt("process");
		DLNADeviceManager.getInstance().seek(times, new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	/**
	 * 
	 * @param moduleContext
	 *            {'param':{'volume':50}}
	 */
	public void jsmethod_volume(final UZModuleContext moduleContext) {
		// A missing volume becomes 50, and no range check is made here, so any value reaches
		// setVolume as given.
		int volume = moduleContext.optInt("volume", 50);
		DLNADeviceManager.getInstance().setVolume(volume, new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	/**
	 * 
	 * @param moduleContext
	 *            {'param':{'url':'www.baidu.com'}}
	 */
	public void jsmethod_playUrl(final UZModuleContext moduleContext) {
		// Unlike startDLNA, this call takes no xh and skips the device-list checks; only an empty
		// url is refused before the manager starts playback.
		String url = moduleContext.optString("url");
		if (TextUtils.isEmpty(url)) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			setJSONObject(ret, "status", false);
			setJSONObject(err, "msg", "url no find");
			moduleContext.error(ret, err, true);
			return;
		}

		DLNADeviceManager.getInstance().playUrl(url, new IController.IResult() {
			@Override
			public void onSuccess(Object result) {
				JSONObject ret = new JSONObject();
				setJSONObject(ret, "status", true);
				moduleContext.success(ret, true);
			}
			@Override
			public void onError(String error) {
				JSONObject ret = new JSONObject();
				JSONObject err = new JSONObject();
				setJSONObject(ret, "status", false);
				setJSONObject(err, "msg", error);
				moduleContext.error(ret, err, true);
			}
		});
	}

	/**
	 * Wraps JSONObject.put so that callers need no try block. A JSONException, such as one for a
	 * null key or a NaN number, is printed and the key is left out. A null value removes the key
	 * rather than storing it.
	 */
	private void setJSONObject(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
