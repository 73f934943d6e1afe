/*
 * Recognizes music either from live microphone audio, recorded to a timestamped AMR-WB file, or
 * from a caller-supplied file URI, and reports results to subscribers through onRecognize and
 * state changes. A live session makes up to two attempts: a timer starts a 3-second attempt after
 * 3.5 s, and reaching the 7 s recording cap starts a 6-second attempt. Each attempt is a
 * TaskRecognize run on a shared thread pool; it reads the file bytes, sends them with a
 * ResponseHandler kept in a static slot, and waits for the callback. The recorder, handlers and
 * pool are static, so instance() must be called before anything else.
 */
package oblaria.api.audio;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.net.Uri;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.EResponseResult;
import com.rentarex.siberia.Callbacks.ResponseHandler;
import com.rentarex.siberia.Callbacks.TimeoutException;
import com.rentarex.siberia.Music;

import oblaria.api.Engine;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.analytics.AnalyticsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class for working with recognition by audio fragment.
 */
public final class MusicRecognizer extends Recognizer {

	/**
	 * Feature key checked by start and stop; without it both return InvalidLicense.
	 */
	public static final String PERMISSION = "lenses.musicLens.recognizeMusic";
	private static MusicRecognizer instance = null;
	private static MediaRecorder recorder = null;
	/**
	 * Schedules the 3-second attempt; stop cancels it.
	 */
	public Timer timer;
	/**
	 * One pending handler per attempt length, so deactivateHandlers can switch off both.
	 */
	private static ResponseHandler sec3Handler = null;
	private static ResponseHandler sec6Handler = null;
	private static ExecutorService threadPool = null;
	/**
	 * Audio source for readFile: the recording path in live mode, or the caller's URI in file
	 * mode.
	 */
	private Uri uri = null;
	/**
	 * Atomic because it is changed from the caller, recorder callbacks and pool threads.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	/**
	 * True in file mode, where a failed 3-second attempt is final because no 6-second attempt
	 * follows.
	 */
	private boolean isFile = false;
	/**
	 * The most recently submitted attempt; stop cancels only this one.
	 */
	private TaskRecognize task = null;

	/**
	 * Available duration of recognition process in seconds.
	 */
	public static enum Duration
	{
		Sec3(3),
		Sec6(6);
		
		private int value;
		Duration(int value){
			this.value = value;
		}

		/**
		 * Returns null when no constant matches, for example 4.
		 */
		static Duration fromValue(int value){
			for(Duration duration : values()){
				if(duration.value == value) return duration;
			}
			return null;
		}
		
		/**
		 * Seconds passed to Music.recognizeTrack.
		 */
		int value(){
			return value;
		}
	
	}
	
	static {
        SystemControl.ensureInitialized();
	}
	
	/**
	 * Returns instance of MusicRecognizer class
	 * @return Instance of MusicRecognizer class
	 */
	public static MusicRecognizer instance()
	{
		if (instance == null)
			instance = new MusicRecognizer();
		
		// With 8 cores the pool gets 7 threads; a single core still gets 1, as a fixed pool of
		// size 0 is rejected.
		int nThreads = Runtime.getRuntime().availableProcessors();
		
		// leave one processor free when more than one is available
		if (threadPool == null)
			threadPool = Executors.newFixedThreadPool(nThreads != 1 ? nThreads - 1 : 1);
		
		return instance;
	}

	private MusicRecognizer()
	{
		super();
	}
	
	@Override
	public Error start() 
	{
		if (!Engine.instance().isInitialized()) 
		{
			Logger.e("Engine is not initialized.");
			return Error.Internal;
		}
		
		if (!Engine.instance().isFeatureAvailable(PERMISSION)) 
		{
			Logger.w("Insufficient license permission");
			return Error.InvalidLicense;
		}
		
		// A second start only logs and still begins a new recording.
		if (isStarted()) 
			Logger.w("Already started.");
		
		if (!hasSubscribers())
			Logger.w("No subscribers.");

		// On a prepare or start failure, startRecording has already set the state back to Ready.
		boolean result = startRecording();
		
		if (!result) 
			return Error.Internal;

		// Set only after the recorder has started.
		isStarted.set(true);
			
		return Error.Ok;
	}
	
	@Override
	public Error stop() 
	{
		if (!Engine.instance().isInitialized()) 
		{
			Logger.e("Engine is not initialized.");
			return Error.Internal;
		}
		
		if (!Engine.instance().isFeatureAvailable(PERMISSION)) 
		{
			Logger.w("Insufficient license permission");
			return Error.InvalidLicense;
		}
		
		// When not started, teardown is skipped, but the flag is cleared and Ok is returned.
		if (isStarted()) 
		{
			if (!hasSubscribers())
				Logger.w("No subscribers.");

			deactivateHandlers();
			
			if (timer != null) 
			{
				timer.cancel();
				timer = null;
			}
			
			if (task != null) 
			{
				// Cancel only sets a flag that the task checks before connecting, before sending
				// and after the response.
				task.cancel();
				task = null;
			}
				
			stopRecording();
			
			// Ends the session as Ready with the converted CancelledByUser error.
			setState(State.Ready, Error.convert(com.rentarex.siberia.Error.CancelledByUser));
		}

		isStarted.set(false);
		
		return Error.Ok;
	}
	
	private synchronized void deactivateHandlers()
	{
		if (sec3Handler != null) 
		{
			Logger.d("Music Recognition 3 sec Handler deactivated");
			sec3Handler.deactivate();
			sec3Handler = null;
		}
		
		if (sec6Handler != null) 
		{
			Logger.d("Music Recognition 6 sec Handler deactivated");
			sec6Handler.deactivate();
			sec6Handler = null;
		}
	}
	
	@Override
	public boolean isStarted() 
	{
		return isStarted.get();
	}
	
	/**
	 * If audio fragment is recording, it returns the maximum absolute amplitude that was sampled since the last call to this method.
	 * @return Amplitude in arbitrary units. Returns 0 if recording isn't started.
	 */
	public int getRecordingAmplitude() {
		// The local copy keeps the null check and the lock on the same object even if
		// stopRecording clears the field meanwhile.
		MediaRecorder current = recorder;
		if (current == null) 
		{
			return 0;
		}
		synchronized (current) 
		{
			// stopRecording releases and clears the recorder under this lock
			return current == recorder ? current.getMaxAmplitude() : 0;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private boolean startRecording()
	{
		// The state is set before the recorder exists, so every failure below can report Ready
		// again.
		setState(State.Capturing, Error.Ok);
	
		recorder = new MediaRecorder();

		synchronized (recorder) 
		{
			// The pattern gives one file name per second, with .amr appended.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	
		    String path = StorageManager.instance().getPathForMusicSamples(timeStamp + ".amr");
			uri = Uri.fromFile(new File(path));
			isFile = false;

			recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
			recorder.setOutputFormat( MediaRecorder.OutputFormat.AMR_WB );
			recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_WB );
			recorder.setAudioSamplingRate(16000);
			recorder.setAudioEncodingBitRate(192000);
			// After 7000 ms the recorder raises MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which
			// starts the 6-second attempt on the finished file.
			recorder.setMaxDuration(7000);
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() 
			{
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra)
				{
					// Any info event ends the recording; only the max-duration event leads to a
					// new attempt, and other events end the session with Internal.
					stopRecording();
					
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					{
						task = new TaskRecognize(Duration.Sec6);
						threadPool.submit(task);
					}
					else
					{
						setState(State.Ready, Error.Internal);
					}
				}
			});
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() 
			{
				@Override
				public void onError(MediaRecorder mr, int what, int extra) 
				{
					setState(State.Ready, Error.Internal);
				}
			});
			recorder.setOutputFile( path );
			
			try 
			{
				// MediaRecorder needs prepare before start; an exception from either makes start
				// return Internal.
				recorder.prepare();
				recorder.start();
			} 
			catch(Exception e) 
			{
				Logger.e(e);
				setState(State.Ready, Error.Internal);
				return false;
			}
			
			// After 3500 ms the 3-second attempt reads whatever the file holds while recording
			// goes on.
			timer = new Timer();
			timer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					task = new TaskRecognize(Duration.Sec3);
					threadPool.submit(task);
				}
			}, 3500);
			
			Logger.d("Recording started");
		}
		return true;
	}
	
	/**
	 * Recognizes a sound file with a given maximum duration of recognition.
	 * @param uri Uri of audio file to be recognized.
	 * @param duration Duration of recognition process.
	 * @return Always true.
	 */
	public boolean recognizeMusicFile(Uri uri, Duration duration)
	{
		if (isStarted()) 
			Logger.w("Already started.");
		
		setState(State.Capturing, Error.Ok);
		
		synchronized (this) 
		{
			this.uri = uri;
			isFile = true;
			switch(duration)
			{
				case Sec3:
					task = new TaskRecognize(Duration.Sec3);
					threadPool.submit(task);
				break;

				case Sec6:
					task = new TaskRecognize(Duration.Sec6);
					threadPool.submit(task);
				break;

				default:
					Logger.w("Not recognize duration");
				break;
			}

			// Set in file mode too, although no recorder is running.
			isStarted.set(true);
		}
		return true;
	}
	
	/**
	 * Static, and it also clears instance.isStarted, so instance() must have been called before. A
	 * stop failure is only logged; the recorder is released all the same.
	 */
	private static void stopRecording()
	{
		// The recorder is released and cleared in finally, so a failing stop still frees it.
		MediaRecorder current = recorder;
		if (current != null) 
		{
			synchronized (current) 
			{
				// another thread may have stopped it meanwhile
				if (current != recorder)
					return;
				try 
				{
					recorder.stop();
				}
				catch (Exception e) 
				{
					Logger.e(e);
				}
				finally 
				{
					recorder.release();
					recorder = null;
					instance.isStarted.set(false);
				}
			}
		}
	}
	
	private class RecognitionCallback extends Callback {
		private Duration duration;
		
		public RecognitionCallback(Duration duration) 
		{
			this.duration = duration;
		}
		
		@Override
		public void onSuccess(String resultJSON)
		{
			// Success always ends the session: recording stops, the result is delivered, then the
			// state becomes Ready.
			Logger.i("Recognized after " + duration.value() + " seconds.");
			
			stopRecording();
			reset();
			
			instance.onRecognize(RecognizerResult.create(resultJSON));
	
			setState(State.Ready, Error.Ok);
			AnalyticsManager.instance().logEvent("Recognition", "Trigger Match", "Track - " + duration + " Seconds");
		}
		
		@Override
		public void onFailure(com.rentarex.siberia.Error error, String message) 
		{
			Logger.i("Not recognized after " + duration.value + " seconds. Server Error: " + message);
					
			// A failed 3-second live attempt is not final, because the 6-second attempt still
			// follows. Only a 6-second or file failure reports an error and clears the started flag.
			if (duration == Duration.Sec6 || isFile) 
			{
				setState(State.Ready, Error.convert(error));
				isStarted.set(false);
			}
				
			AnalyticsManager.instance().logEvent("Recognition", "No Match", "Track - " + duration + " Seconds");
		}
	}
	
	/**
	 * @hide
	 */
	public class TaskRecognize implements Runnable
	{
		private Duration duration;
		/**
		 * Set by stop from another thread and read at three points in recognizeTrack.
		 */
		private boolean isCanceled = false;
		
		public TaskRecognize(Duration duration)
		{
			this.duration = duration;
			isCanceled = false;
		}
		
		public void cancel()
		{
			isCanceled = true;
		}
		
		public boolean isCanceled()
		{
			return isCanceled;
		}
	
		@Override
		public void run()
		{
			recognizeTrack(duration);
		}
		
		private boolean recognizeTrack(Duration duration)
		{
			if(isCanceled)
					return false;
			
			try
			{
				 if (!Engine.instance().connect()) 
				 {
			        setState(State.Ready, Error.Network);
			        return false;
			     }
				
				 // If another path has already reached Ready, this attempt quits; for example a
				 // successful 3-second attempt makes the 6-second one return here.
				 if (MusicRecognizer.this.getState().equals(State.Ready))
				 {
					return false;
				 }
				
				 setState(State.Sending);
				 
				 ResponseHandler responseHandler = new ResponseHandler(new RecognitionCallback(duration));
					
				 if (duration == Duration.Sec3) 
				 {
					sec3Handler = responseHandler;
				 }
				 else 
				 {
					sec6Handler = responseHandler;
		            
				 }
					
				 try 
				 {
					if(isCanceled)
						return false;
					
		            // The whole file is read into memory and sent with the attempt's length in
		            // seconds.
		            Music.recognizeTrack(readFile(uri).toByteArray(), duration.value(), responseHandler);
					
					try 
					{
						// Waits up to 10000 ms; a timeout ends the session with NetworkTimeout.
						responseHandler.waitComplete(10000);
					} 
					catch (TimeoutException ex) 
					{
						Logger.e(ex);
						setState(State.Ready, Error.NetworkTimeout);
						return false;
					}
				} 
				catch (FileNotFoundException e) 
				{
					setState(State.Ready, Error.Internal);
					return false;
				} 
				catch (IOException e) 
				{
					setState(State.Ready, Error.Internal);
					return false;
				}
					
				if(isCanceled)
					return false;

				// A failed 3-second live attempt returns without changing the state, which stays
				// Sending, so the 6-second attempt still passes the Ready check.
				if (responseHandler.getLastResult() != EResponseResult.Success && Duration.Sec6 != duration && !isFile) 
				{
					return false;
				}
					
				// Reached after a success or a final failure.
				setState(State.Ready);

			} 
			finally 
			{
				// Handlers are cleared on every exit path that ends the session, including the early
				// returns and the timeout. A failed 3-second live attempt leaves the 6-second one active.
				if (MusicRecognizer.this.getState().equals(State.Ready))
					deactivateHandlers();
			}

			return true;
		}
	}
	
	/**
	 * Reads through the content resolver; read errors and a missing file are logged, so the caller
	 * gets whatever bytes were read, possibly none.
	 */
	private ByteArrayOutputStream readFile(Uri uri) throws FileNotFoundException, IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		try 
		{
			InputStream inputStream = Engine.instance().getContext().getContentResolver().openInputStream(uri);
			// A 2500-byte file takes three reads of 1024, 1024 and 452 bytes, then read returns
			// -1.
			byte[] dataBuffer = new byte[1024];

			try 
			{
				int length = 0;
				while ((length = inputStream.read(dataBuffer)) != -1) 
				{
					outputStream.write(dataBuffer, 0, length);
				}
			} 
			catch (IOException e) 
			{
				Logger.e(e);
			}
			finally 
			{
				// The stream is closed even after a read error; an exception from close itself
				// reaches the caller.
				inputStream.close();
			}
		} 
		catch (FileNotFoundException e) 
		{
			Logger.e(e);
		}
		return outputStream;
	}
}
