/*
 * Plain record of one downloaded package, with a getter and setter for each value: local key,
 * server package id, name, preview image address and folder.
 */
package com.telribex.expression.data;

/**
 * 已下载的表情包，保存在数据库download中
 */
public class DownloadDB {
	private int id;//主键
	/**
	 * The server's package id, which CategoryTest compares with the id of the item it downloaded.
	 */
	private String imgID;//服务器上的表情包id
	private String name;//表情包名称
	private String imgurl;//预览图地址
	private String path;//表情包的文件夹地址

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImgID() {
		return imgID;
	}

	public void setImgID(String imgID) {
		this.imgID = imgID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
