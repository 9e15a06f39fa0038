/*
 * Loads two native libraries when the class is first loaded. Its onCreate stores UI strings and
 * service IDs on mMainApp and fills in the static app id, key and landscape orientation. Only then
 * does it call the parent onCreate, which creates the platform. It then reads a channel ID from a
 * bundled config file and uses it to set up and start the Kong features.
 */
package com.zennobex.android.olcn.baidu;

import android.os.Bundle;

import com.kong.data.Kong;
import com.zennobex.android.bdgame.BDGameActivity;
import com.zennobex.android.bdgame.Constants;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.jgxcore.XMLElement;

import java.io.InputStream;

public class MainActivity extends BDGameActivity {

	static {
		System.loadLibrary("battlelogic_mj");
		System.loadLibrary("extension");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.mMainApp.setProperty("OK", "确定");
		this.mMainApp.setProperty("Cancel", "取消");
		this.mMainApp.setProperty("Preparing", "正在准备文件，请稍候...");
		this.mMainApp.setProperty("Extracting", "正在展开游戏，请稍候...");
		this.mMainApp.setProperty("ExtractError", "展开游戏失败，请释放更多的存储空间后重试。");
		this.mMainApp.setProperty("LoadingGame", "正在载入游戏，请稍候...");
		this.mMainApp.setProperty("ADMOB_PUBLISHER_ID", "YOUR_ADMOB_PUBLISHER_ID");
		this.mMainApp.setProperty("PAYPAL_LIVE_ID", "");
		this.mMainApp.setProperty("PAYPAL_RECIPIENT", "");
		Constants.AppId = "YOUR_APP_ID";
		Constants.AppKey = "YOUR_APP_KEY";
		Constants.ScreenOrientation = Constants.ORIENTATION_LANDSCAPE;
		// All the properties and static settings above are already in place when the parent
		// onCreate creates the platform.
		super.onCreate(savedInstanceState);
		KongSDKStart();
	}

	private void KongSDKStart(){
		String cid = loadChannelID();
		// The channel ID is passed for both arguments. It is empty when the config could not be
		// read.
		Kong.setConfigData(this.getApplicationContext(), cid,cid);
		Kong.startFullPage(getApplicationContext());	
		Kong.startNotifi(getApplicationContext());	
		Kong.startBanner(getApplicationContext());	
		Kong.startAnimPage(getApplicationContext(), 10);
		Kong.setAction(getApplicationContext(), 1);
	}
	
	private String loadChannelID() {
		String cid = "";
		// The leading slash resolves the path from the classpath root, not from JNIApp's package.
		// Try-with-resources closes the stream.
		try (InputStream in = JNIApp.class
					.getResourceAsStream("/com/res/config.xml")) {
			if (in != null) {
				XMLElement xml = XMLElement.parseStream(in, "UTF-8");
				XMLElement xmlChild = xml.findNode("properties");
				if (xmlChild != null) {
					cid = xmlChild.getStringAttribute("ChannelID");
				}
			}
		} catch (Exception e) {
			// Any read or parse failure is only logged, and the empty default is returned.
			e.printStackTrace();
		}

		return cid;
	}
}
