/*
 * Shows a looping, tappable animated image in one cell of a grid of 4 columns by 6 rows laid over
 * an Activity. The constructor copies its settings from a JoystickAttribute. startJoystick, if the
 * network check passes, arms a one-shot Timer. After startTime ms that timer builds the grid and
 * image view on the UI thread and starts one background download per frame. Each finished download
 * is rotated, handed back to the UI thread and added to a shared AnimationDrawable. When the frame
 * count reaches the configured size, the grid is added to the Activity content and playback
 * begins. Tapping opens the configured link and blocks further taps for five seconds, while pause,
 * resume and setVisibility toggle the grid root once it exists.
 */
package com.fenvinix.lps;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 调用方通过实现JoystickAttribute中的方法提供摇杆浮层的配置属性
 * 
 * 此类主要为图片浮层功能提供交互接口，如开启显示、暂停显示、重新显示、更改显示属性等
 */
public class Simon_Joystick {
	static final String TAG = "Simon_Joystick";
	/**
	 * When true, every row and cell gets a colored background and each cell gets a red number
	 * label from 1 to 24, so the position numbering can be seen on screen.
	 */
	boolean isDebug = false;

	/**
	 * Zero means the timer task still runs but builds no view and loads no frames; any other value
	 * shows the overlay.
	 */
	private int LPS_open_status = 0;

	/**
	 * Parsed into the Uri of the ACTION_VIEW intent fired when the image is tapped.
	 */
	private String LPS_http_url_Joystick;
	/**
	 * Number of frames to request, and also the exact frame count at which playback starts.
	 */
	private int LPS_size_Joystick;

	/**
	 * Prefix to which the frame number and ".png" are appended, so a prefix ending in "f/" with
	 * three frames requests f/1.png, f/2.png and f/3.png.
	 */
	private String LPS_img_url_Joystick;
	/**
	 * Per-frame display time passed to AnimationDrawable.addFrame, in milliseconds.
	 */
	private int LPS_sec_Joystick;

	/**
	 * Delay in milliseconds before the timer task runs; the constructor always replaces this
	 * default.
	 */
	private int startTime = 100;

	/**
	 * Grid cell from 1 to 24, counted row by row from the top-left, used as an index into the cell
	 * list built by init24GridViewAndGetPositionLayout.
	 */
	private int mJoystickPosition;

	/**
	 * Rotation in degrees applied through Matrix.setRotate to every downloaded frame.
	 */
	float ScaleAngle = 0.0f;

	/**
	 * Non-null only between scheduling and the task's run on the UI thread, where it is cancelled
	 * and cleared.
	 */
	private Timer start_timer = null;
	/**
	 * Replaced by each timer run and filled by the download callbacks; addFrameAndPlayAnimation
	 * reads it through this field.
	 */
	AnimationDrawable animation = null;
	/**
	 * Root of the grid; stays null until the timer task runs, which is why pause and resume check
	 * it first.
	 */
	LinearLayout joystick_view = null;
	Activity activity;

	private ImageView imageViewJoystick = null;

	/**
	 * 从JoystickAttribute读取摇杆的配置属性
	 * 
	 * @param act
	 * @param lps_attr
	 */
	public Simon_Joystick(Activity act, JoystickAttribute lps_attr) {
		// Every attribute is read once here and copied into fields, so later changes in the
		// JoystickAttribute implementation are not seen by this instance.
		activity = act;
		lps_attr.setLPSid();
		LPS_open_status = lps_attr.setLPS_open_status();
		LPS_http_url_Joystick = lps_attr.setLPS_http_url_Joystick();
		LPS_size_Joystick = lps_attr.setLPS_size_Joystick();
		LPS_img_url_Joystick = lps_attr.setLPS_img_url_Joystick();
		LPS_sec_Joystick = lps_attr.setLPS_sec_Joystick();
		startTime = lps_attr.setStartTime();
		ScaleAngle = lps_attr.setScaleAngle();
		isDebug = lps_attr.isDebugMode();

		mJoystickPosition = lps_attr.getJoystickPosition();
	}

	/**
	 * 网络可用时start一个摇杆显示的计时器
	 * 
	 * @return 网络不可用时返回false
	 */
	public boolean startJoystick() {
		// When the network check fails nothing is scheduled, so no view is ever built for this
		// call.
		if (LPS_Info.isNetworkAvailable(activity) == false)
			return false;
		startTimer();
		return true;
	}

	/**
	 * 通过将显示图片layout隐藏的方式达到停止的效果
	 */
	public void pauseJoystick() {
		// Posted to the UI thread, so callers may use it from any thread; GONE also gives up the
		// layout space, unlike the INVISIBLE used by setVisibility(false).
		activity.runOnUiThread(new Runnable() { 
			public void run() {
				if (joystick_view != null) {
					joystick_view.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 通过将显示图片layout显示的方式达到resume的效果
	 */
	public void resumeJoystick() {
		// Before the timer task has built the grid this does nothing, so a resume cannot bring up
		// an overlay that was never created.
		activity.runOnUiThread(new Runnable() { 
			public void run() {
				if (joystick_view != null) {
					joystick_view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 延迟startTime毫秒后在UI线程创建摇杆视图并加载动画帧
	 */
	private void startTimer() {
		// A cancelled Timer cannot schedule again, so the task below drops it to null once it has
		// run, and the next start builds a fresh one.
		if (start_timer == null)
			start_timer = new Timer();
		// The task runs once on the Timer thread after startTime ms and only forwards the work to
		// the UI thread, because views may only be created and attached there.
		start_timer.schedule(new TimerTask() {
			@Override
			public void run() {

				activity.runOnUiThread(new Runnable() { 
					public void run() {
						// If the Activity is already closing, the timer is released and nothing is
						// built or downloaded.
						if (activity.isFinishing()) {
							start_timer.cancel();
							start_timer = null;
							return;
						}
						// The timer's one task has run, so its thread is ended here.
						start_timer.cancel();
						start_timer = null;

						if (LPS_open_status != 0) {
							imageViewJoystick = new ImageView(activity);
							// Builds joystick_view and returns the cell picked by
							// mJoystickPosition; the grid is not attached to the Activity yet,
							// which happens only after the last frame arrives.
							LinearLayout layout_joy = init24GridViewAndGetPositionLayout();
							layout_joy.addView(imageViewJoystick);
							imageViewJoystick.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Disabling before starting the viewer stops repeated taps
									// from firing several intents while the new screen comes up.
									imageViewJoystick.setEnabled(false);
									Uri uri = Uri.parse(LPS_http_url_Joystick);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(intent);
									// 延时5秒后恢复摇杆的点击
									Thread tr = new Thread() {
										// The five-second wait runs on its own thread so the UI
										// thread is not blocked, and post brings the re-enable
										// back onto the UI thread; an interrupt only cuts the wait
										// short and the view is still re-enabled.
										public void run() {
											try {
												sleep(5000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}

											imageViewJoystick.post(new Runnable() {
												@Override
												public void run() {
													imageViewJoystick.setEnabled(true);
												}
											});
										};
									};
									tr.start();
								}
							});
							// A fresh drawable per run, so frames from a previous run are not
							// counted toward LPS_size_Joystick.
							animation = new AnimationDrawable();
							// Runs from 1 to LPS_size_Joystick inclusive: a size of 3 requests
							// frames 1, 2 and 3, while a size of 0 or less requests none and the
							// overlay is never attached.
							for (int i = 1; i < LPS_size_Joystick + 1; i++) {
								// 图片异步加载，全部帧添加完成后才开始播放动画
								loadImageAddFrame(LPS_img_url_Joystick + i + ".png", animation, LPS_sec_Joystick);
							}
						}

					}
				});

			}
		}, startTime);
	}

	/**
	 * 初始化24宫格
	 * 
	 * @return one area
	 * 
	 */
	private LinearLayout init24GridViewAndGetPositionLayout() {
		// Index 0 holds null so a position equals its list index; valid positions are 1 to 24,
		// position 0 yields null and any value past 24 raises IndexOutOfBoundsException at the
		// final get.
		List<LinearLayout> GridViewList = new ArrayList<LinearLayout>();
		GridViewList.add(null); // 占位，使宫格位置从1开始编号
		// Vertical root holding six rows; since every row and every cell has weight 1, the area
		// splits into equal sixths top to bottom and equal quarters left to right.
		joystick_view = new LinearLayout(activity);
		joystick_view.setOrientation(LinearLayout.VERTICAL);
		// init row 1 layout
		LinearLayout layout_row1 = new LinearLayout(activity);
		// MATCH_PARENT with weight 1.0 on every sibling lets the parent share its space equally
		// among them, so no cell size has to be computed.
		layout_row1.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug)
			layout_row1.setBackgroundColor(Color.RED);
		LinearLayout layout_row1_column1 = new LinearLayout(activity);
		layout_row1_column1.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row1_column1.setBackgroundColor(Color.BLACK);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("1");
			whiteTxt.setTextColor(Color.RED);
			layout_row1_column1.addView(whiteTxt);
		}

		LinearLayout layout_row1_column2 = new LinearLayout(activity);
		layout_row1_column2.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row1_column2.setBackgroundColor(Color.DKGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("2");
			whiteTxt.setTextColor(Color.RED);
			layout_row1_column2.addView(whiteTxt);
		}

		LinearLayout layout_row1_column3 = new LinearLayout(activity);
		layout_row1_column3.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row1_column3.setBackgroundColor(Color.LTGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("3");
			whiteTxt.setTextColor(Color.RED);
			layout_row1_column3.addView(whiteTxt);
		}

		LinearLayout layout_row1_column4 = new LinearLayout(activity);
		layout_row1_column4.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row1_column4.setBackgroundColor(Color.YELLOW);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("4");
			whiteTxt.setTextColor(Color.RED);
			layout_row1_column4.addView(whiteTxt);
		}
		// Cells are added to the row and to the list in the same left-to-right order, so list
		// order matches screen order.
		layout_row1.addView(layout_row1_column1);
		layout_row1.addView(layout_row1_column2);
		layout_row1.addView(layout_row1_column3);
		layout_row1.addView(layout_row1_column4);
		GridViewList.add(layout_row1_column1);
		GridViewList.add(layout_row1_column2);
		GridViewList.add(layout_row1_column3);
		GridViewList.add(layout_row1_column4);

		// init row 2 layout
		LinearLayout layout_row2 = new LinearLayout(activity);
		// Second row, positions 5 to 8; a position p sits in row (p-1)/4+1 and column (p-1)%4+1,
		// so 7 gives row 2, column 3.
		layout_row2.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug)
			layout_row2.setBackgroundColor(Color.GREEN);
		LinearLayout layout_row2_column1 = new LinearLayout(activity);
		layout_row2_column1.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row2_column1.setBackgroundColor(Color.YELLOW);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("5");
			whiteTxt.setTextColor(Color.RED);
			layout_row2_column1.addView(whiteTxt);
		}

		LinearLayout layout_row2_column2 = new LinearLayout(activity);
		layout_row2_column2.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row2_column2.setBackgroundColor(Color.LTGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("6");
			whiteTxt.setTextColor(Color.RED);
			layout_row2_column2.addView(whiteTxt);
		}

		LinearLayout layout_row2_column3 = new LinearLayout(activity);
		layout_row2_column3.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row2_column3.setBackgroundColor(Color.DKGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("7");
			whiteTxt.setTextColor(Color.RED);
			layout_row2_column3.addView(whiteTxt);
		}

		LinearLayout layout_row2_column4 = new LinearLayout(activity);
		layout_row2_column4.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row2_column4.setBackgroundColor(Color.BLACK);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("8");
			whiteTxt.setTextColor(Color.RED);
			layout_row2_column4.addView(whiteTxt);
		}
		layout_row2.addView(layout_row2_column1);
		layout_row2.addView(layout_row2_column2);
		layout_row2.addView(layout_row2_column3);
		layout_row2.addView(layout_row2_column4);
		GridViewList.add(layout_row2_column1);
		GridViewList.add(layout_row2_column2);
		GridViewList.add(layout_row2_column3);
		GridViewList.add(layout_row2_column4);
		// init row 3 layout
		LinearLayout layout_row3 = new LinearLayout(activity);
		// Third row, positions 9 to 12; for position 10, (10-1)/4 is 2 and (10-1)%4 is 1, which
		// selects the third row and the second column.
		layout_row3.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug)
			layout_row3.setBackgroundColor(Color.CYAN);
		LinearLayout layout_row3_column1 = new LinearLayout(activity);
		layout_row3_column1.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row3_column1.setBackgroundColor(Color.LTGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("9");
			whiteTxt.setTextColor(Color.RED);
			layout_row3_column1.addView(whiteTxt);
		}

		LinearLayout layout_row3_column2 = new LinearLayout(activity);
		layout_row3_column2.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row3_column2.setBackgroundColor(Color.YELLOW);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("10");
			whiteTxt.setTextColor(Color.RED);
			layout_row3_column2.addView(whiteTxt);
		}

		LinearLayout layout_row3_column3 = new LinearLayout(activity);
		layout_row3_column3.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row3_column3.setBackgroundColor(Color.BLACK);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("11");
			whiteTxt.setTextColor(Color.RED);
			layout_row3_column3.addView(whiteTxt);
		}

		LinearLayout layout_row3_column4 = new LinearLayout(activity);
		layout_row3_column4.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row3_column4.setBackgroundColor(Color.DKGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("12");
			whiteTxt.setTextColor(Color.RED);
			layout_row3_column4.addView(whiteTxt);
		}
		layout_row3.addView(layout_row3_column1);
		layout_row3.addView(layout_row3_column2);
		layout_row3.addView(layout_row3_column3);
		layout_row3.addView(layout_row3_column4);
		GridViewList.add(layout_row3_column1);
		GridViewList.add(layout_row3_column2);
		GridViewList.add(layout_row3_column3);
		GridViewList.add(layout_row3_column4);
		// init row 4 layout
		LinearLayout layout_row4 = new LinearLayout(activity);
		// Fourth row, positions 13 to 16.
		layout_row4.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug)
			layout_row4.setBackgroundColor(Color.BLUE);
		LinearLayout layout_row4_column1 = new LinearLayout(activity);
		layout_row4_column1.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row4_column1.setBackgroundColor(Color.BLACK);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("13");
			whiteTxt.setTextColor(Color.RED);
			layout_row4_column1.addView(whiteTxt);
		}

		LinearLayout layout_row4_column2 = new LinearLayout(activity);
		layout_row4_column2.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row4_column2.setBackgroundColor(Color.DKGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("14");
			whiteTxt.setTextColor(Color.RED);
			layout_row4_column2.addView(whiteTxt);
		}

		LinearLayout layout_row4_column3 = new LinearLayout(activity);
		layout_row4_column3.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row4_column3.setBackgroundColor(Color.LTGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("15");
			whiteTxt.setTextColor(Color.RED);
			layout_row4_column3.addView(whiteTxt);
		}

		LinearLayout layout_row4_column4 = new LinearLayout(activity);
		layout_row4_column4.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row4_column4.setBackgroundColor(Color.YELLOW);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("16");
			whiteTxt.setTextColor(Color.RED);
			layout_row4_column4.addView(whiteTxt);
		}
		layout_row4.addView(layout_row4_column1);
		layout_row4.addView(layout_row4_column2);
		layout_row4.addView(layout_row4_column3);
		layout_row4.addView(layout_row4_column4);
		GridViewList.add(layout_row4_column1);
		GridViewList.add(layout_row4_column2);
		GridViewList.add(layout_row4_column3);
		GridViewList.add(layout_row4_column4);
		// init row 5 layout
		LinearLayout layout_row5 = new LinearLayout(activity);
		// Fifth row, positions 17 to 20.
		layout_row5.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug)
			layout_row5.setBackgroundColor(Color.GRAY);
		LinearLayout layout_row5_column1 = new LinearLayout(activity);
		layout_row5_column1.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row5_column1.setBackgroundColor(Color.YELLOW);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("17");
			whiteTxt.setTextColor(Color.RED);
			layout_row5_column1.addView(whiteTxt);
		}

		LinearLayout layout_row5_column2 = new LinearLayout(activity);
		layout_row5_column2.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row5_column2.setBackgroundColor(Color.LTGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("18");
			whiteTxt.setTextColor(Color.RED);
			layout_row5_column2.addView(whiteTxt);
		}

		LinearLayout layout_row5_column3 = new LinearLayout(activity);
		layout_row5_column3.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row5_column3.setBackgroundColor(Color.DKGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("19");
			whiteTxt.setTextColor(Color.RED);
			layout_row5_column3.addView(whiteTxt);
		}

		LinearLayout layout_row5_column4 = new LinearLayout(activity);
		layout_row5_column4.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row5_column4.setBackgroundColor(Color.BLACK);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("20");
			whiteTxt.setTextColor(Color.RED);
			layout_row5_column4.addView(whiteTxt);
		}
		layout_row5.addView(layout_row5_column1);
		layout_row5.addView(layout_row5_column2);
		layout_row5.addView(layout_row5_column3);
		layout_row5.addView(layout_row5_column4);
		GridViewList.add(layout_row5_column1);
		GridViewList.add(layout_row5_column2);
		GridViewList.add(layout_row5_column3);
		GridViewList.add(layout_row5_column4);
		// init row 6 layout
		LinearLayout layout_row6 = new LinearLayout(activity);
		// Sixth row, positions 21 to 24, the bottom edge of the grid.
		layout_row6.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug)
			layout_row6.setBackgroundColor(Color.MAGENTA);
		LinearLayout layout_row6_column1 = new LinearLayout(activity);
		layout_row6_column1.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row6_column1.setBackgroundColor(Color.DKGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("21");
			whiteTxt.setTextColor(Color.RED);
			layout_row6_column1.addView(whiteTxt);
		}

		LinearLayout layout_row6_column2 = new LinearLayout(activity);
		layout_row6_column2.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row6_column2.setBackgroundColor(Color.BLACK);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("22");
			whiteTxt.setTextColor(Color.RED);
			layout_row6_column2.addView(whiteTxt);
		}

		LinearLayout layout_row6_column3 = new LinearLayout(activity);
		layout_row6_column3.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row6_column3.setBackgroundColor(Color.YELLOW);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("23");
			whiteTxt.setTextColor(Color.RED);
			layout_row6_column3.addView(whiteTxt);
		}

		LinearLayout layout_row6_column4 = new LinearLayout(activity);
		layout_row6_column4.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0F));
		if (isDebug) {
			layout_row6_column4.setBackgroundColor(Color.LTGRAY);
			TextView whiteTxt = new TextView(activity);
			whiteTxt.setText("24");
			whiteTxt.setTextColor(Color.RED);
			layout_row6_column4.addView(whiteTxt);
		}
		layout_row6.addView(layout_row6_column1);
		layout_row6.addView(layout_row6_column2);
		layout_row6.addView(layout_row6_column3);
		layout_row6.addView(layout_row6_column4);
		GridViewList.add(layout_row6_column1);
		GridViewList.add(layout_row6_column2);
		GridViewList.add(layout_row6_column3);
		GridViewList.add(layout_row6_column4);

		// Rows are added top to bottom in the same order as the numbering, keeping the list index
		// and the screen position in step.
		joystick_view.addView(layout_row1);
		joystick_view.addView(layout_row2);
		joystick_view.addView(layout_row3);
		joystick_view.addView(layout_row4);
		joystick_view.addView(layout_row5);
		joystick_view.addView(layout_row6);
		return GridViewList.get(mJoystickPosition);
	}

	/**
	 * show or hide the joystick view
	 * 
	 * @param visibility
	 */
	public void setVisibility(boolean visibility) {
		// Runs on the caller's thread, so it must be called from the UI thread and only after the
		// timer task has set joystick_view; INVISIBLE keeps the space reserved, unlike GONE.
		joystick_view.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * AsyncTask this Url Image
	 * 
	 * @param url
	 * @param animation
	 * @param duration
	 */
	@SuppressLint("NewApi")
	private void loadImageAddFrame(String url, final AnimationDrawable animation, final int duration) {
		// One task per frame: doInBackground downloads on a worker thread and onPostExecute
		// delivers the bitmap on the UI thread.
		new AsyncTask<String, Bitmap, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap result = null;
				try {
					URL url = new URL(params[0]);
					HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
					httpConn.setRequestMethod("GET");
					httpConn.connect();
					// Only a 200 response is decoded; any other status leaves result null, which
					// still reaches addFrameAndPlayAnimation.
					if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = httpConn.getInputStream();
						result = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						if (result != null) {
							Matrix matrix = new Matrix();
							// setRotate turns about the origin by ScaleAngle degrees, and
							// createBitmap with filtering produces a new bitmap sized to the
							// rotated bounds, so a 90-degree turn of a 40x20 image gives 20x40.
							matrix.setRotate(ScaleAngle);
							result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
						}
					}
					httpConn.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Called on the UI thread, so the shared AnimationDrawable and the views are only
				// touched from that thread.
				addFrameAndPlayAnimation(result);
			}
		}.execute(url);
	}

	/**
	 * add frame(param bitmap) to animation
	 * 
	 * @param result
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public void addFrameAndPlayAnimation(final Bitmap result) {
		// A null bitmap from a failed load is still wrapped and added, so the frame count still
		// reaches LPS_size_Joystick and the overlay still appears.
		animation.addFrame(new BitmapDrawable(activity.getResources(), result), LPS_sec_Joystick);
		// Exact equality triggers once: with a size of 3 the third arrival starts playback, and no
		// later frames come because only that many loads were issued.
		if (animation.getNumberOfFrames() == LPS_size_Joystick) {
			animation.setOneShot(false); // animation loop playing
			imageViewJoystick.setBackgroundDrawable(animation);
			// Read back from the view, which now holds this same drawable as its background.
			AnimationDrawable aniDrawable = (AnimationDrawable) imageViewJoystick.getBackground();
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The grid is attached only here, filling the Activity content, so nothing is visible
			// until every requested frame has arrived.
			activity.addContentView(joystick_view, layoutParams);
			aniDrawable.start();
		}
	}

	/**
	 * Each method is called once by the constructor, and its value is copied into the field of
	 * matching name.
	 */
	public interface JoystickAttribute {
		public String setLPSid();

		public int setLPS_open_status();

		public String setLPS_http_url_Joystick();

		public int setLPS_size_Joystick();

		public String setLPS_img_url_Joystick();

		public int setLPS_sec_Joystick();

		public int setStartTime();

		public boolean isDebugMode();

		public float setScaleAngle();

		/**
		 * Must return 1 to 24, numbered row by row from the top-left as laid out by the grid
		 * builder.
		 */
		public int getJoystickPosition();

	}
}
