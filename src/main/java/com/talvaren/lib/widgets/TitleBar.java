/*
 * Title bar view that inflates its layout into itself and exposes the left and right images, the
 * title text and the right text button for callers to configure. setTitle hides the title when the
 * text is empty, and setLeftClickListener makes the left image act as a clickable button.
 */
package com.talvaren.lib.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;

public class TitleBar extends LinearLayout
{

    private Context context;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView titleText;
    private Button rightTextButton;

    /**
     * Delegates with null attributes; inflation from XML uses the two-argument constructor.
     */
    public TitleBar(Context context)
    {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Inflating with this as root attaches the layout to the bar, so view is the bar itself.
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayout(context, "talvaren_layout_title_bar"), this);
        leftImage = (ImageView)view.findViewById(ResourceUtils.getId(context, "title_leftimg"));
        rightImage = (ImageView)view.findViewById(ResourceUtils.getId(context, "title_rightimg"));
        titleText = (TextView)view.findViewById(ResourceUtils.getId(context, "master_title"));
        view.findViewById(ResourceUtils.getId(context, "sub_title_pic"));
        view.findViewById(ResourceUtils.getId(context, "sub_title"));
        rightTextButton = (Button)view.findViewById(ResourceUtils.getId(context, "title_right_textbtn"));
    }


    public final ImageView getLeftImage()
    {
        return leftImage;
    }

    public final ImageView getRightImage()
    {
        return rightImage;
    }

    public final TextView getTitleView()
    {
        return titleText;
    }


    /**
     * Null or empty text hides the title with GONE so it takes no space; any other text shows it
     * again.
     */
    public final void setTitle(String msg)
    {
        
        if (TextUtils.isEmpty(msg))
        {
            titleText.setVisibility(View.GONE);
            return;
        } else
        {
        	titleText.setVisibility(View.VISIBLE); 
        	titleText.setText(msg);
            return;
        }
    }

    /**
     * Throws when the layout has no left image. Otherwise the image is enabled and made clickable
     * before the listener is attached, so it stays clickable even with a null listener.
     */
    public final void setLeftClickListener(android.view.View.OnClickListener listener)
    {
        if (null == leftImage){
            throw new NullPointerException("the left button is null");
        }
    	
        leftImage.setEnabled(true);
        leftImage.setClickable(true);
        leftImage.setOnClickListener(listener);
    }

    public final Button getRightButton() {
		return rightTextButton;
	}

}
