/*
 * Backs a list view of files: setFiles copies a list into the adapter and triggers a refresh, and
 * getView turns each File into a row with a name and an icon. Rows are recycled through a
 * ViewHolder stored as the view tag, so every visible field is reset on each bind. The icon comes
 * from one of three sources, checked in order: a back marker for a special first entry, the image
 * itself through ImageLoader when FileManager reports an image, and otherwise the directory icon
 * or a drawable chosen by iconFor.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.debug.FileManager;
import com.zalletia.escreen.util.ImageLoader;
import com.eshare.donviewclient.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    /**
     * Owned by the adapter. setFiles replaces its contents in place, and getFiles hands out this
     * same list, so edits made through it appear only after notifyDataSetChanged.
     */
    private ArrayList<File> files = new ArrayList<File>();
    private Context context;
    private FileManager fileTypeChecker;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    public FileListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        fileTypeChecker = FileManager.getInstance(context);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Audio and video are decided by MIME type before any extension test. The remaining tests are
     * case-sensitive suffix matches, so "report.pdf" gets the pdf icon while "report.PDF" falls
     * through to unknownfile.
     */
    private static int iconFor(String name) {
        if (MimeTypes.getMimeType(name).contains("audio")) {
            return R.drawable.audio_x_generic;
        } else if (MimeTypes.getMimeType(name).contains("video")) {
            return R.drawable.video_x_generic;
        } else if (name.endsWith(".apk")) {
            return R.drawable.apk;
        } else if (name.endsWith(".c")) {
            return R.drawable.c;
        } else if (name.endsWith(".cpp")) {
            return R.drawable.cpp;
        } else if (name.endsWith(".cs")) {
            return R.drawable.cs;
        } else if (name.endsWith(".htm") || name.endsWith(".html")) {
            return R.drawable.html;
        } else if (name.endsWith(".txt")) {
            return R.drawable.txt;
        } else if (name.endsWith(".epub")) {
            return R.drawable.epub;
        } else if (name.endsWith(".pdf")) {
            return R.drawable.pdf;
        } else if (name.endsWith(".zip") || name.endsWith(".rar")) {
            return R.drawable.zip;
        } else if (name.endsWith(".doc") || name.endsWith(".docx")) {
            return R.drawable.doc;
        } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            return R.drawable.ppt;
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return R.drawable.xls;
        }
        return R.drawable.unknownfile;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    /**
     * Copies the given elements, so later changes to the caller's list do not reach the adapter;
     * notifyDataSetChanged makes the list view rebind its rows.
     */
    public void setFiles(List<File> files) {
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int pos) {
        return files.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids are only positions, so an id does not stay with a file when the list changes.
        return pos;
    }

    class ViewHolder {
        TextView name;
        ImageView icon;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int iconResId;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.name.setTextColor(Color.BLACK);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Visibility and color are reset on every bind because a recycled row may carry state set
        // for another file.
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setTextColor(Color.BLACK);
        File f = files.get(pos);
        // A first entry whose name ends in ".#" is shown as a localized back row with the back
        // icon, skipping the name and type logic.
        if ((pos == 0) && f.getName().endsWith(".#")) {
            holder.name.setText(context.getResources().getString(R.string.back));
            holder.icon.setImageResource(R.drawable.icon_button_back_normal);
            return convertView;
        }
        String name = f.getName();
        if (f.isDirectory()) {
            iconResId = R.drawable.inode_directory;
        } else {
            iconResId = iconFor(name);
        }
        holder.name.setText(name);
        // Images show their own content, loaded from the absolute path; the computed iconResId is
        // used for everything else.
        if (fileTypeChecker.isImage(f)) {
            imageLoader.displayImage(holder.icon, Uri.parse(f.getAbsolutePath()));
        } else {
            holder.icon.setImageResource(iconResId);
        }
        return convertView;
    }
}
