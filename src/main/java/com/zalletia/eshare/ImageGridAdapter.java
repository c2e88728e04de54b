/*
 * A grid adapter over FileListAdapter's file list that reuses item views through a ViewHolder kept
 * in each view's tag. Folders get a fixed icon and their name; files hand their image view to the
 * shared ImageLoader and hide the name.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eshare.donviewclient.R;
import com.zalletia.escreen.util.ImageLoader;

import java.io.File;

/**
 * The image grid: the file list's files, where a folder shows its name, an image its thumbnail.
 */
public class ImageGridAdapter extends FileListAdapter {
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public ImageGridAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    class ViewHolder {
        ImageView image;
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_grid_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
            holder.name = (TextView) convertView.findViewById(R.id.grid_item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        File file = getFiles().get(position);
        if (file.isDirectory()) {
            // Clears the path tag, so a thumbnail still loading for this reused view's earlier
            // file sees a mismatch and does not cover the folder icon.
            holder.image.setTag(null);
            holder.image.setImageResource(R.drawable.inode_directory);
            holder.name.setText(file.getName());
            holder.name.setVisibility(View.VISIBLE);
        } else {
            // ImageLoader blanks the view and tags it with the path at once, so a reused view
            // never shows the previous file's picture while this one decodes.
            imageLoader.displayImage(holder.image, Uri.fromFile(file));
            holder.name.setVisibility(View.GONE);
        }
        return convertView;
    }
}
