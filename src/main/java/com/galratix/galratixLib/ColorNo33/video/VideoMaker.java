/*
 * Builds the make-video popup and writes the PNG frames of a coloring time-lapse to filesDir/tmp.
 * The frame, gray-background, pen and border-color settings live in default SharedPreferences.
 * makePreview, renderVideo and renderVideoSteps all read them, so a toggle in the popup changes
 * both the preview and the next render. renderVideo replays the layer masks that saveBitonalLayer
 * writes under filesDir/bitonal_i/<name>, while renderVideoSteps replays a list of pixel
 * coordinates. Both call composeFrame once per frame, and composeFrame keeps its working buffers
 * in static fields that the render methods release at the end, so only one render should run at a
 * time.
 */
package com.galratix.galratixLib.ColorNo33.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.dialog.VideoDialogFragment;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.ClipboardHelper;
import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class VideoMaker {

    /**
     * Preview shown in the popup; refreshPreview recycles it before replacing it, and the dismiss
     * handler recycles it when the popup closes.
     */
    private Bitmap previewBitmap = null;
    /**
     * Divides the step count into frames in renderVideoSteps and is passed on to the encoder; the
     * x3 checkbox switches it between 100 and 300.
     */
    int speed = 100;
    /**
     * Message for the progress dialog, set when the popup is built and swapped by the x3 checkbox.
     */
    String hintText = "";

    public static Boolean getFrameFlag(Context c){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        // The boolean settings default to true when never stored, so a fresh install renders with
        // frame, gray background and pen.
        return pref.getBoolean("flagFrame", true);
    }

    public static void setFrameFlag(Context c, Boolean b){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("flagFrame", b);
        // commit writes synchronously, so a render started right after the toggle already sees the
        // new value.
        e.commit();
    }

    public static Boolean getGrayFlag(Context c){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        return pref.getBoolean("flagGray", true);
    }

    public static void setGrayFlag(Context c, Boolean b){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("flagGray", b);
        e.commit();
    }

    public static Boolean getPenFlag(Context c){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        return pref.getBoolean("flagPen", true);
    }

    public static void setPenFlag(Context c, Boolean b){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("flagPen", b);
        e.commit();
    }

    public static String getColorName(Context c){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        // Any stored name other than pink, blue or yellow falls through to black in the render and
        // preview methods.
        return pref.getString("strFlagColor", "black");
    }

    public static void setColorName(Context c, String s){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = pref.edit();
        e.putString("strFlagColor", s);
        e.commit();
    }

        // 2bit画像を保存するメソッド
    public static boolean saveBitonalLayer(String outName, String pName, Bitmap b, boolean[][] flags, boolean flagUseBitonalOld, Context c){
    	// Writes b_<pName>.png under filesDir/bitonal_i/<outName>, a mask that is white where a
    	// pixel counts as newly colored and black elsewhere. It returns false when b is null or
    	// the PNG can't be written. flags is indexed [x][y] and must cover b's width and height.
    	if( b==null ){
    		return false;
    	}
    	Bitmap lastB = null;
    	// 前回保存した2bit画像と比較していく
    	if(flagUseBitonalOld){
    		//中間ファイルの保存フォルダ作成
    		{
    	    	File bitonalDir = new File(c.getFilesDir().getPath() + "/bitonal_i/");
    	    	if (!bitonalDir.exists()) {
    				bitonalDir.mkdir();
    			}
    	    	bitonalDir = new File(c.getFilesDir().getPath() + "/bitonal_i/"+outName);
    	    	if (!bitonalDir.exists()) {
    				bitonalDir.mkdir();
    			}
    		}
    		//すでに保存している前回画像を取得する
        	File lastFile=new File(new File(c.getFilesDir().getPath() + "/bitonal_i/"+outName), "b_last.png");
        	// If b_last.png is missing or fails to decode, lastB stays null and every flagged
        	// pixel is written white.
        	if( lastFile.exists() ){
        		try (FileInputStream in = new FileInputStream(lastFile.getAbsolutePath())) {
    				lastB = BitmapFactory.decodeStream(in);
        		}catch (IOException e00) {}
        	}
    	}
        int w = b.getWidth();
        int h = b.getHeight();
    	//ピクセル
    	int temp[] = new int[w];
    	int temp2[] = new int[w];
    	// Compares how many pixels the old mask marks with how many are flagged now. When fewer
    	// are flagged now, comparing makes no sense, so the old mask is dropped. Example: 50
    	// marked before and 40 flagged now gives 40 < 50, so lastB is recycled and set to null.
    	if( lastB!=null ){
    		int lastMarked = 0;
    		int nowFlagged = 0;
	        for(int t = 0; t < h; t=t+1){
	    		lastB.getPixels(temp2, 0, w, 0, t, w, 1);
	            for(int i = 0; i < w; i=i+1){
	            	// Only the low byte (blue) is tested; in a black-and-white mask it is 0 for
	            	// black and nonzero for white.
	            	if( (temp2[i]&0xff)!=0 ){
	            		lastMarked++;
	            	}
	            	if( flags[i][t] ){
	            		nowFlagged++;
	            	}
	            }
	        }
	        if( nowFlagged<lastMarked && lastB!=null ){
	        	lastB.recycle();
	        	lastB = null;
	        }
    	}
        // 2bit画像を入れるビットマップを生成
        Bitmap bb2 = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        boolean saved = false;
        
        int black = Color.rgb(0, 0, 0);
        for(int t = 0; t < h; t=t+1){
    		bb2.getPixels(temp, 0, w, 0, t, w, 1);
    		if(lastB!=null){
    			lastB.getPixels(temp2, 0, w, 0, t, w, 1);
    		}
            for(int i = 0; i < w; i=i+1){
            	// A pixel becomes white only when it is flagged now and not already marked in the
            	// old mask; unflagged pixels and already-marked ones stay black.
            	if( flags[i][t] ) {
            		if(lastB!=null){
            			if( (temp2[i]&0xff)!=0 ) {
	            			temp[i]=black;
            			}else{
	            			temp[i] = Color.WHITE;
            			}
            		}else{
            			temp[i] = Color.WHITE;
            		}
            	}else{
            		temp[i]=black;
            	}
            }
            bb2.setPixels(temp, 0, w, 0, t, w, 1);
        }
        // 2bit画像を保存する
        if (bb2 != null) {
        	// mkdirs also creates bitonal_i itself when flagUseBitonalOld was false and the
        	// folders were never made above.
        	File savedir = new File(c.getFilesDir().getPath() + "/bitonal_i/" + outName);
			if( !savedir.exists() ){
				savedir.mkdirs();
			}
			File subfile = new File(savedir, "b_" + pName+".png");
    		try (OutputStream out2=new FileOutputStream(subfile)) {
    			// saved carries compress's result; an exception while opening or writing the file
    			// also yields false.
    			saved = bb2.compress(Bitmap.CompressFormat.PNG, 100, out2);
    		} catch(Exception e00b) {
    			saved = false;
    		}
    	}
        
        // 作った2つの画像のメモリ解放
        if( bb2!=null ){ bb2.recycle(); }
    	// Both working bitmaps are recycled before returning, so the caller gets only the boolean.
    	if( lastB!=null ){ lastB.recycle(); }
		return saved;
    }
    
    // mp4動画の共有メソッド
    private static void shareVideo(String name, Activity a) {
    	// Shares share/<name> under the save directory as video/mp4 when that file exists, and
    	// only the text otherwise; the share text is copied to the clipboard first.
    	String appName = a.getString(R.string.app_name);
    	String mytext = AppUtils.buildShareText(a)+
    			"\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_castle";
		// インテントのインスタンスを取得する
		ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(a);
		shareIntent.setChooserTitle(a.getString(R.string.setting_share) + ":" + a.getString(R.string.app_name));
		shareIntent.setSubject(appName);
		shareIntent.setText(mytext );
		final ClipboardHelper cmb = new ClipboardHelper(a);
		cmb.copyText(null, mytext);
    	File downFileImageShare = new File(AppUtils.getSaveDirectory()+"share/"+name);
    	if(downFileImageShare.exists()){
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    			Uri videoUri = FileProvider.getUriForFile(a, "com.galratix.ColorNo33_castle.fileprovider", downFileImageShare);
    			shareIntent.setStream(videoUri);
    			shareIntent.setType("video/mp4");
    			Intent sIntent = shareIntent.getIntent();
    			// The grant lets the receiving app read the content URI; this branch starts the
    			// intent directly and returns without the chooser.
    			sIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    			a.startActivity(sIntent);
    			return;
    		} else {
                shareIntent.setStream(Uri.fromFile(downFileImageShare));
                shareIntent.setType("video/mp4");
    		}
    	}else{
    		shareIntent.setType("text/plain");
    	}
		shareIntent.startChooser();
    }
    
    //現在保有している2bit画像の枚数 = 動画の長さを知る
    public static int countBitonalFrames(String filename, Context c) {
    	// The frame count is the number of files whose name contains b_ in bitonal_i/<filename
    	// without .png>, and 0 when that folder is missing. The b_last.png name also matches this
    	// test, while renderVideo's filter leaves it out.
    	int ans = 0;
    	File bitonalDir = new File(c.getFilesDir().getPath() + "/bitonal_i/"+filename.replace(".png", ""));
    	File[] list = bitonalDir.listFiles();
    	if( list==null ){
    		return 0;
    	}
    	for (int i = 0; i < list.length; i++) {
    	    if ( list[i].isFile() &&  list[i].getName().contains("b_")) {
    	        ans++;
    	    }
    	}
    	return ans;
    }
    
	/**
     * ピクセルデータをもとにフレーム画像を生成するメソッド
     */
	public static Bitmap pixelBitmap = null;
	/**
	 * pixelBitmap, pixels and frameBitmap are reused across composeFrame calls and rebuilt only
	 * when the size changes. renderVideo and renderVideoSteps recycle the bitmaps after their last
	 * frame.
	 */
	public static int[] pixels = null;
	public static Bitmap frameBitmap = null;
	/**
	 * Draws one frame into frameBitmap and saves it as a PNG to filesDir/tmp/<name>, returning
	 * true when the write succeeded. Pixels flagged in flags take their color from colors, both
	 * indexed [x][y]; the rest are transparent, so b, drawn underneath when flagGray is set, shows
	 * through. A non-null logo marks the closing frame: it skips b and the pen, and it adds nine
	 * copies of the saved frame.
	 */
	public static boolean composeFrame(String name, Bitmap b, boolean[][] flags, int[][] colors,
			Bitmap penBitmap, int px, int py, int backColor, Bitmap logo, boolean flagGray, boolean flagFrame, Context c){
		if( b==null ){
			return false;
		}
		//何種類か設定でいる
		// フレームの有無
		// 背景のグレーの有無
		// ペンの有無
		// ロゴの有無
		int w = b.getWidth();
        int h = b.getHeight();
        // Reallocated only when the size differs, so all frames of one image share a single
        // bitmap.
        if( pixelBitmap==null || pixelBitmap.getWidth()!=w || pixelBitmap.getHeight()!=h ){
        	pixelBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        int transparent = Color.argb(0, 0, 0, 0);
        //ピクセルデータ
        try{
			// Reused when w*h matches; every entry is rewritten by the loop below, so nothing from
			// the previous frame carries over.
			if( pixels==null || pixels.length!=w*h) {
				pixels = new int[w * h];
				pixelBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			}
			for(int x = 0; x < w; x=x+1){
				for(int y = 0; y < h; y=y+1){
					// An out-of-range index in flags or colors lands in the catch below, and
					// frameBitmap, if it exists, is still saved in whatever state it reached.
					if (flags[x][y]) {
						pixels[y * w + x] = colors[x][y];
					}else{
						pixels[y * w + x] = transparent;
					}
				}
	        }
			pixelBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        //ピクセルデータを動画用の大きさに拡大縮小する
        float scale;
        int scalew;
        float margin;
        // Sizing example without a logo and w=120: scale = 240/120 = 2 and scalew = 264 with the
        // frame, so margin = 12 on each side. Without the frame scalew = 240 and margin = 0. Images
        // wider than 240 are kept at scale 1.
        if( logo==null ) {
	        scale=(float)(Math.max(w, 240))/(float)w;
	        scalew = (int)((double)(Math.max(w, 240))*1.1);
	        if(!flagFrame){
	        	scalew = Math.max(w, 240);
	        }
	        margin = ((float)scalew - Math.max(w, 240))*0.5f;
        }else{
	        // Logo frames are always 480 wide. For example, w=240 gives scale 2, and with the
	        // frame scalew = 528 and margin = 24.
	        scale=(float)(480)/(float)w;
	        scalew = (int)((double)(480)*1.1);
	        if(!flagFrame){
	        	scalew = 480;
	        }
	        margin = ((float)scalew - 480)*0.5f;
        }
	        // The frame is square, scalew by scalew, and sized from the width alone.
	        if( frameBitmap==null || frameBitmap.getWidth()!=scalew || frameBitmap.getHeight()!=scalew ){
	        	frameBitmap = Bitmap.createBitmap(scalew, scalew, pixelBitmap.getConfig() );
	        }
	        // The border color comes from the chosen color, or white when the frame is off. It
	        // shows in the margin.
	        frameBitmap.eraseColor(backColor);
	        Canvas cv = new Canvas(frameBitmap);
	        Matrix matrix = new Matrix();
	        // Scaling first and translating second applies the margin in frame pixels, so the
	        // margin itself isn't scaled.
	        matrix.postScale(scale, scale);
	        matrix.postTranslate(margin, margin);
	        // ロゴのコマには背景のグレーとペンを描かない
	        if(flagGray && logo==null){
	            cv.drawBitmap(b,matrix, null);
	        }
	        cv.drawBitmap(pixelBitmap, matrix, null);
	        if( penBitmap != null && logo==null ){
	        	// The pen art is sized for a 240-wide image and scales with the width: w=120 gives
	        	// 1, w=480 gives 2. Its top-left corner sits at the scaled pen position.
	        	float scalePen = ((float)(Math.max(w, 240)))/240.0f;
	        	Matrix m2 = new Matrix();
	            m2.postScale(scalePen, scalePen);
	            m2.postTranslate(px*scale + margin, py*scale + margin);
	        	cv.drawBitmap(penBitmap, m2, null);
	        }
	        if( logo != null ){
	        	Matrix m2 = new Matrix();
	            // The logo is drawn unscaled, offset only by the margin.
	            m2.postTranslate(margin, margin);
	        	cv.drawBitmap(logo, m2, null);
	        }
        }catch(Exception ine) {}
        boolean ans = false;
        // On the first call after a reset, a failure before frameBitmap is created leaves it null,
        // so nothing is saved and false is returned.
        if( frameBitmap != null && pixelBitmap != null ) {
			File downDir = new File( AppUtils.getSaveDirectory() );
			if( !downDir.exists() ){
				downDir.mkdirs();
			}
        	// Frames go to filesDir/tmp; the public save directory created above is not written
        	// here.
        	File tempDir = new File(c.getFilesDir().getPath()+"/tmp");
			if( !tempDir.exists() ){
				tempDir.mkdir();
			}
			File tempFile = new File(tempDir, name);
			try (OutputStream out = new FileOutputStream(tempFile)) {
				frameBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				ans = true;
			}catch(Exception e00){
				ans = false;
			}
        }
        // Repeats the logo frame under the next nine numbers so the closing image stays on screen
        // longer. Example: x_042.png gives removeNo 42 and copies to x_043.png through x_051.png.
        // name must end in _ followed by three digits and .png, or parseInt throws or the rename
        // doesn't match.
        if( logo != null ){
        	// 最後のページをコピーしておく
        	File lastPage = new File(c.getFilesDir().getPath()+"/tmp/"+name);
        	if(lastPage.exists()) {
        		int removeNo = Integer.parseInt(name.replaceAll(".*_", "").replace(".png", ""));
        		for(int i=removeNo+1; i<removeNo+10; i=i+1) {
        			String copyName = name.replaceAll("_[0-9][0-9][0-9].png", String.format("_%03d.png", i) );
        			copyFile(lastPage,new File(c.getFilesDir().getPath()+"/tmp/"+copyName));
        		}
        	}
        }

        return ans;
	}
	/**
	 * Copies src to dst through file channels. An IOException is printed and ends the copy, and
	 * both channels are closed in finally.
	 */
	public static void copyFile(File src, File dst) {
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	    try {
	        inChannel = new FileInputStream(src).getChannel();
	        outChannel = new FileOutputStream(dst).getChannel();
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (inChannel != null) {
	            try {
	                inChannel.close();
	            } catch (IOException e) {}
	        }
	        if (outChannel != null) {
	            try {
	                outChannel.close();
	            } catch (IOException e) {}
	        }
	    }
	}
	
	/**
	 * 静止画から動画用のコマ画像を作るメソッド
	 */
    public static boolean renderVideo(String fileName, Bitmap b, int[][] colors, Bitmap frame, Context c, ProgressTask pt) {
    	// For n layer masks in bitonal_i/<name> it writes frame _000, which is empty, then frames
    	// _001 to _n with pixels accumulating layer by layer. Frame _(n+1) is fully colored and
    	// _(n+2) carries the logo, followed by its nine copies. It returns false when b is missing
    	// or recycled, when colors and frame are both null, or when the layer folder is missing.
    	if(b==null || b.isRecycled()) {
    		return false;
    	}
    	if(colors==null && frame==null) {
    		return false;
    	}
        // Works on a mutable ARGB_8888 copy, so recycling it at the end leaves the caller's bitmap
        // intact.
        Bitmap tempB = b.copy(Bitmap.Config.ARGB_8888, true);
        int[][] cachePixels = colors;
        // When no color grid is given, it is read from the frame bitmap, which must be at least
        // as large as b.
        if(colors==null&&frame!=null) {
       	cachePixels = readPixel(frame, frame.getWidth(), frame.getHeight());
        }
        File cacheFile = new File(c.getFilesDir().getPath()+"/bitonal_i");
        if(!cacheFile.exists()) {
        	cacheFile.mkdir();
        }
        cacheFile = new File(c.getFilesDir().getPath()+"/bitonal_i/"+fileName.replace(".png",""));
        // With no layer folder there is nothing to replay; the copy is released before returning.
        if(!cacheFile.exists()) {
        	// 中間ファイルフォルダがないから動画が作れない
        	if(tempB!=null){
        		tempB.recycle();
        	}
            return false;
        }
		ArrayList<String> listAllFiles = new ArrayList<String>();
		File[] Allfiles = cacheFile.listFiles();
		if (Allfiles != null) {
		    for (int i = 0; i < Allfiles.length; i++) {
		        // Only b_*.png layer files are kept, and b_last.png is excluded.
		        if (Allfiles[i].isFile()&&Allfiles[i].getName().contains("b_")&&!Allfiles[i].getName().contains("_last.png")) {
		        	if(Allfiles[i].getName().contains(".png")) {
		        		listAllFiles.add(Allfiles[i].getAbsolutePath());
		        	}
		        }
		    }
        } else {
		    // 中間ファイルがないから動画が作れない
        	if(tempB!=null){
        		tempB.recycle();
        	}
            return false;
        }
        // Paths are sorted as strings, so layer names must sort in frame order. Example: b_10.png
        // sorts before b_9.png.
        Collections.sort(listAllFiles);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        String colorName = getColorName(c);
        Boolean flagFrame = getFrameFlag(c);
        Boolean flagPen = getPenFlag(c);
        Boolean flagGray = getGrayFlag(c);
        Bitmap penBitmap = null;
    	Bitmap logo = null;
        int backColor = Color.BLACK;
        // pink, blue and yellow each pick a border color and a matching pen, and any other name
        // gives black. The pen stays null when the pen setting is off.
        if(colorName.equals("pink")){
        	backColor = Color.rgb(255, 167, 255);
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_pink_for240, opt);
            }
        }else if(colorName.equals("blue")){
        	backColor = Color.rgb(0, 112, 192);
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_blue_for240, opt);
            }
        }else if(colorName.equals("yellow")){
        	backColor = Color.rgb(204, 204, 0);
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_yellow_for240, opt);
            }
        }else {
        	backColor = Color.BLACK;
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_black_for240, opt);
            }
        }
        if(!flagFrame){
        	// With the frame off there is no margin, and the background is white.
        	backColor = Color.rgb(255, 255, 255);
        }
    	// The logo is always decoded, whatever the settings, because the closing frame needs it.
    	logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo480, opt);
			int w = tempB.getWidth();
	        int h = tempB.getHeight();
	        // flags starts all false and only gains pixels, so each frame shows everything colored
	        // so far.
	        boolean[][] flags = new boolean[w][h];
	        int penPositionx = 0;
	        int penPositiony = 0;
	        // Frame _000 has no pixels flagged, so it shows only the background, plus b when
	        // flagGray is set.
	        composeFrame(fileName.replace(".png", "")+"_000.png", tempB, flags, cachePixels, null, 0, 0, backColor,
	        		null, flagGray, flagFrame, c);
	        for(int i=0; i<listAllFiles.size(); i=i+1) {
	    		// Progress runs from 0 to 50 in this loop. For 5 layers, i=2 gives 2*100/4/2 = 25.
	    		// Math.max keeps a single layer from dividing by zero.
	    		pt.updateProgress((i*100/Math.max(1, listAllFiles.size()-1))/2);
		    	Bitmap bf = null;
				try (FileInputStream in = new FileInputStream(listAllFiles.get(i))) {
					bf = BitmapFactory.decodeStream(in);
				}catch (IOException e) {}
				// A layer that fails to decode still gets a frame, identical to the previous one.
				if (bf != null) {
			        // The pen is placed at the median x and median y of the pixels in this layer
			        // only, taken separately; a layer with none leaves it where it was.
			        ArrayList<Integer> listw = new ArrayList<Integer>();
			        ArrayList<Integer> listh = new ArrayList<Integer>();
			        int temp[] = new int[w];
			        for(int t = 0; t < h; t=t+1){
			        	bf.getPixels(temp, 0, w, 0, t, w, 1);
			        	for(int i2 = 0; i2 < w; i2=i2+1){
				        	// As in saveBitonalLayer, a nonzero blue byte means white, which marks
				        	// a pixel colored in this layer.
				        	if( (temp[i2]&0xff)!=0 ) {
				        		flags[i2][t] = true;
				        		listw.add(i2);
				        		listh.add(t);
				        	}
			        	}
			        }
				    Collections.sort(listw);
				    Collections.sort(listh);
				    // Example: x values 3, 7, 9, 12 give center 2 and penPositionx 9, the upper
				    // median for an even count.
				    int center = listw.size()/2;
				    penPositionx = listw.isEmpty() ? penPositionx : listw.get(center);
				    center = listh.size()/2;
				    penPositiony = listh.isEmpty() ? penPositiony : listh.get(center);
				}
		        // コマの画像と白黒チップの画像の合成をするメソッド
		        composeFrame(fileName.replace(".png", "")+String.format("_%03d.png", i+1), tempB, flags, cachePixels, penBitmap, penPositionx, penPositiony, backColor,
		        		null, flagGray, flagFrame, c);
		        if( bf != null ){
		        	bf.recycle();
		        }
	        }
	        //全部塗りつぶしたページを作る
	        for(int t = 0; t < h; t=t+1){
				for(int i2 = 0; i2 < w; i2=i2+1){
					flags[i2][t] = true;
	        	}
	        }
	        // Frame n+1 shows every pixel colored without the pen; frame n+2 draws the logo over
	        // the colored pixels without b.
	        composeFrame(fileName.replace(".png", "")+String.format("_%03d.png", listAllFiles.size()+1), tempB, flags, cachePixels, null, penPositionx, penPositiony, backColor,
	        		null, flagGray, flagFrame, c);
	        composeFrame(fileName.replace(".png", "")+String.format("_%03d.png", listAllFiles.size()+2), tempB, flags, cachePixels, null, penPositionx, penPositiony, backColor,
	        		logo, flagGray, flagFrame, c);

	        // The static bitmaps are recycled and nulled so that the next composeFrame call
	        // allocates fresh ones.
	        if( pixelBitmap!=null ){ pixelBitmap.recycle(); pixelBitmap=null; }
	        if( frame!=null ){ frame = null; }
	        if( frameBitmap!=null ){ frameBitmap.recycle(); frameBitmap=null; }
	        if( penBitmap!=null ){ penBitmap.recycle(); }
	        if( logo!=null ){ logo.recycle(); }
        	if( tempB!=null ){ tempB.recycle(); }
        return true;
    }

    // 共有用動画の作成メソッド
    public static boolean renderVideoSteps(String fileName, Bitmap b, int[][] colors, int[] stepArray, Context c, ProgressTask pt, int speed, ArrayList<Integer> allStep) {
        // Writes frames like renderVideo but from stepArray, the pixels in fill order, putting
        // stepsPerFrame steps between frame boundaries. allStep holds triples of repeat count,
        // start step and end step. Within each such range only every repeat-th boundary saves a
        // frame, which speeds up that stretch. It returns false when b is missing or recycled or
        // when colors is null.
        System.nanoTime();
    	if(b==null || b.isRecycled()) {
    		return false;
    	}
    	if(colors==null) {
    		return false;
    	}
        // A private mutable copy, recycled at the end without touching the caller's bitmap.
        Bitmap tempB = b.copy(Bitmap.Config.ARGB_8888, true);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        String colorName = getColorName(c);
        Boolean flagFrame = getFrameFlag(c);
        Boolean flagPen = getPenFlag(c);
        Boolean flagGray = getGrayFlag(c);
        Bitmap penBitmap = null;
    	Bitmap logo = null;
        int backColor = Color.BLACK;
        if(colorName.equals("pink")){
        	backColor = Color.rgb(255, 167, 255);
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_pink_for240, opt);
            }
        }else if(colorName.equals("blue")){
        	backColor = Color.rgb(0, 112, 192);
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_blue_for240, opt);
            }
        }else if(colorName.equals("yellow")){
        	backColor = Color.rgb(204, 204, 0);
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_yellow_for240, opt);
            }
        }else {
        	backColor = Color.BLACK;
            if(flagPen){
	        	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_black_for240, opt);
            }
        }
        if(!flagFrame){
        	backColor = Color.rgb(255, 255, 255);
        }
        logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo480, opt);
		int w = tempB.getWidth();
        int h = tempB.getHeight();
        int maxFlag = w*h;
		// maxFlag estimates how many steps remain once the repeat ranges are thinned out. Example:
		// w*h = 10000 with the triple (3, 1000, 4000) subtracts 2*3000/3 = 2000, leaving 8000.
		for (int i = 0; i < allStep.size() / 3; i++) {
			int repeat = allStep.get(i * 3 + 0);
			int startStep = allStep.get(i * 3 + 1);
			int endStep = allStep.get(i * 3 + 2);
			// 繰り返し区間の分だけコマ数の元になる総数を減らす
			maxFlag = maxFlag - (repeat - 1) * (endStep - startStep) / repeat;
		}
    	Log.i("hogehoge", "w*h:"+(w*h)+" :"+maxFlag);
		// p1, start1 and end1 track the current repeat range. With fewer than three entries the
		// range starts at 2*w*h, which step indices below that never pass, so every boundary saves
		// a frame.
		int p1=0;int start1=w*h*2; int end1=start1;
		if( 2<allStep.size() ) {
			p1=allStep.get(0); start1=allStep.get(1); end1=allStep.get(2);
			// p1 starts one below the repeat count, so the first boundary inside the range raises
			// it to the repeat count and saves a frame.
			p1=p1-1;
		}
		int groupIndex = 0;
		// Aims at about speed saved frames. Example: maxFlag 8000 gives 80 steps per frame at
		// speed 100 and 26 at speed 300. maxFlag must be at least speed, or this is 0 and the
		// modulo below throws.
		int stepsPerFrame = maxFlag/speed;
        boolean[][] flags = new boolean[w][h];
        ArrayList<Integer> listw = new ArrayList<Integer>();
        ArrayList<Integer> listh = new ArrayList<Integer>();
        int penPositionx = 0;
        int penPositiony = 0;
        int maxStepCount = 1;
        int fileCount = 1;
        composeFrame(fileName.replace(".png", "")+"_000.png", tempB, flags, colors, null, 0, 0, backColor,
        		null, flagGray, flagFrame, c);
        // 各要素は x*10000+y で座標を表す
        for (int t = 0; t<stepArray.length; t++) {
	    	// y must stay below 10000 for the encoding to decode. Example: 1230045 gives x 123 and
	    	// y 45, and both must lie inside w and h.
	    	int x = stepArray[t] / 10000;
	    	int y = stepArray[t] % 10000;
	    	flags[x][y] = true;
    		listw.add(x);
    		listh.add(y);
	    	// Boundaries fall every stepsPerFrame steps starting at t=0, so _001 already holds the
	    	// first step.
	    	if (t % stepsPerFrame == 0) {
	    		// Once a boundary lies past the range start, maxStepCount takes the group's repeat
	    		// count and p1 counts the boundaries.
	    		if(start1<t){
	    			maxStepCount = allStep.get(groupIndex * 3 + 0);
	    			p1=p1+1;
	    		}
	    		// Example with repeat 3: p1 runs 3, 4, 5, 6 over four boundaries in the range, so
	    		// frames are saved at the first and the fourth.
	    		if(maxStepCount==1||p1%maxStepCount==0) {
					// Progress runs from 0 to 50 across the steps.
					pt.updateProgress((t*100/(stepArray.length-1))/2);
					Collections.sort(listw);
					Collections.sort(listh);
					int center = listw.size()/2;
					// The pen goes to the median x and median y of the steps since the last saved
					// frame; the lists are never empty here because step t was just added.
					penPositionx = listw.get(center);
					center = listh.size()/2;
					penPositiony = listh.get(center);
					composeFrame(fileName.replace(".png", "")+String.format("_%03d.png", fileCount), tempB, flags, colors, penBitmap, penPositionx, penPositiony, backColor,
							null, flagGray, flagFrame, c);
					fileCount++;
					// The lists restart only when a frame is saved, so steps from skipped
					// boundaries still count toward the next median.
					listw = new ArrayList<Integer>();
					listh = new ArrayList<Integer>();
	    		}
	    		// Range ends are checked only at boundaries, so a range closes at the first
	    		// boundary past end1. The next triple is then loaded; when none is left, the range
	    		// moves out of reach again.
	    		if(end1<t){
	    			groupIndex++;
	    			if( (groupIndex*3+2)<allStep.size() ) {
	    			p1=allStep.get(groupIndex*3+0); start1=allStep.get(groupIndex*3+1); end1=allStep.get(groupIndex*3+2);
	    			}else{
	    				p1=0;start1=w*h*2; end1=start1;
	    			}
	    			p1=p1-1;
	    			// Resetting to 1 makes boundaries between ranges save every frame.
	    			maxStepCount = 1;
	    		}
	    	}
        }
        //全部塗りつぶしたページを作る
        for(int t = 0; t < h; t=t+1){
			for(int i2 = 0; i2 < w; i2=i2+1){
				flags[i2][t] = true;
        	}
        }
        // The fully colored frame and the logo frame follow the last saved step; composeFrame adds
        // the nine logo copies after them.
        composeFrame(fileName.replace(".png", "")+String.format("_%03d.png", fileCount), tempB, flags, colors, null, penPositionx, penPositiony, backColor,
        		null, flagGray, flagFrame, c);
        fileCount++;
        composeFrame(fileName.replace(".png", "")+String.format("_%03d.png", fileCount), tempB, flags, colors, null, penPositionx, penPositiony, backColor,
        		logo, flagGray, flagFrame, c);

        // All static working state, pixels included, is released so the next render starts from
        // fresh buffers.
        if( pixelBitmap!=null ){ pixelBitmap.recycle(); pixelBitmap=null; }
        if( pixels!=null ){ pixels = null; }
        if( frameBitmap!=null ){ frameBitmap.recycle(); frameBitmap=null; }
        if( penBitmap!=null ){ penBitmap.recycle(); }
        if( logo!=null ){ logo.recycle(); }
    	if( tempB!=null ){ tempB.recycle(); }

        return true;
    }




    /**
     * Builds the make-video popup. isSvg selects the step-based "_s.mp4" output and the x3
     * option; otherwise ".mp4" is built from the layers.
     */
    private PopupHelper buildPopup(final AppCompatActivity activity, final Bitmap sourceBitmap, final int[][] colors, final Bitmap frame,
    		final String param_name, final boolean isSvg, final int[] endArray, final ArrayList<Integer> endArrayGroup ) {

	    // ルートとなるPopupWindowを生成
        final PopupHelper popup = new PopupHelper(activity) {
            @Override
            public void onPopupDismissed() {
            	// Runs on every dismissal of the popup, so the preview bitmap is never left
            	// behind.
            	if( previewBitmap != null) {
            		previewBitmap.recycle();
            		previewBitmap = null;
            	}
            }
        };
        // A Handler created here is bound to the thread that builds the popup, which is where
        // VideoTask's background work posts DismissRunnable.
        final Handler handler = new Handler();

        // Generate the layout.
        View content = activity.getLayoutInflater().inflate(R.layout.popup_make_video, null);
        final ImageView iv = (ImageView) content.findViewById(R.id.ivPreview);
        // The preview reflects the stored settings at the moment the popup opens.
        previewBitmap = makePreview(sourceBitmap, colors, frame, activity);
        iv.setImageBitmap(previewBitmap);
        final LinearLayout layout=(LinearLayout) content.findViewById(R.id.ll1);
        final LinearLayout layout2=(LinearLayout) content.findViewById(R.id.ll2);
        Button btnShare = (Button) content.findViewById(R.id.btnShare);
        Button btnVideoMake = (Button) content.findViewById(R.id.btnMakeVideo);
        Button btnVideoCheck = (Button) content.findViewById(R.id.btnCheck);

        ToggleButton togVideoPen = (ToggleButton)content.findViewById(R.id.togVideoPen);
        ToggleButton togVideoGray = (ToggleButton)content.findViewById(R.id.togVideoGray);
        ToggleButton togVideoFrame = (ToggleButton)content.findViewById(R.id.togVideoFrame);

        final Button btnVideoYellow = (Button)content.findViewById(R.id.btnVideoYellow);
        final Button btnVideoPink = (Button)content.findViewById(R.id.btnVideoPink);
        final Button btnVideoBlue = (Button)content.findViewById(R.id.btnVideoBlue);
        final Button btnVideoBlack = (Button)content.findViewById(R.id.btnVideoBlack);

        CheckBox chbX3=(CheckBox)content.findViewById(R.id.chbX3);
        hintText = activity.getString(R.string.view_popup_long_click_making_video);
        if( isSvg ){
        	//共有用動画を作る時
            chbX3.setVisibility(View.VISIBLE);
        }else{
            chbX3.setVisibility(View.INVISIBLE);
        }
    	chbX3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(chbX3.isChecked()){
                    chbX3.setTextColor(Color.BLACK);
                    // speed and hintText belong to this VideoMaker instance, so the choice holds
                    // for later renders started from this popup.
                    speed=300;
                    hintText= activity.getString(R.string.view_popup_long_click_making_video_x3);
            	}else{
            		chbX3.setTextColor(Color.GRAY);
            		speed=100;
                    hintText=activity.getString(R.string.view_popup_long_click_making_video);
            	}
            }
        });
        String cc=".mp4";
        if( isSvg ){
        	cc="_s.mp4";
        }
        // The share and check rows appear only when this popup's output already exists; VideoTask
        // updates them again after each render.
        File file=new File(AppUtils.getSaveDirectory()+"share/"+param_name+cc);
        if(file.exists()){
        	layout.setVisibility(View.VISIBLE);
        	layout2.setVisibility(View.VISIBLE);
        }else{
        	layout.setVisibility(View.GONE);
        	layout2.setVisibility(View.GONE);
        }
        Boolean flagPen = getPenFlag(activity);
        Boolean flagGray = getGrayFlag(activity);
        Boolean flagFrame = getFrameFlag(activity);
		// The toggles are inverted: checked means the feature is off, and the click handlers store
		// the opposite of isChecked.
		if(flagPen){
			togVideoPen.setChecked(false);
        }else{
			togVideoPen.setChecked(true);
        }
		if(flagGray){
			togVideoGray.setChecked(false);
        }else{
			togVideoGray.setChecked(true);
        }
		if(flagFrame){
			togVideoFrame.setChecked(false);
        }else{
			togVideoFrame.setChecked(true);
        }

        // All color buttons start off, and then the stored color, black by default, is marked on.
        btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
        btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
        btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
        btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
        String colorName=getColorName(activity);
        if(colorName.equals("yellow")) {
        	btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
        }else if(colorName.equals("pink")) {
            btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_on);
        }else if(colorName.equals("blue")) {
            btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_on);
        }else{
            btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
        }

        Button btnBack = (Button) content.findViewById(R.id.btnBack);
        Button btnClose = (Button) content.findViewById(R.id.btnClose);

	    btnShare.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The popup is dismissed before the share chooser opens.
	            if ( popup.getPopupWindow().isShowing()) {
	                popup.getPopupWindow().dismiss();
		        }
	            String c2 = ".mp4";
		        if( isSvg ){
		        	c2 = "_s.mp4";
		        }
		        shareVideo(param_name+c2, activity);
	        }
	    });
        btnVideoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                String c2 = ".mp4";
                if( isSvg ){
                	c2 = "_s.mp4";
                }
            	File file=new File(AppUtils.getSaveDirectory()+"share/"+param_name+c2);
            	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            	SharedPreferences.Editor e=pref.edit();
            	// The absolute path is stored under path_mp4 in default SharedPreferences before
            	// VideoDialogFragment is shown.
            	e.putString("path_mp4", file.getAbsolutePath() );
            	e.commit();
                	new VideoDialogFragment().show(activity.getSupportFragmentManager(), DialogFragment.class.getSimpleName() );
            }
        });
        // endArray and endArrayGroup are null for the layer-based popup and are read only when
        // isSvg is true.
        btnVideoMake.setOnClickListener(new VideoClickListener(VideoMaker.this, sourceBitmap, popup, activity, isSvg, param_name, colors, endArray, endArrayGroup, frame, handler, layout, layout2));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                // Unlike the Close button, Back also calls close().
                close();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
            }
        });

        togVideoPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Checked stores false, and the preview is redrawn right away with the new
        		// setting.
        		if( ((ToggleButton)v).isChecked() ){
        			setPenFlag(activity, false);
        		}else{
        			setPenFlag(activity, true);
        		}
                refreshPreview(iv, sourceBitmap, colors, frame, activity);
            }
        });

        togVideoGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if( ((ToggleButton)v).isChecked() ){
        			setGrayFlag(activity, false);
        		}else{
        			setGrayFlag(activity, true);
        		}
                refreshPreview(iv, sourceBitmap, colors, frame, activity);
            }
        });

        togVideoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if( ((ToggleButton)v).isChecked() ){
        			setFrameFlag(activity, false);
        		}else{
        			setFrameFlag(activity, true);
        		}
                refreshPreview(iv, sourceBitmap, colors, frame, activity);
            }
        });

        btnVideoYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each color button marks itself on and the other three off, saves its name, and
            	// redraws the preview.
            	btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
            	btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
            	btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
            	btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
            	setColorName(activity, "yellow");
                refreshPreview(iv, sourceBitmap, colors, frame, activity);
            }
        });

        btnVideoPink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
            	btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_on);
            	btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
            	btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
            	setColorName(activity, "pink");
                refreshPreview(iv, sourceBitmap, colors, frame, activity);
            }
        });

        btnVideoBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
            	btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
            	btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_on);
            	btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
            	setColorName(activity, "blue");
                refreshPreview(iv, sourceBitmap, colors, frame, activity);
            }
        });

        btnVideoBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
            	btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
            	btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
            	btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
            	setColorName(activity,"black");
                refreshPreview(iv, sourceBitmap, colors, frame, activity);
            }
        });

        popup.setContentView(content);
        popup.setGravity(Gravity.CENTER);
        popup.setPortraitHeightRatio(-1.0);
        popup.showAtLayoutId(R.id.rlRoot);
        popup.setFocusable(true);

        return popup;
    }

    // ビットマップのピクセルを[x][y]の配列に読み込む
    private static int[][] readPixel(Bitmap bitmap, int w, int h){
        // Copies a w by h region of bitmap row by row into an [x][y] grid, the layout that
        // composeFrame and makePreview index. If the bitmap is smaller, the exception is swallowed
        // and the rows not yet read stay 0.
        int[][] colors = new int[w][h];
        int[] temp = new int[w];
        try {
	        for(int i = 0; i < h; i=i+1){
	        	bitmap.getPixels(temp, 0, w, 0, i, w, 1);
	            for(int t = 0; t < w; t=t+1){
	            	colors[t][i] = temp[t];
	            }
	        }
        }catch(Exception inN) {}
        return colors;
    }

    /**
     * Builds a small square preview from the current settings. The image is scaled to 100 pixels
     * wide, or 110 without the frame, colors show only where x + y < h (the upper-left triangle),
     * and the pen sits at a fixed spot. Returns null when sourceBitmap is null or when colors and
     * frame are both null.
     */
    public static Bitmap makePreview(Bitmap sourceBitmap, int[][] colors, Bitmap frame, Context c) {
        String colorName = getColorName(c);
        Boolean flagPen = getPenFlag(c);
        Boolean flagGray = getGrayFlag(c);
        Boolean flagFrame = getFrameFlag(c);
        if(sourceBitmap==null) {
        	return null;
        }
		int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
    	if(colors==null&&frame==null) {
    		return null;
    	}
    	int[][] cachePixels = colors;
    	if(colors==null&&frame!=null) {
    		cachePixels = readPixel(frame, w, h);
    	}
        Bitmap pixel = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int transparent = Color.argb(0, 0, 0, 0);
        //ピクセルデータ
        try{
        	int pixels[] = new int[w*h];
        	pixel.getPixels(pixels, 0, w, 0, 0, w, h);
	        for(int x = 0; x < w; x=x+1){
	        	for(int y = 0; y < h; y=y+1){
	        		// Example with h = 100: column x = 30 is colored for y from 0 to 69.
	        		if(y < h - x) {
	        				pixels[y * w + x] = cachePixels[x][y];
	        		}else{
	        			pixels[y * w + x] = transparent;
	        		}
	        	}
	        }
	        pixel.setPixels(pixels, 0, w, 0, 0, w, h);
        }catch(Exception inie) {}

        Bitmap penBitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        int backColor = Color.BLACK;
        if(colorName.equals("pink")){
        	backColor = Color.rgb(255, 167, 255);
            if(flagPen){
            	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_pink_for240, opt);
            }
        }else if(colorName.equals("blue")){
        	backColor = Color.rgb(0, 112, 192);
            if(flagPen){
            	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_blue_for240, opt);
            }
        }else if(colorName.equals("yellow")){
        	backColor = Color.rgb(204, 204, 0);
            if(flagPen){
            	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_yellow_for240, opt);
            }
        }else {
        	backColor = Color.BLACK;
            if(flagPen){
            	penBitmap=BitmapFactory.decodeResource(c.getResources(), R.drawable.pen_black_for240, opt);
            }
        }
        if(!flagFrame){
        	backColor = Color.rgb(255, 255, 255);
        }
        float size = 100.0f;
        if(!flagFrame){
            size = 110.0f;
        }
        // The scale and the output config come from frame, so frame must be non-null even when
        // colors are given. Example: with the frame on, a 200-wide frame gives scale 0.5, scalew
        // 110 and margin 5.
        float scale=size/(float)frame.getWidth();
        int scalew = (int)((double)size*1.1);
        if(!flagFrame){
        	scalew = (int)size;
        }
        float margin = (scalew - size)*0.5f;
        Bitmap ans = Bitmap.createBitmap(scalew, scalew, frame.getConfig() );
        ans.eraseColor(backColor);
        Canvas cv = new Canvas(ans);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(margin, margin);
        if(flagGray){
            cv.drawBitmap(sourceBitmap,matrix, null);
        }
        cv.drawBitmap(pixel, matrix, null);
        if(penBitmap!=null){
        	// The pen scale is size/120, about 0.83 with the frame and 0.92 without. The pen is
        	// placed at (60, 60) in frame pixels, scaled like the image.
        	float scalePen = size/240.0f*2.0f;
        	Matrix m2 = new Matrix();
            m2.postScale(scalePen, scalePen);
            int plusx = (int)(240 * 0.25);
            int plusy = (int)(240 * 0.25);
            m2.postTranslate(plusx*scale + margin, plusy*scale + margin);
        	cv.drawBitmap(penBitmap, m2, null);
        }
        // Only the temporary bitmaps are recycled; the returned one belongs to the caller.
        if(penBitmap!=null){
        	penBitmap.recycle();
        }
        if(pixel!=null){
        	pixel.recycle();
        }
        return ans;
    }

    /**
     * The view is cleared before the new preview is made, so it never shows the recycled bitmap;
     * if makePreview returns null, the view stays empty.
     */
    private void refreshPreview(ImageView iv, Bitmap sourceBitmap, int[][] colors, Bitmap frame, Context c) {
    	if( previewBitmap != null) {
    		previewBitmap.recycle();
    		previewBitmap = null;
        	iv.setImageBitmap(null);
    	}
        previewBitmap = makePreview(sourceBitmap, colors, frame, c);
    	if( previewBitmap != null ) {
        	iv.setImageBitmap(previewBitmap);
    	}
    }

	/**
	 * Layer-based popup: isSvg is false and there is no step data.
	 */
	public PopupHelper createPopup(final AppCompatActivity activity, final Bitmap sourceBitmap, final int[][] colors, final Bitmap frame, final String param_name) {
		return buildPopup(activity, sourceBitmap, colors, frame, param_name, false, null, null);
	}
	/**
	 * Step-based popup; endArray and endArrayGroup feed renderVideoSteps.
	 */
	public PopupHelper createVideoPopup(final AppCompatActivity activity, final Bitmap sourceBitmap, final int[][] colors, final Bitmap frame, final String param_name, final int[] endArray, final ArrayList<Integer> endArrayGroup) {
		return buildPopup(activity, sourceBitmap, colors, frame, param_name, true, endArray, endArrayGroup);
	}

	// Back from the popup; each caller overrides it to return where it came from.
	public void close() {
	}

}
