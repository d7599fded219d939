/*
 * Renders WebVTT caption cues as an Android View. setData turns a caption's node list into a
 * styled SpannableString, drops cues that fall outside the current time window, and appends the
 * new cue. renderTextLayout then builds a padded LinearLayout with a text view for every held cue
 * and computes its on-screen rectangle, stacking overlapping cues downward and lifting all of them
 * if the last one runs past the view's bottom. onDraw paints each cue layout clipped to its
 * rectangle, and setVideoSizeInformation resizes and repositions already built cues when the video
 * size or offset changes. The cue list is shared by these paths and guarded by the view's own
 * monitor, with most work done on a shallow copy whose CueData objects are the same ones held in
 * the list.
 */
package com.lanlaza.nexplayerengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlaza.nexplayerengine.NexClosedCaption.CaptionColor;
import com.lanlaza.nexplayerengine.NexClosedCaption.WebVTTNodePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class NexCaptionRendererForWebVTT extends View {
    private static final int DEFAULT_FONT_COLOR = 0xFFFFFFFF;
    private static final String LOG_TAG = "WEBVTT_RENDERER";

    private LinearLayout m_TextLayout;

    /**
     * Size of this view's drawing area in pixels; m_width caps text view widths and m_height is
     * the bottom edge that cues are lifted to fit within.
     */
    private int m_width = 0;
    private int m_height = 0;
    /**
     * Offset of the video picture inside the view, added to the top of every cue rectangle and to
     * the left of horizontal cues.
     */
    private int m_x = 0;
    private int m_y = 0;

    /**
     * Displayed video size; line and horizontal positions are measured against it, and its width
     * also scales the font.
     */
    private int m_videoWidth = 0;
    private int m_videoHeight = 0;

    /**
     * Padding placed around a cue's text inside its background layout once any cue has text.
     */
    private int m_windowMarginLeft = 10;
    private int m_windowMarginTop = 10;
    private int m_windowMarginRight = 10;
    private int m_windowMarginBottom = 10;

    /**
     * Latest caption passed to setData; onDraw draws nothing while it is null.
     */
    private NexClosedCaption m_caption = null;

    private Paint m_paint = null;

    private float m_textHeight = 0;
    /**
     * Cues currently shown, read and replaced under the view's monitor; each gets its built layout
     * and rectangle from renderTextLayout.
     */
    private List<CueData> m_captionData = new ArrayList<CueData>();
    private CaptionColor m_fontColor = null;
    /**
     * Opacities are used as the alpha channel passed to Color.argb together with the RGB of the
     * matching CaptionColor.
     */
    private int m_fontOpacity = 0;

    private CaptionColor m_bgColor = null;
    private int m_bgOpacity = 0;

    private CaptionColor m_winColor = null;
    private int m_winOpacity = 0;

    private CaptionColor m_StrokeColor = null;
    private int m_StrokeOpacity = 0;
    private float m_StrokeWidth = 0;

    private Typeface m_typeItalic = null;
    private Typeface m_typeBoldItalic = null;
    private Typeface m_typeBold = null;
    private Typeface m_typeNormal = null;

    /**
     * Turning an edge effect on through its setter first calls resetEdgeEffect, so the setters
     * leave only the most recently enabled effect on.
     */
    private boolean m_IsShadow = false;
    private int m_ShadowColor = 0xCC000000;
    private int m_ShadowOpacity = 255;

    private int m_RaisedColor = 0xFF000000;
    private int m_DepressedColor = 0xFF000000;

    private Context mContext;
    private boolean m_IsRaised = false;
    private boolean m_IsDepressed = false;

    private boolean m_IsUniform = false;
    /**
     * Multiplied by display density, the size rate percentage and the video-to-view width ratio to
     * get the pixel font size.
     */
    private float m_defaultTextSize = 14f;
    /**
     * Percentage applied to the font size, held in 50 to 200 by setTextSize.
     */
    private float m_fontSizeRate = 100f;
    
    /**
     * Line height in pixels of the most recently sized text view; setLinePosition uses it as the
     * unit for numeric line values.
     */
    private int m_firstLineSize = 0;
    /**
     * Reused by onDraw for every cue so drawing allocates no rectangle.
     */
    private Rect rectForOnDraw = new Rect();

    public NexCaptionRendererForWebVTT(Context context) {
        super(context);
        mContext = context;

        WrapSetLayerType();
    }

    public NexCaptionRendererForWebVTT(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        WrapSetLayerType();
    }
    
    /**
     * Switches the view to a software layer; setLayerType exists only from API 11, so older
     * versions skip the call, which is why the NewApi lint check is suppressed.
     */
    @SuppressLint("NewApi")
    private void WrapSetLayerType(){
        if( Build.VERSION.SDK_INT > 10 )
        {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    /**
     * Empties the cue list under the lock and then rebuilds layouts from the empty list; when the
     * list is already empty it returns early and no rebuild happens.
     */
    public void clear() {
        synchronized(this){
            if(m_captionData == null || m_captionData.size() <= 0) return;
            NexLog.d(LOG_TAG, "WebVTT clear()");
            
        	if(m_captionData.size() > 0) {
        		m_captionData.clear();        			
        	}        	
        }
        renderTextLayout(m_caption);
        

    }

    /**
     * Stores new video and view geometry and, when the video size or offset changed and cues
     * exist, resizes every cue's text and recomputes all positions with the same stacking and
     * overflow rules as renderTextLayout. A change of view width or height alone is stored but
     * does not re-lay out existing cues.
     */
    public void setVideoSizeInformation(int mwidth, int mheight, int width, int height, int x, int y) {
    	NexLog.d(LOG_TAG, "TRACE_RENDERING setVideoSizeInformation() begin");

        boolean isChanged = false;
        
        if((m_videoWidth != mwidth) || (m_videoHeight != mheight) || (m_x != x) || (m_y != y))
        	isChanged = true;
    	
    	m_videoWidth = mwidth;
    	m_videoHeight = mheight;
    	m_width = width;
    	m_height = height;
    	m_x = x;
    	m_y = y;
    	   
    	List<CueData> data = copyCaptionData();

    	// scale 조절에 따라서 caption text size도 달라지는 경우에 대한 처리
    	if(isChanged && data.size() > 0) {
    		List<CueData> tmpCueData = new ArrayList<>();

    		// Example: default size 14 at density 2 gives 28 px; with rate 100 and video width 960
    		// in a 1920 by 1080 view the scale is 960 / 1920 = 0.5, so text becomes 14 px.
    		float defaultTextSize = m_defaultTextSize *getContext().getResources().getDisplayMetrics().density;
    		float textScale = (float)mwidth / Math.max(m_height, m_width);
    		float fontSize = defaultTextSize * (float)(m_fontSizeRate/100.0) * textScale;

    		NexLog.d(LOG_TAG, "WebVTT caption video size/scale changed fontSize = " + fontSize);

    		int endPos = 0;
    		// Holds the previous cue's rectangle, starting empty so the first cue is not pushed
    		// down.
    		Rect tmpVideoSize = new Rect();

	    	for(CueData tmpData : data) {
	    		// Children are collected and resized, then removed and re-added; m_firstLineSize
	    		// ends as the line height of the last child.
	    		NexCaptionWebVTTTextView view[] = new NexCaptionWebVTTTextView[tmpData.cueLayout.getChildCount()];
	    		for(int i=0; i<tmpData.cueLayout.getChildCount(); i++){
					view[i] = (NexCaptionWebVTTTextView)tmpData.cueLayout.getChildAt(i);
					view[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					m_firstLineSize = view[i].getLineHeight();
				}

	    		tmpData.cueLayout.removeAllViews();

				for(NexCaptionWebVTTTextView view1 : view) {
					tmpData.cueLayout.addView(view1);
				}

				// Unspecified specs let the layout take its natural size at the new font before
				// its rectangle is computed.
				tmpData.cueLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				tmpData.cueLayout.layout(0, 0, tmpData.cueLayout.getMeasuredWidth(), tmpData.cueLayout.getMeasuredHeight());

				Rect cuePositionRect = setCaptionPosition(tmpData.cueLayout.getMeasuredWidth(), tmpData.cueLayout.getMeasuredHeight(), tmpData);
				tmpData.cuePosition.set(modifyCuePosition(tmpVideoSize, cuePositionRect));
				tmpVideoSize.set(tmpData.cuePosition);

	    		tmpCueData.add(tmpData);
	    		// Only the last cue's overshoot is kept; because each cue is stacked at or below
	    		// the previous one, it is the lowest.
	    		endPos = tmpData.cuePosition.bottom - height;
	    	}

	    	// Example: a last bottom of 1100 with height 1080 gives 20, and every cue moves up 20
	    	// px, keeping the spacing between them.
	    	if(endPos > 0) {
	    		for(int i=0; i<data.size(); i++) {
	    			Rect cuePos = new Rect(tmpCueData.get(i).cuePosition);
		    		tmpCueData.get(i).cuePosition.set(cuePos.left, cuePos.top - endPos, cuePos.right, cuePos.bottom - endPos);
	    		}
	    	}

	        // The CueData objects were already changed in place, since the copy shares them; this
	        // swap reinstalls the same objects in the shared list.
	        synchronized(this){
	        	m_captionData.clear();
	        	m_captionData.addAll(tmpCueData);
	        }

    	}


    	NexLog.d(LOG_TAG, "TRACE_RENDERING setVideoSizeInformation() end");

    	
    }
    
    /**
     * Returns a new list with the same CueData references, taken under the lock so callers can
     * iterate without holding it.
     */
    private List<CueData> copyCaptionData() {
    	List<CueData> retList = new ArrayList<CueData>();
        synchronized(this){
        	retList.addAll(m_captionData);        	
        }
        return retList;
    }
    
    private Rect setRegionRectInfo(float width, float height) {
            Rect videoRegionRect = new Rect();
            videoRegionRect.setEmpty();
            
            if (null != m_caption) {
                int regionAnchor[] = m_caption.getRegionAnchorForWebVTT();
                
                videoRegionRect.left = (regionAnchor[0]/100) * m_videoWidth;
                videoRegionRect.right = videoRegionRect.left + (int)width;
                
                videoRegionRect.top = (int)((regionAnchor[1]/100) * m_videoHeight - height);
                videoRegionRect.bottom = (regionAnchor[1]/100) * m_videoHeight;
            }
            
            return videoRegionRect;

    }
    
    /**
     * Computes a cue's rectangle in view coordinates from its measured size. The top comes from
     * the line setting; the left comes from the text position for horizontal cues, or from a video
     * edge for vertical ones. Any other direction leaves left and right at 0.
     */
    private Rect setCaptionPosition(float width, float height, CueData data) {  
        
        Rect videoRegionRect = new Rect(); 
        videoRegionRect.setEmpty();
        
        if(data != null) {
            
            int alignType = data.alignType;
            int direction = data.wDirection;

            
            int position = data.textPosition;
            int linePos = -1;

            NexLog.d("NexClosedCaption", "setOriginForWebVTT / position: " + position + " / size: " + data.size + " / snapToLine: " + data.snapToLine + " / alignType: " + alignType + " / direction: " + direction);
            
           
            // A cue taller than the video is treated as video height, so the free space below it
            // is never negative.
            if(height > m_videoHeight) height = m_videoHeight;

            // Free vertical space, which is also the default top that puts the cue's bottom at the
            // video's bottom; for example, video 1080 and cue 120 give 960.
            int lineOffsetPos = (int)(m_videoHeight - height);

            linePos = setLinePosition(data.linePos, lineOffsetPos);
            
            videoRegionRect.top = linePos + m_y;
            videoRegionRect.bottom = linePos + m_y + (int)height;
            
            if (direction == 0) { // horizontal
                // Position is a percentage of the free width; for example, video width 1000, cue
                // 400 and position 50 give a left of 300 before m_x is added.
                videoRegionRect.left = (int)((m_videoWidth - width)*(position/100.0));
                videoRegionRect.left += ((float)width/2) -((float)width/2);
                videoRegionRect.left += m_x;
                
                videoRegionRect.right = (videoRegionRect.left + (int)width);
                
            }else if(direction == 1){ // vertical growing left
                // Direction 1 pins the cue to the left edge and direction 2 pins it to the video's
                // right edge.
                videoRegionRect.left = 0;
                videoRegionRect.right = videoRegionRect.left + (int)width;
            }else if(direction == 2){ // vertical growing right                
                videoRegionRect.left = m_videoWidth - (int)width;
                videoRegionRect.right = m_videoWidth;
            }            
            
            NexLog.d(LOG_TAG, "set webvtt caption position text rect: " +videoRegionRect);
        }
               
        return videoRegionRect;
    }
    
    /**
     * Converts a WebVTT line setting into a top offset inside the video. Null, "auto" or no
     * caption yet keep lineOffsetPos, the bottom-aligned spot. A value with a minus counts lines
     * up from the bottom, a percentage takes that share of the free height, and a plain number
     * counts lines down from the top, each using m_firstLineSize as the line height. Text that
     * does not parse makes Integer.parseInt or Float.parseFloat throw.
     */
    private int setLinePosition(String linePos, int lineOffsetPos) {
        int retPos = lineOffsetPos;
       
        if(m_caption == null) {
        	return retPos;
        }

        if(linePos != null && !linePos.equals("auto")) {
	        if(linePos.contains("-")) {
	            String tmp = linePos.substring(linePos.indexOf('-')+1);
	            int height = Integer.parseInt(tmp);
	            NexLog.d(LOG_TAG, "setLinePosition height: " +height);
	            // Example: "-2" with video height 1000 and line height 40 gives 1000 - 40 - 80 =
	            // 880.
	            retPos = m_videoHeight - m_firstLineSize - (height * m_firstLineSize);
	        }else if(linePos.contains("%")) {            
	            // "25%" gives 25% of the free height, for example 0.25 * 900 = 225; a decimal
	            // such as "12.5%" is read as it is.
	            String tmp = linePos.substring(0, linePos.indexOf('%'));
	                
	            float val = 100f;        
	            if(tmp != null)
	                val = Float.parseFloat(tmp);        
	                
	            retPos = (int)((val/100f) * lineOffsetPos);
	        }else {
	            int height = Integer.parseInt(linePos);
	            NexLog.d(LOG_TAG, "setLinePosition height: " +height);
	                
	            // Example: "3" with line height 40 gives a top of 120.
	            retPos = height * m_firstLineSize;
	        }
        }
        return retPos;
    }
    
    /**
     * Derives a size percentage for a horizontal cue from its align type and size value; vertical
     * directions and other align types give 0. Example: align type 2 gives 60 both for size 30 (30
     * * 2) and for size 70 ((100 - 70) * 2).
     */
    private int setMaximumSize(int alignType, int direction, int size) {
            
        int retSize = 0;
            
        switch (direction) {
            case 0:
            {
                if(alignType == 1 || alignType == 3 || alignType == 4) {
                    retSize = 100 - size;
                }else if(alignType == 5){
                    retSize = size;
                }else if(alignType == 2){
                    if(size <= 50) 
                        retSize = size*2;
                    else 
                        retSize = (100-size)*2;
                } 	
            }
            break;
            default: 
                //TODO:vertical Direction                
                break;
        }    
            
        return retSize;
    }
    
    /**
     * Only logs; the timestamp is not stored, and cue expiry is decided in setData instead.
     */
    public void setVideoTimeInfo(int nCTS) {
    	NexLog.d(LOG_TAG, "Call setVideoTimeInfo");
    }
    
    /**
     * The style setters only store values, which take effect the next time renderTextLayout builds
     * the layouts.
     */
    public void setFGCaptionColor(CaptionColor color, int opacity) {
        m_fontColor = color;
        m_fontOpacity = opacity;
    }
    
    public void setBGCaptionColor(CaptionColor color, int opacity) {
        m_bgColor = color;
        m_bgOpacity = opacity;
    }
    
    /**
     * A non-null stroke color clears the other edge effects first; a null color just turns the
     * stroke off.
     */
    public void setCaptionStroke(CaptionColor color, int opacity, float width) {
        if(color != null) resetEdgeEffect();
        m_StrokeColor = color;
        m_StrokeOpacity = opacity;
        m_StrokeWidth = width;
    } 
    
    public void setCaptionWindowColor(CaptionColor color, int opacity) {
        m_winColor = color;
        m_winOpacity = opacity;
    }
    
    /**
     * Null arguments keep the previous typeface, so one style can be changed without touching the
     * others.
     */
    public void setFonts(Typeface typeface_normal, Typeface typeface_bold, Typeface typeface_italic, Typeface typeface_bold_italic) {
        if(typeface_normal != null)
            m_typeNormal = typeface_normal;
        
        if(typeface_bold != null) 
            m_typeBold = typeface_bold; 
        
        if(typeface_italic != null)
            m_typeItalic = typeface_italic;        
        
        if(typeface_bold_italic != null)
            m_typeBoldItalic = typeface_bold_italic;
    }
    
    public void setShadow(boolean apply) {
        if(apply) resetEdgeEffect();
        m_IsShadow = apply;
    }
    
    /**
     * The shadow color takes its alpha from opacity; a null color keeps the current shadow color.
     */
    public void setShadowWithColor(boolean apply, CaptionColor color, int opacity) {
        if(apply) resetEdgeEffect();
        m_IsShadow = apply;
        
        if(color != null)
            m_ShadowColor = getColorFromCapColor(color, opacity);
    }
    
    public void setRaised(boolean apply) {
        if(apply) resetEdgeEffect(); 
        m_IsRaised = apply;
    }
    
    public void setRaisedWithColor(boolean apply, CaptionColor color, int opacity) {
        if(apply) resetEdgeEffect();
        m_IsRaised = apply;
        
        if(color != null)
            m_RaisedColor = getColorFromCapColor(color, opacity);
    }
    
    public void setDepressed(boolean apply) {
        if(apply) resetEdgeEffect();
        m_IsDepressed = apply;
    }
    
    public void setDepressedWithColor(boolean apply, CaptionColor color, int opacity) {
        if(apply) resetEdgeEffect();
        m_IsDepressed = apply;
        
        if(color != null)
            m_DepressedColor = getColorFromCapColor(color, opacity);
    }
    
    public void setUniform(boolean apply) {
        if(apply) resetEdgeEffect();
        m_IsUniform = apply;
    }    
    
    /**
     * Turns off every edge effect and the stroke, and restores the default edge colors.
     */
    public void resetEdgeEffect() {
        m_IsShadow = false;
        m_ShadowColor = 0xCC000000;
        m_ShadowOpacity = 255;
        
        m_IsRaised = false;
        m_RaisedColor = 0xFF000000;
        
        m_IsDepressed = false;
        m_DepressedColor = 0xFF000000;
        
        m_IsUniform = false;
        
        m_StrokeColor = null;
        m_StrokeOpacity = 0;
        m_StrokeWidth = 0;
    }
 
    /**
     * Returns all styles to defaults, including fonts and the size rate, but leaves
     * m_defaultTextSize and the window margins unchanged.
     */
    public void initCaptionStyle() {
        m_fontColor = null;
        m_bgColor = null;
        m_winColor = null;
        m_StrokeColor = null;
        m_fontOpacity = 0;
        m_bgOpacity = 0;
        m_winOpacity = 0;
        m_StrokeOpacity = 0;
        resetEdgeEffect();
        
        m_fontSizeRate = 100;
                
        m_typeItalic = null;
        m_typeBoldItalic = null;
        m_typeBold = null;
        m_typeNormal = null;
    }
    
    public void setEmbossSpecular(float specular) {
        
    }

    public void setEmbossBlurRadius(float radius) {
        
    }
    
    /**
     * Out-of-range values fall back to 100 rather than being clamped, so 250 gives 100, not 200.
     */
    public void setTextSize(int sizeRate) {
        if(sizeRate < 50 || sizeRate > 200)
            m_fontSizeRate = 100;
        else 
            m_fontSizeRate = sizeRate;        
    }
    
    public void setDefaultTextSize(float defaultTextSize) {
        m_defaultTextSize = defaultTextSize;
    }    

    public void setWindowMargin(int left, int top, int right, int bottom) {    
        m_windowMarginLeft = left;
        m_windowMarginTop = top;
        m_windowMarginRight = right;
        m_windowMarginBottom = bottom;
    }
    
    /**
     * Removes every tag with a non-greedy match, so "<b>Hi</b> there" becomes "Hi there".
     */
    public String getWebVTTAsString(NexClosedCaption captionData) {     
       String htmlString = captionData.getHtmlDataForWebVTT();

       htmlString = htmlString.replaceAll("\\<.*?\\>","");

       return htmlString;
    }
    
    /**
     * Keeps the RGB of the color's foreground and replaces its alpha with opacity; for example,
     * opacity 128 gives a half-transparent version.
     */
    private int getColorFromCapColor(CaptionColor color, int opacity) {
    	int foreground = color.getFGColor();
    	return Color.argb(opacity, Color.red(foreground), Color.green(foreground), Color.blue(foreground));
    }
    
   /**
    * Pushes a cue down so its top meets the previous cue's bottom when they overlap. Example: a
    * previous bottom of 500 and a current top of 450 move the cue 50 px down, keeping its height.
    * An empty previous rectangle causes no shift unless the cue starts above 0.
    */
   private Rect modifyCuePosition(Rect prev, Rect curr) {
       Rect after = new Rect();
       
       NexLog.d(LOG_TAG, "WebVTT test modifyCuePosition prev: [" + prev +"] curr: [" + curr+"]");
       
       if(prev.bottom > curr.top) {
           int diff = prev.bottom - curr.top;
           after.set(curr.left, curr.top+diff, curr.right, curr.bottom+diff);
       }else {
           after.set(curr);
       }
       
       return after;
   }  
   
   /**
    * Rebuilds every cue's layout and rectangle from the current style and geometry. Each cue gets
    * a vertical LinearLayout carrying the window color and margins and holding one text view whose
    * font size, gravity, typefaces, colors and edge effect come from fields and the given caption.
    * Align type and size rate come from the caption passed in, not from each cue, so all cues
    * share the latest caption's values.
    */
   private void renderTextLayout(NexClosedCaption caption) {
       if(caption == null) return;
       
       if(m_captionData == null) return;
       
      //make view attr
       int trackingDirection = caption.getDirectionForWebVTT();
              
       int alignType = caption.getAlignTypeForWebVTT();        
       int gravity = Gravity.START;        
        
       m_TextLayout = new LinearLayout(mContext);
        
       if(trackingDirection == 0) {
           // horizontal tracking
           m_TextLayout.setOrientation(LinearLayout.VERTICAL); 
       }else{
           // vertical tracking
           m_TextLayout.setOrientation(LinearLayout.HORIZONTAL);
       }
        
       // Align types 1 to 5 map to start, center, end, left and right gravity; any other value
       // uses start.
       switch(alignType) {
            case 1:
                gravity = Gravity.START;
                break;
                
            case 2:
                gravity = Gravity.CENTER;
                break;                
                
            case 3:
                gravity = Gravity.END;
                break;
                
            case 4:
                gravity = Gravity.LEFT;            
                break;
                
            case 5:
                gravity = Gravity.RIGHT;
                break;
                
            default:
                gravity = Gravity.START;
                break;
        }

       float defaultTextSize = m_defaultTextSize *getContext().getResources().getDisplayMetrics().density;
		float textScale = (float)m_videoWidth / Math.max(m_height, m_width);
       float fontSize = defaultTextSize * (float)(m_fontSizeRate/100.0) * textScale;
       
       int overflow = 0;
       
       Rect prev = new Rect();
       prev.setEmpty();
       
       
       List<CueData> ccData = copyCaptionData();          
       
       NexLog.d(LOG_TAG, "call webvtt setData() data = " + ccData.size());
       
       boolean hasText = false;
       
       for(int i=0; i<ccData.size(); i++) {
           SpannableString spannableString = ccData.get(i).nodeString;
           NexLog.d(LOG_TAG, "call webvtt setData() spantext = " + spannableString);           

           if(spannableString.length() > 0)
               hasText = true;

           // Size percentage of the caption, used as the share of view width that a centered cue
           // may wrap to.
           float sizeRate = (float)(caption.getSizeForWebVTT() / 100.0); 
              
           //make text layout
           LinearLayout bgView = new LinearLayout(mContext);   
           bgView.setOrientation(LinearLayout.VERTICAL);
           
           ccData.get(i).cuePosition = new Rect();
           
           ccData.get(i).cueLayout = new LinearLayout(mContext);
          
           if(m_winColor != null) {
               int background = Color.argb(m_winOpacity, Color.red(m_winColor.getFGColor()), Color.green(m_winColor.getFGColor()), Color.blue(m_winColor.getFGColor()));
               bgView.setBackgroundColor(background);
           }
           
           
           NexCaptionWebVTTTextView view = new NexCaptionWebVTTTextView(mContext);
           
           view.setGravity(gravity);           
           view.setText(spannableString);
                        
           if(m_typeNormal != null)
               view.setTypeface(m_typeNormal);
          
           // Typefaces are applied in order, so a later non-null one replaces an earlier one and
           // bold italic wins when all are set.
           if(m_typeBold != null) 
               view.setTypeface(m_typeBold, Typeface.BOLD);
           
           if(m_typeItalic != null)
               view.setTypeface(m_typeItalic, Typeface.ITALIC);
           
           if(m_typeBoldItalic != null)
               view.setTypeface(m_typeBoldItalic, Typeface.BOLD_ITALIC);
           
           view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
           // Must be set before setCaptionPosition below, because setLinePosition reads it as the
           // line height.
           m_firstLineSize = view.getLineHeight();
           // Side padding is a third of the font size, for example 6 px for 18 px text.
           view.setPadding( (int)(fontSize/3f), 0, (int)(fontSize/3f), 0);
           
           if(m_fontColor != null) {
               int foreground = Color.argb(m_fontOpacity, Color.red(m_fontColor.getFGColor()), Color.green(m_fontColor.getFGColor()), Color.blue(m_fontColor.getFGColor()));
               view.setTextColor(foreground);
               view.setBaseTextColor(foreground);
           }else {
               view.setTextColor(DEFAULT_FONT_COLOR);
               view.setBaseTextColor(DEFAULT_FONT_COLOR);
           }
           
           if(m_bgColor != null) {
               int background = Color.argb(m_bgOpacity, Color.red(m_bgColor.getFGColor()), Color.green(m_bgColor.getFGColor()), Color.blue(m_bgColor.getFGColor()));
               view.setBackgroundColor(background);
           }
           
           applyEdgeEffect(view);
           // Measured without limits to learn the natural single-line width before a max width is
           // chosen.
           view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
           
           // Example: in a 1920 px view with size 80, a centered cue narrower than the view may
           // wrap at 1536 px. Other cues keep their natural width, and any cue wider than the view
           // wraps at the view width.
           if(gravity == Gravity.CENTER) {
               if(view.getMeasuredWidth() < m_width)
                   view.setMaxWidth( (int)(m_width * sizeRate) );
               else 
                   view.setMaxWidth(m_width);               
           }else {
                if(view.getMeasuredWidth() < m_width)
                    view.setMaxWidth(view.getMeasuredWidth());
                else 
                    view.setMaxWidth(m_width);
           }
            
            
           bgView.addView(view);
           
           // hasText stays true once any cue so far had text, so margins apply from the first
           // non-empty cue onward.
           if(hasText) {
               bgView.setPadding(m_windowMarginLeft, m_windowMarginTop, m_windowMarginRight, m_windowMarginBottom);
           }else {
               bgView.setPadding( 0, 0, 0, 0 );
           }
           
           // Measured and laid out at the origin so onDraw can draw it directly after translating
           // the canvas.
           bgView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
           bgView.layout(0,  0,  bgView.getMeasuredWidth(), bgView.getMeasuredHeight());
           Rect cuePositionRect = setCaptionPosition(bgView.getMeasuredWidth(), bgView.getMeasuredHeight(), ccData.get(i));
           
            // Replaces the empty layout created above with the built one, and shifts the rectangle
            // below the previous cue if they overlap.
            ccData.get(i).cueLayout = bgView;
            ccData.get(i).cuePosition.set(modifyCuePosition(prev, cuePositionRect));
            prev.set(ccData.get(i).cuePosition);            
            
            // Only the last cue's value survives the loop; being lowest after stacking, it decides
            // how far all cues are lifted.
            overflow = ccData.get(i).cuePosition.bottom - m_height;
       }
                
       if(overflow > 0) {
           for(int i=0; i<ccData.size(); i++) {
               Rect cuePos = new Rect(ccData.get(i).cuePosition);
               ccData.get(i).cuePosition.set(cuePos.left, cuePos.top - overflow, cuePos.right, cuePos.bottom - overflow);
           }
       }        
   }
   
   /**
    * Shadow and uniform are always passed through; of raised, depressed and stroke, only the first
    * one enabled is applied, in that order.
    */
   protected void applyEdgeEffect(NexCaptionTextView textView) {
       textView.setDropShadow(m_IsShadow, m_ShadowColor);
       textView.setUniform(m_IsUniform);
       
       if(m_IsRaised) {
           textView.setRaised(m_IsRaised, m_RaisedColor);
       }else if(m_IsDepressed) {
           textView.setDepressed(m_IsDepressed, m_DepressedColor);        
       }else if(m_StrokeColor != null) {           
           textView.setCaptionStroke(getColorFromCapColor(m_StrokeColor, m_StrokeOpacity), m_StrokeWidth);
       }
   }
    
   /**
    * Builds styled text from a flat node list. Tag nodes are pushed onto a stack, and each text
    * node appends its value and pops one tag, applying italic (2), bold (3) or underline (4) over
    * just that text. Example: tags 3 and 2 followed by text "hi" make "hi" italic, while bold
    * stays on the stack for the next text node. Returns null for a null list.
    */
   private SpannableString nodeInfoToSpanString(ArrayList<WebVTTNodePair> nodeInfo) {
       SpannableStringBuilder builder = new SpannableStringBuilder("");       
       Stack<Integer> stackData = new Stack<Integer>();
       int result_type = -1;
       int startPos = 0;
       
       if(nodeInfo == null) return null;
       
       for(WebVTTNodePair nodePair : nodeInfo) {
           NexLog.d(LOG_TAG, "nodeInfoToSpanString " + nodePair.nodeType + " value = " + nodePair.nodeValue);
           // node type 9 is a text node; other types are style tags applied to the following text
           if(nodePair.nodeType == 9) {
               builder.insert(builder.length(), nodePair.nodeValue);
                
               if(stackData.size() > 0) {
                   result_type = stackData.pop();
                   
                   switch(result_type) {
                   case 2:
                       builder.setSpan(new StyleSpan(Typeface.ITALIC), startPos, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                       break;
                   case 3:
                       builder.setSpan(new StyleSpan(Typeface.BOLD), startPos, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                       break;
               
                   case 4:
                       builder.setSpan(new UnderlineSpan(), startPos, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                       break;
                
                   default:
                       break;
                   }
               }
               
               // The next span starts after this text, so a span never covers more than one text
               // node.
               startPos = builder.length();
               
           }else {
               stackData.add(nodePair.nodeType);
           }
       }
       NexLog.d(LOG_TAG, "nodeInfoToSpanString return = " + builder);

       return new SpannableString(builder);
   }
   
   /**
    * Draws each cue's prebuilt layout inside its rectangle. Paint color 0 is fully transparent, so
    * the drawn rectangle adds no visible fill. Save, clip and translate put the layout's origin at
    * the cue's top-left corner and keep it from drawing outside.
    */
   @Override
   protected void onDraw(Canvas canvas) {
       synchronized (this)
        {
           if(m_paint == null)
               m_paint = new Paint();
           
           if(m_caption == null || m_captionData == null) return;
           
           NexLog.d(LOG_TAG, "TRACE_RENDERING call webvtt onDraw() data = " + m_captionData.size());
           
           Paint paint = m_paint;
           paint.reset();
           paint.setAntiAlias(true);
           paint.setColor(0);
           
           m_textHeight = 0;
                         
           // copyCaptionData re-enters the monitor already held here, which Java monitors allow.
           List<CueData> ccData = copyCaptionData();
           for(CueData data : ccData) {
               Rect rectRegion = rectForOnDraw;
               rectRegion.setEmpty();
               
               if(data.cuePosition != null) {
                   rectRegion.set(data.cuePosition);                                     
                   canvas.drawRect(rectRegion, paint);    
                   canvas.save();
                   canvas.clipRect(rectRegion);
                   
                   canvas.translate(rectRegion.left, rectRegion.top);
                   if(data.cueLayout != null)
                       data.cueLayout.draw(canvas);
               }
               canvas.restore();               
           }
           
           NexLog.d(LOG_TAG, "TRACE_RENDERING onDraw() end");
        }

   }
    
   
   /**
    * Handles each caption update: drops cues outside the current time window, rebuilds layouts if
    * any were removed, then adds the caption's cue and rebuilds again. The whole method holds the
    * view's monitor, and the nested blocks re-enter it.
    */
   public void setData(NexClosedCaption caption) {
	   synchronized(this){
          NexLog.d(LOG_TAG, "TRACE_RENDERING call setData");
          if(caption == null || m_captionData == null) return;

          m_caption = caption;
        
          int currentTime = caption.getCurrentTimeStampForWebVTT();         
          int cueID = m_caption.getCueIDForWebVTT();        
          int cueCTSDiff = m_caption.getCTSDiff();
        
          List<Integer> deleteDataIdx = new ArrayList<Integer>();
          boolean removed = false;
        
        //remove caption data
          if(cueCTSDiff > 0)
         	 cueCTSDiff = cueCTSDiff + 1;
          else
              cueCTSDiff = 200;        
        
          List<CueData> ccData = copyCaptionData();        
          NexLog.d(LOG_TAG, "webvtt caption size: " + ccData.size());
          for(int i=0; i<ccData.size(); i++) {
	          int start = ccData.get(i).cueStartTime;
	          int end = ccData.get(i).cueEndTime;
              NexLog.d(LOG_TAG, "webvtt caption str:" + ccData.get(i).cueString);
	          NexLog.d(LOG_TAG, "webvtt caption str currentTime: " + currentTime + " / start: " + start + " / end: " + end + "/ ctsdiff: " +cueCTSDiff);
	          // A cue is kept while currentTime lies between its start and end, both shifted
	          // earlier by the CTS difference plus 1, or by 200 when that difference is not
	          // positive. Example with shift 200, start 1000 and end 3000: times 700 and 2850
	          // remove the cue, while 2000 keeps it.
	          if(currentTime < start-cueCTSDiff || currentTime > end-cueCTSDiff) {
	        	  NexLog.d(LOG_TAG, "webvtt caption str remove webvtt caption");
	        	  deleteDataIdx.add(i);
	        	  removed = true;
	          }else{
	        	  NexLog.d(LOG_TAG, "remain webvtt caption");
	          }
          }
        
          // Indices are removed from the largest down so earlier removals don't shift later ones;
          // intValue() selects remove(int) rather than remove(Object).
          for(int i=0; i<deleteDataIdx.size(); i++) {
        	  ccData.remove(deleteDataIdx.get(deleteDataIdx.size() - i - 1).intValue());
          }
          
          if(removed){
	        	  synchronized(this){
                      m_captionData.clear();
                      m_captionData.addAll(ccData);
                  }
                  renderTextLayout(m_caption);
          }
          NexLog.d(LOG_TAG, "webvtt caption str cuesize:" + m_captionData.size());

           
        //insert caption data
          final ArrayList<WebVTTNodePair> nodeInfo = m_caption.getNodeInfoForWebVTT();
          SpannableString spannableString = nodeInfoToSpanString(nodeInfo);
        
          // Nothing is added for missing or empty text or a negative cue ID, but expired cues have
          // already been dropped by then.
          if(spannableString == null || spannableString.length() <= 0 || cueID < 0) {	         	   
              NexLog.d(LOG_TAG, "webvtt caption str null value");
              return;
          }
        
          CueData newData = new CueData();
        
          newData.cueID = cueID;
          newData.nodeString = spannableString; 
          newData.cueStartTime = m_caption.getStartTimeStampForWebVTT();
          newData.cueEndTime = m_caption.getEndTimeStampForWebVTT();
          newData.alignType = m_caption.getAlignTypeForWebVTT(); 
          newData.wDirection = m_caption.getDirectionForWebVTT();
          newData.textPosition = m_caption.getTextPositionForWebVTT();
          newData.linePos = m_caption.getLinePositionForWebVTT();
          newData.size = m_caption.getSizeForWebVTT();
          newData.snapToLine = m_caption.getSnapToLineForWebVTT();
        
          
          NexLog.d(LOG_TAG, "webvtt caption str new cue data: / start: " + newData.cueStartTime + "/ end: " + newData.cueEndTime);
                
          // Appended at the end, so the new cue is stacked below the cues already shown.
          synchronized(this){
              m_captionData.add(newData);
          }
          
        renderTextLayout(m_caption);
      }
        
   }

   /**
    * Caption settings captured when the cue is added, plus the layout and view-coordinate
    * rectangle that renderTextLayout fills in.
    */
   private class CueData {
        
        int cueID;
        SpannableString nodeString; 
        String cueString;
        int cueStartTime;
        int cueEndTime;
        
        int alignType;
        int wDirection;
        int textPosition;
        String linePos;
        int size;
        int snapToLine;
        
        LinearLayout cueLayout;         
        Rect cuePosition;
    }
}
