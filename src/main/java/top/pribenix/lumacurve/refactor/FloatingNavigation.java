/*
 * Builds a floating bottom tab bar inside a parent FrameLayout, drawing a shadowed capsule and a
 * highlight that slides behind the selected tab. System insets and keyboard state arrive through
 * insets, which drives layout, the page inset reserve and an immediate show. Scroll listeners
 * attached by watch ask NavigationPolicy whether to hide, and move slides and fades the bar out or
 * back. Touches on the bar drive a press scale that applyScale multiplies with a visibility scale.
 * A generation counter and per-animator identity checks keep stale animation callbacks from
 * overwriting newer state.
 */
package top.pribenix.lumacurve.refactor;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class FloatingNavigation {
	final MainActivity activity;
	final LinearLayout view;
	final NavigationPolicy motion=new NavigationPolicy();
	final LinearLayout[] tabs=new LinearLayout[4];
	final MainActivity.NavIcon[] icons=new MainActivity.NavIcon[4];
	final TextView[] labels=new TextView[4];
	final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	int bottom;
	boolean keyboard;
	boolean pressed;
	boolean hidden;
	boolean indicatorReady;
	int selectedPage;
	/**
	 * Incremented by every move; a hide's end action only applies if its captured id still equals
	 * this.
	 */
	long generation;
	float indicatorLeft;
	/**
	 * Multiplied with visibilityScale in applyScale, so a pressed bar during a hide scales to 0.97
	 * × 0.90 = 0.873.
	 */
	float pressScale=1f;
	float visibilityScale=1f;
	/**
	 * When false, or while the keyboard is up, move sets the bar to GONE instead of animating it.
	 */
	boolean present=true;
	ValueAnimator indicator;
	ValueAnimator pressAnimation;
	ValueAnimator visibilityAnimation;

	FloatingNavigation(MainActivity activity,FrameLayout target){
		this.activity=activity;
		view=new LinearLayout(activity){
			// Press-down and move handling run before the children see the event, while UP and
			// CANCEL are handled in finally, after the children, even if dispatch throws.
			@Override public boolean dispatchTouchEvent(MotionEvent event){
				int action=event.getActionMasked();
				if(action!=MotionEvent.ACTION_UP&&action!=MotionEvent.ACTION_CANCEL)touch(action,event.getX(),event.getY());
				try{return super.dispatchTouchEvent(event);}
				finally{if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)touch(action,event.getX(),event.getY());}
			}
			@Override protected void onDraw(Canvas canvas){
				super.onDraw(canvas);
				drawCapsule(canvas);
			}
		};
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setBaselineAligned(false);
		view.setWillNotDraw(false);
		// A software layer makes the Paint shadow layer used in drawCapsule render on a rounded
		// rectangle.
		view.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		view.setPadding(activity.dp(16),activity.dp(16),activity.dp(16),activity.dp(16));
		view.setMinimumHeight(activity.dp(88));
		for(int i=0;i<MainActivity.PAGE_TITLES.length;i++){
			int index=i;
			LinearLayout tab=activity.column();
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(activity.dp(3),activity.dp(5),activity.dp(3),activity.dp(5));
			tab.setMinimumHeight(activity.dp(56));
			// The ripple mask is a rounded white shape with radius 36, so the ripple stays inside
			// the tab's rounded outline.
			tab.setBackground(new RippleDrawable(ColorStateList.valueOf(activity.darkTheme?0x3091b3ff:0x203265df),activity.background(0,36),activity.background(0xffffffff,36)));
			tab.setClickable(true);
			tab.setFocusable(true);
			tab.setClipToOutline(true);
			tab.setOnClickListener(v->activity.select(index));
			MainActivity.NavIcon icon=activity.new NavIcon(i);
			tab.addView(icon,new LinearLayout.LayoutParams(activity.dp(22),activity.dp(22)));
			TextView label=activity.text(MainActivity.PAGE_TITLES[i],11,activity.MUTED);
			label.setGravity(Gravity.CENTER);
			label.setIncludeFontPadding(false);
			label.setPadding(0,activity.dp(2),0,0);
			label.setMaxLines(2);
			tab.addView(label,new LinearLayout.LayoutParams(-1,-2));
			// Zero width with weight 1 gives every tab an equal share of the bar's width.
			view.addView(tab,new LinearLayout.LayoutParams(0,-1,1));
			tabs[i]=tab;
			icons[i]=icon;
			labels[i]=label;
		}
		// Parent clipping is turned off so the capsule shadow, the scaling and the slide-out
		// translation are not cut off.
		target.setClipChildren(false);
		target.setClipToPadding(false);
		target.addView(view,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
		target.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{if(right-left!=oldRight-oldLeft)layout();});
		view.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
			// A change in the bar's own size moves the tab edges, so the highlight is snapped to
			// the new position.
			if(right-left!=oldRight-oldLeft||bottom-top!=oldBottom-oldTop)positionIndicator(false);
			if(bottom-top!=oldBottom-oldTop){
				activity.updatePageInsets(reserve());
				// distance depends on the height, so a hidden bar is pushed to the new offset to
				// stay fully out of view.
				if(hidden)view.setTranslationY(distance());
			}
		});
	}

	/**
	 * Layout params are only reassigned when width or margin changes, avoiding needless layout
	 * requests; the reserve is always pushed to the pages.
	 */
	void layout(){
		View parent=(View)view.getParent();
		if(parent==null)return;
		int width=NavigationPolicy.width(parent.getWidth(),activity.dp(12),activity.dp(312));
		FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)view.getLayoutParams();
		// The bar sits 6dp above the bottom inset.
		int margin=bottom+activity.dp(6);
		if(params.width!=width||params.bottomMargin!=margin){
			params.width=width;
			params.bottomMargin=margin;
			view.setLayoutParams(params);
		}
		activity.updatePageInsets(reserve());
	}

	int reserve(){
		// No space is reserved while the keyboard is visible; otherwise the height used is at
		// least 88dp, even before the first measure.
		return keyboard?0:NavigationPolicy.reserve(Math.max(activity.dp(88),view.getHeight()),activity.dp(12),bottom);
	}

	float distance(){
		// Offset that moves the bar fully below the screen edge: at density 1 with height 88 and
		// bottom inset 24, it is 88 + 24 + 28 = 140 px.
		return Math.max(activity.dp(88),view.getHeight())+bottom+activity.dp(28);
	}

	void insets(int value,boolean imeVisible){
		// Computed before the fields are overwritten; only a real change forces the bar back into
		// view.
		boolean changed=bottom!=value||keyboard!=imeVisible;
		bottom=value;
		keyboard=imeVisible;
		layout();
		if(changed)show(true);
	}

	void drawCapsule(Canvas canvas){
		float inset=activity.dp(12);
		// The capsule is inset 12dp on every side and its radius is half the inner height, giving
		// semicircular ends; at 88dp height the radius is 32dp.
		float radius=(view.getHeight()-inset*2)/2f;
		paint.setColor(activity.themed(0xffffffff));
		paint.setShadowLayer(activity.dp(8),0,activity.dp(2),activity.darkTheme?0x90000000:0x35000000);
		canvas.drawRoundRect(inset,inset,view.getWidth()-inset,view.getHeight()-inset,radius,radius,paint);
		paint.clearShadowLayer();
		if(indicatorReady){
			View tab=tabs[selectedPage];
			paint.setColor(activity.themed(0xffe5edff));
			// Only the horizontal position is animated; top, bottom and width come from the
			// selected tab's current layout.
			canvas.drawRoundRect(indicatorLeft,tab.getTop(),indicatorLeft+tab.getWidth(),tab.getBottom(),activity.dp(36),activity.dp(36),paint);
		}
	}

	void positionIndicator(boolean animated){
		View target=tabs[selectedPage];
		// Before the first layout the tab has no width; the bar's layout listener calls this again
		// once sizes are known.
		if(target.getWidth()<=0)return;
		float left=target.getLeft();
		if(indicator!=null)indicator.cancel();
		// The first placement always snaps, as does any change made while hidden from the user or
		// with animations disabled.
		if(!indicatorReady||!animated||!activity.visible||!ValueAnimator.areAnimatorsEnabled()){
			indicatorReady=true;
			indicatorLeft=left;
			view.invalidate();
			return;
		}
		// Already in place, so no animator is started.
		if(indicatorLeft==left)return;
		indicator=ValueAnimator.ofFloat(indicatorLeft,left);
		indicator.setDuration(240);
		indicator.setInterpolator(new DecelerateInterpolator());
		indicator.addUpdateListener(v->{indicatorLeft=(Float)v.getAnimatedValue();view.invalidate();});
		indicator.start();
	}

	void select(int page){
		selectedPage=page;
		for(int i=0;i<tabs.length;i++){
			boolean selected=i==page;
			tabs[i].setSelected(selected);
			labels[i].setTextColor(selected?activity.BLUE:activity.MUTED);
			icons[i].selected=selected;
			icons[i].invalidate();
		}
		positionIndicator(true);
	}

	void finishSelection(){
		positionIndicator(false);
	}

	void applyScale(){
		float scale=pressScale*visibilityScale;
		view.setScaleX(scale);
		view.setScaleY(scale);
	}

	void press(boolean down,boolean immediate){
		// Repeating the current state is ignored unless immediate, which always resets the scale.
		if(pressed==down&&!immediate)return;
		pressed=down;
		// The field is cleared before cancelling, so callbacks from the old animator fail the
		// identity check in their update listener.
		ValueAnimator old=pressAnimation;
		pressAnimation=null;
		if(old!=null)old.cancel();
		// When animation is not possible, the scale snaps to 1 even for a press-down.
		if(immediate||!activity.visible||!present||keyboard||!ValueAnimator.areAnimatorsEnabled()){pressScale=1f;applyScale();return;}
		// Press-down shrinks to 0.97 in 85 ms; release returns to 1 in 260 ms with an overshoot.
		ValueAnimator animator=ValueAnimator.ofFloat(pressScale,down?0.97f:1f);
		pressAnimation=animator;
		animator.setDuration(down?85:260);
		animator.setInterpolator(down?new DecelerateInterpolator():new OvershootInterpolator(1.5f));
		animator.addUpdateListener(v->{if(pressAnimation==animator){pressScale=(Float)v.getAnimatedValue();applyScale();}});
		animator.start();
	}

	void touch(int action,float x,float y){
		// A move that leaves the bar's bounds, such as x = -5, releases the press as if the finger
		// had lifted.
		if(action==MotionEvent.ACTION_DOWN)press(true,false);
		else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL||(action==MotionEvent.ACTION_MOVE&&(x<0||x>view.getWidth()||y<0||y>view.getHeight())))press(false,false);
	}

	void animateVisibilityScale(float target,boolean immediate,long duration){
		ValueAnimator old=visibilityAnimation;
		visibilityAnimation=null;
		if(old!=null)old.cancel();
		// Immediate mode sets the scale without an animator; move uses it to restore full size
		// when the bar is removed.
		if(immediate){visibilityScale=target;applyScale();return;}
		ValueAnimator animator=ValueAnimator.ofFloat(visibilityScale,target);
		visibilityAnimation=animator;
		animator.setDuration(duration);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(v->{if(visibilityAnimation==animator){visibilityScale=(Float)v.getAnimatedValue();applyScale();}});
		animator.start();
	}

	void present(boolean value){
		// Only a real change triggers the immediate show.
		if(present==value)return;
		present=value;
		show(true);
	}

	void show(boolean immediate){
		motion.reset();
		// motion.reset always runs; a non-immediate show is skipped when the bar is already fully
		// visible and in place.
		if(!immediate&&!hidden&&view.getVisibility()==View.VISIBLE&&view.getTranslationY()==0&&view.getAlpha()==1f)return;
		move(false,immediate);
	}

	void move(boolean hide,boolean force){
		hidden=hide;
		long id=++generation;
		// The earlier run's listener and end action are detached before cancelling, so that hide
		// cannot hide a bar this call shows.
		view.animate().setListener(null).withEndAction(null);
		view.animate().cancel();
		boolean shown=present&&!keyboard;
		view.setImportantForAccessibility(shown&&!hide?View.IMPORTANT_FOR_ACCESSIBILITY_AUTO:View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		// A bar that must not be shown is made GONE with its scale, translation and alpha reset,
		// so the next appearance starts from normal values.
		if(!shown){press(false,true);animateVisibilityScale(1f,true,0);view.setVisibility(View.GONE);view.setTranslationY(0);view.setAlpha(1f);return;}
		view.setVisibility(View.VISIBLE);
		boolean immediate=force||!activity.visible||!ValueAnimator.areAnimatorsEnabled();
		animateVisibilityScale(hide?0.90f:1f,immediate,hide?210:240);
		if(immediate){
			view.setTranslationY(hide?distance():0);
			view.setAlpha(hide?0f:1f);
			// An immediate hide also makes the bar INVISIBLE, matching the end state of the
			// animated path.
			if(hide)view.setVisibility(View.INVISIBLE);
			return;
		}
		// The end action hides the bar only if no later move has started and the bar is still
		// meant to be hidden.
		view.animate().translationY(hide?distance():0).alpha(hide?0f:1f).setInterpolator(new DecelerateInterpolator()).setDuration(hide?210:240).withEndAction(()->{if(id==generation&&hidden)view.setVisibility(View.INVISIBLE);}).start();
	}

	void watch(ScrollView scroll,int page){
		// One-element arrays let the touch consumer and the scroll listener share mutable state
		// for this scroll view.
		long[]quietUntil={0};
		boolean[]touching={false};
		Consumer<MotionEvent>touch=event->{
			int action=event.getActionMasked();
			// During a touch the quiet window is open indefinitely; release extends it 1400 ms to
			// cover a fling, and CANCEL closes it at once.
			if(action==MotionEvent.ACTION_DOWN){touching[0]=true;quietUntil[0]=Long.MAX_VALUE;}
			else if(action==MotionEvent.ACTION_UP){touching[0]=false;quietUntil[0]=SystemClock.uptimeMillis()+1400;}
			else if(action==MotionEvent.ACTION_CANCEL){touching[0]=false;quietUntil[0]=0;}
		};
		// ElasticScrollView reports gestures through its own observer; other scroll views get a
		// touch listener that returns false so scrolling still handles the event.
		if(scroll instanceof ElasticScrollView)((ElasticScrollView)scroll).observeGesture(touch);
		else scroll.setOnTouchListener((v,event)->{touch.accept(event);return false;});
		scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->{
			// Scrolling is ignored unless this page is current and no settings group, feature
			// checks, keyboard or settings restore is active.
			if(!activity.visible||activity.page!=page||activity.settingsGroup>=0||activity.featureChecksVisible||!present||keyboard||activity.settingsHomeRestoring)return;
			// only react to scrolling driven by a touch or its fling shortly after release
			if(!touching[0]&&SystemClock.uptimeMillis()>=quietUntil[0])return;
			// A scroll only calls move when the policy's answer differs from the current hidden
			// state.
			boolean nextHidden=motion.scroll(y,oldY,activity.dp(18),activity.dp(9));
			if(nextHidden!=hidden)move(nextHidden,false);
		});
	}

	/**
	 * Drops any press, snaps the highlight and shows the bar at once.
	 */
	void stop(){
		press(false,true);
		finishSelection();
		show(true);
	}
}
