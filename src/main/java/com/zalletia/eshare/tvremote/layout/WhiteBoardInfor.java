/*
 * Holds the fields Gson reads from the getPages response: a page count, a list of per-page string
 * maps and a time string. getImageUrlList derives the page URLs from each map's board_page_url
 * entry and caches them for later calls.
 */
package com.zalletia.eshare.tvremote.layout;

import java.util.ArrayList;
import java.util.Map;

/**
 * Filled from the getPages response in RemoteMain_WhiteBoard.refresh.
 */
public class WhiteBoardInfor {
	
	private int board_page_count;
	private ArrayList<Map<String, String>> board_pages;
	private String board_time;
	
	/**
	 * Writes one map per line, each ending with CRLF, for toString; returns null when there are no
	 * pages.
	 */
	private  String board_pagesToString()
	{
		if(board_pages==null)
		{
			return null;
		}
		String result="";
		for(int i = 0;i < board_pages.size();i++)
		{
			result+=board_pages.get(i).toString()+"\r\n";
		}
		return result;
		
	}
	
	/**
	 * Built on the first getImageUrlList call and not rebuilt, so a later setBoard_pages does not
	 * change it.
	 */
	private ArrayList<String> list_url;
	public int getBoard_page_count() {
		return board_page_count;
	}


	public ArrayList<Map<String, String>> getBoard_pages() {
		return board_pages;
	}


	public String getBoard_time() {
		return board_time;
	}


	/**
	 * Two pages give their two board_page_url values in order; a map without that key adds null.
	 * With no pages, an empty list is cached and returned.
	 */
	public ArrayList<String> getImageUrlList()
	{
		if(list_url==null){
			list_url=new ArrayList<String>();
			if(board_pages==null)
			{
				return list_url;
			}
			for(int i=0;i<board_pages.size();i++)
			{
				
				list_url.add(board_pages.get(i).get("board_page_url"));
			}
		}
		return list_url;
	}
	public void setBoard_page_count(int board_page_count) {
		this.board_page_count = board_page_count;
	}


	public void setBoard_pages(ArrayList<Map<String, String>> board_pages) {
		this.board_pages = board_pages;
	}


	public void setBoard_time(String board_time) {
		this.board_time = board_time;
	}


	public WhiteBoardInfor() {
		super();
	}
	
	

	@Override
	public String toString() {
		return "WhiteBoardInfor [board_page_count=" + board_page_count
				+ ", board_pages=" + board_pagesToString() +", board_time="
				+ board_time + "]";
	}


}
