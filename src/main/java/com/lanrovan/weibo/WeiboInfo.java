/*
 * Plain holder for one row of TBL_WEIBOINFO, which WeiboCenter.load fills field by field.
 */
package com.lanrovan.weibo;

/**
 *  微博配置信息
 *
 */
public final  class WeiboInfo  {
	
	/**
	 * 微博id
	 */
	public long id;
	
	/**
	 * 微博类型
	 */
	public long type;
	
	/**
	 * 微博名称
	 */
	public String name;
	
	public String apk;
	
	public String aps;
	
	public String tk;
	
	public String tks;
	
	public String wac;
	
	public boolean isrwc;
	
	/**
	 * Back-reference to the center that created this object, carried over by clone.
	 */
	private WeiboCenter center = null;
	
	public WeiboInfo(WeiboCenter center){
		this.center = center;
	}
	
	@Override
	public final Object clone(){
		WeiboInfo info = new WeiboInfo(this.center);
		
		info.apk = this.apk;
		info.aps = this.aps;
		info.id = this.id;
		info.isrwc = this.isrwc;
		info.name = this.name;
		info.tk = this.tk;
		info.tks= this.tks;
		info.type = this.type;
		info.wac = this.wac;
		
		return info;
	}
}
