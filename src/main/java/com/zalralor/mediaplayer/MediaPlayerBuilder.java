package com.zalralor.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

/**
 * Static factories for the media player handle and button backgrounds, colored from the launcher
 * footer color.
 */
public class MediaPlayerBuilder {

	/**
	 * Creates and returns a new, ready-to-use media player handle.
	 * 
	 * @return the media player handle
	 */
	public static BitmapDrawable newMediaPlayerHandle(){

		BitmapDrawable drawable = (BitmapDrawable)App.get().getResources().getDrawable(R.drawable.mp_playnub2x);
		// Alpha 170 of 255 is about two-thirds opaque.
		drawable.setAlpha(170);

		return drawable;
	}

	/**
	 * Returns a ShapeDrawable, representing the background for
	 * the Pro theme media player button.
	 * 
	 * @return ShapeDrawable - the background for the media player button
	 */
	public static ShapeDrawable newProMediaPlayerButtonBackground(){
		DataRow launcherData = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);

		//an arrow pointing right
		Path path = new Path();
		path.moveTo(0, 0);
		// The second moveTo replaces the first, so the outline starts at (35,0). It runs to the
		// tip at (48,21), then back along the bottom to (0,42).
		path.moveTo(35, 0);
		path.lineTo(48, 21);
		path.lineTo(35, 42);
		path.lineTo(0, 42);		
		path.lineTo(0, 0);
		path.close();
		// PathShape scales its 50x42 box to the drawable bounds, so path coordinates are relative
		// units. The tip at x=48 leaves 2 units to the right.
		ShapeDrawable buttonBackShape = new ShapeDrawable(new PathShape(path, 50, 42));
		// The fill is the footer color shifted by 0.3 through getHsvChange. The gradient's far end
		// is that result shifted by -0.3.
		int backColor = GraphicsHelper.getHsvChange(launcherData.getInt(R.string.FOOTER_RGBA), 0.3f);
		
		// For this app id a fixed color replaces the footer color. newProTexturedBackground has
		// the same override, and the two should stay in step.
		if("122540".equals(App.get().getResources().getString(R.string.app_id))){
			backColor = GraphicsHelper.getHsvChange(Color.parseColor("#1E446A"), 0.3f);
		}
		
		// The gradient runs from y=0 to y=50, but the shape is 42 tall. Only 84% of the way to the
		// second color is drawn.
		Shader shader = new LinearGradient(25, 0, 25, 50, new int[]{backColor, GraphicsHelper.getHsvChange(backColor, -0.3f)}, null, Shader.TileMode.MIRROR); 		
		buttonBackShape.getPaint().setColor(backColor);
		buttonBackShape.getPaint().setShader(shader);

		return buttonBackShape;
	}



	/**
	 * Returns a ShapeDrawable, representing the background for
	 * the "texture" theme media player button container.
	 * 
	 * @return ShapeDrawable - the background for the media player button
	 */
	public static ShapeDrawable newProTexturedBackground(){
		int deviceWidth = Utils.getDeviceWidth();
		DataRow launcherData = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);

		int mainColor = GraphicsHelper.getHsvChange(launcherData.getInt(R.string.FOOTER_RGBA), -0.1f);
		
		if("122540".equals(App.get().getResources().getString(R.string.app_id))){
			mainColor = GraphicsHelper.getHsvChange(Color.parseColor("#1E446A"), -0.1f);
		}
		
		int darkerColor = GraphicsHelper.getHsvChange(mainColor, 0.05f);
		
		// A 4x4 opaque tile in which 2 of 16 pixels are darker, on a diagonal. It repeats in both
		// directions to form the texture.
		Bitmap backImage = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(backImage);
		canvas.drawColor(mainColor);
		Paint paint = new Paint();
		paint.setColor(darkerColor);
		canvas.drawPoint(0, 0, paint);
		canvas.drawPoint(2, 2, paint);
		BitmapShader texShader = new BitmapShader(backImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		Path buttonOutlinePath = new Path();
		buttonOutlinePath.moveTo(0, 0);
		// The width follows the device width, so the bar spans the screen in path units at a
		// height of 35.
		buttonOutlinePath.moveTo(deviceWidth, 0);
		buttonOutlinePath.lineTo(deviceWidth, 35);
		buttonOutlinePath.lineTo(0, 35);
		buttonOutlinePath.lineTo(0, 0);
		buttonOutlinePath.close();
		ShapeDrawable buttonBackShape = new ShapeDrawable(new PathShape(buttonOutlinePath, deviceWidth, 35));
		buttonBackShape.getPaint().setColor(mainColor);
		buttonBackShape.getPaint().setShader(texShader);

		return buttonBackShape;
	}

	/**
	 * Returns a ShapeDrawable, representing the background for
	 * the "plain" theme media player button container.
	 * 
	 * @return ShapeDrawable - the background for the media player button
	 */
	public static ShapeDrawable newProPlainBackground(){
		DataRow launcherData = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);

		//a rectangle
		Path buttonOutlinePath = new Path();
		// A 45x35 rectangle. This one has no app id override.
		buttonOutlinePath.moveTo(0,0);
		buttonOutlinePath.lineTo(45, 0);
		buttonOutlinePath.lineTo(45, 35);
		buttonOutlinePath.lineTo(0,35);
		buttonOutlinePath.lineTo(0,0);
		buttonOutlinePath.close();
		ShapeDrawable buttonBackShape = new ShapeDrawable(new PathShape(buttonOutlinePath, 45, 35));

		int backColor = GraphicsHelper.getHsvChange(launcherData.getInt(R.string.FOOTER_RGBA), 0.3f);
		// The gradient ends at y=50 while the shape is 35 tall, so 70% of the way to the second
		// color is shown.
		Shader shader = new LinearGradient(25, 0, 25, 50, new int[]{backColor, GraphicsHelper.getHsvChange(backColor, -0.3f)}, null, Shader.TileMode.MIRROR); 		
		buttonBackShape.getPaint().setColor(backColor);
		buttonBackShape.getPaint().setShader(shader);

		return buttonBackShape;	
	}	

}
