/*
 * Loads app settings from XML into a lazily created singleton and into FrameManager's static
 * server fields. On the first getInstance call, config.xml is copied from assets into the app data
 * directory if it is absent. The asset config_flush.xml is parsed next, then the data-directory
 * config.xml, so an element in the second file overrides the same element in the first.
 * parseConfig writes each recognised non-empty element straight to its target field, so elements
 * found in neither file keep their defaults. FrameManager must already hold a context, because
 * both the data path and the assets come from it.
 */
package com.lanrovan;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.lanrovan.data.XmlRecord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class AppConfig {
    /**
     * Set once by getInstance and never cleared, so later calls return the same object without
     * reading any file again.
     */
    private static AppConfig instance = null;
    
    // 平台
    private String channelCode = "0";
    // 版本控制标志位
    private String buildVersion = "";
    
    /**
     * Stays null unless a config file supplies a non-empty locale element.
     */
    private String locale = null;
    
    private String serviceUrl = "";
    private String locationServiceUrl = "";
    
    private AppConfig() {}
	
	/**
	 * Null input is ignored. Only the first configs element is read, and only its direct element
	 * children. Each name is matched ignoring case, and an empty text value is skipped, so an
	 * earlier file's value or the default is kept.
	 */
	private void parseConfig(final InputStream input) throws IOException, ParserConfigurationException, SAXException {
    	if( input != null ) {
	        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        final DocumentBuilder builder = factory.newDocumentBuilder();
	        final Document xml = builder.parse(input);
	        
	        final NodeList configs = xml.getElementsByTagName("configs");
	        if( configs != null && configs.getLength() > 0 ) {
	        	final Node config = configs.item(0);
	        	if( Element.class.isInstance(config) ) {
	        		final NodeList childNodes = config.getChildNodes();
	        		final int nodeCount = childNodes.getLength();
	        		for(int i = 0; i < nodeCount; ++i ) {
	        			final Node node = childNodes.item(i);
	        			if( node != null && Element.class.isInstance(node)) {
	        				final String name = node.getNodeName();
	        				final String value = XmlRecord.getNodeText(node);
	        				if( name != null) {
	        					if( value.length() > 0 ) {
	        					// Element names that match no branch fall through every test and
	        					// are ignored.
	        					if( "platform".equalsIgnoreCase(name) ) {
	        						FrameManager.platform = value;
	        					} else if( "server_url".equalsIgnoreCase(name) ) { // 同步服务器地址
	        						FrameManager.serverUrl = value;
	        					} else if( "server_port".equalsIgnoreCase(name) ) { // 同步服务器端口
	        						// Integer.valueOf throws on non-numeric text, which ends this
	        						// parse and leaves the file's later elements unread;
	        						// getInstance catches the exception. The source_type branch
	        						// below catches and logs its own parse failure instead.
	        						FrameManager.serverPort = Integer.valueOf(value);
	        					} else if ("source_type".equalsIgnoreCase(name)) {
				        			try {
				        				FrameManager.sourceType = Integer.parseInt(value);
				        			} catch(NumberFormatException e) {
				        				Log.e("Config", "get source type integer failed: " + value);
				        			}
				        		} else if( "mc".equalsIgnoreCase(name)) {
	        						channelCode = value;
	        					} else if ("build_ver".equalsIgnoreCase(name)) {
	        						buildVersion = value;
				            	} else if( "locale".equalsIgnoreCase(name) ) {
	        						locale = value;
	        					} else if ("wacaiserviceurl".equalsIgnoreCase(name)) {
	        						serviceUrl = value;
	        					} else if ("wacailocationserviceurl".equalsIgnoreCase(name)) {
	        						locationServiceUrl = value;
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
	 * Copies the asset config.xml byte for byte into configFile. If the asset cannot be opened, it
	 * returns without creating the file, and getInstance's later read of that path then fails and
	 * is logged. Other failures are logged only when they carry a message, and both streams are
	 * closed in finally.
	 */
	private static void copyConfigFile(final String configFile) {

	    InputStream input = null;
	    OutputStream output = null;
	    try {
			final Context context = FrameManager.getInstance().getContext();
			final AssetManager assets = context.getAssets();
			try {
				input = assets.open("config.xml");
			} catch(Exception e) {
				// init from config_flush.xml;
				return;
			}

			output = new FileOutputStream(configFile);
		    byte[] buffer = new byte[1024];
		    int r = 0;
		    // r starts at 0 so the loop body runs at least once. read returns -1 at end of stream,
		    // and only positive counts are written.
		    while(r != -1)
		    {
		        r = input.read(buffer, 0, 1024);
		        if (r > 0)
		        {
		            output.write(buffer, 0, r);
		        }
		    }
	    } catch (Exception e) {
	    	if (e.getMessage() != null) {
				Log.i("Config", "initConfigFile: " + e.getMessage());
			}
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
		        try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
	}
	 
	public final static synchronized AppConfig getInstance() {
		if( instance == null ) {
			final AppConfig config = new AppConfig();
			instance = config;
			// getDataPath(null) falls back to FrameManager's stored context while the data path is
			// not yet cached.
			final String configFileName = FrameManager.getDataPath(null) + "/config.xml";
			File configFile = new File(configFileName);
			if(!configFile.exists()) {
				copyConfigFile(configFileName);
			}
			
			// 首先解析assets中的config_flush.xml
			InputStream input = null;
			try {
			    // Failures here, including a missing asset, are swallowed silently so the second
			    // file is still read.
			    input = FrameManager.getInstance().getContext().getAssets().open("config_flush.xml");
			    config.parseConfig(input);
			} catch (Exception e) {
			} finally {
				if (input != null) {
			        try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
			    }
			}

			// 其次解析内部存储的config.xml
			InputStream inputStream = null;
			try {
				if( configFileName!= null && configFileName.length() > 0 ) {
					// A missing file raises FileNotFoundException, which is logged below; the
					// values from config_flush.xml then stand.
					inputStream = new BufferedInputStream(new FileInputStream(configFileName),8192);
					config.parseConfig(inputStream);
				}
			} catch(Exception e) {
				if(e.getMessage() != null ) {
					Log.e("Config","init: "+e.getMessage());
				}
			} finally {
				if (inputStream != null) {
			        try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
			    }
			}

        }
    	return instance;
    }
	 
	 /**
	  * 用于标志不同平台的配置，例如国际版，国内版，或者市场不同版本的关键字
	  */
	 public final String getChannelCode() {
		 return this.channelCode;
	 }
	 
	 public final String getBuildVersion()
	 {
		 return this.buildVersion;
	 }
	 
	 public final String getLocale()
	 {
		 return locale;
	 }

	/**
	 * Returns locationServiceUrl, which is empty unless parseConfig set it.
	 */
	public final String getDownloadUrl() {
		return locationServiceUrl;
	}
}
