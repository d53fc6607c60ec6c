/*
 * Runs a convert-then-upload pipeline as a singleton. Files given to pushForBuild wait in a
 * bounded FIFO queue. A BuildWorker turns each into a content file and a header file with
 * BookBuilder and puts both on a second queue, which an UploadWorker sends with Uploader, deleting
 * each file after a successful upload. Both workers poll forever once start() runs, sleeping 500
 * ms while their queue is empty. Their busy flags and the two queues together decide isBusy(),
 * which gates the completedAll event, and progress travels through each worker's SwingWorker
 * progress property to the registered ContextListeners.
 */
package eagle.tool.app.ui;

import com.google.api.client.http.HttpResponseException;

import eagle.tool.app.Settings;
import eagle.tool.app.ecb.BookBuilder;
import eagle.tool.app.ecb.BookBuilderListener;
import eagle.tool.app.ecb.Messages;
import eagle.tool.app.google.Uploader;
import eagle.util.EagleUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class Context {
	public static interface ContextListener{
		void published(String message);
		void buildingChanged(File f);
		void uploadingChanged(File f);
		void buildProgressChanged(int percentage);
		void uploadProgressChanged(int percentage);
		void started();
		void completedAll();
		void errorOccurred(String message);
	}
	class BuildWorker extends SwingWorker<Void, String> {
		final Queue<File> queue;
		/**
		 * Volatile because the upload worker's thread and isBusy() read it while this worker
		 * writes it.
		 */
		volatile boolean isBusy = false;

		public BuildWorker(Queue<File> queue) {
			this.queue = queue;
		}

		@Override
		protected Void doInBackground() throws Exception {
		    File outputDirectory = new File(Settings.getSetting(Settings.SettingKey.OUTPUT_DIRECTORY));
			BookBuilderListener listener = new BookBuilderListener(){
				@Override public void publish(String message){
					firePublished(message);
				}

				@Override public void progressChanged(int now, int max) {
					// SwingWorker accepts only 0 to 100 here; with now 3 and max 4 this sets 75.
					setProgress(now*100/max);
				}

				@Override
				public void publishError(String message) {
					fireErrorOccured(message);
				}
			};

			// Never returns; while the queue is empty it clears the flag and reports no current
			// file every half second.
			for(;;){
				if(queue.isEmpty()){
					isBusy = false;
					Thread.sleep(500);
					fireBuildingChanged(null);
					continue;
				}

				// Checks both workers' flags before setting its own, so listeners hear started
				// only when both workers were idle.
				if(!isBusy && !uploadWorker.isBusy){
					fireStartd();
				}
				isBusy = true;

				File file = queue.poll();

				building = file;
				fireBuildingChanged(building);
				// Progress goes to 0 before each file and to 100 after it, whether or not the
				// build succeeded.
				try{
					setProgress(0);
					doOne(outputDirectory, file, listener);
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					setProgress(100);
					Thread.sleep(100);
				}
			}
		}

		private void doOne(File outputDirectory, File file, BookBuilderListener listener) throws IOException{
			// publish passes the text to process on the event dispatch thread, whereas the
			// listener above calls firePublished directly on whichever thread invokes it.
			publish(Messages.getString("Main.BuildStart") + file.getAbsolutePath());

			try{

				BookBuilder builder = new BookBuilder(file, outputDirectory, outputDirectory, listener);
				builder.build();
				publish(Messages.getString("Main.BuildCompleted") + file.getAbsolutePath());

				uploadWorker.total += 2;// 2step

				// The content file is queued before the header file, so uploads follow that order;
				// a full upload queue makes add throw, and the catch below reports that as a build
				// failure.
				pushForUpload(builder.getOutContentFile());
				pushForUpload(builder.getOutHeaderFile());
			}catch (Error | Exception e){
				String error = Messages.getString("Main.BuildFailed") + e.toString() + " - " + file.getAbsolutePath();
				publish(error);
				fireErrorOccured(error);
			}

		}

		@Override
		protected void process(List<String> messages) {
			for(String string : messages){
				firePublished(string);
			}
		}
	}

	/**
	 * Uploads files from the upload queue one at a time; total, completed and totalUploaded
	 * describe the current batch and are reset whenever the queue is found empty.
	 */
	class UploadWorker extends SwingWorker<Void, String> {
		final Queue<File> queue;
		int total = 0;
		int completed;
		long totalUploaded = 0;
		volatile boolean isBusy = false;

		public UploadWorker(Queue<File> queue) {
			this.queue = queue;
		}

		@Override
		protected Void doInBackground() throws Exception {
			setProgress(0);
			for(;;){
				if(queue.isEmpty()){
					// Only the first empty pass after work clears the flag. isBusy() here is
					// Context's method, since this class declares none, so completedAll fires only
					// when the build worker is idle and both queues are empty too.
					if(isBusy){
						isBusy = false;
						if(!isBusy()){
							fireCompletedAll();
						}
					}
					// Starting over from zero makes the next batch's progress begin at 0.
					totalUploaded = 0;
					completed = 0;
					total = 0;
					setProgress(0);

					Thread.sleep(500);
					fireUploadingChanged(null);
					continue;
				}

				isBusy = true;
				if(!isBusy()){
					fireStartd();
				}

				final File file = queue.poll();
				final long length = file.length();

				uploading = file;
				fireUploadingChanged(uploading);

				try{
					doOne(file);
				}catch(Exception e){
					// 継続可能なようにUploadWorkerは止めない
					e.printStackTrace();
				}finally{
					completed++;
					// Counts the file's length even when its upload failed. The length is taken
					// before the upload, as a successful one deletes the file.
					totalUploaded += length;

					Thread.sleep(100);
				}
			}
		}

		/**
		 * A new Uploader, and so a new login with the current settings, is made for each file; the
		 * constructor runs outside the try below, so a login failure reaches the loop's catch and
		 * raises no error event.
		 */
		void doOne(final File file) throws HttpResponseException, IOException{
			Uploader uploader = new Uploader(Settings.getSetting(Settings.SettingKey.EMAIL),
											Settings.getSetting(Settings.SettingKey.PASSWORD));

			Uploader.ResumableUploaderListener listener = new Uploader.ResumableUploaderListener(){
				@Override public void doProgress(int uploaded, int total, int lastStatusCode){
					// 書き込み中、次の書き込み待ちデータも含めてprogressを作る
					long totalWithQueued = file.length();
					Iterator<File> i = fileForUploadQueue.iterator();
				    while(i.hasNext()){
				    	File next = i.next();
				    	totalWithQueued += next.length();
				    }

					// With nothing uploaded before, a 400,000-byte file at 100,000 bytes plus one
					// queued 600,000-byte file gives 100,000*100/1,000,000 = 10. The long literal
					// keeps the product from overflowing int once more than about 21 MB is
					// counted.
					UploadWorker.this.setProgress( EagleUtil.minmax(0, 100, (int)((totalUploaded + uploaded)*100l/totalWithQueued) ) );
				}
			};

			publish(Messages.getString("Main.UploadStart") + file.getAbsolutePath());

			try{
				uploader.uploadResumable(file, "application/octet-stream", listener);

				publish(Messages.getString("Main.UploadCompleted") + file.getAbsolutePath());

				// Reached only after uploadResumable returned normally; a failed deletion is
				// ignored.
				try{
					if(file.exists()){
						file.delete();
					}
				}catch(Exception ignore){
				}

			}catch(HttpResponseException e){
				String error = Messages.getString("Main.UploadFailed") + e.toString() + " - " + file.getAbsolutePath();
				publish(error);
				fireErrorOccured(error);
			}catch(IOException e){
				String error = Messages.getString("Main.UploadFailed") + e.toString() + " - " + file.getAbsolutePath();
				publish(error);
				fireErrorOccured(error);
			}
		}

		@Override
		protected void process(List<String> messages) {
			for(String string : messages){
				firePublished(string);
			}
		}
	}

	/**
	 * Created eagerly when the class loads; the constructor wires up the workers but does not run
	 * them.
	 */
	static final Context instance = new Context();
	private final Queue<File> zipForBuildQueue;
	final Queue<File> fileForUploadQueue;
	final BuildWorker buildWorker;
	final UploadWorker uploadWorker;
	final List<ContextListener> listeners = new ArrayList<>(1);
	File building;
	File uploading;

	boolean stoped = false;
	boolean started = false;
	private Context(){
		// Each queue holds at most 1000 files; add throws IllegalStateException beyond that.
		zipForBuildQueue = new ArrayBlockingQueue<>(1000, true /*fifo*/);
		fileForUploadQueue = new ArrayBlockingQueue<>(1000, true /*fifo*/);

		buildWorker = new BuildWorker(zipForBuildQueue);
		// SwingWorker delivers progress changes on the event dispatch thread and may merge values
		// that change quickly.
		buildWorker.addPropertyChangeListener(new PropertyChangeListener(){
			@Override public void propertyChange(PropertyChangeEvent event) {
				if( "progress".equals(event.getPropertyName()) ){
					fireBuildProgressChanged((int) event.getNewValue());
				}
			}
		});

		uploadWorker = new UploadWorker(fileForUploadQueue);
		uploadWorker.addPropertyChangeListener(new PropertyChangeListener(){
			@Override public void propertyChange(PropertyChangeEvent event) {
				if( "progress".equals(event.getPropertyName()) ){
					fireUploadProgressChanged((int) event.getNewValue());
				}
			}
		});
	}

	public static Context getInstance(){
		return instance;
	}

	public void pushForBuild(File file){
		zipForBuildQueue.add(file);
	}

	/**
	 * SwingWorker runs doInBackground at most once per instance, so later execute calls start
	 * nothing new.
	 */
	public void start(){
		if(started){
			return;
		}
		buildWorker.execute();
		uploadWorker.execute();
	}

	public void addContextListener(ContextListener listner){
		listeners.add(listner);
	}

	public void removeContextListener(ContextListener listner){
		listeners.remove(listner);
	}

	public boolean isBusy(){
		// Files waiting in either queue count too, as the workers take them up to half a second
		// after they are queued.
		if(buildWorker.isBusy || uploadWorker.isBusy || !zipForBuildQueue.isEmpty() || !fileForUploadQueue.isEmpty()){
			return true;
		}
		return false;
	}

	/**
	 * Unlike the invokeLater-based events below, published and both progress events reach
	 * listeners on the caller's thread; with no listener they print to standard output instead.
	 */
	void firePublished(final String message){
		if(listeners.isEmpty()){
			System.out.println(message);
			return;
		}

		for(ContextListener listener : listeners){
			listener.published(message);
		}
	}

	void fireBuildProgressChanged(final int percentage){
		if(listeners.isEmpty()){
			System.out.println(String.format("*****build progress is: %d", percentage ));
			return;
		}

		for(ContextListener listener : listeners){
			listener.buildProgressChanged(percentage);
		}
	}

	void fireUploadProgressChanged(final int percentage){
		if(listeners.isEmpty()){
			System.out.println(String.format("*****upload progress is: %d", percentage ));
			return;
		}

		for(ContextListener listener : listeners){
			listener.uploadProgressChanged(percentage);
		}
	}

	/**
	 * The loop runs later on the event dispatch thread, not on the worker's thread.
	 */
	void fireBuildingChanged(final File f){
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				for(ContextListener listener : listeners){
					listener.buildingChanged(f);
				}
			}
		});
	}

	void fireUploadingChanged(final File f){
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				for(ContextListener listener : listeners){
					listener.uploadingChanged(f);
				}
			}
		});
	}

	void fireStartd(){
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				for(ContextListener listener : listeners){
					listener.started();
				}
			}
		});
	}

	void fireCompletedAll(){
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				for(ContextListener listener : listeners){
					listener.completedAll();
				}
			}
		});
	}

	void fireErrorOccured(final String message){
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				for(ContextListener listener : listeners){
					listener.errorOccurred(message);
				}
			}
		});
	}

	void pushForUpload(File file){
		fileForUploadQueue.add(file);
	}

	/**
	 * Returns the live queue, so callers can add or remove files directly.
	 */
	public Queue<File> getZipForBuildQueue(){
		return zipForBuildQueue;
	}
}
