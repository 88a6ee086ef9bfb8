/*
 * Lets the user trim a video between two range thumbs, pick a rotation and an audio option, and
 * then hands those choices to ServiceVideoProcessing. onCreate wires the views, but playback waits
 * for the TextureView surface: onSurfaceTextureAvailable builds a MediaPlayer, and onPrepared sets
 * the duration, the selected range and the aspect ratio. On the first prepare it also starts a
 * worker thread that measures the frame rate with FFmpegFrameGrabber and stores it in AppFlags.
 * While the video plays, MessageHandler polls the player every 10 ms and feeds the progress
 * listeners, which move the playhead and pause at the end thumb. Positions are in milliseconds,
 * the playhead seek bar works in thousandths of the duration, and the range thumbs work in
 * percent.
 */
package com.fenrevel.rotatevideomaker.videotrimmer.myslider;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.rotatevideomaker.AppFlags;
import com.fenrevel.rotatevideomaker.R;
import com.fenrevel.rotatevideomaker.ServiceVideoProcessing;
import com.fenrevel.rotatevideomaker.SharedPrefsClass;
import com.fenrevel.rotatevideomaker.audiogallery.ActivitySelectAudio;
import com.fenrevel.rotatevideomaker.videotrimmer.interfaces.OnProgressVideoListener;
import com.fenrevel.rotatevideomaker.videotrimmer.interfaces.OnRangeSeekBarListener;
import com.fenrevel.rotatevideomaker.videotrimmer.utils.BackgroundExecutor;
import com.fenrevel.rotatevideomaker.videotrimmer.utils.UiThreadExecutor;
import com.fenrevel.rotatevideomaker.videotrimmer.view.ProgressBarView;
import com.fenrevel.rotatevideomaker.videotrimmer.view.RangeSeekBarView;
import com.fenrevel.rotatevideomaker.videotrimmer.view.TimeLineView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

/**
 * Implements the texture and player callbacks itself, so a single instance owns the surface, the
 * player and all of the trim state.
 */
public class ActivityTrimmerEditorNew extends Activity implements
		TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	
    /**
     * The one message id MessageHandler uses; removing it stops the progress polling loop.
     */
    private final static int SHOW_PROGRESS = 2;
	private final MessageHandler mMessageHandler = new MessageHandler();
	private Uri mSrc;
	private TextView mTextTimeFrameStart, mTextTimeFrameEnd;

	private View mTimeInfoContainer;

	private long mOriginSizeFile;
	/**
	 * Video length in milliseconds from the prepared player; it stays 0 until onPrepared runs, and
	 * the progress code checks for 0 before dividing.
	 */
	private int mDuration = 0;
	private TimeLineView mTimeLineView;

	private RangeSeekBarView mRangeSeekBarView;

	private ProgressBarView mVideoProgressIndicator;
	private TextureView mPreview;
	private MediaPlayer mMediaPlayer;
	private ImageView mPlayView;
	/**
	 * The order matters: notifyProgressUpdate(false) reaches only index 1, which setUpListeners
	 * fills with mVideoProgressIndicator.
	 */
	private List<OnProgressVideoListener> mListeners;
	/**
	 * When true, the next play first seeks to mStartPosition. It starts true and is set again when
	 * playback reaches the end thumb.
	 */
	private boolean mResetSeekBar = true;
	private int mMaxDuration;
	/**
	 * Trim range in milliseconds, written by onSeekThumbs and setSeekBarPosition and copied into
	 * mintime and maxtime by setTimeFrames.
	 */
	private int mStartPosition = 0, mEndPosition = 0;
	/**
	 * Playhead seek bar whose progress is position * 1000 / mDuration; see setProgressBarPosition.
	 */
	private SeekBar mHolderTopView;

	boolean setCountFrameStatus = true;
	private SharedPrefsClass setting;

	/**
	 * Stays true until setSeekBarPosition runs on the first prepare, so the frame count and the
	 * initial range setup happen only once.
	 */
	boolean firstPrepare = true;

	Intent intent = null;
	Button savevideo;
	int musicPosition = 0;
	public LinearLayout mAddAudioButton;
	public TextView mTextMusicName;
	public TextView mTextMusicPos;
	public TextView mTextRotation;


	/**
	 * The raw string extra; createMediaPlayer passes it to setDataSource, while mSrc is the parsed
	 * Uri used for the timeline and the frame count.
	 */
	String path = "";




	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trimmer);

		setting = SharedPrefsClass.getSettings(this);

		path = getIntent().getStringExtra("videouripath");

		btnMarginSet = (LinearLayout) findViewById(R.id.btnMarginSet);

		setCountFrameStatus = true;
		firstPrepare = true;

		mPreview = (TextureView) findViewById(R.id.playback_video);
		mPreview.setSurfaceTextureListener(this);

		mHolderTopView = (SeekBar) findViewById(R.id.handlerTop);
		try {
			// mutate() gives this seek bar its own drawable state, so hiding its thumb with alpha
			// 0 does not change other views that share the drawable.
			mHolderTopView.getThumb().mutate().setAlpha(0);
		} catch (Exception e) {
		}
		mVideoProgressIndicator = (ProgressBarView) findViewById(R.id.timeVideoView);
		mRangeSeekBarView = (RangeSeekBarView) findViewById(R.id.timeLineBar);
		mPlayView = (ImageView) findViewById(R.id.icon_video_play);
		mTimeInfoContainer = findViewById(R.id.timeText);
		mTextTimeFrameStart = (TextView) findViewById(R.id.textTimeSelectionStart);
		mTextTimeFrameEnd = (TextView) findViewById(R.id.textTimeSelectionEnd);
		mTimeLineView = (TimeLineView) findViewById(R.id.timeLineView);
		mAddAudioButton = (LinearLayout) findViewById(R.id.btnAddAudio);
		buttonEffect(mAddAudioButton);
		mTextRotation = (TextView) findViewById(R.id.txtRotationDegree);

		savevideo = (Button) findViewById(R.id.btSave);

		// Also records the file size and loads the timeline thumbnails; no player exists yet at
		// this point.
		setVideoURI(Uri.parse(path));
		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickVideoPlayPause();
			}
		});

		setVideoInformationVisibility(true);

		buttonEffect(savevideo);

		mAddAudioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Builds the rotation dialog. Stopping the player here means it cannot simply
				// resume, which is why Done builds a new one.
				final Dialog d = new Dialog(ActivityTrimmerEditorNew.this);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.rotation_dialog);
				try {
					mMediaPlayer.stop();
					mPlayView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}

				RadioButton rotat0, rotat90, rotat180, rotat270;
				Button btnDone;

				rotat0 = (RadioButton) d.findViewById(R.id.rotation0);
				rotat90 = (RadioButton) d.findViewById(R.id.rotation90);
				rotat180 = (RadioButton) d.findViewById(R.id.rotation180);
				rotat270 = (RadioButton) d.findViewById(R.id.rotation270);
				btnDone = (Button) d.findViewById(R.id.rotation_done);

				// The radio button matching the current rotation is checked before any listener is
				// attached.
				if (rotation_degree == 0) {
					rotat0.setChecked(true);
				} else if (rotation_degree == 90) {
					rotat90.setChecked(true);
				} else if (rotation_degree == 180) {
					rotat180.setChecked(true);
				} else if (rotation_degree == 270) {
					rotat270.setChecked(true);
				}

				rotat0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// Each radio listener writes rotation_degree as soon as it is checked,
						// before Done is pressed.
						if (arg1) {
							rotation_degree = 0;
						}
					}
				});

				rotat90.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							rotation_degree = 90;
						}
					}
				});

				rotat180
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {

								if (arg1) {
									rotation_degree = 180;
								}
							}
						});

				rotat270
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {
								if (arg1) {
									rotation_degree = 270;
								}
							}
						});

				btnDone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Rotates the preview view itself, then replaces the stopped player with a
						// fresh one on the same surface.
						mTextRotation.setText("Rotation=" + rotation_degree);
						mPreview.setRotation(rotation_degree);
						if (mMediaPlayer != null) {
							mMediaPlayer.stop();
							mMediaPlayer.release();

						}
						createMediaPlayer();

						d.dismiss();

					}
				});

				d.show();
				// The dialog cannot be cancelled, so Done is the only way to close it.
				d.setCancelable(false);
				d.setCanceledOnTouchOutside(false);

			}
		});

		// The banner is only loaded when the purchase flag is unset.
		if (!setting.getPurchaseFlag()) {
			loadBanner();
		}

		setUpListeners();
		setUpMargins();

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// The widgets used here are the ones DoneWithselectAudio assigned, because the audio
		// picker is only launched from that dialog.
		if (requestCode == RESULT_LOAD_AUDIO) {
			if (resultCode == RESULT_CANCELED) {

				// A cancelled pick falls back to the original soundtrack and hides the music
				// details.
				audioSource = null;

				isOriginal = true;
				noAudio = false;
				btnRadioOrignalAudio.setChecked(true);
				musicInfoLayout.setVisibility(View.GONE);
			}

			else if (resultCode == Activity.RESULT_OK) {

				try {
					pathAudio = data.getStringExtra("path");
					if (pathAudio == null) {

						isOriginal = true;
						noAudio = false;
						btnRadioOrignalAudio.setChecked(true);
						musicInfoLayout.setVisibility(View.GONE);

					} else {
						File f = new File(data.getStringExtra("path"));

						String name = f.getName();

						// Long names are cut to the first 18 and last 7 characters around "...",
						// so a 30-character name becomes 28 characters.
						if (name.length() > 25) {
							name = name.substring(0, 18) + "..."
									+ name.substring(name.length() - 7);
						}

						mTextMusicName.setText("Song Name=" + name);

						// The picker's start offset becomes musicPosition, which is sent to the
						// service; it defaults to 0 when the extra is missing.
						int timeStart = data.getIntExtra("minTime", 0);

						mTextMusicPos.setText("Start Position= "
								+ AppFlags.getTimeForTrackFormat(timeStart, true));

						audioSource = pathAudio;

						musicPosition = timeStart;

						if (audioSource != null) {
							musicInfoLayout.setVisibility(View.VISIBLE);
						}

					}
				} catch (Exception e) {
				}
			}

		}

	}

			
		
	

	private void setUpListeners() {
		// The first listener drives updateVideoProgress (playhead and end-of-range pause); the
		// second is the progress bar view.
		mListeners = new ArrayList<OnProgressVideoListener>();
		mListeners.add(new OnProgressVideoListener() {
			@Override
			public void updateProgress(int time, int max, float scale) {
				updateVideoProgress(time);
			}
		});
		mListeners.add(mVideoProgressIndicator);

		savevideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DoneWithselectAudio();
			}
		});

		// Dragging a thumb moves the range live, and releasing it pauses playback.
		mRangeSeekBarView.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {
			@Override
			public void onCreate(RangeSeekBarView rangeSeekBarView, int index,
					float value) {

			}

			@Override
			public void onSeek(RangeSeekBarView rangeSeekBarView, int index,
					float value) {
				onSeekThumbs(index, value);
			}

			@Override
			public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index,
					float value) {

			}

			@Override
			public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index,
					float value) {
				onStopSeekThumbs();
			}
		});

		// The progress bar view also listens to the range bar, so it can follow the thumbs itself.
		mRangeSeekBarView.addOnRangeSeekBarListener(mVideoProgressIndicator);

		// Drags on the playhead are clamped to the range while they move, and the player seeks
		// only when the drag is released.
		mHolderTopView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				onPlayerIndicatorSeekChanged(i, b);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				onPlayerIndicatorSeekStart();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				onPlayerIndicatorSeekStop(seekBar);
			}
		});

	}

	private void setUpMargins() {
		// Insets the timeline and progress bar by the width of a range thumb, so their ends line
		// up with the thumb edges.
		int marge = mRangeSeekBarView.getThumbs().get(0).getWidthBitmap();
		int widthSeek = mHolderTopView.getThumb().getMinimumWidth() / 2;
		RelativeLayout.LayoutParams lp;

		lp = (RelativeLayout.LayoutParams) mHolderTopView.getLayoutParams();
		// Subtracts half the playhead thumb width so the centre of that thumb aligns with the same
		// edges.
		lp.setMargins(marge - widthSeek, 0, marge - widthSeek, 0);
		mHolderTopView.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) mTimeLineView.getLayoutParams();
		lp.setMargins(marge, 0, marge, 0);
		mTimeLineView.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) mVideoProgressIndicator
				.getLayoutParams();
		lp.setMargins(marge, 0, marge, 0);
		mVideoProgressIndicator.setLayoutParams(lp);
	}

	private void onClickVideoPlayPause() {
		if (mMediaPlayer == null) {
			return;
		}
		// Pausing always rewinds to mStartPosition, so the next play starts at the beginning of
		// the range.
		if (mMediaPlayer.isPlaying()) {
			mPlayView.setVisibility(View.VISIBLE);

			mMessageHandler.removeMessages(SHOW_PROGRESS);
			mMediaPlayer.pause();

			mMediaPlayer.seekTo(mStartPosition);

		} else {
			mPlayView.setVisibility(View.GONE);

			// A plain resume continues from the current position; a seek back to the start happens
			// only after the end of the range was reached or on the first play.
			if (mResetSeekBar) {
				mResetSeekBar = false;

				mMediaPlayer.seekTo(mStartPosition);
			}
			mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
			mMediaPlayer.start();

		}
	}

	private void onPlayerIndicatorSeekChanged(int progress, boolean fromUser) {

		// Maps thousandths to milliseconds: with a 20000 ms video, progress 250 gives 5000.
		int duration = (int) ((mDuration * (long) progress) / 1000L);

		if (fromUser) {
			// With the range at 6000 to 15000, a drag to 5000 snaps the bar back to 6000, which is
			// progress 300.
			if (duration < mStartPosition) {
				setProgressBarPosition(mStartPosition);
			} else if (duration > mEndPosition) {
				setProgressBarPosition(mEndPosition);
			}
		}
	}

	private void onPlayerIndicatorSeekStart() {
		if (mMediaPlayer == null) {
			return;
		}
		mMessageHandler.removeMessages(SHOW_PROGRESS);
		mMediaPlayer.pause();
		mPlayView.setVisibility(View.VISIBLE);
		// Passing false updates only the progress bar view and leaves the playhead alone during
		// the drag.
		notifyProgressUpdate(false);
	}

	private void onPlayerIndicatorSeekStop(SeekBar seekBar) {
		if (mMediaPlayer == null) {
			return;
		}
		mMessageHandler.removeMessages(SHOW_PROGRESS);
		mMediaPlayer.pause();
		mPlayView.setVisibility(View.VISIBLE);

		// Uses the same thousandths-to-milliseconds mapping as onPlayerIndicatorSeekChanged.
		int duration = (int) ((mDuration * (long) seekBar.getProgress()) / 1000L);

		mMediaPlayer.seekTo(duration);

		notifyProgressUpdate(false);
	}

	private void setSeekBarPosition() {

		if (firstPrepare) {
			// Both branches select the whole video, 0 to mDuration; only the first also places the
			// range thumbs at 0 and 100 percent.
			if (mDuration >= mMaxDuration) {
				mStartPosition = 0;
				mEndPosition = mDuration;
				mRangeSeekBarView.setThumbValue(0, (mStartPosition * 100) / mDuration);
				mRangeSeekBarView.setThumbValue(1, (mEndPosition * 100) / mDuration);

			} else {
				mStartPosition = 0;
				mEndPosition = mDuration;
			}

			setProgressBarPosition(mStartPosition);
			mMediaPlayer.seekTo(mStartPosition);

			// This runs only once per activity, since firstPrepare is cleared below.
			mRangeSeekBarView.initMaxWidth();

			firstPrepare = false;

		}
	}

	long mintime, maxtime;

	/**
	 * Shows the range bounds and mirrors them into mintime and maxtime, which
	 * generateCorrectVideoService sends as min and max.
	 */
	private void setTimeFrames() {
		String seconds = getString(R.string.short_seconds);
		mTextTimeFrameStart.setText(String.format("%s %s",
				stringForTime(mStartPosition), seconds));
		mTextTimeFrameEnd.setText(String.format("%s %s",
				stringForTime(mEndPosition), seconds));
		mintime = mStartPosition;
		maxtime = mEndPosition;

	}

	/**
	 * Thumb values are percentages: with a 20000 ms video, value 25 gives 5000 ms. Only the start
	 * thumb seeks the player.
	 */
	private void onSeekThumbs(int index, float value) {
		switch (index) {
		case 0: {
			mStartPosition = (int) ((mDuration * value) / 100L);
			if (mMediaPlayer != null) {
				mMediaPlayer.seekTo(mStartPosition);
			}
			break;
		}
		case 1: {
			mEndPosition = (int) ((mDuration * value) / 100L);
			break;
		}
		}
		// The playhead always jumps to the start of the range, even when the end thumb is the one
		// being moved.
		setProgressBarPosition(mStartPosition);

		setTimeFrames();

	}

	private void onStopSeekThumbs() {
		if (mMediaPlayer == null) {
			return;
		}
		mMessageHandler.removeMessages(SHOW_PROGRESS);
		mMediaPlayer.pause();
		mPlayView.setVisibility(View.VISIBLE);
	}

	private void notifyProgressUpdate(boolean all) {
		if (mDuration == 0)
			return;
		int position = mMediaPlayer.getCurrentPosition();
		if (all) {
			for (OnProgressVideoListener item : mListeners) {
				// The percentage is integer math: position 4999 of 20000 gives 24.
				item.updateProgress(position, mDuration, ((position * 100) / mDuration));

			}
		} else {
			mListeners.get(1).updateProgress(position, mDuration,
					((position * 100) / mDuration));
		}
	}

	private void updateVideoProgress(int time) {

		if (mMediaPlayer == null) {

			return;
		}
		// Reaching the end thumb pauses playback, stops polling and sets mResetSeekBar so the next
		// play restarts at the range start.
		if (time >= mEndPosition) {

			mMessageHandler.removeMessages(SHOW_PROGRESS);
			mMediaPlayer.pause();
			mPlayView.setVisibility(View.VISIBLE);
			mResetSeekBar = true;
			return;
		}

		if (mHolderTopView != null) {
			setProgressBarPosition(time);
		}

	}

	private void setProgressBarPosition(int position) {
		// Without a duration there is nothing to scale against, so the bar stays where it is.
		if (mDuration > 0) {
			// use long to avoid overflow
			long pos = 1000L * position / mDuration;
			// Example: position 5000 of a 20000 ms video gives progress 250.
			mHolderTopView.setProgress((int) pos);

		}
	}

	public void setVideoInformationVisibility(boolean visible) {
		mTimeInfoContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void destroy() {
		BackgroundExecutor.cancelAll("", true);
		UiThreadExecutor.cancelAll("");
	}

	/**
	 * Scales the argument by 1000 into mMaxDuration, which setSeekBarPosition compares with
	 * mDuration.
	 */
	public void setMaxDuration(int maxDuration) {
		mMaxDuration = maxDuration * 1000;
	}

	public void setVideoURI(final Uri videoURI) {
		mSrc = videoURI;
		// The size is read only while mOriginSizeFile is still 0; File.length() returns 0 for a
		// missing file, so the read is repeated on later calls in that case.
		if (mOriginSizeFile == 0) {
			File file = new File(mSrc.getPath());

			mOriginSizeFile = file.length();
		}
		mTimeLineView.setVideo(mSrc);

	}

	/**
	 * Darkens the background while it is pressed and clears the tint on release. Returning false
	 * lets the view's click listener still receive the touch.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4D000000,
							PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_UP: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				return false;
			}
		});
	}

	/**
	 * Polls the player on the main thread: each message notifies every listener and schedules the
	 * next one 10 ms later only while the player is playing.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mMediaPlayer == null) {
				return;
			}

			notifyProgressUpdate(true);

			if(mMediaPlayer.isPlaying()) {
				sendEmptyMessageDelayed(SHOW_PROGRESS, 10);
			}

		}

	}
	
	
	

	/**
	 * Worker thread for GetFrame; it is started only on the first prepare.
	 */
	Thread GetFrameTh;

	/**
	 * Runs off the main thread. It shows a loading dialog, starts the one-minute CloseProgress
	 * fallback, counts frames, then on the main thread rebuilds the player with the chosen
	 * rotation.
	 */
	class GetFrame implements Runnable {

		@Override
		public void run() {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					prgDialog = ProgressDialog.show(ActivityTrimmerEditorNew.this, "",
							"Loading...", true);
					prgDialog.setCancelable(false);
					prgDialog.setCanceledOnTouchOutside(false);
				}
			});
			closeProgressThread = new Thread(new CloseProgress());
			closeProgressThread.start();
			// Blocking FFmpeg decoding runs on this worker thread, never on the UI thread.
			GetNoOfFrame();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					try {
						if (prgDialog != null) {
							prgDialog.dismiss();
							prgDialog = null;
						}
					} catch (Exception e) {
					}
					// A screen left while the count ran gets no new player.
					if (isDestroyed()) {
						return;
					}
					// The player is rebuilt after the count, so playback and the frame count do
					// not overlap.
					mPreview.setRotation(rotation_degree);
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
					}
					createMediaPlayer();

					// Two toggles start the new player and, once it reports playing, pause it and
					// seek to mStartPosition, leaving it paused at the range start.
					onClickVideoPlayPause();
					onClickVideoPlayPause();
				}
			});

		}
	}

	

	/**
	 * Static fields shared with GetNoOfFrame. onPrepared sets the window length in grabber
	 * timestamp units (microseconds) and the matching number of seconds before the counting thread
	 * starts.
	 */
	public static int FRAME_RATE_TIME = 1000000;
	public static int NUMBER_OF_SEC = 1;
	public static int MP_DURATION = 0;

	/**
	 * Decodes frames from the start of the video for the window set in onPrepared, turns the count
	 * into a rate, compares it with the rate the container declares, and writes the result to
	 * AppFlags.frameValue and AppFlags.originalframeValue.
	 */
	public void GetNoOfFrame() {

		double measuredRate;

		int frameRate = 0;
		int numberOfFrameFetched = 0;
		FFmpegFrameGrabber grabber = null;
		OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();

		String videoPath = mSrc.getPath();

		try {
			grabber = new FFmpegFrameGrabber(videoPath);
			grabber.start();
		} catch (Exception e2) {
			// A video FFmpeg cannot open keeps the current frame rate.
			e2.printStackTrace();
			return;
		}
		long firstTimestamp = 0;
		int elapsed = 0;
		int timestampCount = 0;
		// count the frames decoded within the first FRAME_RATE_TIME of grabber timestamps, or up
		// to the end of a shorter video
		while (elapsed < FRAME_RATE_TIME) {
			try {
				Frame frame = grabber.grab();
				if (frame == null)
					break;
				// Only frames that the converter turns into an image are counted.
				if (grabberConverter.convert(frame) != null)
					numberOfFrameFetched++;
			} catch (Exception e1) {
				e1.printStackTrace();
			} catch (Error e) {

			}
			// FFmpegFrameGrabber timestamps are in microseconds, matching the units of
			// FRAME_RATE_TIME.
			int timestamp = (int) grabber.getTimestamp();
			if (timestampCount == 0) {
				firstTimestamp = timestamp;
				timestampCount++;
			}
			// Elapsed time since the first grabbed frame. The loop exits once this reaches
			// FRAME_RATE_TIME, or at the end of the video.
			elapsed = (int) (timestamp - firstTimestamp);
		}
		// Integer division before widening: 92 frames over 3 seconds gives 30.0.
		measuredRate = numberOfFrameFetched / NUMBER_OF_SEC;
		frameRate = (int) grabber.getFrameRate();

		// The sign is flipped on both values so the difference test below compares magnitudes.
		if (measuredRate < 0) {
			measuredRate = measuredRate * (-1);
		}
		if (frameRate < 0) {
			frameRate = frameRate * (-1);
		}
		// A video that ends before the window gives no count per second; its declared rate is kept.
		if (elapsed < FRAME_RATE_TIME) {
			measuredRate = frameRate;
		}

		AppFlags.originalframeValue = frameRate;

		double difference;
		if (measuredRate > frameRate) {

			difference = measuredRate - frameRate;
		} else {
			difference = frameRate - measuredRate;
		}

		// Within 3 fps the declared rate is kept: declared 30 and measured 28 gives 30. Declared
		// 30 and measured 24 gives a difference of 6, so the result is 23.
		if (difference <= 3) {
			AppFlags.frameValue = frameRate;

		} else {

			AppFlags.frameValue = measuredRate - 1;

		}

		// Marks the count as done; onCreate sets this back to true.
		setCountFrameStatus = false;
		try {
			grabber.stop();
			grabber.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Sends the trim range (mintime and maxtime in ms), the audio choice, the music offset and the
	 * rotation to ServiceVideoProcessing, sets the global progress flags, and closes this screen
	 * with RESULT_OK.
	 */
	private void generateCorrectVideoService() {
		intent = new Intent(this, ServiceVideoProcessing.class);
		intent.putExtra("isOrignalSound", isOriginal);
		intent.putExtra("isMuteSound", noAudio);
		intent.putExtra("videoUri", mSrc.getPath());
		intent.putExtra("audioUri", audioSource);
		intent.putExtra("min", mintime);
		intent.putExtra("max", maxtime);
		intent.putExtra("musicPosition", musicPosition);
		intent.putExtra("rotation", rotation_degree);
		startService(intent);

		AppFlags.isVideoConversionProgress = true;
		AppFlags.progressVal = 0;

		try {
			AppFlags.strVidPath = mSrc.getPath();

			 setResult(Activity.RESULT_OK);
			finish();

		} catch (Exception e) {

		}

	}

	@Override
	protected void onStop() {
		// The player is paused rather than released, so the same player can resume after onStop.
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();

		}
		super.onStop();
	}

	@Override
	protected void onPause() {
	
				if (this.adView != null) {
					this.adView.pause();
				}

			if (mMediaPlayer != null) {
				mMediaPlayer.pause();

			}
		
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

				if (this.adView != null) {
					this.adView.resume();
				}
	}

	@Override
	protected void onDestroy() {
		// Cancels pending executor tasks before releasing the ad and the player.
		destroy();
		try {
			
				if (adView != null) {
					adView.destroy();
				}
		
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

		} catch (Exception e) {

		}
		super.onDestroy();

	}

	public static String stringForTime(int timeMs) {
		// Drops the milliseconds: 3725000 gives 1:02:05, and 65000 gives 01:05 because the hour is
		// left out when it is zero.
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		Formatter mFormatter = new Formatter();

		if (hours > 0) {
			return mFormatter
					.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	LinearLayout musicInfoLayout, btnMarginSet;

	TextView musicInfo, musicSeekInfo;

	Dialog dialog;

	RadioButton btnRadioOrignalAudio, btnRadioSelectAudio, btnRadioNoAudio;

	/**
	 * Request code that ties the ActivitySelectAudio result back to onActivityResult.
	 */
	private static final int RESULT_LOAD_AUDIO = 1111;
	/**
	 * Audio mode flags: original sound (true, false), mute (false, true), custom track (false,
	 * false, with audioSource set).
	 */
	boolean isOriginal = true;
	boolean noAudio = false;
	private String audioSource;
	public String pathAudio = "";

	/**
	 * Shows the full-screen audio choice dialog. OK starts processing with the current choice;
	 * cancelling it rebuilds the player.
	 */
	public void DoneWithselectAudio() {

		dialog = new Dialog(ActivityTrimmerEditorNew.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		dialog.setContentView(R.layout.audio_dialog);
		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		wlp.windowAnimations = R.style.PauseDialogAnimation;

		dialog.setCanceledOnTouchOutside(false);

		dialog.setCancelable(true);
		dialog.show();

		// Each time the dialog opens, any earlier custom track is cleared and the original sound
		// is selected.
		audioSource = null;

		musicInfoLayout = (LinearLayout) dialog.findViewById(R.id.musicSeekLayout);
		musicInfo = (TextView) dialog.findViewById(R.id.musicName);
		musicSeekInfo = (TextView) dialog.findViewById(R.id.musicPos);
		btnRadioOrignalAudio = (RadioButton) dialog.findViewById(R.id.radio_original);
		btnRadioSelectAudio = (RadioButton) dialog.findViewById(R.id.radio_custom);
		btnRadioNoAudio = (RadioButton) dialog.findViewById(R.id.radio_mute);
		// mTextMusicName and mTextMusicPos point at the same views as musicInfo and musicSeekInfo;
		// onActivityResult writes through them.
		mTextMusicName = (TextView) dialog.findViewById(R.id.musicName);
		mTextMusicPos = (TextView) dialog.findViewById(R.id.musicPos);

		btnRadioOrignalAudio.setChecked(true);

		btnRadioOrignalAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				isOriginal = true;
				noAudio = false;
				audioSource = null;
				musicInfoLayout.setVisibility(View.GONE);
			}
		});
		btnRadioNoAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isOriginal = false;
				noAudio = true;
				audioSource = null;
				musicInfoLayout.setVisibility(View.GONE);
			}
		});
		btnRadioSelectAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isOriginal = false;
				noAudio = false;

				// The music details are shown again only if a track was already chosen. The picker
				// opens either way, and its result arrives in onActivityResult.
				if (audioSource != null) {
					musicInfoLayout.setVisibility(View.VISIBLE);
				}
				try {
					Intent in = new Intent(ActivityTrimmerEditorNew.this,
							ActivitySelectAudio.class);
					startActivityForResult(in, RESULT_LOAD_AUDIO);
				} catch (Exception e) {

				}
			}
		});

		Button btnok = (Button) dialog.findViewById(R.id.btn_ok);

		btnok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialog.dismiss();

				generateCorrectVideoService();

			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					// Backing out of the dialog rebuilds the player on the current surface with
					// the current rotation.
					mPreview.setRotation(rotation_degree);
					if (mMediaPlayer != null) {
						try {
							mMediaPlayer.stop();
							mMediaPlayer.release();
						} catch (Exception e) {

						}

					}
					createMediaPlayer();
					System.gc();
				} catch (Exception e) {

				}

			}
		});
	}

	

	private FrameLayout adContainerView;
	private AdView adView;

	/**
	 * Places an adaptive banner in its container; the ad request is only sent when
	 * AppFlags.isOnline reports a connection.
	 */
	private void loadBanner() {

			adContainerView = (FrameLayout) findViewById(R.id.ad_banner_container);

			String bannerId = getResources().getString(R.string.adMobId);

			adView = new AdView(this);

			adView.setAdUnitId(bannerId);

			adView.setAdSize(getAdSize());

			adContainerView.removeAllViews();
			adContainerView.addView(adView);

			if (AppFlags.isOnline(ActivityTrimmerEditorNew.this)) {
				AdRequest adRequest = new

						AdRequest.Builder().build();

				adView.loadAd(adRequest);
			}

	}

	public AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();

		float widthPixels = outMetrics.widthPixels;

		// On API 30 and above, the current window bounds replace the display width, which accounts
		// for multi-window sizes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			widthPixels = this.getWindowManager()
					.getCurrentWindowMetrics()
					.getBounds()
					.width();
		}

		float density = outMetrics.density;

		// The width in pixels becomes dp: 1080 px at density 2.75 gives 392.
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
		// The player is created here rather than in onCreate because it needs this surface. Any
		// earlier player is released before createMediaPlayer() builds a new one.
		surface = new Surface(surfaceTexture);

		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

		createMediaPlayer();

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning false tells TextureView not to release the SurfaceTexture itself when it is
		// destroyed.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	/**
	 * Rotation in degrees (0, 90, 180 or 270), applied to the preview view and passed to the
	 * service.
	 */
	int rotation_degree = 0;

	/**
	 * Every caller stops and releases the previous player first; this method relies on surface
	 * having been set by onSurfaceTextureAvailable. prepare() is synchronous, so the player is
	 * ready when this returns.
	 */
	public void createMediaPlayer() {

		try {

			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.setDataSource(path);

			mMediaPlayer.setSurface(surface);

			mMediaPlayer.prepare();

			mMediaPlayer.setOnCompletionListener(ActivityTrimmerEditorNew.this);

			mMediaPlayer.setOnPreparedListener(this);

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			// A video the player cannot open leaves no player: taps and seeks then do nothing.
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	Surface surface;

	/**
	 * Letterboxes the video inside the view. With a 1080x1920 view and 1920x1080 video the ratio
	 * is 0.5625, giving 1080x607 offset 656 px down.
	 */
	private void adjustAspectRatio(int videoWidth, int videoHeight) {
		int viewWidth = mPreview.getWidth();
		int viewHeight = mPreview.getHeight();

		double aspectRatio = (double) videoHeight / videoWidth;

		int newWidth, newHeight;
		if (viewHeight > (int) (viewWidth * aspectRatio)) {
			newWidth = viewWidth;
			newHeight = (int) (viewWidth * aspectRatio);
		} else {
			newWidth = (int) (viewHeight / aspectRatio);
			newHeight = viewHeight;
		}

		int xoff = (viewWidth - newWidth) / 2;
		int yoff = (viewHeight - newHeight) / 2;

		Matrix txform = new Matrix();
		mPreview.getTransform(txform);
		// The scale is relative to the view size because TextureView stretches the content to fill
		// the view by default.
		txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);

		txform.postTranslate(xoff, yoff);

		mPreview.setTransform(txform);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onVideoCompleted();
	}

	/**
	 * At the natural end of the file the player goes back to the range start and shows the play
	 * icon.
	 */
	private void onVideoCompleted() {
		try {
			mMediaPlayer.seekTo(mStartPosition);
			mPlayView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}

	}

	/**
	 * The loading dialog, shared by the GetFrame and CloseProgress runnables.
	 */
	ProgressDialog prgDialog;

	/**
	 * Timeout fallback: after a minute it closes the loading dialog, if GetFrame has not already
	 * cleared it, and rebuilds the player the same way GetFrame does.
	 */
	class CloseProgress implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(1000 * 60); // 1 min
			} catch (InterruptedException e) {
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// A destroyed screen gets no new player.
					if (prgDialog != null && !isDestroyed()) {
						try {
							prgDialog.dismiss();
						} catch (Exception e) {

						}
						mPreview.setRotation(rotation_degree);
						if (mMediaPlayer != null) {
							try {
								mMediaPlayer.stop();
								mMediaPlayer.release();
							} catch (Exception e) {

							}

						}

						createMediaPlayer();

						onClickVideoPlayPause();
						onClickVideoPlayPause();

						System.gc();

					}
				}
			});
		}

	}

	Thread closeProgressThread;

	@Override
	public void onPrepared(MediaPlayer mp)

	{
		// Starts with the whole video selected; setTimeFrames below overwrites these with the
		// current range.
		mintime = 0;

		maxtime = mp.getDuration();

		// MP_DURATION is assigned inside the argument, so it holds the player duration in
		// milliseconds.
		setMaxDuration(MP_DURATION = mp.getDuration());

		// Picks the sampling window for GetNoOfFrame: up to 3 s of video uses 1 s, up to 6 s uses
		// 3 s, and anything longer uses 5 s.
		if (MP_DURATION <= 3000) {
			FRAME_RATE_TIME = 1000000;
			NUMBER_OF_SEC = 1;
		} else if (MP_DURATION <= 6000) {
			FRAME_RATE_TIME = 3000000;
			NUMBER_OF_SEC = 3;
		} else if (MP_DURATION <= 8000) {
			FRAME_RATE_TIME = 5000000;
			NUMBER_OF_SEC = 5;
		} else {
			FRAME_RATE_TIME = 5000000;
			NUMBER_OF_SEC = 5;
		}

		if (firstPrepare) { // this code run only first time when this activity start
			// The thread must start before setSeekBarPosition below clears firstPrepare, or the frame
			// count would never run.
			GetFrameTh = new Thread(new GetFrame());
			GetFrameTh.start();

		}

		mPlayView.setVisibility(View.VISIBLE);

		// mDuration must be set before setSeekBarPosition and setTimeFrames, which divide by it
		// and format it.
		mDuration = mp.getDuration();
		setSeekBarPosition();

		// Every new player is placed at the current range start, so rebuilding after a rotation
		// keeps the trim range.
		mMediaPlayer.seekTo(mStartPosition);
		setTimeFrames();

		adjustAspectRatio(mp.getVideoWidth(), mp.getVideoHeight());

	}

}
