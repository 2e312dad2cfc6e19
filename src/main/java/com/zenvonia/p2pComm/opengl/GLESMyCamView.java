/*
 * Turns touch gestures on the video surface into zoom, pan and fling actions on the inherited
 * renderer. onTouchEvent dispatches to onTouchDown, onPointerDown and onTouchMove, which share
 * mode, the start and current points and the isControl_H/isControl_V flags. A pinch goes through
 * setScale, and once the scale is above 1.0, single-finger drags pan the picture and a quick
 * second tap resets it. A swipe made while not zoomed is reported to onCamViewEventDo on release.
 * A pinch that leaves the scale below 1 starts an AsyncTask that grows it back to 1.0.
 */
package com.zenvonia.p2pComm.opengl;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;

public class GLESMyCamView extends GLESMySurface {

	/**
	 * Receives a swipe made while not zoomed, as view-relative start and end points; the returned
	 * boolean is ignored here.
	 */
	public interface OnCamZoomEvent{
		boolean onCamZoomFling( int sx, int sy, int ex,int ey );
	}
	
	private static enum MODE{
		NONE,//无模式
		DRAG,//单点触控
		ZOOM //双点缩放
	}
	  
	private static final int MAX_SCAL_RATE = 5;//最大缩放比例
	private float beforeLenght;  //两触点距离  
	private float afterLenght;   //两触点距离  
	private float scale_temp;
	private MODE mode=MODE.NONE;
	private int start_x , start_y , current_x , current_y ;
	/**
	 * View-relative point of the latest first-finger touch; it is the fling start and the anchor
	 * that a double tap must land within 12 px of.
	 */
	private int fling_sx, fling_sy; //FLING motion down point
	/**
	 * Both flags are set together by setScale whenever the scale exceeds 1.0; while they are set,
	 * drags pan and releases are not reported as flings.
	 */
	private boolean isControl_V=false;//垂直控制  
	private boolean isControl_H=false; //水平控制  
	/**
	 * isScaleAnim asks the next pointer release to start the grow-back task, and isScaleAnimRuning
	 * stays true until that task reaches 1.0, which blocks further shrinking.
	 */
	private boolean isScaleAnim=false; //过度动画执行时  
	public OnCamZoomEvent onCamViewEventDo = null;
	private Activity mActivity;
	private MyAsyncTask myAsyncTask;  
	private boolean isScaleAnimRuning = false;
	private boolean m_bfling=false;
	private boolean m_bEnabledScale = true;
	/**
	 * Time of the last single-finger release while zoomed, and the 400 ms double-tap window starts
	 * from it; 0 disarms it.
	 */
	long m_nLiveDublClickTkt=0;	 
	long m_nZoomClickTkt=0;
	
	public GLESMyCamView(Context context) {
		super(context);
	}

	public GLESMyCamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetEnabledScale(boolean bscl){
		m_bEnabledScale = bscl;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	switch (event.getAction() & MotionEvent.ACTION_MASK) {   
	        case MotionEvent.ACTION_DOWN: //第一个点被按下  
	            onTouchDown(event);
	            break;  
	        case MotionEvent.ACTION_MOVE: //手指在屏幕移动，该事件会不断地触发  
	            onTouchMove(event);
	            break;  
	        case MotionEvent.ACTION_UP: //最后一个点离开屏幕 
	        	GLES20Det.LogD("GLES","this.m_bfling "+this.m_bfling+",isControl_H:"+isControl_H+",isControl_V"+isControl_V+", Mode:"+mode+", PointerCount:"+event.getPointerCount()+", isAnimTuning :"+isScaleAnimRuning);

	        	// A fling needs a touch that began unzoomed, a mode other than ZOOM, a release
	        	// with one pointer and no running grow-back; a zoomed release instead stamps the
	        	// double-tap time.
	        	if(m_bfling && !isControl_H && !isControl_V && mode!=MODE.ZOOM && event.getPointerCount()==1
	        			&& !isScaleAnimRuning
	        			){
	        		if(onCamViewEventDo!=null){
        				onCamViewEventDo.onCamZoomFling(fling_sx, fling_sy
        						, (int)event.getX(), (int)event.getY());
	        		}
	        	}
	        	else if(!m_bfling && event.getPointerCount()==1){
	        		m_nLiveDublClickTkt = System.currentTimeMillis();
	        	}
	        	
	            mode=MODE.NONE; 
	            break;
	        case MotionEvent.ACTION_POINTER_UP: //非主点离开屏幕
	            mode=MODE.NONE;
	            // Lifting one finger of a pinch that left the scale below 1 schedules the
	            // grow-back unless one is running; setScale may already have flagged it below 0.6.
	            if(m_pRender.GetScaleRate() < 1 && !isScaleAnimRuning)
	            {
	                isScaleAnim=true;
	                isScaleAnimRuning=true;
	            }
	            
	            if(isScaleAnim)
	            {
	                this.doScaleAnim();
	            }
	            break;  
	        case MotionEvent.ACTION_POINTER_DOWN: //非主点按下
	            onPointerDown(event);
	            break;  
		}
		return true;
	}
	
	void onTouchDown( MotionEvent event ){
		//单指移动模式  
	            mode=MODE.DRAG;
	            current_x = (int) event.getRawX();  
	            current_y = (int) event.getRawY();  
	            start_x=(int) event.getRawX();  
	            start_y=(int) event.getRawY();
	            //是操作缩放图像  

	            m_bfling = !(isControl_H || isControl_V);
	            
	            // A zoomed touch within 400 ms of the last release and within 12 px of the
	            // previous touch point resets the scale to 1.0 and counts as unzoomed; e.g.
	            // (100,200) then (108,195) resets, and (100,200) then (120,200) does not.
	            if( !m_bfling && event.getPointerCount()==1){
	            	long nw = System.currentTimeMillis();
	            	if( (nw-m_nLiveDublClickTkt)<400){
	            		int vx = Math.abs((int) event.getX()-fling_sx);
	            		int vy = Math.abs((int) event.getY()-fling_sy);
	            		if(vx<12 && vy<12){
	            			m_nLiveDublClickTkt = 0;
		   	        		//调整为正常大小 原样显示
		   	        		m_pRender.SetScaleRate(1.0f);
		   	        		isControl_H=false;
		   	        		isControl_V=false;
		   	        		mode=MODE.NONE; 
		   	        		this.isScaleAnim=false;
		   	              	m_bfling=true;
	            		}
	            	}
	            	else m_nLiveDublClickTkt = nw;
	            }
	            else{
	            	m_nLiveDublClickTkt = 0;
	            }
	            
	            fling_sx = (int)event.getX();
	            fling_sy = (int)event.getY();
	}

	void onPointerDown( MotionEvent event ){
	            // Only the second finger enters ZOOM and records the baseline pinch distance; a
	            // third finger changes nothing.
	            if(event.getPointerCount()==2)  
	            {  
	            	mode = MODE.ZOOM;
	                //双指模式  
	                //计算两触点距离  
	                beforeLenght=getDistance(event);
	            }
	}
	
	void onTouchMove(MotionEvent event){
		boolean mv = false;
		if(m_bEnabledScale){
	            if(this.mode==MODE.DRAG){  
	                current_x = (int) event.getRawX();  
	                current_y = (int) event.getRawY();  
	                int x=current_x-start_x;  
	                int y=current_y-start_y;
	                	                
	                // Each move pans at most one 1.5% step per axis, once the finger is more than
	                // 2 px past the last step point, and then rebases that point; e.g. a 10 px
	                // rightward move calls SetMovePostX(-0.015) once.
	                if(this.isControl_H){  
	                    if(x > 2.0f){  
		                    //向左移动
	                    		m_pRender.SetMovePostX(- (1.5f/100.0f));
	                    		mv = true;
	                    	start_x=current_x;  
	                    }else if(x < -2.0f){ 
		                    //向右移动
	                    		m_pRender.SetMovePostX((1.5f/100.0f));
	                    	start_x=current_x;  
	                    	mv = true;
	                    }  
	                }
	                if(this.isControl_V){  
	                    if(y > 2.0f){  
		                		m_pRender.SetMovePostY(-(1.5f/100.0f));
		                		mv = true;
	                        start_y=current_y;  
	                    }else if(y < -2.0f){  
		                		m_pRender.SetMovePostY((1.5f/100.0f)); 
		                		mv = true;
	                        start_y=current_y;  
	                    }  
	                }
	                if(this.isControl_V || this.isControl_H){  
	                    this.setPosition(x, y, x, y);  
	                }
	                
	                if(mv)
	                {
	                		this.m_pRender.UpdateMoveDraw();
	                }
	            }  
	            else if(mode ==MODE.ZOOM ){  
		                //获取当前两个触点的距离  
		                afterLenght=getDistance(event);  
		                GLES20Det.LogE("GLES", "Scale Move :"+afterLenght+", Before :"+beforeLenght);
		                float gapLenght=afterLenght - beforeLenght;
		                //变化的长度如果小于5，不进行缩放，放大倍数太小没有意义 
		                if(Math.abs(gapLenght) > 5f || afterLenght + 0.5f < beforeLenght) {  
		                    if(afterLenght < beforeLenght){
		                        gapLenght = Math.abs(gapLenght) * -1.0f;
		                    }
		                    //根据距离的长度差，进行缩放  
		                    this.setScale(gapLenght);  
		                    //初始化，然后不断的记录两触点的距离  
		                    beforeLenght=afterLenght;  
		                }  
	            }  
		}
	}
	
	/**
	 * Needs two pointers; offsets of 3 and 4 px give 5.
	 */
	float getDistance(MotionEvent event){ 
		float x = event.getX(0) - event.getX(1);  
        float y = event.getY(0) - event.getY(1);  
        /** 
                    * 使用pythagorean 毕氏定理 ，三角形两边平方和的开根号即，为斜边长。 
                    */  
        return FloatMath.sqrt(x * x + y * y);  
	}
	
	 private void setPosition(int left, int top, int right, int bottom){  
     }
	 
	 /**
	  * Each call moves the renderer scale by a fixed 0.15 in the gap's direction, and the renderer
	  * clamps it to 0.5–5. From 1.0, shrinking gives 0.85, then 0.7, then 0.55, which flags the
	  * grow-back.
	  */
	 void setScale(float scale){
            float sc = 0;
            if(scale < 0){
                if(isScaleAnimRuning) return;//如果动画在进行中，不继续缩紧

                sc = -0.15f;
            }
            else sc = 0.15f;
            
            float nrt = m_pRender.SetScaleRateChanged(sc);
            GLES20Det.LogE("GLES","setScale RATE:"+scale+", NewRate :"+nrt);
	     if( nrt < 0.6f && !isScaleAnimRuning){  
	                this.isScaleAnim=true;
	                this.isScaleAnimRuning = true;
	        }
	        isControl_H=isControl_V= (nrt > 1.0f);
        }
	 
    /**
     * Starts a new task on each call and clears the request flag, so later releases don't start
     * another until it is flagged again.
     */
    public void doScaleAnim(){
        this.myAsyncTask = new MyAsyncTask();  
        this.myAsyncTask.setLTRB(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        this.myAsyncTask.execute();  
        this.isScaleAnim=false;  
    }
    	
	class MyAsyncTask extends AsyncTask<Void, Integer, Void>{
        private int left,top,right,bottom;//偏移位置  
	private float STEP = 8;
        private int screen_W;//屏幕宽  
        private float step_V;//需要移动的垂直距离  
        private float step_H;//需要移动的水平距离  
        private float scale_WH;//宽高比例 缩放的监理 是一定的
        private int current_Width;//当前图片宽  
        private int current_Height;//当前图片高
         
        public void setLTRB(int l, int t, int r,int b){  
            this.left=l;  
            this.top=t;  
            this.right=r;  
            this.bottom=b;
        }  
  
		/**
		 * Runs off the UI thread: it adds 0.1 at once, then at most 0.015 every 10 ms until the
		 * scale reaches 1.0. From 0.55 that is 0.65 followed by 24 steps, about 240 ms.
		 */
		@Override
		protected Void doInBackground(Void... params) {
				float rate =  m_pRender.SetScaleRateChanged(0.1f);
				while(rate < 1.0f )
				{
					float rs = 1 - rate;
					rs = rs > 0.015f ? 0.015f : rs;
					rate =  m_pRender.SetScaleRateChanged(rs);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
				isScaleAnimRuning=false;
			return null;
		}
	
	}
	

}
