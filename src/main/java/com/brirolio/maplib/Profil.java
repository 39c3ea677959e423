/*
 * Draws a track's elevation profile into a bitmap shown by an ImageView inside a ScrollView, with
 * distance along the track running down the image and altitude running across it, plus markers for
 * commented, first and last waypoints. The setters supply the views, background colour and base
 * size and must be called before show. show computes the pixel scales, draws the axes, profile and
 * markers, and records the waypoint nearest a given location. getPOI and scroll reuse the scales,
 * size and scroll target left by the last show, so they only give meaningful results after it has
 * run.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.brirolio.misclib.Misc;

public class  Profil {

	private ScrollView scroll;
	private ImageView iv;
	
	private int backgroundcolor;
	protected Activity activity;
	/**
	 * largeurbase and hauteurbase come from setlh; largeur and hauteur are the size used by the
	 * last show, with hauteur stretched by stage count and zoom.
	 */
	private int largeurbase,hauteurbase,largeur,hauteur;
	private float currentscalerelief;		// zoom vertical actuellement applique
	private float scalex,scaley;			// zoom de base, qui permet d'afficher le graphique dans la zone limitee
	/**
	 * The zoom bounds are set only when show gets a zero zoom; dy is the pixel offset of the first
	 * waypoint from the top of the image.
	 */
	private float minscalerelief,maxscalerelief,dy;
	private Waypoint proche=null;	// donne la position du point le plus proche de la trace , si déterminée
	/**
	 * Scroll target set by show: the y of the stage start at or before the nearest point, or 0
	 * when no nearest point was found; used by scroll with a zero zoom.
	 */
	private int msy;
	
	public void setBackgroundcolor(int bg){
		backgroundcolor=bg;
	}
	
	public void setiv(ImageView siv){
		iv=siv;
	}
	
/********************************************************************************************************************************************/
/* setscroll		initialisations								                                                                                                                        */
/********************************************************************************************************************************************/
	public void setscroll(ScrollView sscroll){
		scroll=sscroll;
	}
	
/********************************************************************************************************************************************/
/* setlh		initialisations								                                                                                                                        */
/********************************************************************************************************************************************/
	public void setlh(int l,int h){
		// show starts again from these on every call, so stretching by stages and zoom never
		// builds up across calls.
		largeurbase=l;
		hauteurbase=h;
	}
	
/********************************************************************************************************************************************/
/* constructeur		initialisations								                                                                                                                        */
/********************************************************************************************************************************************/
	public Profil(Activity pactivity){		
		activity=pactivity;
	}
	
/********************************************************************************************************************************************/
/* getproche			renvoie le point le plus proche, si trouve				                                                                                                                        */
/********************************************************************************************************************************************/
	public Waypoint getproche(){
		return proche;
	}		
	
/********************************************************************************************************************************************/
/* getminscale		initialisations								                                                                                                                        */
/********************************************************************************************************************************************/
	public float getminscale(){
		return minscalerelief;
	}
		
/********************************************************************************************************************************************/
/* getmaxscale		initialisations								                                                                                                                        */
/********************************************************************************************************************************************/
	public float getmaxscale(){
		
		return maxscalerelief;
	}
		
/********************************************************************************************************************************************/
/* getcurrentscale		initialisations								                                                                                                                        */
/********************************************************************************************************************************************/
	public float getcurrentscale(){
		
		return  currentscalerelief;
	}	

/********************************************************************************************************************************************/
/* getPOI		donne le POI correspondant à la position x et y a l'ecran   => attention, fonction dependant de la façon d'afficher, 
 *  au moins pour scalerelief, delta_x, et x ecran				                                                                                                                        */
/********************************************************************************************************************************************/	
	public Waypoint getPOI(GPX gpx,int x,int y){
		
		// Returns null when the first track has no segment or points; otherwise the search runs
		// over the currently selected line.
		if (gpx.trk==null)
			return null;
		
		if  (gpx.trk[0].seg==null)
			return null;
		
		if (gpx.trk[0].seg[0].wpt==null)
			return null;

		Waypoint[] wpt=gpx.givelineselected().wpt;
		
		// The selection matches the marker loop in show: commented points plus the first and last,
		// skipping any that lie less than Misc.givesize(30) pixels below the previously accepted
		// one.
		int lasty=-1;
		
		for (int i=0;i<wpt.length;i++) {
			
			if (wpt[i].hascomment() || i==0 || i==wpt.length-1) {	// seulement les points commentes, le premier et le dernier
				if (lasty<0 || ((int)(dy+wpt[i].distance * scaley)-lasty)>= Misc.givesize(30)) {
					int currenty=(int)(dy+wpt[i].distance * scaley);

					// Hit box: within Misc.givesize(15) pixels above or below the marker line, and
					// in the right-hand band starting at largeur minus Misc.givesize(70), where
					// the labels and pictogram sit. The first match in track order wins.
					if (y>=currenty-Misc.givesize(15) && y<=Misc.givesize(15)+currenty && x>=largeur-Misc.givesize(70)){
						return wpt[i];
					}
					lasty=currenty;
				}				
			}
		}
		
		return null;
	}

/********************************************************************************************************************************************/
/* show			dessine le relief du gpx gpx & mise en place du view iv									                                                                                                                        */
/********************************************************************************************************************************************/
	public boolean show(float newrel,GPX gpx,Location loc){
		
		// Returns false without touching the view when the track has no segments.
		if (gpx.nbsegs()==0)
			return false;
		
		Waypoint[] wpt=gpx.givelineselected().wpt;
		largeur=largeurbase;
		int nbetape= gpx.nbetape();
		
		// A track with several segments is drawn at base height whatever its stage count.
		if (gpx.nbsegs()>1)
			nbetape=1;

		hauteur=hauteurbase;
		
		// More stages give a taller image, with less height added per stage as the count rises.
		// Example with hauteurbase 800: 3 stages give 1800, 6 give 2400 and 12 give 3200.
		if (nbetape>1){
			if (nbetape>=2 && nbetape<5)
				hauteur=nbetape*hauteurbase*3/4;
			else if (nbetape>=5 && nbetape<10)
				hauteur=nbetape*hauteurbase/2;
			else 
				hauteur=nbetape*hauteurbase/3;
		}
		
		// A zero zoom resets the scales: the minimum brings the image back to base height, and the
		// maximum varies inversely with the image area. Example: hauteur 1800 and largeur 480 give
		// a minimum of 0.444 and a maximum of 8388608/864000 - 0.1, about 9.61.
		if (newrel==0) {
			minscalerelief=hauteurbase/(float)hauteur;
			maxscalerelief=8388608f/(hauteur*largeur)-0.1f;
			currentscalerelief=1;
		}
		else {
			// Any other value multiplies the stage-based height; the bounds from the last reset
			// are kept and are not applied here.
			hauteur=(int)(hauteur*newrel);
			currentscalerelief=newrel;
		}
		
		// ajuste le layout
		if (iv.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams slp=(FrameLayout.LayoutParams) iv.getLayoutParams();
			if (slp==null)
				slp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			// The view gets exactly the bitmap's size, so the ScrollView can scroll over the whole
			// profile.
			slp.width=largeur;
			slp.height=hauteur;
			iv.setLayoutParams(slp);
		} 
		else {
			// Every params type other than FrameLayout's reaches this cast, so iv must sit in a
			// FrameLayout or a RelativeLayout, or the cast throws ClassCastException.
			RelativeLayout.LayoutParams slp=(RelativeLayout.LayoutParams) iv.getLayoutParams();
			if (slp==null)
				slp=new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			slp.width=largeur;
			slp.height=hauteur;
			iv.setLayoutParams(slp);
		}
		
		Bitmap bitmap = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_4444);	// pour gagner de la place par rapport a ARGB_8888
		bitmap.eraseColor(backgroundcolor);
		Canvas canvas=new Canvas(bitmap);
		// The clamp changes only the height used below for scaling and axes; the bitmap keeps the
		// size it was created with.
		if (hauteur>canvas.getMaximumBitmapHeight()){
			hauteur=canvas.getMaximumBitmapHeight();
		}

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		Paint paintstart = new Paint();
		paintstart.setColor(Color.BLACK);
		paintstart.setAntiAlias(true);
		paintstart.setTextSize(Misc.givesize(10));

		// These starting values bound the result: altitudes all above 10000 leave alti_min at
		// 10000, and altitudes all below 0 leave alti_max at 0.
		double alti_min=10000,alti_max=0;
		
		for (int i=0;i<wpt.length;i++){
			if (wpt[i].altitude>alti_max){
				alti_max=wpt[i].altitude;
			}
			if (wpt[i].altitude<alti_min)
				alti_min=wpt[i].altitude;
		}
		
		// Left edge of the altitude axis: the minimum minus a third of the range, truncated to a
		// multiple of 100 and never below 0. Example: 400 to 1000 m gives 400 - 200 = 200; 350 to
		// 1250 m gives 50, which truncates to 0.
		float xmin=(float)(alti_min-(alti_max-alti_min)*5/3/5);

		xmin=((int)(xmin/100))*100;
		
		if (xmin<0)
			xmin=0;
		
		final float space=Misc.givesize(20);
		
		dy=Misc.givesize(30);
		 float stepx=100,ymarge=Misc.givesize(30);
		
		// The usable width covers a fixed altitude span chosen from the maximum and counted from
		// xmin, with labels every fifth of that span. Example: largeur 480, space at 20 pixels and
		// a maximum of 1200 give (480 - 30) / 1500 = 0.3 pixels per metre and labels every 300 m.
		if (alti_max<500){
			scalex=(largeur-1.5f*(space))/500f;
			stepx=100;
		}
		else if (alti_max<1000){
			scalex=(largeur-1.5f*(space))/1000f;
			stepx=200;
		}
		else if (alti_max<1500){
			scalex=(largeur-1.5f*(space))/1500f;
			stepx=300;
		}
		else if (alti_max<2000){
			scalex=(largeur-1.5f*(space))/2000f;
			stepx=400;
		}
		else {
			scalex=(largeur-1.5f*(space))/4000f;
			stepx=800;	
		}
		
		// Pixels per metre of track distance, fitting the whole track between margins of ymarge at
		// top and bottom.
		scaley=(hauteur-2*ymarge)/(float)(wpt[wpt.length-1].distance-wpt[0].distance);
		
		float pas=Misc.height/5f/scaley;	// distance correspondant a un cinquieme de la hauteur d'ecran
		
		// The distance label step is pas rounded down to a multiple of 100, 1000, 10000 or 100000
		// depending on its size, or 100 when that rounds to 0. Example: pas 2700 gives 2000, 450
		// gives 400 and 60 gives 100.
		float stepy=1000;
		stepy=(pas>=1000 && pas<10000)?((int)(pas/1000))*1000:stepy;
		stepy=(pas>=10000 && pas<100000)?((int)(pas/10000))*10000:stepy;
		stepy=(pas>=100000)?((int)(pas/100000))*100000:stepy;
		stepy=(pas<1000)?((int)(pas/100))*100:stepy;
		
		if (stepy==0)
			stepy=100;
		
		canvas.drawRect( 2*(space)/3, 2*(ymarge)/3,largeur-2*(space)/3, 2*(ymarge)/3+4, paint);	// abscisse
		canvas.save();
		// After rotate(90), a point (u, v) lands on screen at x = -v, y = u, so text runs downward
		// and a negative v gives a positive screen x. Each altitude label lands at x = space +
		// i*stepx*scalex, the same x the profile uses for altitude xmin + i*stepx.
		canvas.rotate(90);
		canvas.drawText("m", (ymarge)/5,-largeur+space,paintstart);

		for (int i=0;i*stepx*scalex+space<=largeur-space;i++){	// altitude
			canvas.drawText((int)(xmin+i*stepx)+"",0,-i*stepx*scalex-space, paintstart);	// ecriture des valeurs altitude
		}
		
		canvas.restore();
		
		// Left vertical bar: the distance axis.
		canvas.drawRect( 2*(space)/3, 2*(ymarge)/3,2*(space)/3+4,hauteur-2*(ymarge)/3, paint);	// axe ordonnees, pour la distance
		
		
		canvas.save();
		canvas.rotate(90);

		if (stepy<1000)
			canvas.drawText("m",hauteur-ymarge,-space/4,paintstart);
		else
			canvas.drawText("km",hauteur-ymarge,-space/4,paintstart);

		// The loop starts at 1, so no zero label is written; each label sits at ymarge +
		// i*stepy*scaley, which matches the profile's y because dy equals ymarge. Steps of 1000 or
		// more are written in kilometres.
		for (int i=1;i*stepy*scaley+ymarge <=hauteur-ymarge;i++){
			if (stepy<1000)
				canvas.drawText((int)(i*stepy)+"",ymarge+i*stepy*scaley,-space/4,paintstart);
			else
				canvas.drawText((int)(i*stepy/1000)+"",ymarge+i*stepy*scaley,-space/4,paintstart);	// en kilometres
		}
		
		canvas.restore();	

		float oldx=0,oldy=0;

		// Each point draws a 1-pixel bar from the axis out to its altitude; the gap to the
		// previous point is filled row by row, with x interpolated linearly through a, the change
		// in x per pixel row.
		for (int i=0;i<wpt.length;i++){
			float y=(float)(dy + (wpt[i].distance-wpt[0].distance)*scaley);
			float x=(float)(space+(wpt[i].altitude-xmin)*scalex);
			canvas.drawRect(space, y,x, y+1, paint);
			if (i>0){
				float a=(x-oldx)/(y-oldy);
				// k is raised before drawing: with oldy 10 and y 15, rows 12 to 15 are drawn. When
				// y is at most oldy + 1 the body never runs, so an infinite or undefined a from
				// equal y values is never used.
				for (float k=oldy+1;k<y;){
					k+=1;
					float kx = x-(y-k)*a;
					canvas.drawRect(space, k,kx, k+1, paint);
				}
			}

			oldx=x;
			oldy=y;
		}

		int lasty=-1;
		Bitmap picto;
		
		// Markers: commented points plus the first and last, skipping any less than
		// Misc.givesize(30) pixels below the previous marker so their labels stay apart; getPOI
		// applies the same rule for hit testing.
		for (int i=0;i<wpt.length;i++) {
			
			if (wpt[i].hascomment() || i==0 || i==wpt.length-1) {	// seulement les points commentes, le premier et le dernier
				if (lasty<0 || ((int)(dy+(wpt[i].distance-wpt[0].distance) * scaley)-lasty)>= Misc.givesize(30)) {
					lasty=(int)(dy+(wpt[i].distance-wpt[0].distance) * scaley);
					picto  = wpt[i].displaypicto(gpx);

					if (picto  !=null){
						// These are rotated coordinates: on screen the pictogram fills x from
						// largeur - Misc.givesize(30) to largeur and y within Misc.givesize(15) of
						// the marker line, and the bitmap itself is drawn turned a quarter turn.
						Rect desRegion = new Rect((int)(dy+(wpt[i].distance-wpt[0].distance)* scaley-Misc.givesize(15)),-largeur,(int)(dy+(wpt[i].distance-wpt[0].distance)* scaley+Misc.givesize(15)),-largeur+Misc.givesize(30));
						canvas.save();
						canvas.rotate(90);
						canvas.drawBitmap(picto,null,desRegion,null);
						canvas.restore();
					}

					// Marker line, 2 pixels thick, from the profile edge at this altitude to
					// Misc.givesize(30) from the right, with the altitude written just above it
					// and the name right-aligned to end at largeur - Misc.givesize(33), just below
					// it.
					canvas.drawRect( (float)(space+(wpt[i].altitude-xmin)*scalex),(float)(dy+(wpt[i].distance-wpt[0].distance) * scaley),largeur-Misc.givesize(30),(float)(dy+(wpt[i].distance-wpt[0].distance) * scaley+2), paint);
					canvas.drawText((int)(wpt[i].altitude)+" m",largeur-Misc.givesize(70),(float)(dy+(wpt[i].distance-wpt[0].distance) * scaley)-Misc.givesize(2), paintstart);

					if (wpt[i].name!=null){
						Rect bounds = new Rect();
						paintstart.getTextBounds(wpt[i].name,0,wpt[i].name.length(),bounds); 
						canvas.drawText(wpt[i].name,largeur-Misc.givesize(33)-bounds.width(),(float)(dy+(wpt[i].distance-wpt[0].distance) * scaley)+Misc.givesize(8), paintstart);
					}
				}				
			}
		}

		// proche is cleared on each call and set only when a location is given, trackdistance
		// returns true and gpx.disttrack is under 1000; the indices memoi, memoj and memok, read
		// after that call, select the waypoint.
		proche=null;
		if (loc!=null && gpx.trackdistance(loc.getLatitude(),loc.getLongitude())){

			if (gpx.disttrack<1000){
				Paint paint3 = new Paint();
				paint3.setColor(Color.BLUE);
				paint3.setAntiAlias(true);
				proche=gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[gpx.memok];
				canvas.drawCircle((float)(space+(proche.altitude-xmin)*scalex+Misc.givesize(6)), (float)(dy+proche.distance * scaley), Misc.givesize(4),paint3);	// geoloc
			}
		}
		
		iv.setImageBitmap(bitmap);
		
		if (proche!=null){
			// Walks back from the nearest point to the closest earlier waypoint whose etape is
			// non-zero, or to index 0, and keeps its y as the target for scroll.
			int i=gpx.memok;
			while (i>0 && gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[i].etape==0) i--;
			msy=(int)(dy+ gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[i].distance * scaley);
			
		}
		else
			msy=0;
		
		return true;
		
	}
	
/********************************************************************************************************************************************/
/* scroll		deplace le scroll, soit dans sa position actuelle si zoom=0, soit deplace autour du point situe en y										                                                                                                                        */
/********************************************************************************************************************************************/
	public void scroll(float zoom,final float y,float previousscale){
		
		// With a zero zoom, scrolls to msy only when show found a nearest point; the Handler posts
		// to the calling thread's looper, so the scroll runs 100 ms later rather than during this
		// call.
		if (zoom==0){
			
			if (getproche()!=null)
			new Handler().postDelayed(new Runnable() { 
			    @Override
			    public void run() { 
					scroll.smoothScrollTo(0,msy);  
			    } 
			}, 100L); 

		}
		else {
					
			// Keeps the content under screen offset y in place across a zoom change: the content
			// position scales by current / previous, then y is subtracted. Example: scrollY 200, y
			// 300, previous 1, current 2 give 500 * 2 - 300 = 700, so content that was at 500 is
			// now at 1000 and still shows at 300.
			float ny=scroll.getScrollY()+y;
			ny=ny*getcurrentscale()/previousscale;
			ny=ny-y;
			scroll.scrollTo(0,(int)ny); 
				
		}
	}
	
}
