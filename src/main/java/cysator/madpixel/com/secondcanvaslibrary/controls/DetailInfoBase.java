package cysator.madpixel.com.secondcanvaslibrary.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cysator.madpixel.com.secondcanvaslibrary.R;

/**
 * Base view of the detail rows: holds the ViewStub layout_stub that each subclass fills with its
 * own layout, kept in mRlDatos.
 */
public class DetailInfoBase extends RelativeLayout {

    protected View mRlDatos;

    public DetailInfoBase(Context context) {
        super(context);
        inflate(context, R.layout.detail_info_base, this);
    }

    public DetailInfoBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.detail_info_base, this);
    }

    public DetailInfoBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.detail_info_base, this);
    }
}
