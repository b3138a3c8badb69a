/*
 * Renders each music entry as a single-line text row, 50 dp tall and cut with an ellipsis at the
 * end, over the list item background, reusing the row view that ArrayAdapter builds from the given
 * layout resource.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobile.bizo.common.Util;

import java.util.List;

public class MusicListAdapter extends ArrayAdapter<AbsMusicEntry> {

    private Context context;

    public MusicListAdapter(Context context, int textViewResourceId, List<AbsMusicEntry> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView result = (TextView) super.getView(position, convertView, parent);

        ViewGroup.LayoutParams layoutParams = result.getLayoutParams();
        if(layoutParams != null) {
            layoutParams.height = (int) Util.pxFromDp(context, 50);
            // The width follows the parent once the parent has been laid out; a null parent, as in
            // refreshList's getView(last, null, null), or a width of 0 before layout falls back to
            // MATCH_PARENT.
            int width = parent != null ? parent.getWidth() : 0;
            layoutParams.width = width <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width;
            result.setLayoutParams(layoutParams);
        }

        result.setTextSize(16);
        result.setSingleLine(true);
        result.setEllipsize(TextUtils.TruncateAt.END);

        result.setBackgroundResource(R.drawable.list_item_background);

        return result;
    }
}
