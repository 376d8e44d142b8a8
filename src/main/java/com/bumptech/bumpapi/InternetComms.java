package com.bumptech.bumpapi;

import com.bumptech.bumpapi.http.AndroidHttpImpl;
import com.bumptech.bumpapi.http.AsyncHttpJob;
import com.bumptech.bumpapi.http.AsyncHttpQueue;
import com.bumptech.bumpapi.http.HttpJob;
import com.bumptech.bumpapi.http.HttpJobCallback;
import com.bumptech.bumpapi.http.HttpUtil;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @hide
 * 
 * Everything that manages communication with the Bump server goes here.
 */
class InternetComms implements HttpJobCallback {
	private static final int SMALL_PAYLOAD = 900;
	private static final int READ_CHUNK = 8192;
	protected static float IP_HEARTBEAT = 500;
	protected static float SERVER_ACTIVE_RETRY_TIME = 800;
	private static InternetComms _instance = null;

	private int badServerHeader;

	private double currentServerRetryTime; // current interval between server queries, in milliseconds
	private double timeToQueryServerAgain;
	private final String serverAddressQueryURL = "https://www.hostone.example/servernameA1";

	private int receivedBytes; // number of bytes that our app has received

	private int sentBytes; // number of bytes that our app has sent to the server
	private int successful_server_queries; // number of successful server queries (for latency computation)

	private int transferInProgress; // whether or not a transfer is currently in progress
	private boolean networkAvailable; // whether or not a network connection is currently available
	private boolean saidGoodbye;
	private Timer ipHeartbeatTimer; // timer for the IP heartbeat
	private BumpDataManager dataManager;

	/**
	 * @hide
	 * Creates the object that handles all communications with the server.
	 * Data is collected from BumpDataManager and submitted as async HTTP
	 * requests so that data transfer can take place without freezing up
	 * the UI thread.
	 * 
	 * The time it takes for messages to make it to the server is tracked
	 * in order to determine the lower- and upper bounds of the server's
	 * timestamps.
	 * [minoffset, maxoffset] contains the acceptable lower- and upper-
	 * bounds to any given server timestamp.
	 *
	 */
	private InternetComms() {
		ipCommsCount++;
		networkAvailable = false;
		dataManager = BumpDataManager.getInstance();
		resetForFirstConnection();
		downloadLock = new Object();
	}

	/**
	 * @hide
	 */
	public void resetForFirstConnection() {
		dataManager.setRecInt("goodbye", 0);
		receivedBytes = 0;
		sentBytes = 0;
		transferInProgress = 0;
		setNetworkAvailable(false);
		timeToQueryServerAgain = 0;
		currentServerRetryTime = 1200;
		saidGoodbye = false;
		successful_server_queries = 0;
	}

	/**
	 * @hide
	 * 
	 * Get the global instance of this object used by the
	 * rest of the program.
	 * 
	 * @return The instance used by all classes in the program.
	 */
	public static InternetComms getInstance() {
		if (_instance == null )
			_instance = new InternetComms();
		return _instance;
	}

	/**
	 * @hide
	 * 
	 * Used to create new Bump sessions.
	 * 
	 * @return The instance created in this call.
	 */
	public static InternetComms getFreshInstance() {
		_instance = new InternetComms();
		return _instance;
	}

    /**
     * @hide
     * Speed up the internet heartbeat to be the current active poll rate
     */
	public void startActiveServerPoll() {
		currentServerRetryTime = SERVER_ACTIVE_RETRY_TIME;
		if (dataManager.getRecHasData("serverretryactive") != 0
				&& dataManager.getRecDouble("serverretryactive") > 0.2)
			currentServerRetryTime = dataManager.getRecDouble("serverretryactive") * 1000.0f;
		timeToQueryServerAgain = System.currentTimeMillis() + currentServerRetryTime;
	}
	/**
	 * @hide
	 * Slow down the internet heartbeat to be the current background poll rate
	 */
	public void stopActiveServerPoll() {
		currentServerRetryTime = 1200.0f;
		if (dataManager.getRecHasData("serverretryidle") != 0
				&& dataManager.getRecDouble("serverretryidle") > 0.2)
			currentServerRetryTime = dataManager.getRecDouble("serverretryidle") * 1000.0f;
		timeToQueryServerAgain = System.currentTimeMillis() + currentServerRetryTime;
	}

	/**
	 * @hide
	 * Send raw bump data to the server if it's ready.
	 */
	public void sendBumpDataToServer(boolean in_thread) {
		
		dataManager.setRecDouble("handsettime", System.currentTimeMillis() / 1000.0); // send the current time whenever we're making server comm

		if (saidGoodbye)
			return;

		if (dataManager.getRecInt("goodbye") == 1) {
			saidGoodbye = true; // send the goodbye ASAP
			timeToQueryServerAgain = System.currentTimeMillis() - 1;
		}

		dataManager.getRecInt("hello");

		// there are two phases of interaction: "hello" where we try to get a server name as a first step, and data
		// exchange afterwards.
		// Exchanges are never conducted simultaneously.

		if (transferInProgress != 0 && !saidGoodbye)
			return;

		if (dataManager.getRecHasData("servername") != 0) {
			if (timeToQueryServerAgain > System.currentTimeMillis()) // not time to do it again
				return;

			byte[] postImage = dataManager.createPostPayloadFromRecords(true);
			timeToQueryServerAgain = System.currentTimeMillis() + currentServerRetryTime;

			AsyncHttpJob httpJob = new AsyncHttpJob(dataManager.getRecString("servername"), 60000, false, this);
	    	httpJob.setJobTag("server_comms_job");
			httpJob.setRequestBody(postImage);
			httpJob.setPostBoundary("B879ah3wiuh");
			if (in_thread) {
				transferInProgress = 1;
				AsyncHttpQueue.getInstance().submitJob(httpJob);	    	
			}
			else {
				try {
					new AndroidHttpImpl().doRequest(httpJob);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			successful_server_queries = 0;
			transferInProgress = 1;
			
			String payload = "hello=1&time=1&bumpid=" + dataManager.getRecString("bumpid") + "&bumpversion="
							+ dataManager.getHardwareAdapter().getBuildVersion()
							+ "&locale=" + dataManager.getHardwareAdapter().getLocale() 
							+ (dataManager.getRecHasData("gpsnew") != 0 ? "&gpslong=" + StringUtil.format(dataManager.getRecDouble("gpslong")) : "") 
							+ (dataManager.getRecHasData("gpsnew") != 0 ? "&gpslat=" + StringUtil.format(dataManager.getRecDouble("gpslat")) : "") 
							+ (dataManager.getRecHasData("gpsnew") != 0 ? "&gpsaccuracy=" + StringUtil.format(dataManager.getRecDouble("gpsaccuracy")) : "")
							+ "&timezone="+dataManager.getHardwareAdapter().getTimeZone(),
					theRequest = serverAddressQueryURL + "?" + payload;
	
			AsyncHttpJob httpJob = new AsyncHttpJob(theRequest, 6000, false, this);
	    	httpJob.setJobTag("server_name_request_job");
			AsyncHttpQueue.getInstance().submitJob(httpJob);
		}
	}

	static int threadsInAsyncSuccess;
	static int ipCommsCount;

	/**
	 * @hide
	 * Callback from the timer.  Calls sendBumpDataToServer every
	 * IP_HEARTBEAT milliseconds.
	 */
	public void ipHeartBeatRun () {
		sendBumpDataToServer(true);
	}

	/**
	 * @hide
	 * Called when UI elements for 'network on' are about to become visible.
	 */
	  public void networkOn() {
		if (ipHeartbeatTimer != null) {
			ipHeartbeatTimer.cancel();
			ipHeartbeatTimer = null;
		}
		ipHeartbeatTimer = new Timer();
		TimerTask ipHeartbeatRunner = new TimerTask() {
			public void run() {
				if (transferInProgress == 0)
					ipHeartBeatRun();
			}
		};
		ipHeartbeatTimer.scheduleAtFixedRate(ipHeartbeatRunner, 0, (long)IP_HEARTBEAT);
	}

	  /**
	   * @hide
	   * Called when UI elements for 'network off' are about to become visible. 
	   */
	  public void networkOff() {
		if (ipHeartbeatTimer != null) {
			ipHeartbeatTimer.cancel();
			ipHeartbeatTimer = null;
		}
		AsyncHttpQueue.getInstance().shutDown();
		setNetworkAvailable(false);
	}

	  boolean didFlush;
	  /**
	   * @hide 
	   * Refresh the connection, call if you believe the internet connection has changed
	   */
	  public void networkFlush() {
		didFlush=true;
		timeToQueryServerAgain = System.currentTimeMillis()-1;
		sendBumpDataToServer(true);
	}

	  /**
	   * @hide
	   * Restart the latency estimation from scratch.
	   */
	  public void reestablishLatency() {
		  successful_server_queries = 0;
	  }


	  
	  /**
	   * @hide
	   * Get the number of bytes that our app has received.
	   * @return
	   */
	  public int getReceivedBytes() { return receivedBytes; }
	  /**
	   * @hide
	   * Get the number of bytes that our app has sent.
	   * @return
	   */
	  public int getSentBytes() { return sentBytes; }
	  /**
	   * @hide
	   * Get whether or not a current transfer is in progress.
	   * @return
	   */
	  public int getTransferInProgress() { return transferInProgress; }
	  /**
	   * @hide
	   * Get whether or not a network connection is available for use
	   * @return
	   */
	  
	public boolean getNetworkAvailable() {
		return networkAvailable;
	}

	private void setNetworkAvailable(boolean nowAvail) {
		if(networkAvailable != nowAvail) {
			networkAvailable = nowAvail;
			if(ipCommsListener != null) ipCommsListener.internetCommsNetworkAvailabilityChange(nowAvail);
		}
	}
	//--------------------------------------------------------------------------------------------
	// Async handlers for completed get/post requests

	/**
	 * @hide
	 * Handles callbacks for errors routed from asynchronous jobs
	 * @param job the job that failed 
	 * @param e the exception that occurred (possibly null)
	 */
	public void asyncFailureForUrl(HttpJob job, Exception e) {
			// in the event that the Internet connection has snapped!
			dataManager.setRecString("servername", "");
			dataManager.setRecHasData("servername", 0);
			successful_server_queries = 0;
			setNetworkAvailable(false);
			transferInProgress = 0;
	}
	
	/**
	 * @hide
	 * Always use this object to lock around side-data transfers
	 */
	public Object downloadLock;
	
	/**
	 * @hide
	 * Reads up to number_of_bytes bytes from the stream; the buffer grows as data arrives.
	 * Within the first READ_CHUNK bytes of the field, bytes that could not be read stay '0'.
	 * @param theReader the stream to read from
	 * @param number_of_bytes the size of the field
	 * @return the field's bytes
	 */
	public byte[] readNextFieldFromReader(InputStream theReader, int number_of_bytes) {
		byte place_holder[] = new byte[Math.min(number_of_bytes, READ_CHUNK)];
		for (int i=0;i<place_holder.length;i++)
			place_holder[i] = '0';
		int initial_size = place_holder.length;
		int cursor = 0; int amt_read = -1;

		try {
			while (cursor < number_of_bytes) {
				if (cursor == place_holder.length) {
					int grown = (int) Math.min((long) number_of_bytes, (long) place_holder.length * 2);
					byte bigger[] = new byte[grown];
					System.arraycopy(place_holder, 0, bigger, 0, cursor);
					place_holder = bigger;
				}
				amt_read = theReader.read(place_holder, cursor, place_holder.length - cursor);
				if (amt_read < 0)
					break;
				cursor += amt_read;
			}
		}
		catch(Exception e) {
		}

		int result_size = Math.max(cursor, initial_size);
		if (result_size < place_holder.length) {
			byte data[] = new byte[result_size];
			System.arraycopy(place_holder, 0, data, 0, result_size);
			return data;
		}
		return place_holder;
	}


	private void computeLatency(double job_start_time) {
		successful_server_queries++;
		double jsnow = System.currentTimeMillis()/1000.0;

		// compute high and low bounds on latency
		double theOffsetHigh = dataManager.getRecDouble("servertime") - job_start_time,
				theOffsetLow = dataManager.getRecDouble("servertime") - jsnow;

		// raise the lower bound whenever a larger offset is seen
		if(theOffsetLow > dataManager.getRecDouble("minoffset") || successful_server_queries == 1) {
			if(successful_server_queries > 10 && (dataManager.getRecDouble("maxoffset")-theOffsetLow) < (dataManager.getRecDouble("maxoffset")-dataManager.getRecDouble("minoffset")) * 0.5f) {
				// a weird, sudden change occurred...
				successful_server_queries = 0;	// triggers re-estimation of the offsets
			}
			else {
				dataManager.setRecDouble("minoffset", theOffsetLow);
				dataManager.setRecSendStatus("minoffset",1);
				dataManager.setRecSendStatus("maxoffset",1);
			}
		}

		// lower the upper bound whenever a smaller offset is seen
		if(theOffsetHigh < dataManager.getRecDouble("maxoffset") || successful_server_queries == 1) {
			if (successful_server_queries > 10 && (theOffsetHigh-dataManager.getRecDouble("minoffset")) < (dataManager.getRecDouble("maxoffset") - dataManager.getRecDouble("minoffset")) * 0.5f) {
				// a weird, sudden change occurred...
				successful_server_queries = 0;
			}
			else {
				dataManager.setRecDouble("maxoffset", theOffsetHigh);
				dataManager.setRecSendStatus("minoffset",1);
				dataManager.setRecSendStatus("maxoffset",1);
			}
		}

		if (dataManager.getRecDouble("maxoffset") - dataManager.getRecDouble("minoffset") < 0)
			successful_server_queries = 0;
	}

	/**
	 * @hide
	 * Handles callbacks for successes from asynchronous jobs 
	 * @param job an HttpJob object that just succeeded 
	 * @param is the response stream
	 */
	public void asyncSuccessForUrl(HttpJob job, InputStream is) {
		// here is where we handle successful receipt of the reply data from the server
		
		synchronized(downloadLock) {
    		try {
    		
    			if(this.didFlush) {
    				this.didFlush=false;
    			}

    				if(job.getJobTag()=="server_name_request_job") {

    					// split the response into its comma-separated parts
    					String server_info[] = StringUtil.split(HttpUtil.getStringFromStream(is).trim(), ",");

    					if (server_info.length > 0) {
    						// the first parameter should be our server address
    						// the second is the current time from the server
    						String serverName = server_info[0];
    						dataManager.setRecString("servername", serverName);
    						dataManager.setRecHasData("servername", 1);
    						if (server_info.length > 1) {
    							String serverTime = server_info[1];
    							dataManager.setRecDouble("servertime", Double.parseDouble(serverTime));
    							dataManager.setRecHasData("servertime", 1);
    						}
    					}
    					
    					// server responds to "hello" by just telling us the servername to send updates to
    					int small_payload = (job.getRequestBody() != null && job.getRequestBody().length >= SMALL_PAYLOAD) ? 0 : 1; 
    					double job_start_time = job.getJobStartTime()/1000.0;
    					if (small_payload != 0)
    						computeLatency(job_start_time);  // only small payloads are used for latency estimation
    					timeToQueryServerAgain = System.currentTimeMillis();

    	  				successful_server_queries = 0;// since we're saying "Hello" again, clear out previous latency measurements.
    					dataManager.setRecInt("hello", 1);
    					dataManager.setRecSendStatus("hello",1);
    	                					
    					// resend the identifying data to the new server
    					dataManager.setRecSendStatus("bumpid",1);
    					dataManager.setRecSendStatus("hardwareid",1);
    					dataManager.setRecSendStatus("bumpversion",1);
    					dataManager.setRecSendStatus("osid",1);
    					if (dataManager.getRecHasData("starttime") != 0)
    						dataManager.setRecSendStatus("starttime",1);
    					if (dataManager.getRecHasData("myname") != 0)
    						dataManager.setRecSendStatus("myname",1);
    					if (dataManager.getRecHasData("gpstime") != 0)
    						dataManager.setRecSendStatus("gpstime",1);
    					if (dataManager.getRecHasData("gpsnew") != 0)
    						dataManager.setRecSendStatus("gpsnew",1);
    					if (dataManager.getRecHasData("gpslong") != 0)
    						dataManager.setRecSendStatus("gpslong",1);
    					if (dataManager.getRecHasData("gpslat") != 0)
    						dataManager.setRecSendStatus("gpslat",1);
    					if (dataManager.getRecHasData("gpsaccuracy") != 0)
    						dataManager.setRecSendStatus("gpsaccuracy",1);
    				
    	  				transferInProgress = 0;
    					sendBumpDataToServer(true);
    	  				
    				} else if(job.getJobTag()=="server_comms_job") {
						// first two bytes must be 'AA' to indicate success
	    				byte the_response[] = readNextFieldFromReader(is, 2);

	    				String success_string = new String(the_response, "UTF-8");
	    				if (success_string.equals("AA")) {
	        				badServerHeader = 0;
	        				// next is how long the rest of the message is (in bytes)
	        				byte message_length_in_bytes[] = readNextFieldFromReader(is, 8);
	        				String message_length = new String(message_length_in_bytes, "UTF-8");

	        				// finally, that zero byte separator
	        				is.skip(1);

	    					String pieces[] = null;
	        				
	        				// the header lists the records as name,length pairs separated by ';'
	        				if (Integer.parseInt(message_length) > 0) {
		        				byte the_message[] = readNextFieldFromReader(is, Integer.parseInt(message_length)-1);
		        				String the_message_string = new String(the_message, "UTF-8");
		        				
		        				// terminator character
		        				is.skip(1);

		        				pieces = StringUtil.split(the_message_string,  ";");		        				
	        				}
	        				
	        				if (pieces == null) {
	        						transferInProgress = 0;
	        						return;  // empty message
	        				}

	        				for (int i=0;i<pieces.length;i++) {
                                String [] parts = StringUtil.split(pieces[i], ",");
                                String record_name = parts[0];
                                int record_length = Integer.parseInt(parts[1]);
                                String data_value = "";
                                byte data_part[] = readNextFieldFromReader(is, record_length);
	        					BumpDataRecord our_record = dataManager.getRecordForName(record_name);
	        					if (our_record == null)
	        						continue; // nothing to store

	        					if (our_record.getBType() != BumpDataRecord.TYPE_IMAGE && our_record.getBType() != BumpDataRecord.TYPE_BINARY)
	        						data_value = new String(data_part, "UTF-8");

	        					if (!our_record.getRecName().equals("bumpid")) {// the bump id is never overwritten by the server
	        						if(our_record.getBType() == BumpDataRecord.TYPE_INT) {
	        							// integer store
	        							our_record.setNumint(Integer.parseInt(data_value));
	        							our_record.setHasdata(1);
	        							our_record.setGetstatus(1);
	        						}

	        						if(our_record.bType == BumpDataRecord.TYPE_DOUBLE) {
	        							// double store
	        							our_record.setNum(Double.parseDouble(data_value));	
	        							our_record.setHasdata(1);
	        							our_record.setGetstatus(1);
	        						}

	        						if(our_record.bType == BumpDataRecord.TYPE_STRING) {
	        							// string store
	        							our_record.setString_data(data_value);
	        							our_record.setHasdata(1);
	        							our_record.setGetstatus(1);
	        						}

		        					if (our_record.bType == BumpDataRecord.TYPE_IMAGE) {
                                        our_record.image_data = data_part;
			        					our_record.setHasdata(1);
			        					our_record.setGetstatus(1);
		        					}
	
		        					if (our_record.bType == BumpDataRecord.TYPE_BINARY) {
                                        our_record.setBin_data(data_part);
			        					our_record.setHasdata(1);
			        					our_record.setGetstatus(1);
		        					}

	        		            }
	        				}

		        			// only small payloads are used for latency estimation
		        			int small_payload = (job.getRequestBody() != null && job.getRequestBody().length >= SMALL_PAYLOAD) ? 0 : 1;
		        			double job_start_time = job.getJobStartTime()/1000.0;
		        			if (small_payload != 0)
		        				computeLatency(job_start_time);
		        		}
	    				else {
	    					// bad header: retry, and after three failures ask for a new server
	    					if (++badServerHeader >= 3) {
	    						dataManager.setRecString("servername", "");
	    						dataManager.setRecHasData("servername", 0);
	    						successful_server_queries = 0;
	    						transferInProgress = 0;
	    						return;
	    					}
	    					AsyncHttpQueue.getInstance().submitJob((AsyncHttpJob) job);
	    					return;
	    				}

	    				this.setNetworkAvailable(true);
	    				
	    				this.transferInProgress = 0;
    				}
    		} catch (Exception e) {
    			e.printStackTrace();
    			transferInProgress = 0;
    			String msg = e.getMessage();
    			if(msg == null) msg = "no exception message.";
    			BumpDataManager.getInstance().setClientError("InetCom_519:error handling server response -- " + msg);
    		}
		}
	}
	


    public void sayGoodBye() {
		dataManager.setRecInt("goodbye", 1);
		dataManager.setRecSendStatus("goodbye", 1);
    }
    
    
    
	private InternetCommsListener ipCommsListener;
	public void setInternetCommsListener(InternetCommsListener listener) {
		this.ipCommsListener = listener;
		if(listener != null) listener.internetCommsNetworkAvailabilityChange(this.getNetworkAvailable());
	}
}
