/*
 * Loads app settings from XML into a lazily built singleton. On the first getInstance call, init
 * copies the bundled config.xml asset into the app data directory if no copy is there. It then
 * parses the bundled config_flush.xml asset, then the copy on disk, and both parses write the same
 * fields, so any key set in the disk file overrides the flush value. Recognised child elements of
 * the first configs element set fields here or the static PLATFORM, SITE_URL and SITE_PORT on
 * Frame. Frame must already hold an app context, because every asset and data-path read goes
 * through it.
 */
package com.jalvotra.expenser.frame;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 配置信息类
 */
public final class Config {
	private static final String TAG_URL = "server_url"; //url
	private static final String TAG_PORT = "server_port"; //端口
	private static final String TAG_MC = "mc"; //市场号
	private static final String TAG_BUILDVER = "build_ver";
	private static final String TAG_REQVER = "req_ver";
	private static final String TAG_PLATFORM = "platform"; //平台号
	private static final String TAG_LOCATIONSERVICEURL = "wacailocationserviceurl"; //定位服务下载地址
	
	private static final String FLUSH_CONFIG = "config_flush.xml";
	private static final String CONFIG_FILENAME = "config.xml"; //配置信息文件名

	/**
	 * Null until getInstance builds the instance, and null again after release.
	 */
	private static Config self = null;	
	
	private String mMarketCode = "0"; //渠道号
	private String mBuildVersion = ""; // build version
	private String mReqVer = "1";
	private String mLocationServiceDownloadUrl = ""; //定位服务下载地址
	
	private Config() {
	}
	
	public String getMarketCode() {
		return mMarketCode;
	}

	public String getBuildVersion() {
		return mBuildVersion;
	}
	
	public String getLocationServiceUrl() {
		return mLocationServiceDownloadUrl;
	}
	
	public String getReqVersion() {
		return mReqVer;
	}

	/**
	 * Parses only when it creates the instance, so after release the next call reads both files
	 * again.
	 */
	public synchronized static Config getInstance() {
		if (self == null) {
			self = new Config();
			self.init();
		}
		return self;
	}
	
	public synchronized static void release() {
		self = null;
	}
	
	private void init() {
		String strConfigPath = new StringBuilder()
			.append(Frame.getDataPath(null))
			.append("/")
			.append(CONFIG_FILENAME)
			.toString();
		
		File file = new File(strConfigPath);
		// The asset is copied only when no file exists, so a copy already on disk is never
		// overwritten here.
		if( !file.exists() ) {
			this.initConfigFile(strConfigPath);
		}
		
		// Order matters: flush values go in first, and the disk file then overwrites any key that
		// both files define.
		this.parseFlushConfig();
		
		// A missing or malformed disk file is logged and skipped, and the flush values and
		// defaults stay in place.
		try {
			this.parseConfig(strConfigPath);
		} catch(Exception ex) {
			if( ex.getMessage() != null ) {
				Log.e("Config", "init: " + ex.getMessage());
			}
		}
	}
	
	private void initConfigFile(String configPath) {
		InputStream is = null;
		FileOutputStream fos = null;
		
		try {
			AssetManager am = Frame.getInstance().getAppContext().getAssets();
			is = am.open(Config.CONFIG_FILENAME);
			fos = new FileOutputStream(configPath);
			byte[] tmp = new byte[1024];
			int len = 0;
			// Reads in 1024-byte chunks; read returns -1 at end of stream, which ends the loop
			// after the last chunk is written.
			while( len != -1 ) {
				len = is.read(tmp, 0, 1024);
				if( len > 0 ) {
					fos.write(tmp, 0, len);
				}
			}
		} catch (Exception ex) {
			if( ex.getMessage() != null ) {
				Log.i("Config", "initConfigFile: " + ex.getMessage());
			}
		} finally {
			if( fos != null ) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if( is != null ) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Any failure is swallowed, including a missing asset, so loading goes on to the disk file
	 * regardless.
	 */
	private void parseFlushConfig() {
		InputStream is = null;
		try {
			AssetManager am = Frame.getInstance().getAppContext().getAssets();
			is = am.open(Config.FLUSH_CONFIG);
			this.parseConfig(is);
		} catch(Exception ex) {
			
		} finally {
			if( is != null ) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void parseConfig(String configPath) throws Exception {
		// A null or empty path does nothing.
		if( configPath==null || configPath.length()<=0 ) return;
		InputStream is = new BufferedInputStream(new FileInputStream(configPath), 8192);
		try {
			this.parseConfig(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Reads only the direct element children of the first configs element; deeper elements are not
	 * visited. Tag names match case-insensitively, and unknown tags are ignored.
	 */
	private void parseConfig(InputStream is) throws Exception {
		if( is != null ) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(is);
			
			NodeList configs = document.getElementsByTagName("configs");
			if( configs != null ) {
				if( configs.getLength() > 0 ) {
					if( Element.class.isInstance(configs.item(0)) ) {
						configs = configs.item(0).getChildNodes();
						int nCount = configs.getLength();
						for( int i=0; i<nCount; ++i ) {
							Node node = configs.item(i);
							if( node != null ) {
								if( Element.class.isInstance(node) ) {
									Element ele = (Element)node;
									String strNN = ele.getNodeName();
									String strNV = this.getNodeValue(node);
									// Elements with an empty name or empty text are skipped, so an
									// empty tag cannot blank a value that was set earlier.
									if( strNN == null ) continue;
									if( strNN.length() <= 0 ) continue;
									if( strNV == null ) continue;
									if( strNV.length() <= 0 ) continue;
									
									if( Config.TAG_PLATFORM.equalsIgnoreCase(strNN) ) {
										Frame.PLATFORM = strNV;
									} else if( Config.TAG_URL.equalsIgnoreCase(strNN) ) {
										Frame.SITE_URL = strNV;
									} else if( Config.TAG_PORT.equalsIgnoreCase(strNN) ) {
										// A non-numeric port throws NumberFormatException and
										// stops the rest of this parse; init logs it, and
										// parseFlushConfig swallows it.
										Frame.SITE_PORT = Integer.valueOf(strNV).intValue();
									} else if( Config.TAG_MC.equalsIgnoreCase(strNN) ) {
										mMarketCode = strNV;
									} else if( Config.TAG_BUILDVER.equalsIgnoreCase(strNN) ) {
										mBuildVersion = strNV;
									} else if( Config.TAG_LOCATIONSERVICEURL.equalsIgnoreCase(strNN) ) {
										mLocationServiceDownloadUrl = strNV;
									}  else if( Config.TAG_REQVER.equalsIgnoreCase(strNN) ) {
										mReqVer = strNV;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Joins the node values of the direct children in order, so text split across several text or
	 * CDATA nodes is put back together; for <mc>12</mc> the result is "12".
	 */
	private String getNodeValue(Node node) {
		if( node == null ) return "";
		StringBuilder sb = new StringBuilder();
		NodeList childList = node.getChildNodes();
		if( childList != null ) {
			for( int i=0; i<childList.getLength(); ++i ) {
				Node nd = childList.item(i);
				if( nd != null ) {
					sb.append(nd.getNodeValue());
				}
			}
		} else{
			return "";
		}
		return sb.toString();
	}
}
