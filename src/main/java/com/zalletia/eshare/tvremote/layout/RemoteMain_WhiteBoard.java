/*
 * Fetches whiteboard page images from a remote HTTP endpoint and shows them in a grid. The user
 * can open one page full-size or select pages and save them to external storage. Fetching and
 * downloading run on background threads, and results return to the UI thread as handler messages.
 * Current_Mode picks one of three modes: grid, single page, or grid with selection marks. The
 * adapter reads Current_Mode, list_select and isNeedRefresh on every getView, so each change to
 * them is followed by notifyDataSetChanged. reset(ip) points the view at a server and starts the
 * first refresh.
 */
package com.zalletia.eshare.tvremote.layout;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import com.zalletia.eshare.tvremote.widget.TouchImageView;
import com.eshare.donviewclient.R;
import com.eshare.util.MatrixUtils;
import com.eshare.util.HttpUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RemoteMain_WhiteBoard extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	
	
	/**
	 * When true, grid thumbnails bypass Picasso's memory and network caches so refreshed pages are
	 * fetched again; it is cleared while a download runs and set again on DOWNLOAD_FINISH.
	 */
	private boolean isNeedRefresh = true;
	private ViewGroup layout_show_all;
	private ViewGroup layout_show_signal;
	
	private TouchImageView mImageView;
	
	/**
	 * Grid position opened in single mode; -1 means none, and switchMode skips loading for any
	 * index outside the URL list.
	 */
	private int current_click_index = -1;
	
	//interal
	private static final int REFRESH_RESULT_SUCCESS=1;
	private static final int REFRESH_RESULT_EMPTY=2;
	private static final int UPDATE_MATRIX=0;
	private static final int DOWNLOAD_FINISH=3;
	
	/**
	 * MODE_SHOW_DOWNLOAD shows the same grid container as MODE_SHOW_ALL; only the adapter's
	 * selection marks and caching differ.
	 */
	private static final int MODE_SHOW_ALL=0;
	private static final int MODE_SHOW_SINGLE=1;
	private static final int MODE_SHOW_DOWNLOAD=2;
	private int Current_Mode;
	
	private static final String TAG="RemoteMain_WhiteBoard";
	
	private Button btn_refresh,btn_download;
	private GridView gv_images;
	private ImageAdapter mImageAdapter;
	
	private TextView tv_empty_msg;
	
	//datas
	private WhiteBoardInfor mWhiteBoardInfor;
	private Context mContext;
	/**
	 * One selection flag per page URL at the same index, kept the same size as the board by
	 * resetListSelect.
	 */
	private List<Boolean> list_select;
	
	Gson gson=new Gson();
	
	private String WHITEBOARD_URL="http://192.168.0.62:8000/getPages";  
	public RemoteMain_WhiteBoard(Context context) {
		this(context,null);
	}
	
	
	public RemoteMain_WhiteBoard(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public RemoteMain_WhiteBoard(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initview(context);
	}
	
	private void initview(Context context)
	{
		mContext=context;
		LayoutInflater.from(context).inflate(R.layout.layout_white_board,this);
		gv_images=(GridView) findViewById(R.id.gridview);
		btn_refresh=(Button) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		
		btn_download=(Button) findViewById(R.id.btn_download);
		btn_download.setOnClickListener(this);
		
		mWhiteBoardInfor=new WhiteBoardInfor();
		
		list_select=new ArrayList<Boolean>();

		
		mImageAdapter =new ImageAdapter(context);
		gv_images.setAdapter(mImageAdapter);
		gv_images.setOnItemClickListener(this);

		layout_show_all=(ViewGroup) findViewById(R.id.layout_show_all);
		layout_show_signal=(ViewGroup) findViewById(R.id.layout_show_signal);
		
		mImageView=(TouchImageView) findViewById(R.id.imageView);
		
		tv_empty_msg=(TextView) findViewById(R.id.tv_empty_msg);
		
		findViewById(R.id.btn_return_all).setOnClickListener(this);
	}
	
	/**
	 * For a board with 3 pages this leaves [false, false, false], clearing any earlier selection.
	 */
	private void resetListSelect()
	{
		list_select.clear();
		for(int i=0;i<mWhiteBoardInfor.getImageUrlList().size();i++)
		{
			list_select.add(false);
		}
	}
	
	private ProgressDialog progressDialog;
	
	private int Current_Bitmap_width,Current_Bitmap_height;
	/**
	 * Created on the thread that builds the view, so handleMessage and posted runnables run there
	 * and may touch views.
	 */
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==UPDATE_MATRIX)
			{
				// Uses the view's current size and the bitmap size recorded by the transformation
				// to fit the page into the view.
				Matrix matrix=MatrixUtils.createScaleMatrix(mImageView.getWidth(), mImageView.getHeight(), Current_Bitmap_width, Current_Bitmap_height);
				mImageView.setImageMatrix(matrix);
			}else if(msg.what==REFRESH_RESULT_SUCCESS)
			{
				btn_refresh.setEnabled(true);
				switchMode(MODE_SHOW_ALL);
				tv_empty_msg.setVisibility(View.GONE);	
				mImageAdapter.notifyDataSetChanged();
			}else if(msg.what==REFRESH_RESULT_EMPTY)
			{
				btn_refresh.setEnabled(true);
				switchMode(MODE_SHOW_ALL);
				tv_empty_msg.setVisibility(View.VISIBLE);
				mImageAdapter.notifyDataSetChanged();
			}else if(msg.what==DOWNLOAD_FINISH)	
			{
				// arg1 is the count of pages that failed to save; zero selects the success text,
				// any other value selects the failure text.
				Toast.makeText(mContext, mContext.getString(msg.arg1==0?R.string.download_finish_msg:R.string.download_save_failed_msg,"AcmeBoard"), Toast.LENGTH_LONG).show();
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
				// Later grid loads bypass the caches again.
				isNeedRefresh=true;
			}
		}
	};

	/**
	 * Collects the selected URLs in board order; for example, flags [true, false, true] on 3 pages
	 * download pages 0 and 2. With nothing selected it returns before showing a dialog.
	 */
	private void startDownLoadImages()
	{
		final List<String> list_download=new ArrayList<String>();
		for(int i=0;i<mWhiteBoardInfor.getImageUrlList().size();i++)
		{
			// The size check keeps this safe if list_select is shorter than the URL list.
			if(i<list_select.size()&&list_select.get(i))
			{
				list_download.add(mWhiteBoardInfor.getImageUrlList().get(i));
			}
		}
		if(list_download.size()<=0)
		{
			return;
		}
		// Indeterminate and not cancelable, so only the DOWNLOAD_FINISH message closes it.
		progressDialog=ProgressDialog.show(mContext,mContext.getString(R.string.downloading), "", true, false);
		Thread downLoadImageThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				int failed=0;
				for(int i=0;i<list_download.size();i++)
				{
					Bitmap bitmap=downloadBitmap(list_download.get(i));
					// 下载失败时跳过该图片
					if(bitmap==null)
					{
						continue;
					}
					if(!saveImage(bitmap, Environment.getExternalStorageDirectory().getPath()+"/AcmeBoard"))
					{
						failed++;
					}
					// Frees the pixel memory before the next page is downloaded.
					bitmap.recycle();
				}
				// Sent even when every page failed, so the dialog is always dismissed. arg1
				// counts the pages that could not be written.
				handler.obtainMessage(DOWNLOAD_FINISH, failed, 0).sendToTarget();
			}
		});
		downLoadImageThread.start();
	}
	/**
	 * Stores the mode and swaps the grid and single-page containers, but does not notify the
	 * adapter; callers that change grid content do that themselves.
	 */
	private void switchMode(int mode)
	{
		Log.e(TAG, "mode:"+mode);
		Current_Mode=mode;
		switch (mode) {
		case MODE_SHOW_ALL:
			layout_show_all.setVisibility(View.VISIBLE);
			layout_show_signal.setVisibility(View.GONE);
			break;
		case MODE_SHOW_SINGLE:
			layout_show_all.setVisibility(View.GONE);
			layout_show_signal.setVisibility(View.VISIBLE);
			if(current_click_index>=0&&current_click_index<mWhiteBoardInfor.getImageUrlList().size())
			{	
				// The full-size page skips both caches and goes through the transformation, so the
				// matrix is refitted to each newly loaded bitmap.
				Picasso.with(mContext).load(mWhiteBoardInfor.getImageUrlList().get(current_click_index)).placeholder(R.drawable.ic_thumb_image).transform(transformation).memoryPolicy(MemoryPolicy.NO_CACHE) .networkPolicy(NetworkPolicy.NO_CACHE).error(R.drawable.ic_thumb_image).into(mImageView);	
			}
			break;
		case MODE_SHOW_DOWNLOAD:
			layout_show_all.setVisibility(View.VISIBLE);
			layout_show_signal.setVisibility(View.GONE);
			resetListSelect();
			break;
		}
	}
	
	/**
	 * Picasso runs this off the UI thread, which is why it only records the size and posts
	 * UPDATE_MATRIX. It returns the source unchanged, so nothing is recycled here. The key is the
	 * same for every image.
	 */
	Transformation transformation =new Transformation() {
		
		@Override
		public String key() {
			// The key is constant, so Picasso sees the same transformation key for every image.
			return "transformation" + " desiredWidth";
		}
		
		@Override
		public Bitmap transform(Bitmap source) {
			Log.e(TAG, "width:"+mImageView.getWidth());
			Current_Bitmap_width=source.getWidth();
			Current_Bitmap_height=source.getHeight();
			// The matrix is built later on the UI thread from the width and height stored above.
			handler.sendEmptyMessage(UPDATE_MATRIX);
			return source;
		}
	};
    /** 
     * 传入网络图片url,通过HttpURLConnection返回一个bitmap对象,失败时返回null 
     */ 
    public Bitmap downloadBitmap(String url) 
    { 
        URL imageurl = null; 

        Bitmap bitmap = null; 
        try { 
            imageurl = new URL(url); 
            HttpURLConnection conn = (HttpURLConnection) imageurl.openConnection(); 
            conn.setConnectTimeout(6000);//设置超时 
            conn.setDoInput(true); 
            conn.setUseCaches(false);//不缓存 
            InputStream is = conn.getInputStream(); 
            bitmap = BitmapFactory.decodeStream(is);
            is.close(); 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        return bitmap; 

    }
    
    /**
     * Disables the refresh button until a REFRESH_RESULT message re-enables it, then fetches and
     * parses the page list with Gson on a new thread.
     */
    public void refresh()
    {
    	btn_refresh.setEnabled(false);
    	Log.e(TAG, "strart refresh");
    	new Thread(new Runnable()
    	{
			@Override
			public void run() {
				String result;
				WhiteBoardInfor temp;
				try {
					result=HttpUtils.doGet(null, "utf-8", WHITEBOARD_URL);
					Log.e(TAG, "result"+result);
					temp=gson.fromJson(result,WhiteBoardInfor.class);
					Log.e(TAG, "infor "+temp);
					if(temp!=null)
					{
						final WhiteBoardInfor board=temp;
						// The grid reads the board on the UI thread, so it is swapped there, before
						// the result below notifies the adapter.
						handler.post(new Runnable() {
							@Override
							public void run() {
								mWhiteBoardInfor=board;
								// Resized with the new board, so the grid never indexes past
								// list_select.
								resetListSelect();
							}
						});
						if(board.getImageUrlList().size()!=0)
						{
							handler.sendEmptyMessage(REFRESH_RESULT_SUCCESS);
						}else
						{
							handler.sendEmptyMessage(REFRESH_RESULT_EMPTY);
						}
						return;
					}
				} catch (Exception e) {

				}
				// Reached when parsing returns null or anything throws; mWhiteBoardInfor is left
				// unchanged and the empty message is shown.
				handler.sendEmptyMessage(REFRESH_RESULT_EMPTY);
			}
    	}).start();
    	
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			// A manual refresh always reloads thumbnails past the caches.
			isNeedRefresh=true;
			refresh();
			break;
		case R.id.btn_download:
			// First press enters selection mode; the second returns to the grid and downloads the
			// selected pages. In single-page mode the press does nothing.
			if(Current_Mode==MODE_SHOW_ALL)
			{
				switchMode(MODE_SHOW_DOWNLOAD);
				mImageAdapter.notifyDataSetChanged();
			}else if(Current_Mode==MODE_SHOW_DOWNLOAD)
			{
				switchMode(MODE_SHOW_ALL);
				// Set before the redraw so the grid reuses cached thumbnails while the download
				// runs.
				isNeedRefresh=false;
				mImageAdapter.notifyDataSetChanged();
				startDownLoadImages();
			}
			break;
		case R.id.btn_return_all:
			switchMode(MODE_SHOW_ALL);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Reads mWhiteBoardInfor and list_select from the enclosing view, so it shows whatever board
	 * is current when the grid redraws.
	 */
	class ImageAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mInflater;
		public ImageAdapter(Context context)
		{
			mContext=context;
			mInflater=LayoutInflater.from(context);
		}
		

		/**
		 * Positions beyond list_select count as unselected.
		 */
		private Boolean getIsSelected(int index)
		{
			if(index<list_select.size())
			{
				return list_select.get(index);
			}else 
			{
				return false;
			}
		}
		@Override
		public int getCount() {
			return mWhiteBoardInfor.getImageUrlList().size();
		}

		@Override
		public Object getItem(int position) {
			return  mWhiteBoardInfor.getImageUrlList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder  holder=null;
			if(convertView==null)
			{	
				convertView=mInflater.inflate(R.layout.whiteboard_image_item, null);
				holder=new ViewHolder();
				holder.icon_select=(ImageView) convertView.findViewById(R.id.icon_select);
				holder.icon=(ImageView) convertView.findViewById(R.id.icon_one);
				convertView.setTag(holder);
			}else
			{
				holder=(ViewHolder) convertView.getTag();
			}
			RequestCreator creator;
			// Selection mode shows the mark and loads thumbnails with Picasso's default caching.
			if(Current_Mode==MODE_SHOW_DOWNLOAD)
			{
				holder.icon_select.setVisibility(View.VISIBLE);
				if(getIsSelected(position))
				{
					holder.icon_select.setSelected(true);
				}else {
					holder.icon_select.setSelected(false);
				}
				creator = Picasso.with(mContext).load(mWhiteBoardInfor.getImageUrlList().get(position)).placeholder(R.drawable.ic_thumb_image);  
			}else
			{
				// The row view may be recycled from selection mode, so the mark is reset here.
				holder.icon_select.setSelected(false);
				holder.icon_select.setVisibility(View.INVISIBLE);
				
				if(isNeedRefresh)
				{
					creator = Picasso.with(mContext).load(mWhiteBoardInfor.getImageUrlList().get(position)).placeholder(R.drawable.ic_thumb_image) .memoryPolicy(MemoryPolicy.NO_CACHE) .networkPolicy(NetworkPolicy.NO_CACHE);  
				}else
				{
					creator = Picasso.with(mContext).load(mWhiteBoardInfor.getImageUrlList().get(position)).placeholder(R.drawable.ic_thumb_image);
				}
			}
			creator.error(R.drawable.ic_thumb_image).into(holder.icon);
			
			return convertView;
		}
		

		/**
		 * Flips the flag at index; an index past list_select is ignored.
		 */
		public void toggleSelected(int index)
		{
			if(index<list_select.size())
			{
				Boolean res=list_select.get(index);
				res=!res;
				list_select.set(index, res);
			}
			
		}
		class ViewHolder {  
			ImageView icon_select;
			ImageView icon;  
		}
		

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only clicks on the grid are handled.
		if(parent.getId()==R.id.gridview)
		{
			// In MODE_SHOW_SINGLE the grid is hidden, so clicks are ignored.
			if(Current_Mode==MODE_SHOW_ALL)
			{
				current_click_index=position;
				switchMode(MODE_SHOW_SINGLE);
				
			}else if(Current_Mode==MODE_SHOW_DOWNLOAD)
			{
				mImageAdapter.toggleSelected(position);
				mImageAdapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * The URL always uses port 8000 and the getPages path. The refresh runs asynchronously, so the
	 * mode switch below takes effect first.
	 */
	public void reset(String ip) {
		WHITEBOARD_URL = "http://" + ip + ":8000/getPages";
		Log.e(TAG, "WHITEBOARD_URL "+WHITEBOARD_URL);
		refresh();
		switchMode(MODE_SHOW_ALL);
	}



    /**
     * Called from the download thread, not the UI thread. Returns false when the page could not
     * be written.
     */
    @SuppressLint("WrongThread")  
    public boolean saveImage(Bitmap bitmap, String path) {  
        // mkdir creates only the last directory of path.
        File appDir = new File(path);  
        if (!appDir.exists()) {  
            appDir.mkdir();  
        }  
    	// Each file is named after the current time in milliseconds with a .jpg suffix.
    	File file=new File(path+"/"+System.currentTimeMillis()+".jpg");
        try {  
            FileOutputStream fos = new FileOutputStream(file);  
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
            fos.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
            return false;
        }   
        return true;
  
    }
   

}
