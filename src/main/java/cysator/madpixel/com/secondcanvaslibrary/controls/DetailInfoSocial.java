/*
 * Detail view that fills its inherited stub with the social layout and shows a hashtag as a
 * tappable link, handing the text to the hosting Context. The AttributeSet constructors bind that
 * Context as the OnSocialFichaListener. onFinishInflate then inflates the stub and wires the
 * click. setHashTag must run after inflation, because mTvHashTag is null until then.
 */
package cysator.madpixel.com.secondcanvaslibrary.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.MainInterfaces;
import cysator.madpixel.com.secondcanvaslibrary.util.Helper;

public class DetailInfoSocial extends DetailInfoBase {

    private MainInterfaces.OnSocialFichaListener mListener;

    private TextView mTvHashTag;

    /**
     * This constructor skips init, so mListener stays null and taps on the hashtag do nothing.
     */
    public DetailInfoSocial(Context context) {
        super(context);
    }

    public DetailInfoSocial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DetailInfoSocial(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof MainInterfaces.OnSocialFichaListener) {
            mListener = (MainInterfaces.OnSocialFichaListener) context;
        } else {
            // Fails at construction rather than at the first tap when the host does not implement
            // the listener.
            throw new RuntimeException(context.toString()
                    + " must implement OnSocialFichaListener");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewStub stubLayouts = findViewById(R.id.layout_stub);
        stubLayouts.setLayoutResource(R.layout.stub_ficha_info_social);
        // The inflated stub is kept in the inherited mRlDatos, and child lookups below search
        // inside it.
        mRlDatos = stubLayouts.inflate();

        mTvHashTag = mRlDatos.findViewById(R.id.tvHashTagLink);
        mTvHashTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the same text that setHashTag put on screen, so the listener
                // receives the hashtag itself.
                String url = (String) mTvHashTag.getTag();
                // Taps are ignored when there is no listener or when the tag is null or empty.
                if (!(mListener == null || TextUtils.isEmpty(url)))
                    mListener.onSocialFichaClick(url);
            }
        });
    }

    public void setHashTag(String hashtag) {
        // Link color is applied only for non-empty text and is never reset, so a later empty call
        // keeps the link color.
        if (!TextUtils.isEmpty(hashtag))
            mTvHashTag.setTextColor(Helper.getColor(getContext(), R.color.colorLinks));

        mTvHashTag.setText(hashtag);
        // The tag mirrors the text so the click handler can read it without parsing the view.
        mTvHashTag.setTag(hashtag);
    }
}
